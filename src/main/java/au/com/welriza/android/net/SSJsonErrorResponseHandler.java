/*
 * Handles HTTP errors for one RestTemplate: it treats any status other than 200 or 201 as an error
 * and keeps the decoded body as a JSONMessage. If the body is not valid JSON, the raw text is
 * stored with code 999. createResult reads the stored message back after the exchange throws.
 */
package au.com.welriza.android.net;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

public class SSJsonErrorResponseHandler implements SSErrorResponseHandler {

	/**
	 * Set by handleError and kept until the next error; it stays null if no error occurred.
	 */
	private JSONMessage message;
	private Gson gson;
	
	
	public SSJsonErrorResponseHandler (Gson gson) {
		this.gson = gson;
	}

	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		// E.g. a 204 or 302 reply counts as an error too.
		return response.getStatusCode() != HttpStatus.OK && response.getStatusCode() != HttpStatus.CREATED;
	}

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {

		// Reads the whole body first, so the bytes can be decoded a second time if JSON parsing
		// fails.
		byte[] rawText = getBytes(response.getBody());
		
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(rawText);
			InputStreamReader inR = new InputStreamReader(in, "UTF-8");
			
			// An empty body makes Gson return null, which leads createResult to fall back to its
			// generic error text.
			message = gson.fromJson(inR, JSONMessage.class);
		}
		catch (Exception e) {
			try {
				// A code of 999 makes NetworkResult.hasErrorMessage report an error.
				message = new JSONMessage();
				message.setCode(999);
				message.setMessage(new String(rawText, "UTF-8"));
			}catch (Exception ee) {
				Log.e("Net", "Error in response error handler", ee);
			}
		}
	}
	
	public JSONMessage getMessage () {
		return message;
	}

	/**
	 * Reads in 512-byte chunks until read returns -1; the stream is not closed here.
	 */
	protected byte[] getBytes (InputStream in) throws IOException {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		int len;
		
		while ((len = in.read(chunk)) >= 0) {
			ret.write(chunk, 0, len);
		}
		
		return ret.toByteArray();
	}
}
