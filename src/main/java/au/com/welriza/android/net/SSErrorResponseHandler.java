/*
 * Extends Spring's response error handler so callers can read the parsed error body afterwards.
 */
package au.com.welriza.android.net;

import org.springframework.web.client.ResponseErrorHandler;

public interface SSErrorResponseHandler extends ResponseErrorHandler {

	public JSONMessage getMessage ();
	
}
