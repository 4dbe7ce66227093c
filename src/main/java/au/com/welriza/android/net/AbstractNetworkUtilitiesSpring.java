/*
 * Base for the app's Spring REST clients, turning one HTTP exchange into a NetworkResult. Each
 * call to createResult builds a fresh RestTemplate, with its own Gson converter and its own JSON
 * error handler. On a non-2xx reply the handler parses the body, and createResult then reads the
 * parsed message back from that same handler. getRequestHeaders supplies basic auth, the tenant,
 * gzip, JSON and language headers that subclasses attach to their requests.
 */
package au.com.welriza.android.net;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.R;
import au.com.welriza.android.util.LocaleHelper;
import au.com.welriza.android.util.SSUtil;

import com.google.gson.Gson;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractNetworkUtilitiesSpring implements NetworkUtilities {
	
	public static final String USERNAME = "user";
	public static final String PASSWORD = "password";
	public static final String TIMESTAMP = "timestamp";
	public static final String TENANT = "tenant";
	public static final String TENANT_CODE = "tenantCode";
    public static final String TENANT_ID = "tenantId";
    public static final String PEPPOL_ID = "peppolId";
    public static final String ACCEPT = "Accept";
	public static final String JSON_HEADER = "application/json";
	public static final String PROTOCOL = "http";
	public static final String PROTOCOL_SSL = "https";	

	
	/**
	 * Read timeout of 800000 ms, i.e. 800 seconds or about 13 minutes.
	 */
	public static final int HTTP_REQUEST_TIMEOUT_MS = 800000;
	/**
	 * Created lazily by getGson and reused by every template and error handler that this instance
	 * builds.
	 */
	private Gson gson;

	protected AbstractNetworkUtilitiesSpring () {
	}

	/**
	 * Passes -1, so no connect timeout is set on the factory.
	 */
	protected RestTemplate newRestTemplate () {
		return newRestTemplate(-1);
	}


	/**
	 * Returns a new template on every call, so no error-handler state is shared between requests.
	 */
	protected RestTemplate newRestTemplate (int connectTimeout) {
		SimpleClientHttpRequestFactory httpRequestFactory = new SimpleClientHttpRequestFactory();
		httpRequestFactory.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
		// Zero or negative values leave the factory's default connect timeout untouched.
		if (connectTimeout > 0) httpRequestFactory.setConnectTimeout(connectTimeout);
		// Streams the request body instead of buffering it in memory first.
		httpRequestFactory.setBufferRequestBody(false);
		RestTemplate ret = new RestTemplate(httpRequestFactory);

		// The Gson converter is appended after the template's existing converters and uses the
		// shared Gson instance.
		GsonHttpMessageConverter gsonMessageConverter = new GsonHttpMessageConverter();
		gsonMessageConverter.setGson(getGson());
		ret.getMessageConverters().add(gsonMessageConverter);
		// Each template gets a new handler, so a parsed error message belongs to this request
		// only.
		ret.setErrorHandler(getErrorResponseHandler());

		return ret;
	}

	protected abstract String getNetworkErrorMessage ();

	
	/**
	 * Returns a new handler on each call, sharing only the Gson instance.
	 */
	protected SSErrorResponseHandler getErrorResponseHandler () {
		return new SSJsonErrorResponseHandler(getGson());
	}

    protected HttpHeaders getRequestHeaders (String username, String password, String tenant) {
    	return getRequestHeaders(username, password, tenant, null);
    }

    /**
     * Builds the headers sent with each request; a null context uses the device's default locale
     * for the language header.
     */
    protected HttpHeaders getRequestHeaders (String username, String password, String tenant, Context context) {
        HttpHeaders requestHeaders = new HttpHeaders();

        // Basic auth is added only when both the username and the password are present.
        if (username != null && password != null) {
	        requestHeaders.setAuthorization(new HttpBasicAuthentication(username, password));
        }
        
        // The tenant value travels in the custom "tenant" header.
        if (tenant != null) {
            requestHeaders.set(TENANT, tenant);
        }
        
		// Requests a gzip-compressed response and declares JSON as the accepted type.
		requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
        requestHeaders.setAccept(Collections.singletonList(new MediaType("application", "json")));

        if (context == null) {
			requestHeaders.setAcceptLanguage(SSUtil.localeToLanguageTag(Locale.getDefault()));
		}
		else {
			// Uses the app's chosen locale rather than the device default.
			requestHeaders.setAcceptLanguage(SSUtil.localeToLanguageTag(LocaleHelper.instance().getLocale(context)));
		}
        
        return requestHeaders;
    }
    
    

	/**
	 * Builds the Gson on first use and then returns the same object.
	 */
	protected Gson getGson () {
		if (gson == null) {
			gson = SSUtil.createNewGson();
		}
		
		return gson;
	}
	
	/**
	 * Ports 443 and 8443 map to "https"; any other port, e.g. 8080, maps to "http".
	 */
	protected String getProtocol(int port) {
		switch(port) {
		case 443:
		case 8443:
			return PROTOCOL_SSL;			
		default:
			return PROTOCOL;
		}
	}	
	
	/**
	 * Delegates with a connect timeout of -1, so no connect timeout is set.
	 */
	protected <T> NetworkResult createResult (URI uri, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType) {
		return createResult(uri, method, requestEntity, responseType, -1);
	}

	/**
	 * Performs one exchange and never returns null. A successful body goes into the result field,
	 * even when it is a String, because its static type is T. A String error text goes into the
	 * errorMessage field instead. A JSONMessage from the error handler goes into the result field.
	 */
	protected <T> NetworkResult createResult (URI uri, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, int connectTimeout) {
		NetworkResult ret = null;

		RestTemplate restTemplate = newRestTemplate(connectTimeout);
		
		try {
			// A status other than 200 or 201 makes the handler parse the body; the exchange then
			// throws, which lands in the Throwable branch.
			ResponseEntity<T> e = restTemplate.exchange(uri, method, requestEntity, responseType);
			ret = new NetworkResult(e.getBody());
		} catch (OutOfMemoryError err) {
			System.gc();
			try {
				ResponseEntity<T> e = restTemplate.exchange(uri, method, requestEntity, responseType);
				ret = new NetworkResult(e.getBody());
			}
			catch (OutOfMemoryError ex) {
				// A second failure becomes a network error message, using the error's text or a
				// fixed "Out of memory".
				if (ex.getLocalizedMessage() != null) {
					ret = new NetworkResult(ex.getLocalizedMessage());
				}
				else {
					ret = new NetworkResult("Out of memory");
				}
			}
		} catch (Throwable e) {
			// The handler holds the parsed error body if the server answered with an error status.
			try {
				// Handler messages are stored as the result object, so hasErrorMessage depends on
				// their code being above zero.
				if (((SSErrorResponseHandler) restTemplate.getErrorHandler()).getMessage() != null) {
					ret = new NetworkResult(((SSErrorResponseHandler) restTemplate.getErrorHandler()).getMessage());
				}
				else {
					// No parsed body exists, e.g. a socket or timeout failure, so the subclass's
					// generic text is used and the exception is logged.
					ret = new NetworkResult(getNetworkErrorMessage());
					Log.e("NetworkUtilities", "Error during network operation: " + e.toString());
				}
			}
			catch (Throwable ee) {
				// If reading the handler itself throws, falls back to the same generic message.
				ret = new NetworkResult(getNetworkErrorMessage());
				Log.e("NetworkUtilities", "Error during network operation: " + e.toString());
			}
		}			
		
		return ret;
	}

	/**
	 * Joins two localized strings with ". ", or uses fixed English text when there is no context.
	 */
	public NetworkResult createNoConnectionResult(Context context) {
		if (context != null) {
			return new NetworkResult(context.getString(R.string.no_connection_to_server) + ". " + context.getString(R.string.please_check_your_connection));
		}
		else {
			return new NetworkResult("No connection to server. Please check your internet connection");
		}
	}
}
