/*
 * Sends the app's HTTP calls to its backend through one shared instance. Most methods follow the
 * same path: check reachability, build headers, assemble a URI from server, port, path and a query
 * map, then pass the request to createResult from the base class and return its NetworkResult. Two
 * kinds of server are used. A fixed global host handles host lookup, company-code reservation and
 * reference lists, while the tenant server, port and domain read from preferences handle
 * everything else. Tenant reachability is a ping of its ping path, whereas the global host is
 * checked by opening a bare connection. buildUri encodes query values itself and tells the builder
 * not to encode them again.
 */
package au.com.welriza.android.net;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.DeploymentSettings;
import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.sync.SyncRequestIncoming;
import au.com.welriza.android.db.sync.SyncRequestIncomingJSONWrapper;
import au.com.welriza.android.db.sync.SyncRequestOutgoing;
import au.com.welriza.android.db.sync.SyncRequestOutgoingJSONWrapper;
import au.com.welriza.android.db.sync.SyncResponseIncomingJSONWrapper;
import au.com.welriza.android.db.sync.SyncResponseOutgoingJSONWrapper;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSTimeZone;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriComponentsBuilder;

public class NetworkUtilitiesSpring extends AbstractNetworkUtilitiesSpring 
{
    /**
     * Five seconds. It is both the request timeout for the ping calls and the connect timeout of
     * the bare connection check in isReachable, so raising it lengthens every failed reachability
     * check before a request is even tried.
     */
    public static final int HTTP_ISREACHABLE_REQUEST_TIMEOUT_MS = 5 * 1000;
	
    /**
     * Reply type for endpoints that return one document; createResult is given this class so the
     * reply's content value lands in the content field.
     */
    public class DocumentDataHolder 
    {
		public String content;
		
		public DocumentDataHolder()
		{
			super();
		}
	}
    
    /**
     * Reply type for endpoints that return a document as images: besides the inherited content,
     * imageContent holds the array of image strings from the reply.
     */
    public class DocumentImageDataHolder extends DocumentDataHolder
    {
        public DocumentImageDataHolder()
        {
            super();
        }
        
        public String[] getImageContent()
        {
            return imageContent;
        }
        public void setImageContent(String[] imageContent)
        {
            this.imageContent = imageContent;
        }
        public String[] imageContent;
    }

    /**
     * Endpoint paths are relative. On the tenant server getPath prefixes them with the stored
     * domain, while calls to the global host use them unchanged.
     */
    public static final String PREVIEW_DOCUMENT_PATH = "/utility/previewDocument";

    public static final String GET_INVOICE_DOCUMENT_PATH = "/utility/getInvoiceDocument";

    public static final String GET_INVOICE_FACTURX_DOCUMENT_PATH = "/utility/getInvoiceFacturxDocument";

    public static final String GET_INVOICE_RECEIPT_DOCUMENT_PATH = "/utility/getInvoiceReceiptDocument";

    public static final String DOWNLOAD_INCOMING_INVOICE_DOCUMENT_PATH = "/utility/downloadIncomingInvoiceDocument";

    public static final String DOWNLOAD_INCOMING_INVOICE_DOCUMENT_XML_PATH = "/utility/downloadIncomingInvoiceDocumentXML";

    public static final String PREVIEW_INCOMING_INVOICE_DOCUMENT_PATH = "/utility/previewIncomingInvoiceDocument";

    public static final String GET_QUOTE_DOCUMENT_PATH = "/utility/getQuoteDocument";
    
    public static final String EMAIL_INVOICE_PATH = "/utility/emailInvoice";

    public static final String EMAIL_INVOICE_FACTURX_PATH = "/utility/emailInvoiceFacturx";

    public static final String EMAIL_INVOICE_REMINDER_PATH = "/utility/emailInvoiceReminder";

    public static final String EMAIL_INVOICE_RECEIPT_PATH = "/utility/emailInvoiceReceipt";

    public static final String EMAIL_CUSTOMER_STATEMENT_PATH = "/utility/emailCustomerStatement";

    public static final String EMAIL_QUOTE_PATH = "/utility/emailQuote";

    public static final String GET_CUSTOMER_STATEMENT_PATH = "/utility/getCustomerStatement";

    public static final String GET_CUSTOMER_STATEMENT_IMAGES_PATH = "/utility/getCustomerStatementImages";

    public static final String GET_REPORT_DOCUMENT_PATH = "/utility/getReportDocument";

    /**
     * These three account paths lack the /utility prefix shared by the other endpoints, so they
     * sit directly under the domain prefix.
     */
    public static final String FORGOT_CRED_PATH = "/forgotCredentials";

    public static final String CHANGE_PASSWORD_PATH = "/changePassword";

    public static final String RESET_PASSWORD_PATH = "/resetPassword";

    public static final String PING_PATH = "/utility/ping";

    public static final String VALIDATE_CRED_PATH = "/utility/validateCredentials";

    public static final String SETUP_NEW_COMPANY_PATH = "/utility/setupNewCompany";

    public static final String VALIDATE_TENANT_PATH = "/utility/validateTenant";

    public static final String VALIDATE_TENANT_ID_PATH = "/utility/validateTenantId";

    public static final String VALIDATE_TENANT_EMAIL_PATH = "/utility/validateTenantEmail";

    public static final String GET_HOST_PATH = "/utility/getHost";
    
    public static final String GET_HOST_FOR_EMAIL_PATH = "/utility/getHostForEmail";

    public static final String GET_HOST_FOR_COUNTRY_PATH = "/utility/getHostForCountry";

    public static final String GET_ALL_COUNTRIES_PATH = "/utility/countries";

    public static final String GET_ALL_TIMEZONES_PATH = "/utility/timezones";

    public static final String GET_ALL_CURRENCIES_PATH = "/utility/currencies";
    
    public static final String GET_SUPPORTED_LANGUAGES_PATH = "/utility/supportedLanguages";
    
    public static final String GET_DEFAULT_LANGUAGE_PER_COUNTRY_PATH = "/utility/defaultLanguagePerCountry";

    public static final String GET_TENANT_CODE_FOR_PURCHASE_TOKEN_PATH = "/utility/getTenantCodeForPurchaseToken";
    
    public static final String GET_EXPIRY_TIME_FOR_PURCHASE_TOKEN_PATH = "/utility/getExpiryTimeForPurchaseToken";
    
    public static final String RESERVE_COMPANY_CODE_AND_EMAIL = "/utility/reserveCompanyCodeAndEmail";
    
    public static final String REMOVE_COMPANY_CODE_AND_EMAIL = "/utility/removeCompanyCodeAndEmail";
    
    public static final String GET_DOCUMENT_IMAGES_PATH = "/utility/getDocumentImages";
    
    /**
     * The two halves of a database sync: databaseSyncOutgoing posts to the first and
     * databaseSyncIncoming to the second, each with its own request and response wrapper types.
     */
    public static final String SYNC_PATH_OUTGOING = "/utility/databaseSyncOutgoing";
    public static final String SYNC_PATH_INCOMING = "/utility/databaseSyncIncoming";
    
    /**
     * Global host settings come from the deployment configuration and serve calls that do not
     * depend on any stored tenant server, such as host lookup and reserving a company code.
     */
    public static final String GLOBAL_HOST = DeploymentSettings.GLOBAL_HOST;
    public static final String GLOBAL_DOMAIN = DeploymentSettings.GLOBAL_DOMAIN;
    /**
     * Same text as PING_PATH, but it is never domain-prefixed because pingGlobal builds its URI
     * directly from the global host.
     */
    public static final String GLOBAL_PING_PATH = "/utility/ping";
    public static final int GLOBAL_PORT = DeploymentSettings.GLOBAL_PORT;

    /**
     * Header names and values that identify the caller; getRequestHeaders sends the plain Android
     * value only when no Context is available, otherwise the phone or tablet value.
     */
    public static final String CLIENT_HEADER = "WelriZaClient";
    public static final String CLIENT_HEADER_APP_VERSION = "WelriZaAppVersion";
    public static final String CLIENT_HEADER_VALUE = "Android";
    public static final String CLIENT_HEADER_VALUE_PHONE = "Android Phone";
    public static final String CLIENT_HEADER_VALUE_TABLET = "Android Tablet";

    /**
     * Query parameter names; buildUri uses them as keys, so the server must read parameters under
     * exactly these names.
     */
    public static final String INVOICE_ID = "invoiceId";
    public static final String INCLUDE_PAYMENTS = "includePayments";
    public static final String INCLUDE_PAYMENT_COMMENTS = "includePaymentComments";
    public static final String TEXT = "text";
    public static final String SUBJECT = "subject";
    public static final String BCC = "bcc";
    public static final String CC = "cc";
    public static final String EMAIL = "email";
    public static final String CUSTOMER_ID = "customerId";
    public static final String INVOICES_TO_INCLUDE = "invoicesToInclude";
    public static final String FROM_INVOICE_DATE = "fromInvoiceDate";
    public static final String TO_INVOICE_DATE = "toInvoiceDate";
    public static final String QUOTE_ID = "quoteId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String CODE = "code";
    public static final String COUNTRY_ISO_CODE = "countryIsoCode";
    public static final String DOCUMENT_TYPE = "documentType";
    public static final String DOCUMENT_NUMBER = "documentNumber";
    public static final String DOCUMENT_ID = "documentId";
    public static final String BACKGROUND_ID = "backgroundId";
    public static final String BACKGROUND_TRANSPARENCY = "backgroundTransparency";

	/**
	 * Created eagerly when the class loads, so instance() never returns null and every caller
	 * shares one object; the methods below keep their request data in locals, not fields.
	 */
	private static NetworkUtilitiesSpring instance = new NetworkUtilitiesSpring();
	
	/**
	 * Protected rather than private, so a subclass can still be created; other callers go through
	 * instance().
	 */
	protected NetworkUtilitiesSpring()
	{
		// Exists only to defeat instantiation.
	}

	public static NetworkUtilitiesSpring instance() 
	{
		return instance;
	}

    /**
     * Asks the tenant server whether the given tenant exists. No login is sent, only the language
     * and client headers, and the tenant goes in the query. As in most methods here, an
     * unreachable server returns the no-connection result before any request is built.
     */
    @Override
    public NetworkResult validateTenant(Context context, String tenant)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("tenant", tenant);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,VALIDATE_TENANT_PATH), valuesMap);
        
        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }
    
    /**
     * Like validateTenant but names the tenant by both id and code; a null tenant throws when its
     * getters are called, after the reachability check has already run.
     */
    public NetworkResult validateTenantId(Context context, Tenant tenant)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("tenantId", tenant.getId());
        valuesMap.put("tenantCode", tenant.getCode());
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,VALIDATE_TENANT_ID_PATH), valuesMap);
        
        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Checks a tenant and email pair; unlike validateTenant it sends the stored username, password
     * and company headers through getRequestHeaders(context).
     */
    public NetworkResult validateTenantEmail(Context context, String tenant, String email)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("tenant", tenant);
        valuesMap.put("email", email);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,VALIDATE_TENANT_EMAIL_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Looks up the tenant code tied to a purchase token; the reply is read as a plain String
     * rather than a JSONMessage.
     */
    public NetworkResult getTenantCodeForPurchaseToken(Context context, String purchaseToken)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(PURCHASE_TOKEN, purchaseToken);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_TENANT_CODE_FOR_PURCHASE_TOKEN_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, String.class);

        return(result);
    }

    /**
     * Same request shape as getTenantCodeForPurchaseToken, but the reply is read as a Long.
     */
    public NetworkResult getExpiryTimeForPurchaseToken(Context context, String purchaseToken)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(PURCHASE_TOKEN, purchaseToken);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context, GET_EXPIRY_TIME_FOR_PURCHASE_TOKEN_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, Long.class);

        return(result);
    }
	
	/**
	 * Asks the global host which Host serves a tenant. Reachability is tested with a bare
	 * connection to the global host rather than a ping of the stored server, so it does not depend
	 * on any stored server setting.
	 */
	public NetworkResult getHostData(Context context, String tenant)
	{
        if (!this.isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
		HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("tenant", tenant);
        URI uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_HOST_PATH, valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, Host.class);

        return(result);
	}
    
    /**
     * Same lookup as getHostData, keyed by email.
     */
    public NetworkResult getHostDataForEmail(Context context, String email)
    {
        if (!this.isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("email", email);
        URI uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_HOST_FOR_EMAIL_PATH, valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, Host.class);

        return(result);
    }

    /**
     * Same lookup keyed by country ISO code; the query key is written literally here and has the
     * same text as COUNTRY_ISO_CODE.
     */
    public NetworkResult getHostDataForCountry(Context context, String countryIsoCode)
    {
        if (!this.isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("countryIsoCode", countryIsoCode);
        URI uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_HOST_FOR_COUNTRY_PATH, valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, Host.class);

        return(result);
    }
	
	/**
	 * Reply of the host lookups and input of createCompany. port stays 0 when the reply omits it,
	 * and isReachable treats 0 as a request to use the stored port.
	 */
	public static class Host
	{
		public String domain;
		public String server;
		public int port = 0;
	}
    
    /**
     * Checks a login on the tenant server: the tenant goes in the headers while user and password
     * are sent as query parameters of a GET.
     */
    @Override
    public NetworkResult validateCredentials(Context context, String user, String password, String tenant)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
            
        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, tenant, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put("user", user);
        valuesMap.put("password", password);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context, VALIDATE_CRED_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }
    
    /**
     * Reserves a company code and email pair on the global host with a POST whose body is empty;
     * both values travel in the query string.
     */
    public NetworkResult createTemporaryTenant(Context context, String code, String email)
    {
        if (!this.isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(createNoConnectionResult(context));
        }            

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(CODE, code);
        valuesMap.put(EMAIL, email);
        URI uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, RESERVE_COMPANY_CODE_AND_EMAIL, valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Counterpart of createTemporaryTenant on the global host. It returns null rather than a
     * no-connection result when the host cannot be reached, so callers must allow for null.
     */
    public NetworkResult removeTemporaryTenant(Context context, String code, String email)
    {
        if (!this.isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(null);
        }            

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(CODE, code);
        valuesMap.put(EMAIL, email);
        URI uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, REMOVE_COMPANY_CODE_AND_EMAIL, valuesMap);
        
        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, JSONMessage.class);
        
        return(result);
    }   

    /**
     * Sets up a new company on the server given by host, posting companyInfoMap as the body with
     * no login headers. Reachability uses host.server and host.port, and a port of 0 or less there
     * falls back to the stored port inside isReachable.
     */
    public NetworkResult createCompany(Context context, Host host, Map<String,String> companyInfoMap)
    {
        if (!this.isReachable(context, host.server, host.port, false))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(companyInfoMap, httpHeaders);

        // Mirrors getPath but uses the host's domain instead of the stored one: for domain d1 the
        // path becomes /d1/utility/setupNewCompany, and a null or blank domain leaves it
        // unprefixed.
        String path;        
        if (host.domain == null || host.domain.trim().length() <= 0)
        {
            path = SETUP_NEW_COMPANY_PATH;
        }
        else
        {
            path = "/" + host.domain + SETUP_NEW_COMPANY_PATH;
        }
        URI uri = this.buildUri(host.server, host.port, path);

        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Posts local changes to the tenant server with the stored login. Before any login is stored
     * it returns null, which is distinct from the no-connection result returned when the server is
     * unreachable, so callers must handle both.
     */
    public NetworkResult databaseSyncOutgoing(Context context, SyncRequestOutgoing syncRequestOutgoing)
    {
        // Checked before reachability, so no ping is sent while preferences still hold no login.
        if (PreferenceHelper.instance().getFirstUse(context))
        {
            Log.v("WelriZa", "Login information has not yet been set.");
            return null;
        }

        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
        
        // The request is wrapped before posting, and the reply is read into the matching outgoing
        // response wrapper.
        SyncRequestOutgoingJSONWrapper syncRequestOutgoingJSONWrapper = new SyncRequestOutgoingJSONWrapper(syncRequestOutgoing);
        HttpHeaders httpHeaders = this.getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(syncRequestOutgoingJSONWrapper, httpHeaders);        

        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,SYNC_PATH_OUTGOING));

        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, SyncResponseOutgoingJSONWrapper.class);

        return result;
    }    

    /**
     * Counterpart of databaseSyncOutgoing: it posts the incoming sync request and reads an
     * incoming response wrapper, with the same first-use null and no-connection rules.
     */
    public NetworkResult databaseSyncIncoming(Context context, SyncRequestIncoming syncRequestIncoming)
    {
        if (PreferenceHelper.instance().getFirstUse(context))
        {
            Log.v("WelriZa", "Login information has not yet been set.");
            return null;
        }

        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        SyncRequestIncomingJSONWrapper syncRequestIncomingJSONWrapper = new SyncRequestIncomingJSONWrapper(syncRequestIncoming);
        HttpHeaders httpHeaders = this.getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(syncRequestIncomingJSONWrapper, httpHeaders);        
        
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,SYNC_PATH_INCOMING));

        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, SyncResponseIncomingJSONWrapper.class);

        return result;
    }
    
    /**
     * Body of the forgot-credentials request. USER and PASSWORD are the type values defined here,
     * but nothing checks that type is one of them; username and email are filled by
     * forgotCredentials.
     */
    private static class ForgotCredentialsBean
	{
		public static final String USER = "USER";
		public static final String PASSWORD = "PASSWORD";
		
		public String type;
		public String username;
		public String email;
		
		public ForgotCredentialsBean()
		{
			super();
		}
		
		public ForgotCredentialsBean(String type)
		{
			this();
			this.type = type;
		}
		
		public void setUsername(String username)
		{
			this.username = username;
		}
		
		public void setEmail(String email)
		{
			this.email = email;
		}
	}
	
	/**
	 * Holds the bean in the field forgotCredentialsBean, so a serializer that writes public fields
	 * nests the request under that name.
	 */
	private static class ForgotCredentialsBeanJSONWrapper
	{
		public ForgotCredentialsBean forgotCredentialsBean;
		
		public ForgotCredentialsBeanJSONWrapper(ForgotCredentialsBean forgotCredentialsBean)
		{
			this.forgotCredentialsBean = forgotCredentialsBean;
		}
	}

    /**
     * Sends a forgot-credentials request by POST with the tenant in the headers but no username or
     * password; the reply is read as a JSONMessage.
     */
    @Override
    public NetworkResult forgotCredentials(Context context, java.lang.String type, java.lang.String username, java.lang.String email, java.lang.String tenant)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
            
        ForgotCredentialsBean forgotCredentialsBean = new ForgotCredentialsBean(type);
        forgotCredentialsBean.setEmail(email);
        forgotCredentialsBean.setUsername(username);
        
        ForgotCredentialsBeanJSONWrapper forgotCredentialsBeanJSONWrapper = new ForgotCredentialsBeanJSONWrapper(forgotCredentialsBean);
        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, tenant, context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(forgotCredentialsBeanJSONWrapper, httpHeaders);

        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context, FORGOT_CRED_PATH));
        
        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, JSONMessage.class);
        
        return(result);
    }
    
	/**
	 * Body of changePassword: the current password plus the new one and its confirmation; within
	 * this file the fields are only set, never read.
	 */
	private static class ChangePassword
	{
		public ChangePassword()
		{
			super();
		}
		
		public void setPassword(String password)
		{
			this.password = password;
		}
		
		public void setNewPassword(String newPassword)
		{
			this.newPassword = newPassword;
		}
		
		public void setNewPasswordConfirmation(String newPasswordConfirmation)
		{
			this.newPasswordConfirmation = newPasswordConfirmation;
		}
		
		private String password;
		private String newPassword;
		private String newPasswordConfirmation;
	}
	
	/**
	 * Nests ChangePassword under the field changePassword in the request body.
	 */
	private static class ChangePasswordJSONWrapper
	{
		public ChangePassword changePassword;
		
		public ChangePasswordJSONWrapper(ChangePassword changePassword)
		{
			this.changePassword = changePassword;
		}
	}

    /**
     * Posts a password change for the stored user. The stored credentials go in the headers while
     * the current password is also sent in the body. Nothing here compares the new password with
     * its confirmation; both are sent as given.
     */
    public NetworkResult changePassword(Context context, String password, String newPassword, String newPasswordConfirmation)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
            
        ChangePassword changePassword = new ChangePassword();
        changePassword.setPassword(password);
        changePassword.setNewPassword(newPassword);
        changePassword.setNewPasswordConfirmation(newPasswordConfirmation);
        
        ChangePasswordJSONWrapper passwordJSONWrapper = new ChangePasswordJSONWrapper(changePassword);
        HttpHeaders httpHeaders = this.getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(passwordJSONWrapper, httpHeaders);
        
        URI resetPasswordURI = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context, CHANGE_PASSWORD_PATH));
        
        NetworkResult result = this.createResult(resetPasswordURI, HttpMethod.POST, myEntity, JSONMessage.class);
        
        return(result);
    }
    
    /**
     * Body of resetPassword; it names the user by id and carries no current password.
     */
    private static class ResetPassword
	{
		public ResetPassword()
		{
			super();
		}
		
		public void setUserId(String userId)
		{
			this.userId = userId;
		}
		
		public void setNewPassword(String newPassword)
		{
			this.newPassword = newPassword;
		}
		
		public void setNewPasswordConfirmation(String newPasswordConfirmation)
		{
			this.newPasswordConfirmation = newPasswordConfirmation;
		}
		
		private String userId;
		private String newPassword;
		private String newPasswordConfirmation;
	}
	
	private static class ResetPasswordJSONWrapper
	{
		public ResetPassword resetPassword;
		
		public ResetPasswordJSONWrapper(ResetPassword resetPassword)
		{
			this.resetPassword = resetPassword;
		}
	}

    /**
     * Posts a password reset for the user with the given id, authenticated with the stored login.
     */
    public NetworkResult resetPassword(Context context, String userId, String newPassword, String newPasswordConfirmation)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
            
        ResetPassword resetPassword = new ResetPassword();
        resetPassword.setUserId(userId);
        resetPassword.setNewPassword(newPassword);
        resetPassword.setNewPasswordConfirmation(newPasswordConfirmation);

        ResetPasswordJSONWrapper passwordJSONWrapper = new ResetPasswordJSONWrapper(resetPassword);
        HttpHeaders httpHeaders = this.getRequestHeaders(getUsername(context), getPassword(context), getCompany(context), context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(passwordJSONWrapper, httpHeaders);
        
        URI resetPasswordURI = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context, RESET_PASSWORD_PATH));
        
        NetworkResult result = this.createResult(resetPasswordURI, HttpMethod.POST, myEntity, JSONMessage.class);
        
        return(result);
    }
    
    /**
     * Headers with no Context: Accept-Language comes from the default locale, the client header is
     * the plain Android value, and no app version is added.
     */
    @Override
    protected HttpHeaders getRequestHeaders(String username, String password, String tenant) 
    {
        return(getRequestHeaders(username, password, tenant, null));
    }

    /**
     * Adds language and client details on top of whatever the base class sets from username,
     * password and tenant. With a null context it stops after the plain client header. Otherwise
     * it marks phone or tablet and tries to add the app version.
     */
    @Override
    protected HttpHeaders getRequestHeaders(String username, String password, String tenant, Context context)
    {
        HttpHeaders httpHeaders = super.getRequestHeaders(username, password, tenant, context);

        // With a Context the language tag follows the app's chosen locale from WelriZaLocaleHelper
        // rather than the device default.
        if(context == null)
        {
            httpHeaders.setAcceptLanguage(SSUtil.localeToLanguageTag(Locale.getDefault()));
        }
        else
        {
            httpHeaders.setAcceptLanguage(SSUtil.localeToLanguageTag(WelriZaLocaleHelper.instance().getLocale(context)));
        }

        if (context == null)
        {
            httpHeaders.set(CLIENT_HEADER, CLIENT_HEADER_VALUE);

            return(httpHeaders);
        }

        if (SSUtil.isTablet(context))
        {
            httpHeaders.set(CLIENT_HEADER, CLIENT_HEADER_VALUE_TABLET);
        }
        else
        {
            httpHeaders.set(CLIENT_HEADER, CLIENT_HEADER_VALUE_PHONE);
        }

        // Reading the version name can fail; any exception is swallowed so the headers are still
        // returned, just without the version header.
        try
        {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            httpHeaders.set(CLIENT_HEADER_APP_VERSION, versionName);
        }
        catch(Exception e)
        {

        }
            
        return(httpHeaders);
    }

    /**
     * Pings the global host's ping path with the five-second timeout and no credentials; any error
     * message in the result counts as unreachable.
     */
    public boolean pingGlobal(Context context)
    {
        // No credentials are sent for this path
        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null);
        HttpEntity<?> httpEntity = new HttpEntity<Object>(httpHeaders);
        
        URI uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GLOBAL_PING_PATH);
        
        NetworkResult result = this.createResult(uri, HttpMethod.GET, httpEntity, JSONMessage.class, HTTP_ISREACHABLE_REQUEST_TIMEOUT_MS);

        return !result.hasErrorMessage();
    }

    /**
     * Delegates with a null domain.
     */
    public boolean ping(Context context, String server, int port)
    {
        return(this.ping(context,server,port,null));
    }

    /**
     * Reports whether the tenant server answers its ping path within five seconds. A null server
     * falls back to the stored one, and if that is empty too no request is made and the result is
     * false.
     */
    public boolean ping(Context context, String server, int port, String domain)
    {
        // No credentials are sent for this path
        HttpHeaders httpHeaders = this.getRequestHeaders(null, null, null);
        HttpEntity<?> httpEntity = new HttpEntity<Object>(httpHeaders);

        String value = server;
        // A null server means the stored server from preferences is used for the emptiness test.
        if(value == null)
        {
            value = getServer(context);
        }
        // With no server known at all the method returns false without touching the network, which
        // is what isReachable reports before any server is stored.
        if(!SSUtil.empty(value))
        {
            int portValue = port;
            if(port == 0)
            {
                portValue = this.getPort(context);
            }
            URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,PING_PATH));

            NetworkResult result = this.createResult(uri, HttpMethod.GET, httpEntity, JSONMessage.class, this.HTTP_ISREACHABLE_REQUEST_TIMEOUT_MS);

            // Only the presence of an error message decides the answer; the reply body is not
            // examined.
            if (result.hasErrorMessage())
            {
                return(false);
            }
            else
            {
                return (true);
            }
        }
        
        return(false);
    }

    /**
     * Asks the server to email a quote. Everything travels as query parameters of a GET, and the
     * optional fields are put only when non-empty, so omitted ones never appear in the query.
     */
    public NetworkResult sendQuoteEmail(Context context, String quoteId, String email, String cc, String bcc, String subject, String text)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);
        
        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(QUOTE_ID, quoteId);
        // buildUri would also drop empty values, but skipping them here keeps the map limited to
        // fields the caller actually supplied.
        if(!SSUtil.empty(email))
        {
            valuesMap.put(EMAIL, email);
        }
        if(!SSUtil.empty(cc))
        {
            valuesMap.put(CC, cc);
        }
        if(!SSUtil.empty(bcc))
        {
            valuesMap.put(BCC, bcc);
        }
        if(!SSUtil.empty(subject))
        {
            valuesMap.put(SUBJECT, subject);
        }
        if(!SSUtil.empty(text))
        {
            valuesMap.put(TEXT, text);
        }
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,EMAIL_QUOTE_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Emails an invoice the way sendQuoteEmail emails a quote, adding the two payment flags;
     * booleans are always sent and become the text true or false through String.valueOf in
     * buildUri.
     */
    public NetworkResult sendInvoiceEmail(Context context, String invoiceId, String email, String cc, String bcc, String subject, String text, boolean includePayments, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        if(!SSUtil.empty(email))
        {
            valuesMap.put(EMAIL, email);
        }
        if(!SSUtil.empty(cc))
        {
            valuesMap.put(CC, cc);
        }
        if(!SSUtil.empty(bcc))
        {
            valuesMap.put(BCC, bcc);
        }
        if(!SSUtil.empty(subject))
        {
            valuesMap.put(SUBJECT, subject);
        }
        if(!SSUtil.empty(text))
        {
            valuesMap.put(TEXT, text);
        }
        valuesMap.put(INCLUDE_PAYMENTS, includePayments);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,EMAIL_INVOICE_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Same parameters as sendInvoiceEmail, sent to the Factur-X email endpoint.
     */
    public NetworkResult sendInvoiceFacturXEmail(Context context, String invoiceId, String email, String cc, String bcc, String subject, String text, boolean includePayments, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        if(!SSUtil.empty(email))
        {
            valuesMap.put(EMAIL, email);
        }
        if(!SSUtil.empty(cc))
        {
            valuesMap.put(CC, cc);
        }
        if(!SSUtil.empty(bcc))
        {
            valuesMap.put(BCC, bcc);
        }
        if(!SSUtil.empty(subject))
        {
            valuesMap.put(SUBJECT, subject);
        }
        if(!SSUtil.empty(text))
        {
            valuesMap.put(TEXT, text);
        }
        valuesMap.put(INCLUDE_PAYMENTS, includePayments);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,EMAIL_INVOICE_FACTURX_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Same parameters as sendInvoiceEmail, sent to the reminder endpoint.
     */
    public NetworkResult sendInvoiceReminderEmail(Context context, String invoiceId, String email, String cc, String bcc, String subject, String text, boolean includePayments, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        if(!SSUtil.empty(email))
        {
            valuesMap.put(EMAIL, email);
        }
        if(!SSUtil.empty(cc))
        {
            valuesMap.put(CC, cc);
        }
        if(!SSUtil.empty(bcc))
        {
            valuesMap.put(BCC, bcc);
        }
        if(!SSUtil.empty(subject))
        {
            valuesMap.put(SUBJECT, subject);
        }
        if(!SSUtil.empty(text))
        {
            valuesMap.put(TEXT, text);
        }
        valuesMap.put(INCLUDE_PAYMENTS, includePayments);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,EMAIL_INVOICE_REMINDER_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Receipt variant: only the payment-comments flag is sent, never includePayments.
     */
    public NetworkResult sendInvoiceReceiptEmail(Context context, String invoiceId, String email, String cc, String bcc, String subject, String text, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        if(!SSUtil.empty(email))
        {
            valuesMap.put(EMAIL, email);
        }
        if(!SSUtil.empty(cc))
        {
            valuesMap.put(CC, cc);
        }
        if(!SSUtil.empty(bcc))
        {
            valuesMap.put(BCC, bcc);
        }
        if(!SSUtil.empty(subject))
        {
            valuesMap.put(SUBJECT, subject);
        }
        if(!SSUtil.empty(text))
        {
            valuesMap.put(TEXT, text);
        }
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,EMAIL_INVOICE_RECEIPT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Emails a customer statement. invoicesToInclude is put unchecked and dropped by buildUri when
     * null or empty. Dates are sent as epoch milliseconds, so a date one second after the epoch
     * becomes fromInvoiceDate=1000, and a null date leaves that bound out.
     */
    public NetworkResult sendCustomerStatementEmail(Context context, String customerId, String email, String cc, String bcc, String subject, String text, String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(CUSTOMER_ID, customerId);
        if(!SSUtil.empty(email))
        {
            valuesMap.put(EMAIL, email);
        }
        if(!SSUtil.empty(cc))
        {
            valuesMap.put(CC, cc);
        }
        if(!SSUtil.empty(bcc))
        {
            valuesMap.put(BCC, bcc);
        }
        if(!SSUtil.empty(subject))
        {
            valuesMap.put(SUBJECT, subject);
        }
        if(!SSUtil.empty(text))
        {
            valuesMap.put(TEXT, text);
        }
        valuesMap.put(INVOICES_TO_INCLUDE, invoicesToInclude);
        if(fromInvoiceDate != null)
        {
            valuesMap.put(FROM_INVOICE_DATE, fromInvoiceDate.getTime());
        }
        if(toInvoiceDate != null)
        {
            valuesMap.put(TO_INVOICE_DATE, toInvoiceDate.getTime());
        }
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,EMAIL_CUSTOMER_STATEMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, JSONMessage.class);

        return(result);
    }

    /**
     * Fetches a quote document; the reply is read into DocumentDataHolder, whose content field
     * holds what the server returns.
     */
    public NetworkResult getQuoteDocument(Context context, String quoteId)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
    
        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);
        
        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(QUOTE_ID, quoteId);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_QUOTE_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);
        
        return(result);
    }

    /**
     * Fetches an invoice document, always sending both payment flags.
     */
    public NetworkResult getInvoiceDocument(Context context, String invoiceId, boolean includePayments, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        valuesMap.put(INCLUDE_PAYMENTS, includePayments);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_INVOICE_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);

        return(result);
    }
    
    /**
     * Downloads the document of an incoming invoice.
     */
    public NetworkResult getIncomingInvoiceDocument(Context context, String invoiceId)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,DOWNLOAD_INCOMING_INVOICE_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);

        return(result);
    }
    
    /**
     * Same as getIncomingInvoiceDocument but from the XML endpoint.
     */
    public NetworkResult getIncomingInvoiceDocumentXML(Context context, String invoiceId)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,DOWNLOAD_INCOMING_INVOICE_DOCUMENT_XML_PATH), valuesMap);
        
        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);
        
        return(result);
    }
    
    /**
     * Builds the URI for an incoming-invoice endpoint without checking reachability or sending
     * anything. path is passed through getPath, so it should be a relative path constant such as
     * PREVIEW_INCOMING_INVOICE_DOCUMENT_PATH, which then gains the stored domain prefix.
     */
    public URI getIncomingInvoiceDocumentURI(Context context, String invoiceId, String path)
    {
        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context, path), valuesMap);
        
        return(uri);
    }
    
    /**
     * Headers carrying the stored username, password and company; every call that needs a
     * logged-in user goes through this.
     */
    public HttpHeaders getRequestHeaders(Context context)
    {
        HttpHeaders httpHeaders = this.getRequestHeaders(this.getUsername(context), this.getPassword(context), this.getCompany(context), context);
        return(httpHeaders);
    }

    /**
     * Preview variant of the incoming-invoice document request.
     */
    public NetworkResult previewIncomingInvoiceDocument(Context context, String invoiceId)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,PREVIEW_INCOMING_INVOICE_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);

        return(result);
    }

    /**
     * Factur-X variant of getInvoiceDocument with the same two flags.
     */
    public NetworkResult getInvoiceFacturXDocument(Context context, String invoiceId, boolean includePayments, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        valuesMap.put(INCLUDE_PAYMENTS, includePayments);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_INVOICE_FACTURX_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);

        return(result);
    }

    /**
     * Receipt document; as in sendInvoiceReceiptEmail, only the comments flag is sent.
     */
    public NetworkResult getInvoiceReceiptDocument(Context context, String invoiceId, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(INVOICE_ID, invoiceId);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_INVOICE_RECEIPT_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);

        return(result);
    }

    /**
     * Requests a preview for a document type. documentType is always sent, while number,
     * background id and transparency are added only when given, so a null Integer leaves the
     * parameter out rather than sending a default.
     */
    public NetworkResult previewDocument(Context context, int documentType, Integer documentNumber, String backgroundId, Integer backgroundTransparency)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);
    
        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(DOCUMENT_TYPE, documentType);
        if(documentNumber != null)
        {
            valuesMap.put(DOCUMENT_NUMBER, documentNumber);
        }
        if(!SSUtil.empty(backgroundId))
        {
            valuesMap.put(BACKGROUND_ID, backgroundId);
        }
        if(backgroundTransparency != null)
        {
            valuesMap.put(BACKGROUND_TRANSPARENCY, backgroundTransparency);
        }
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,PREVIEW_DOCUMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);
        
        return(result);
    }

    /**
     * Requests a document as images, read into DocumentImageDataHolder; a null or empty documentId
     * is dropped from the query by buildUri.
     */
    public NetworkResult getDocumentImages(Context context, int documentType, String documentId, boolean includePayments, boolean includePaymentComments)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }

        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(DOCUMENT_TYPE, documentType);
        valuesMap.put(DOCUMENT_ID, documentId);
        valuesMap.put(INCLUDE_PAYMENTS, includePayments);
        valuesMap.put(INCLUDE_PAYMENT_COMMENTS, includePaymentComments);
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_DOCUMENT_IMAGES_PATH), valuesMap);
        
        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentImageDataHolder.class);
        
        return(result);
    }
    
    /**
     * Reply holder mapping the server's keys to Country values.
     */
    public class CountryMapHolder
    {
    	public Map<String, Country> countryMap = new HashMap<String,Country>();
    }
    
    /**
     * Loads the country list either from the global host without credentials, when useDefault is
     * true, or from the tenant server with the stored login. The branches also differ in their
     * reachability test: a bare connection to the global host versus a ping of the stored server.
     */
    public NetworkResult getAllCountries(Context context, boolean useDefault)
    {
    	URI uri;
    	HttpHeaders httpHeaders;
    	if(useDefault)
    	{
            if (!isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
            {
                return(createNoConnectionResult(context));
            }

            httpHeaders = this.getRequestHeaders(null, null, null, context);
            uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_ALL_COUNTRIES_PATH);
    	}
    	else
    	{
            if (!isReachable(context))
            {
                return(createNoConnectionResult(context));
            }

            httpHeaders = this.getRequestHeaders(context);
            uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_ALL_COUNTRIES_PATH));
    	}
    	
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, CountryMapHolder.class);
    	
    	return(result);
    }
    
    /**
     * Maps each key from the server to its list of SSTimeZone values.
     */
    public class CountryTimeZonesHolder
    {
    	public Map<String, List<SSTimeZone>> timeZoneMap = new HashMap<String, List<SSTimeZone>>();
    }

    /**
     * Same two-way choice as getAllCountries, for time zones.
     */
    public NetworkResult getAllTimeZones(Context context, boolean useDefault)
    {
    	URI uri;
    	HttpHeaders httpHeaders;
    	if(useDefault)
    	{
            if (!isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
            {
                return(createNoConnectionResult(context));
            }

            httpHeaders = this.getRequestHeaders(null, null, null, context);
            uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_ALL_TIMEZONES_PATH);
    	}
    	else
    	{
            if (!isReachable(context))
            {
                return(createNoConnectionResult(context));
            }

            httpHeaders = this.getRequestHeaders(context);
            uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_ALL_TIMEZONES_PATH));
    	}

        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, CountryTimeZonesHolder.class);

    	return(result);
    }

    /**
     * String-to-string currency map as sent by the server.
     */
    public class CurrencyMapHolder 
    {
    	public Map<String,String> currencyMap = new HashMap<String,String>();
    }

    /**
     * Same two-way choice as getAllCountries, for currencies.
     */
    public NetworkResult getAllCurrencies(Context context, boolean useDefault)
    {
    	URI uri;
    	HttpHeaders httpHeaders;
    	if(useDefault)
    	{
    		if (!isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
            {
                return(createNoConnectionResult(context));
            }

    		httpHeaders = this.getRequestHeaders(null, null, null, context);
    		uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_ALL_CURRENCIES_PATH);
    	}
    	else
    	{
            if (!isReachable(context))
            {
                return(createNoConnectionResult(context));
            }

            httpHeaders = this.getRequestHeaders(context);
            uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_ALL_CURRENCIES_PATH));
    	}

        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, CurrencyMapHolder.class);

    	return(result);
    }

    /**
     * Holds the language list read from the global host.
     */
    public class LanguageHolder
    {
        public List<Language> languageList = new ArrayList<Language>();
    }

    // Supported Languages are globally the same across all servers
    public NetworkResult getSupportedLanguages(Context context)
    {
        URI uri;
        HttpHeaders httpHeaders;
        if (!isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(createNoConnectionResult(context));
        }

        httpHeaders = this.getRequestHeaders(null, null, null, context);
        uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_SUPPORTED_LANGUAGES_PATH);

        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, LanguageHolder.class);

        return(result);
    }

    /**
     * Maps a country key to its default language value, both as strings.
     */
    public class DefaultLanguageMapHolder
    {
        public Map<String,String> defaultLanguageMap = new HashMap<String,String>();
    }

    /**
     * Fetches the default language for each country from the global host, without credentials.
     */
    public NetworkResult getDefaultLanguagePerCountry(Context context)
    {
        URI uri;
        HttpHeaders httpHeaders;

        if (!isReachable(context, GLOBAL_HOST, GLOBAL_PORT, false))
        {
            return(createNoConnectionResult(context));
        }

        httpHeaders = this.getRequestHeaders(null, null, null, context);
        uri = this.buildUri(GLOBAL_HOST, GLOBAL_PORT, GET_DEFAULT_LANGUAGE_PER_COUNTRY_PATH);

        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DefaultLanguageMapHolder.class);

        return(result);
    }
    
    /**
     * Fetches a customer statement as a document; dates become epoch milliseconds and null dates
     * are omitted, as in sendCustomerStatementEmail.
     */
    public NetworkResult getCustomerStatement(Context context, String customerId, String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
        
        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);
        
        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(CUSTOMER_ID, customerId);
        valuesMap.put(INVOICES_TO_INCLUDE, invoicesToInclude);
        if(fromInvoiceDate != null)
        {
            valuesMap.put(FROM_INVOICE_DATE, fromInvoiceDate.getTime());
        }
        if(toInvoiceDate != null)
        {
            valuesMap.put(TO_INVOICE_DATE, toInvoiceDate.getTime());
        }
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_CUSTOMER_STATEMENT_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentDataHolder.class);

        return(result);
    }
    
    /**
     * Same query as getCustomerStatement, read as images.
     */
    public NetworkResult getCustomerStatementImages(Context context, String customerId, String invoicesToInclude, Date fromInvoiceDate, Date toInvoiceDate)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
        
        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(httpHeaders);
        
        Map<String,Object> valuesMap = new HashMap<String,Object>();
        valuesMap.put(CUSTOMER_ID, customerId);
        valuesMap.put(INVOICES_TO_INCLUDE, invoicesToInclude);
        if(fromInvoiceDate != null)
        {
            valuesMap.put(FROM_INVOICE_DATE, fromInvoiceDate.getTime());
        }
        if(toInvoiceDate != null)
        {
            valuesMap.put(TO_INVOICE_DATE, toInvoiceDate.getTime());
        }
        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_CUSTOMER_STATEMENT_IMAGES_PATH), valuesMap);

        NetworkResult result = this.createResult(uri, HttpMethod.GET, myEntity, DocumentImageDataHolder.class);

        return(result);
    }
    
    /**
     * Posts the report selection as the request body rather than as query parameters, and reads
     * the document reply.
     */
    public NetworkResult getReportDocument(Context context, ReportSelection reportSelection)
    {
        if (!isReachable(context))
        {
            return(createNoConnectionResult(context));
        }
            
        HttpHeaders httpHeaders = this.getRequestHeaders(context);
        HttpEntity<?> myEntity = new HttpEntity<Object>(reportSelection, httpHeaders);        

        URI uri = this.buildUri(this.getServer(context), this.getPort(context), this.getPath(context,GET_REPORT_DOCUMENT_PATH));

        NetworkResult result = this.createResult(uri, HttpMethod.POST, myEntity, DocumentDataHolder.class);
        
        return(result);
    }
    
    /**
     * Default check for the tenant server: a null server and port 0 mean the stored values, and
     * true selects the ping.
     */
    @Override
    public boolean isReachable(Context context)
    {
        return isReachable(context, null, 0, true);
    }

    /**
     * Goes straight to the ping request without first asking SSUtil whether a network is
     * available, unlike isReachable.
     */
    public boolean isGlobalReachable(Context context)
    {
        return pingGlobal(context);
    }

    /**
     * Two-stage check: first whether the device has a network at all, then either a ping of the
     * tenant server or a bare connection to server and port. Any failure, including a missing
     * Context, gives false.
     */
    public boolean isReachable(Context context, String server, int port, boolean usePing)
    {
        // A null Context falls back to the application context, which may itself be null.
        if(context == null)
        {
            context = WelriZaApplication.getAppContextCanBeNull();
        }

        if(context == null)
        {
            return false;
        }

        boolean isReachable = false;
        // Without a network the result stays false and no request is attempted.
        if (SSUtil.isNetworkAvailable(context)) 
        {
            // With usePing the server and port are handed to ping; without it a direct connection
            // is tried.
            if(usePing)
            {
                isReachable = ping(context, server, port);
            }
            else
            {
                HttpURLConnection con = null;
                try
                {
                    // A null server or a port of 0 or less falls back to the stored values. The
                    // path is empty, so the target is the server root: server s with port 8080
                    // yields the root of s:8080, with the scheme from getProtocol.
                    URI uri = this.buildUri((server == null)?(this.getServer(context)):(server), (port <= 0)?(this.getPort(context)):(port), "");
                    con =  (HttpURLConnection) uri.toURL().openConnection();

                    con.setRequestProperty("User-Agent", "Android Application");
                    // Connection close keeps the connection from being held for reuse. Only the
                    // connect timeout applies because no response is read, so opening a connection
                    // within five seconds is enough, whatever status the server would return.
                    con.setRequestProperty("Connection", "close");
                    con.setConnectTimeout(HTTP_ISREACHABLE_REQUEST_TIMEOUT_MS);
                    con.connect();

                    isReachable = true;
                }
                catch (Exception e)
                {
                    // Any failure, from a bad URI to a timeout, is logged and leaves the result
                    // false.
                    Log.i("WelriZa", "isReachable could not complete: " + e.getMessage());
                } finally {
                    // Released even after a failed connect.
                    if (con != null)
                    {
                        con.disconnect();
                    }
                }
            }
        }
        
        return(isReachable);
    }
    
    /**
     * Tenant server settings and the stored login are read from preferences on every call, so
     * changes there apply to the next request without rebuilding this object.
     */
    protected String getServer(Context context)
    {
        return(PreferenceHelper.instance().getServer(context));
    }

    protected int getPort(Context context)
    {
        return(PreferenceHelper.instance().getPort(context));
    }
    
    protected String getDomain(Context context)
    {
        return PreferenceHelper.instance().getDomain(context);
    }
    
    protected String getUsername(Context context)
    {
        return(PreferenceHelper.instance().getUsername(context));
    }

    protected String getPassword(Context context)
    {
        return(PreferenceHelper.instance().getPassword(context));
    }

    protected String getCompany(Context context)
    {
        return(PreferenceHelper.instance().getCompany(context));
    } 
    
    /**
     * Prefixes a path with the stored domain: domain d1 turns /utility/ping into /d1/utility/ping,
     * while a null or blank domain leaves it as is. Preferences are read up to three times, once
     * per getDomain call.
     */
    protected String getPath(Context context, String path)
    {
        String returnPath;
        if(getDomain(context) == null || getDomain(context).trim().length() == 0)
        {
           returnPath = path; 
        }
        else
        {
            returnPath = "/" + getDomain(context) + path;
        }
        
        return(returnPath);
    }
    
    /**
     * Built fresh on each call: a localized no-connection message and a localized hint joined by a
     * period and a space when an app context exists, otherwise a fixed English text.
     */
    @Override
    protected SSErrorResponseHandler getErrorResponseHandler() 
    {
        Context context = WelriZaApplication.getAppContextCanBeNull();

    	String errorMessage;
        if(context != null)
        {
            errorMessage = context.getString(R.string.no_connection_to_server) + ". " + context.getString(R.string.please_check_your_connection);
        }
        else
        {
            errorMessage = "No connection to server";
        }

        return(new SimpleErrorResponseHandler(errorMessage));
    }

    /**
     * Message for network errors, localized when the app context is available and English
     * otherwise.
     */
    @Override
    protected String getNetworkErrorMessage() 
    {
        String message = "";
        Context context = WelriZaApplication.getAppContextCanBeNull();
        if(context != null)
        {
            message = context.getString(R.string.message_network_error);
        }
        else
        {
            message = "Network Error. Please try again";
        }

        return(message);
    }

    /**
     * Builds a URI with no query parameters.
     */
    protected URI buildUri(String server, int port, String path) {
        return buildUri(server, port, path, null);
    }

    /**
     * Assembles scheme, host, port, path and query into a URI. The scheme comes from getProtocol
     * for the port. Ports 80 and 443 are left out of the authority, so 443 gives no :443 suffix
     * while 8443 gives :8443. Parameters come from a map, and with a HashMap their order in the
     * URI is not fixed.
     */
    protected URI buildUri(String server, int port, String path, Map<String,Object> valuesMap) {
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        builder.scheme(getProtocol(port));
        builder.host(server);
        if (port == 80 || port == 443)
        {
            // don't add port
        }
        else
        {
            builder.port(port);
        }
        builder.path(path);
        // A null or empty map adds no query at all.
        if (valuesMap != null && valuesMap.size() > 0)
        {
            Iterator<String> iterator = valuesMap.keySet().iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                Object object = valuesMap.get(key);
                // Null values and values that print as empty are skipped, so callers can put
                // optional parameters as null.
                if(object == null)
                {
                    continue;
                }
                // Non-strings are turned into text: Boolean true becomes true, and a Long date
                // becomes its digits.
                String value = String.valueOf(object);
                if (SSUtil.empty(value))
                {
                    continue;
                }

                // encode url
                try
                {
                    // URLEncoder uses form encoding, so a literal + is already %2B before the
                    // replace; only spaces are turned into %20, and a b+c becomes a%20b%2Bc.
                    value = URLEncoder.encode(value, "UTF-8");
                    // spaces are encoded as "+"; use "%20" in the query part instead
                    value = value.replace("+", "%20");
                }
                catch (UnsupportedEncodingException e)
                {
                    // do nothing because UTF-8 should always be supported
                }

                // Adds the already encoded value; each key appears once because map keys are
                // unique.
                builder.queryParam(key, value);
            }
        }

        // query values are already encoded above
        return builder.build(true).toUri();
    }

    @Override
    public NetworkResult databaseSync(Context context, Long changeNumber)
    {
        return null;
    }
}
