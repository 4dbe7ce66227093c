/*
 * Two-field holder that Gson fills from the server's JSON; a field missing from the JSON stays 0
 * or null, which SimpleErrorResponseHandler treats as absent.
 */
package au.com.welriza.android.net;

/**
 * A code and text sent by the server, either as the answer of a call or as the body of an error.
 * A code above 0 means an error; 0 or less is a plain message (see NetworkResult).
 */
public class JSONMessage {

	private int code;
	private String message;

	public JSONMessage () {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
