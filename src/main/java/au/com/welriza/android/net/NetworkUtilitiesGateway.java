/*
 * Client for the e-invoicing gateway: platform registration, query and cancellation, invoice send,
 * query and cancel, and participant id checks. Every call first checks reachability and returns
 * the no-connection result if that fails. Otherwise it builds headers from the stored username,
 * password and company, assembles the URI from the stored server, port and path, and runs the
 * exchange through createResult. Platform and invoice calls are GETs with no body that expect a
 * JSONMessage. verifyParticipantId POSTs a Participant and expects one back.
 */
package au.com.welriza.android.net;

import android.content.Context;

import au.com.welriza.android.model.gateway.Participant;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class NetworkUtilitiesGateway extends NetworkUtilitiesSpring {

	/**
	 * Relative endpoint paths that are combined with the server and port for each request.
	 */
	public static final String GATEWAY_PLATFORM_REGISTER_PATH = "/gateway/platform/register";
	public static final String GATEWAY_PLATFORM_QUERY_PATH = "/gateway/platform/query";
	public static final String GATEWAY_PLATFORM_CANCEL_PATH = "/gateway/platform/cancel";
	public static final String GATEWAY_PLATFORM_RESPONSE_PATH = "/gateway/platform/response";
	public static final String GATEWAY_PARTICIPANT_VERIFY_PATH = "/gateway/platform/participant/validateId";
	public static final String GATEWAY_INVOICE_SEND_PATH = "/gateway/invoice/send";
	public static final String GATEWAY_INVOICE_QUERY_PATH = "/gateway/invoice/query";
	public static final String GATEWAY_INVOICE_CANCEL_PATH = "/gateway/invoice/cancel";
	public static final String GATEWAY_INVOICE_RESPONSE_PATH = "/gateway/invoice/response";
	/**
	 * Key under which the invoice id is passed to buildUri alongside tenantId.
	 */
	public static final String INVOICE_ID = "invoiceId";

	/**
	 * Created eagerly when the class loads and shared by every caller through instance().
	 */
	private static NetworkUtilitiesGateway instance = new NetworkUtilitiesGateway();

	public static NetworkUtilitiesGateway instance () {
		return instance;
	}
	
	
	/**
	 * GET on the register path with tenantId; the reply, or any error, comes back as a
	 * NetworkResult.
	 */
	public NetworkResult platFormRegister (Context context, String tenantId) {
		// Returns the localized no-connection result without touching the network.
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		// The company value is sent as the tenant header, and the context selects the
		// Accept-Language.
		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		// Headers only, with no body, since this call is a GET.
		HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
		
		// The map carries tenantId under the key "tenantId" and is handed to buildUri with the
		// path.
		Map<String, Object> pathParamsMap = new HashMap<String, Object>();
        pathParamsMap.put(TENANT_ID, tenantId);
        URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_PLATFORM_REGISTER_PATH), pathParamsMap);

        // A success yields a JSONMessage as the result; an error status yields the handler's
        // parsed message.
        return createResult(uri, HttpMethod.GET, requestEntity, JSONMessage.class);
	}


	/**
	 * Same flow as platFormRegister, but targets the platform query path.
	 */
	public NetworkResult query (Context context, String tenantId) {
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

		Map<String, Object> pathParamsMap = new HashMap<String, Object>();
		pathParamsMap.put(TENANT_ID, tenantId);
		URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_PLATFORM_QUERY_PATH), pathParamsMap);

		return createResult(uri, HttpMethod.GET, requestEntity, JSONMessage.class);
	}

	/**
	 * Same flow as platFormRegister, but targets the platform cancel path.
	 */
	public NetworkResult cancel (Context context, String tenantId) {
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

		Map<String, Object> pathParamsMap = new HashMap<String, Object>();
		pathParamsMap.put(TENANT_ID, tenantId);
		URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_PLATFORM_CANCEL_PATH), pathParamsMap);

		return createResult(uri, HttpMethod.GET, requestEntity, JSONMessage.class);
	}

	/**
	 * Sends both tenantId and invoiceId to the invoice send path.
	 */
	public NetworkResult sendInvoice (Context context, String tenantId, String invoiceId) {
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

		Map<String, Object> pathParamsMap = new HashMap<String, Object>();
		pathParamsMap.put(TENANT_ID, tenantId);
		// Both keys go into the same map passed to buildUri.
		pathParamsMap.put(INVOICE_ID, invoiceId);
		URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_INVOICE_SEND_PATH), pathParamsMap);

		return createResult(uri, HttpMethod.GET, requestEntity, JSONMessage.class);
	}

	/**
	 * Same flow as sendInvoice, but targets the invoice query path.
	 */
	public NetworkResult queryInvoice (Context context, String tenantId, String invoiceId) {
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

		Map<String, Object> pathParamsMap = new HashMap<String, Object>();
		pathParamsMap.put(TENANT_ID, tenantId);
		pathParamsMap.put(INVOICE_ID, invoiceId);
		URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_INVOICE_QUERY_PATH), pathParamsMap);

		return createResult(uri, HttpMethod.GET, requestEntity, JSONMessage.class);
	}

	/**
	 * Same flow as sendInvoice, but targets the invoice cancel path.
	 */
	public NetworkResult cancelInvoice (Context context, String tenantId, String invoiceId) {
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

		Map<String, Object> pathParamsMap = new HashMap<String, Object>();
		pathParamsMap.put(TENANT_ID, tenantId);
		pathParamsMap.put(INVOICE_ID, invoiceId);
		URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_INVOICE_CANCEL_PATH), pathParamsMap);

		return createResult(uri, HttpMethod.GET, requestEntity, JSONMessage.class);
	}

	/**
	 * POSTs the participant and, on success, returns a Participant as the result, which hasMessage
	 * does not count as a message.
	 */
	public NetworkResult verifyParticipantId (Context context, Participant participant) {
		if (!isReachable(context)) {
			return createNoConnectionResult(context);
		}

		HttpHeaders requestHeaders = getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
		// The participant is the request body and is serialized by the Gson converter.
		HttpEntity<?> requestEntity = new HttpEntity<Object>(participant, requestHeaders);

		// Uses the buildUri overload without a parameter map, so only server, port and path shape
		// the URI.
		URI uri = buildUri(getServer(context), getPort(context), getPath(context, GATEWAY_PARTICIPANT_VERIFY_PATH));

		// An error status still yields the handler's JSONMessage, not a Participant.
		return createResult(uri, HttpMethod.POST, requestEntity, Participant.class);
	}

}
