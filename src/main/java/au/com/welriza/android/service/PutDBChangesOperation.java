/*
 * Uploads local database changes to the server in one request. execute runs cleanup, then loads
 * every local change for the current tenant up to now into a SyncRequestIncoming and, if any
 * exist, posts it through postRequest. postRequest applies the server's answer locally: deletions
 * that were sent are carried out and returned sync errors are stored. Failure details stay in
 * fields read through syncFailed, getMessageCode and getMessage.
 */
package au.com.welriza.android.service;

import android.content.Context;
import android.util.Log;

import au.com.welriza.android.db.sync.SyncRequestIncoming;
import au.com.welriza.android.db.sync.SyncResponseIncoming;
import au.com.welriza.android.db.sync.SyncResponseIncomingJSONWrapper;
import au.com.welriza.android.model.DeletedEntity;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.SavedSyncRequest;
import au.com.welriza.android.model.SyncError;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.SSUtil;

import com.google.gson.Gson;

import java.util.Date;

public class PutDBChangesOperation {

	protected Context context;

	protected Gson gson;
	
	protected boolean syncFailed = false;
	protected int messageCode;
	protected String message;
	
	protected boolean syncErrorsChanged = false;
	
	public PutDBChangesOperation(Context context) {
		super();
		this.context = context;
	}
	
	public boolean syncFailed() {
		return syncFailed;
	}
	
	public int getMessageCode() {
		return messageCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean areSyncErrorsChanged() {
		return syncErrorsChanged;
	}

	public boolean execute() {
		boolean syncSuccess = true;

		cleanup();
		
		// Get differences for the relevant entities
		SyncRequestIncoming syncRequestIncoming = new SyncRequestIncoming();
		Tenant tenant = Tenant.getTenant(context);
	    if (tenant != null) {
	        syncRequestIncoming.setTenantId(tenant.getId());
	        syncRequestIncoming.setTenantCode(tenant.getCode());
	    }
	    // Date range: no lower bound, up to now
		syncRequestIncoming.setTimestampFrom(null);
		syncRequestIncoming.setTimestampTo(new Date());
		syncRequestIncoming.load(context);
	    // With nothing to send, no request is made and execute returns true.
	    if (syncRequestIncoming.isEmpty()) {
	    	// If there's no changes just return
	    	return true;
	    }
	    syncSuccess = postRequest(syncRequestIncoming);
	    if (!syncSuccess) {
	    	return false;
	    }
	    return true;
	}
	
	protected boolean postRequest(SyncRequestIncoming syncRequestIncoming) {
		SyncResponseIncoming syncResponseIncoming = null;
		NetworkResult result = null;
		boolean success = true;

		result = NetworkUtilitiesSpring.instance().databaseSyncIncoming(context, syncRequestIncoming);
		if (result != null) {
			if (!result.hasMessage()) {
				syncResponseIncoming = ((SyncResponseIncomingJSONWrapper)result.getResult()).getSyncResponseIncoming();
				// Entities listed as deleted in the request are removed locally only after the
				// server's answer carries no message, so a failed upload does not delete them.
				if (syncRequestIncoming.getDeletedEntities() != null) {
					for (DeletedEntity entity: syncRequestIncoming.getDeletedEntities()) {
						DomainDBEntity.delete(context, entity, false);
					}
				}
				// Save sync errors
				if (syncResponseIncoming.getSyncErrors().size() > 0) {
					Date syncTime = new Date();
					SyncError.removeExpired(context);
					for (SyncError spSyncError: syncResponseIncoming.getSyncErrors()) {
						spSyncError.setSyncTime(syncTime);
						if (spSyncError.getRemoveEntity()) {
							DomainDBEntity.delete(context, spSyncError.getEntity(), false, true);
						}
						if (spSyncError.getAddToSyncLog()) {
							DomainDBEntity.updateOrAdd(context, spSyncError);
							this.syncErrorsChanged = true;
						}
					}
				}
			} else {
				// Any message on the result counts as failure and fills the failure fields. A null
				// result also returns false but leaves syncFailed false and no message set.
				syncFailed = true;
				messageCode = result.getMessageCode();
				message = result.getMessageText();
				Log.e("WelriZa", "Error in database synch operation: " + this.message);
				success = false;
			}
		} else {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Serialises the request to JSON with the lazily created Gson and stores it with the request's
	 * upper timestamp as its sync time.
	 */
	protected SavedSyncRequest saveSyncRequest(SyncRequestIncoming incoming) {
		SavedSyncRequest savedSyncRequest = new SavedSyncRequest();
		String json = getGson().toJson(incoming);
		savedSyncRequest.setJson(json);
		savedSyncRequest.setSyncTime(incoming.getTimestampTo());
		DomainDBEntity.updateOrAdd(context, savedSyncRequest);
		return savedSyncRequest;
	}
	
	protected void removeSavedSyncRequest(SavedSyncRequest savedSyncRequest) {
		DomainDBEntity.delete(context, savedSyncRequest, false);
	}

	protected void cleanup() {
		SavedSyncRequest.removeExpired(context);
		Document.removeOpenAndExpired(context, Quote.class);
		Document.removeOpenAndExpired(context, Invoice.class);
	}
	
	protected Gson getGson() {
		if (gson == null) {
			gson = SSUtil.createNewGson();
		}
		return gson;
	}
}
