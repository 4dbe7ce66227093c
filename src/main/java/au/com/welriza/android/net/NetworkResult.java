/*
 * Carries the outcome of one network call, holding either a response object or a network error
 * string. A JSONMessage in the result slot counts as a message. It counts as an error only when
 * its code is above zero. A plain error string always counts as an error, and getMessageText
 * prefers it over the JSONMessage text.
 */
package au.com.welriza.android.net;

public class NetworkResult {
	
	private Object result;
	private Integer serverResponseCode;
	
	private String errorMessage; //use this for network errors
	
	public NetworkResult () {
		
	}
	
	public NetworkResult (Object result) {
		this.result = result;
	}

	public NetworkResult (String errorMessage) { this.errorMessage = errorMessage; }
	
	public Object getResult() {
		return result;
	}
	
	/**
	 * Replaces a null code with 0 on first read, so this never returns null.
	 */
	public Integer getServerResponseCode() {
		if (serverResponseCode == null) serverResponseCode = 0;
		return serverResponseCode;
	}
	
	public void setServerResponseCode (Integer serverResponseCode) {
		this.serverResponseCode = serverResponseCode;
	}

	/**
	 * True for a network error string or for a JSONMessage result; a successful non-message body,
	 * such as a Participant, gives false.
	 */
	public boolean hasMessage () {
		return errorMessage != null || (result != null && result instanceof JSONMessage);
	}

	/**
	 * E.g. a handler fallback message with code 999 counts as an error, while a message with code
	 * 0 does not.
	 */
	public boolean hasErrorMessage () {
		return errorMessage != null || (
				hasMessage() && getMessage().getCode() > 0
		);
	}

	public boolean hasNetworkErrorMessage () {
		return errorMessage != null;
	}

	/**
	 * Returns null when only errorMessage is set, since result is then null.
	 */
	public JSONMessage getMessage () {
		if (hasMessage()) {
			return (JSONMessage) result;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns null when the result is a plain response object.
	 */
	public String getMessageText () {
		String ret = null;
		
		if (hasMessage()) {
			if (errorMessage != null) { //prefer this for network errors
				ret = errorMessage;
			}
			else {
				ret = getMessage().getMessage();
			}
		}

		return ret;
	}
	
	/**
	 * Returns 0 both when no message exists and for a network error string.
	 */
	public int getMessageCode () {
		if (getMessage() != null) {
			return getMessage().getCode();
		}
		else {
			return 0;
		}
	}
}
