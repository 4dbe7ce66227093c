/*
 * Runs a database sync as up to three steps: an upload of local changes, a download of server
 * changes, and an optional miscellaneous step. The constructor always creates the upload step, and
 * creates the download step unless extraParams turns it off. execute runs the steps in that order.
 * The status methods merge the steps' results, preferring the download step's message and code.
 */
package au.com.welriza.android.service;

import android.content.Context;

import au.com.welriza.android.util.SSUtil;

import java.util.Map;

public class STDatabaseSynchOperation implements DatabaseSyncOperation {

	/**
	 * Null when the constructor was told to skip the download; every method checks for null before
	 * using it.
	 */
	protected GetDBChangesOperation getDBChanges = null;
	protected PutDBChangesOperation putDBChanges = null;
	
	protected MiscSyncOperation miscOperation = null;

	public STDatabaseSynchOperation(Context context, boolean userInitiated, Map<String, Object> extraParams) {
		this.putDBChanges = new PutDBChangesOperation(context);
		
		// Defaults to true, so a null map, a missing key or a non-Boolean value all keep the
		// download. For example, "performGet" mapped to the String "false" still downloads.
		boolean performGet = true;
		
		if(extraParams != null) {
			Object param = extraParams.get("performGet");
			if(param != null && param instanceof Boolean) {
				performGet = (Boolean) param;
			}
		}
		
		if(performGet) {
			this.getDBChanges = new GetDBChangesOperation(context, userInitiated, extraParams);
		}
	}

	public STDatabaseSynchOperation(Context context) {
		this(context, false, null);
	}

	public GetDBChangesOperation getGetDBChanges() {
		return getDBChanges;
	}

	public void setGetDBChanges(GetDBChangesOperation getDBChanges) {
		this.getDBChanges = getDBChanges;
	}

	public PutDBChangesOperation getPutDBChanges() {
		return putDBChanges;
	}

	public void setPutDBChanges(PutDBChangesOperation putDBChanges) {
		this.putDBChanges = putDBChanges;
	}

	@Override
	public void execute() {
		// The upload's result gates the download: if it returns false the download is skipped, but
		// the misc step still runs.
		boolean proceedTogetDbChanges = true;
		
		if(this.putDBChanges != null) {
			proceedTogetDbChanges = putDBChanges.execute();
		}
		
		if((this.putDBChanges == null || proceedTogetDbChanges) && this.getDBChanges != null) {
			this.getDBChanges.execute();
		}
		
		if(miscOperation != null) {
			miscOperation.execute();
		}
	}

	@Override
	public boolean syncFailed() {
		if((this.putDBChanges != null && this.putDBChanges.syncFailed()) ||
			(this.getDBChanges != null && this.getDBChanges.syncFailed())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getMessage() {
		// A download message that SSUtil.empty rejects falls through to the upload's message.
		if(this.getDBChanges != null && !SSUtil.empty(this.getDBChanges.getMessage())) {
			return this.getDBChanges.getMessage();
		} else if(this.putDBChanges != null && !SSUtil.empty(this.putDBChanges.getMessage())) {
			return this.putDBChanges.getMessage();
		} else {
			return null;
		}
	}

	@Override
	public int getMessageCode() {
		// Only positive codes count; zero or negative codes from both steps give 0.
		if(this.getDBChanges != null && this.getDBChanges.getMessageCode() > 0) {
			return this.getDBChanges.getMessageCode();
		} else if(this.putDBChanges != null && this.putDBChanges.getMessageCode() > 0) {
			return this.putDBChanges.getMessageCode();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isReset() {
		// Reset is read from the download step alone.
		if(this.getDBChanges != null && this.getDBChanges.isReset()) {
			return true;
		} else {
			return false;
		}
	}
	
}
