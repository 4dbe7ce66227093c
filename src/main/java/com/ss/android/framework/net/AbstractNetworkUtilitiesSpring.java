/*
 * Base for Spring RestTemplate network clients: it builds a fresh RestTemplate for each request
 * with timeouts, a Gson JSON converter and a JSON-reading error handler, prepares auth, tenant,
 * gzip and language headers, and wraps each exchange outcome in a NetworkResult. createResult is
 * the central path: it runs the exchange and returns the body as the result. On failure it turns
 * the error handler's parsed server message, or the subclass's getNetworkErrorMessage text, into
 * an error result. One lazily created Gson is shared by the converter and each error handler.
 */
package com.ss.android.framework.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ss.android.framework.R;
import com.ss.android.framework.util.LocaleHelper;
import com.ss.android.framework.util.SSUtil;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractNetworkUtilitiesSpring implements NetworkUtilities {

    public static final String PROTOCOL = "http";
    public static final String PROTOCOL_SSL = "https";

    /**
     * Read timeout of 180 * 1000 = 180000 ms, three minutes, applied to every template built here.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 180 * 1000;

    public static final String JSON_HEADER = "application/json";
    
    public static final String ACCEPT = "Accept";

    public static final String USERNAME = "user";
    public static final String PASSWORD = "password";
    public static final String TENANT = "tenant";

    public static final String TIMESTAMP = "timestamp";

    private Gson gson;

    protected AbstractNetworkUtilitiesSpring() {
    }

    protected RestTemplate newRestTemplate() {
        return newRestTemplate(-1);
    }
    
    /**
     * connectTimeout is in milliseconds; zero or a negative value, such as the -1 passed by the
     * no-argument overload, leaves the factory's default connect timeout.
     */
    protected RestTemplate newRestTemplate(int connectTimeout) {
    	SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
        if (connectTimeout > 0) {
        	requestFactory.setConnectTimeout(connectTimeout);
        }
        // Streams the request body instead of buffering it in memory first.
        requestFactory.setBufferRequestBody(false);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        GsonHttpMessageConverter gsonConverter = new GsonHttpMessageConverter();
        gsonConverter.setGson(getGson());

        List<HttpMessageConverter<?>> converts = restTemplate.getMessageConverters();
        // Appended after the default converters; RestTemplate uses the first converter that
        // accepts a type, so earlier defaults take precedence for types they handle.
        converts.add(gsonConverter);

        // A new handler per template keeps each request's parsed error message separate;
        // createResult reads it back from this same template after a failure.
        restTemplate.setErrorHandler(getErrorResponseHandler());

        return restTemplate;
    }

    protected SSErrorResponseHandler getErrorResponseHandler() {
        return new SSJsonErrorResponseHandler(getGson());
    }
    
    protected HttpHeaders getRequestHeaders(String username, String password, String tenant) {
        return getRequestHeaders(username, password, tenant, null);
    }
    
    protected HttpHeaders getRequestHeaders(String username, String password, String tenant, Context ctx) {
        HttpHeaders requestHeaders = new HttpHeaders();
        // Basic auth is added only when both username and password are non-null.
        if (username != null && password != null) {
            requestHeaders.setAuthorization(new HttpBasicAuthentication(username, password));
        }
        if (tenant != null) {
            requestHeaders.set(AbstractNetworkUtilitiesSpring.TENANT, tenant);
        }
        
        requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);

        requestHeaders.setAccept(Collections.singletonList(new MediaType("application", "json")));
        // Without a context the device default locale sets Accept-Language; with one, the locale
        // comes from LocaleHelper.
        if (ctx == null) {
            requestHeaders.setAcceptLanguage(SSUtil.localeToLanguageTag(Locale.getDefault()));
        } else {
            requestHeaders.setAcceptLanguage(SSUtil.localeToLanguageTag(LocaleHelper.instance().getLocale(ctx)));
        }
        
        return requestHeaders;
    }

    /**
     * Created on first use and then reused by every converter and error handler this instance
     * builds.
     */
    protected Gson getGson() {
        if (gson == null) {
            gson = SSUtil.createNewGson();
        }
        return gson;
    }
    
    protected String getProtocol(int port) {
    	// For example, port 8443 gives https and 8080 gives http.
    	if (port == 443 || port == 8443) {
    		return PROTOCOL_SSL;
    	} else {
    		return PROTOCOL;
    	}
    }

    protected <T> NetworkResult createResult(URI uri, HttpMethod httpMethod,
            HttpEntity<?> entity, Class<T> responseType) {
    	return createResult(uri, httpMethod, entity, responseType, -1);
    }
    
    protected <T> NetworkResult createResult(URI uri, HttpMethod httpMethod,
            HttpEntity<?> entity, Class<T> responseType, int connectTimeout) {
        T rs = null;
        NetworkResult ntResult = null;

        RestTemplate restTemplate = newRestTemplate(connectTimeout);
        try {
            rs = restTemplate.exchange(uri, httpMethod, entity, responseType).getBody();
            // Because T is a type variable, the NetworkResult(Object) constructor is chosen even
            // for a String body, so the body is stored as the result, not as an error message.
            ntResult = new NetworkResult(rs);
        } catch (OutOfMemoryError ex) {
            // Garbage collect and try again
            Runtime.getRuntime().gc();
            // One retry after a garbage collection; a second OutOfMemoryError yields an error
            // result carrying its message or a fixed text.
            try {
                rs = restTemplate.exchange(uri, httpMethod, entity, responseType).getBody();
                ntResult = new NetworkResult(rs);
            } catch (OutOfMemoryError ex1) {
                // Give up              
                if (ex1.getLocalizedMessage() != null) {
                    ntResult = new NetworkResult(ex1.getLocalizedMessage());
                } else {
                    ntResult = new NetworkResult("Out of memory");
                }
            }
        } catch (Exception ex) {
            try {
                // When the handler stored a message during handleError, that server message
                // becomes the result; otherwise, as after a connection failure where no response
                // was handled, the subclass's generic text is used and the exception logged.
                if (((SSErrorResponseHandler) restTemplate.getErrorHandler())
                        .getMessage() != null) {
                    // App message json is loaded in error handler if there was
                    // an error in the http request
                    ntResult = new NetworkResult(
                            ((SSErrorResponseHandler) restTemplate.getErrorHandler())
                                    .getMessage());
                } else {
                    ntResult = new NetworkResult(getNetworkErrorMessage());
                    Log.e("NetworkUtilities",
                            "Error during network operation: " + ex.toString());
                }
            } catch (Throwable ex2) {
                // Any failure while reading the handler falls back to the same generic error
                // result.
                ntResult = new NetworkResult(getNetworkErrorMessage());
                Log.e("NetworkUtilities",
                        "Error during network operation: " + ex.toString());
            }
        }

        return ntResult;
    }
    
    /**
     * Passing a String selects the error-message constructor, so hasNetworkErrorMessage is true;
     * the two localized strings are joined with ". ".
     */
    public NetworkResult createNoConnectionResult(Context context) {
        if (context != null) {
            StringBuilder txt = new StringBuilder(context.getString(R.string.no_connection_to_server));
            txt.append(". ").append(context.getString(R.string.please_check_your_connection));
            return new NetworkResult(txt.toString());
        } else {      
            return new NetworkResult("No connection to server. Please check your internet connection");
        }        
    }
    
    /**
     * Text used for failures that carry no server message.
     */
    protected abstract String getNetworkErrorMessage();
}
