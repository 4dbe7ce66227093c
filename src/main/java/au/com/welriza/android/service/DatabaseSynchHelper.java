/*
 * Runs one database sync at a time and reports how it went. runSync guards entry with the static
 * syncRunning flag and adds tenant parameters. It then checks the network, builds an
 * STDatabaseSynchOperation through getDatabaseSyncOperation, executes it and collects the outcome
 * in a SyncResult. When broadcast is requested, a SyncStartedEvent is posted first, and afterwards
 * sendBroadcastComplete posts a SyncCompletedEvent naming each entity kind the operation reports
 * as changed. The flag and start time are static, so every caller of the shared instance sees the
 * same state.
 */
package au.com.welriza.android.service;

import android.content.Context;
import android.text.TextUtils;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.event.SyncStartedEvent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.PreferenceHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * DatabaseSynchHelper
 * 
 * Helper class containing common methods for database sync operations that are 
 * executed from multiple places. Ensures that only one database sync operation
 * runs at a time.
 */
public class DatabaseSynchHelper {

	/**
	 * Keys of the params map passed to runSync; in this class only the tenant keys and
	 * PARM_BROADCAST_LANGUAGE_CHANGED are read or written.
	 */
	public static final String PARM_PERFORM_GET = "performGet";
	public static final String PARM_INCLUDE_PRODUCTS = "includeProducts";
	public static final String PARM_BROADCAST_LANGUAGE_CHANGED = "broadcastLanguageChanged";
	
	public static final String PARM_TENANT_CODE = "tenantCode";
	public static final String PARM_TENANT_ID = "tenantId";
	
	protected static boolean syncRunning = false;
	protected static long syncStarted = 0;
	
	protected static DatabaseSynchHelper instance = new DatabaseSynchHelper();
	
	public static boolean isSyncRunning() {
		return syncRunning;
	}
	
	public static void setSyncRunning(boolean syncRunning) {
		DatabaseSynchHelper.syncRunning = syncRunning;
	}
	
	public static DatabaseSynchHelper instance() {
		return instance;
	}
	
	public SyncResult runSync(Context context) {
		return runSync(context, false);
	}

	public SyncResult runSync(Context context, boolean broadcast) {
		return runSync(context, broadcast, false);
	}

	public SyncResult runSync(Context context, boolean broadcast, boolean reset) {
		return runSync(context, broadcast, reset, null);
	}

	/**
	 * Runs a database sync; the outcome is reported in the returned SyncResult.
	 */
	public SyncResult runSync(Context context, boolean broadcast, boolean reset, Map<String, Object> params) {
		// A set flag is honoured only if that sync started less than three minutes ago. For
		// example, a start 100 s ago gives 100,000 ms, under 180,000 ms, so the call returns OK
		// without running anything or broadcasting. A start 200 s ago counts as stuck, and a new
		// sync begins.
		if (syncRunning) {
			// This is an extra condition to make sure sync is really running
			// if it fails because a sync has not reset the syncRunning flag for some reason
			// i.e. sync started more than 3 minutes ago will probably have failed
			if (syncStarted >= System.currentTimeMillis() - 3*60*1000L) {
				return new SyncResult(SyncResult.OK);
			}
			// Reset and run
			syncRunning = false;
		}
		syncStarted = System.currentTimeMillis();
		syncRunning = true;
		
		SyncResult syncResult = new SyncResult();
		
		// A null context falls back to the application-wide one, and any context is reduced to its
		// application context; if none is available the call fails and clears the flag without
		// broadcasting.
		if (context == null) {
			context = WelriZaApplication.getAppContextCanBeNull();
		}
		if (context != null) {
			context = context.getApplicationContext();
		}
		
		if (context == null) {
			syncResult.setResultCode(SyncResult.FAILED);
			syncRunning = false;
			return syncResult;
		}
		
		// Adds the current tenant's code and id to params, creating the map if the caller passed
		// null, so a map the caller passed is modified. A failing tenant lookup is ignored, and
		// the sync continues without these keys.
		try {
			Tenant currentTenant = Tenant.getTenant(context);
			if ((currentTenant != null) && (!TextUtils.isEmpty(currentTenant.getId()))) {
				if (params == null) {
					params = new HashMap<String, Object>();
				}
				params.put(PARM_TENANT_CODE, currentTenant.getCode());
				params.put(PARM_TENANT_ID, currentTenant.getId());
			}
		} catch (Exception ex) {
			// Ignore
		}
		
		if (broadcast) {
			EventHelper.post(new SyncStartedEvent());
		}
		
		DatabaseSyncOperation syncOperation = null;
		
		// Failures become result codes rather than exceptions. A null operation or an exception
		// gives FAILED, and a failed operation also copies its message code and text. An
		// unreachable server gives NO_CONNECTION with a localized message.
		try {
			if (isNetworkAvailable(context)) {
				try {
					syncOperation = getDatabaseSyncOperation(context, reset, params);
					if (syncOperation != null) {
						syncOperation.execute();
						if (syncOperation.syncFailed()) {
							syncResult.setResultCode(SyncResult.FAILED);
							syncResult.setMessageCode(syncOperation.getMessageCode());
							syncResult.setMessage(syncOperation.getMessage());
						}
					} else {
						// Synch failed
						syncResult.setResultCode(SyncResult.FAILED);
					}
				} catch (Exception ex) {
					// Synch failed
					syncResult.setResultCode(SyncResult.FAILED);
				}
			} else {
				// No connection
				syncResult.setResultCode(SyncResult.NO_CONNECTION);
				syncResult.setMessage(context.getString(R.string.no_connection_to_server) + ". " + context.getString(R.string.please_check_your_connection));
			}
		} catch (Exception ex) {
			syncResult.setResultCode(SyncResult.FAILED);
		}
		
		if (broadcast) {
			sendBroadcastComplete(context, syncOperation, syncResult, params);
		}
		
		syncRunning = false;
		
		return syncResult;
	}
	
	public boolean isNetworkAvailable(Context context) {
		return NetworkUtilitiesSpring.instance().isReachable(context);
	}
	
	/**
	 * Merges the caller's reset request with the stored reset-on-next-sync preference; the
	 * preference is cleared on every call, even when reset was already true, so this call consumes
	 * a pending reset.
	 */
	protected DatabaseSyncOperation getDatabaseSyncOperation(Context context, boolean reset, Map<String, Object> parameters) {
		// If resetContent not set, check if reset content set to be done on next sync
		boolean resetContent = reset;
		if (!resetContent) {
			if (PreferenceHelper.instance().getResetContentNextSync(context)) {
				resetContent = true;
			}
		}
		PreferenceHelper.instance().setResetContentNextSync(context, false);
		return new STDatabaseSynchOperation(context, resetContent, parameters);
	}

	/**
	 * An STImageLoadOperation is itself used as the get step and has no put step. Any other
	 * operation is cast to STDatabaseSynchOperation, which supplies both its get and put steps.
	 */
	protected void sendBroadcastComplete(Context context, DatabaseSyncOperation syncOperation, SyncResult syncResult, Map<String, Object> params) {
		SyncCompletedEvent ev = new SyncCompletedEvent();
		ev.setSyncResult(syncResult);
		
		// With no operation (no network, or getDatabaseSyncOperation returned null or threw), only
		// the result is sent.
		if (syncOperation == null) {
			EventHelper.post(ev);
			return;
		}

		STDatabaseSynchOperation stSyncOp = null;
		STImageLoadOperation stImageLoadOp = null;
		GetDBChangesOperation getDBChanges = null;
		PutDBChangesOperation putDBChanges = null;
		
		if (syncOperation instanceof STImageLoadOperation) {
			stImageLoadOp = (STImageLoadOperation)syncOperation;
			getDBChanges = (GetDBChangesOperation)stImageLoadOp;
		} else {
			stSyncOp = (STDatabaseSynchOperation)syncOperation;
			getDBChanges = stSyncOp.getGetDBChanges();
			putDBChanges = stSyncOp.getPutDBChanges();
		}
		
		if (getDBChanges != null) {
	    	if (getDBChanges.areUsersChanged()) {
	    		ev.addChange("SyncUsersChanged");
	    	}
	    	if (getDBChanges.areItemsChanged()) {
	    		ev.addChange("SyncItemsChanged");
	    	}
	    	if (getDBChanges.areUnitsChanged()) {
	    		ev.addChange("SyncUnitsChanged");
	    	}
	    	if (getDBChanges.areNotesChanged()) {
	    		ev.addChange("SyncNotesChanged");
	    	}
	    	if (getDBChanges.areGSTRatesChanged()) {
	    		ev.addChange("SyncGSTRatesChanged");
	    	}
	    	if (getDBChanges.areLanguagesChanged()) {
	    		ev.addChange("SyncLanguagesChanged");
	    	}
	    	if (getDBChanges.areCustomersChanged()) {
	    		ev.addChange("SyncCustomersChanged");
	    	}
	    	if (getDBChanges.areAddressesChanged()) {
	    		ev.addChange("SyncAddressesChanged");
	    	}
	    	if (getDBChanges.areQuotesChanged()) {
	    		ev.addChange("SyncQuotesChanged");
	    	}
	    	if (getDBChanges.areQuoteDetailsChanged()) {
	    		ev.addChange("SyncQuoteDetailsChanged");
	    	}
	    	if (getDBChanges.areInvoicesChanged()) {
	    		ev.addChange("SyncInvoicesChanged");
	    	}
	    	if (getDBChanges.areInvoiceDetailsChanged()) {
	    		ev.addChange("SyncInvoiceDetailsChanged");
	    	}
	    	if (getDBChanges.areSettingsChanged()) {
	    		ev.addChange("SyncSettingsChanged");
	    	}
	    	if (getDBChanges.areImagesChanged()) {
	    		ev.addChange("SyncImagesChanged");
	    	}
	    	if (getDBChanges.areDocumentBackgroundImagesChanged()) {
	    		ev.addChange("SyncDocumentBackgroundImagesChanged");
	    	}
	    	if (getDBChanges.areProductsChanged()) {
	    		ev.addChange("SyncProductsChanged");
	    	}
	    	if (getDBChanges.areProductTypesChanged()) {
	    		ev.addChange("SyncProductTypesChanged");
	    	}
	    	if (getDBChanges.areTenantProductsChanged()) {
	    		ev.addChange("SyncTenantProductsChanged");
	    	}
	    	if (getDBChanges.arePaymentsChanged()) {
	    		ev.addChange("SyncPaymentsChanged");
	    	}
	    	if (getDBChanges.areIncomingInvoicesChanged()) {
	    		ev.addChange("SyncIncomingChanged");
	    	}

	    	// The language-change key is added unless params maps PARM_BROADCAST_LANGUAGE_CHANGED
	    	// to Boolean false; a missing key or a value of another type leaves it on.
	    	if (getDBChanges.isLanguageChanged()) {
	    		boolean broadcastLanguageChanged = true;
	    		if (params != null) {
	    			Object value = params.get(PARM_BROADCAST_LANGUAGE_CHANGED);
	    			if (value != null) {
	    				if (value instanceof Boolean) {
	    					broadcastLanguageChanged = (Boolean)value;
	    				}
	    			}
	    		}
	    		if (broadcastLanguageChanged) {
	    			ev.addChange("SyncLanguageChanged");
	    		}
	    	}
		}
    	
		// Sync errors are checked only when a put step exists, so an image load operation never
		// adds SyncErrorsChanged. Otherwise either the put step or the get step reporting changed
		// sync errors adds it.
		boolean syncErrorsChanged = false;
		if (putDBChanges != null) {
			if (putDBChanges.areSyncErrorsChanged()) {
				syncErrorsChanged = true;
			}
			if (!syncErrorsChanged) {
				if (getDBChanges != null) {
			    	if (getDBChanges.areSyncErrorsChanged()) {
			    		syncErrorsChanged = true;
			    	}
				}
			}
		}
    	if (syncErrorsChanged) {
    		ev.addChange("SyncErrorsChanged");
    	}
    	
		EventHelper.post(ev);
	}
	
	/**
	 * Helper class to encapsulate the result of a database synch operation
	 */
	public static class SyncResult implements Serializable {

		public final static int OK = 0;
		public final static int FAILED = 1;
		public final static int NO_CONNECTION = 2;
		public final static int SKIPPED = 3;

		protected int resultCode;
		protected int messageCode = 0;
		protected String message = null;
		
		public SyncResult(int resultCode) {
			super();
			this.resultCode = resultCode;
		}

		public SyncResult() {
			this(OK);
		}

		public int getResultCode() {
			return resultCode;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public int getMessageCode() {
			return messageCode;
		}

		public void setMessageCode(int messageCode) {
			this.messageCode = messageCode;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
		
		/**
		 * True for any code other than OK, including SKIPPED, and also for OK with a non-zero
		 * message code.
		 */
		public boolean hasError() {
			return (resultCode != OK) || (messageCode != 0);
		}
	}
}
