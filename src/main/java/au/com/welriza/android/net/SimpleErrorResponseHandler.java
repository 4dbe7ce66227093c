/*
 * Serves as a Spring response error handler. hasError flags every status except 200 and 201.
 * handleError reads and normalises the body into a JSONMessage, keeps it in a field and throws,
 * and the caller then fetches that message with getMessage. Each error overwrites the field, so it
 * holds only the latest one.
 */
package au.com.welriza.android.net;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;

/**
 * Error handler that turns any answer other than 200 or 201 into a JSONMessage. A body that is a
 * message from the server is used as it is; anything else (no body, an HTML page, text that is
 * not a message) becomes code 999 with the fallback text given to the constructor.
 */
public class SimpleErrorResponseHandler implements SSErrorResponseHandler {

	/**
	 * The code used when the server sent no message of its own.
	 */
	public static final int FALLBACK_CODE = 999;

	private final String fallbackText;
	/**
	 * Null until handleError has run.
	 */
	private JSONMessage message;

	public SimpleErrorResponseHandler (String fallbackText) {
		this.fallbackText = fallbackText;
	}

	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		// Only 200 and 201 count as success. Any other status, including 204, goes to handleError.
		return response.getStatusCode() != HttpStatus.OK && response.getStatusCode() != HttpStatus.CREATED;
	}

	/**
	 * Keeps the message for getMessage and then throws, so the template does not go on to read
	 * the (already consumed) error body as the expected answer.
	 */
	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		JSONMessage parsed = null;
		try {
			// Any failure, including an unreadable body or JSON that does not fit JSONMessage,
			// lands in the catch and is treated as no message.
			byte[] rawText = getBytes(response.getBody());
			// Gson returns null for an empty body, which also leads to the fallback.
			parsed = new Gson().fromJson(new String(rawText, "UTF-8"), JSONMessage.class);
		}
		catch (Exception e) {
			parsed = null;
		}

		// An error status never counts as success, so a message without an error code gets the
		// fallback code, and one without text gets the fallback text.
		if (parsed == null || (parsed.getCode() <= 0 && (parsed.getMessage() == null || parsed.getMessage().trim().length() == 0))) {
			parsed = new JSONMessage();
			parsed.setCode(FALLBACK_CODE);
			parsed.setMessage(fallbackText);
		}
		else {
			// Example: body {"code":0,"message":"Not found"} keeps its text and gets code 999;
			// body {"code":12} keeps 12 and gets the fallback text.
			if (parsed.getCode() <= 0) {
				parsed.setCode(FALLBACK_CODE);
			}
			if (parsed.getMessage() == null || parsed.getMessage().trim().length() == 0) {
				parsed.setMessage(fallbackText);
			}
		}
		message = parsed;

		throw new RestClientException("Server answered with status " + response.getStatusCode());
	}

	@Override
	public JSONMessage getMessage () {
		return message;
	}

	/**
	 * Reads to end of stream in 512-byte chunks. A missing or empty body yields an empty array.
	 */
	protected byte[] getBytes (InputStream in) throws IOException {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		if (in == null) {
			return ret.toByteArray();
		}
		byte[] chunk = new byte[512];
		int len;

		// read returns -1 at end of stream; a read of 0 bytes just loops again.
		while ((len = in.read(chunk)) >= 0) {
			ret.write(chunk, 0, len);
		}

		return ret.toByteArray();
	}
}
