/*
 * Resets the app's content for the stored account in a fixed order. Credentials are re-validated
 * with the backend, reset-related preferences and image loading are cleared, and an optional
 * pre-reset sync runs. The local database is then optionally reset in one transaction, and a final
 * sync repopulates it. Both resetDb and syncBefore default to true, and exceptions from the
 * network, sync or database steps propagate to the caller.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;

import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.service.DatabaseSynchHelper.SyncResult;
import au.com.welriza.android.service.ImageLoader;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SettingsHelper;

import com.j256.ormlite.misc.TransactionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ResetContent {
	private boolean resetDb = true;
	private boolean syncBefore = true;
	
	public boolean getResetDb() {
		return this.resetDb;
	}
	public void setResetDb(boolean val) {
		this.resetDb = val;
	}
	
	public boolean getSyncBefore() {
		return this.syncBefore;
	}
	public void setSyncBefore(boolean val) {
		this.syncBefore = val;
	}
	
	public DatabaseSynchHelper.SyncResult resetContent(final Context context)
	throws Exception {
		// Verify credentials
		String company = PreferenceHelper.instance().getCompany(context);
		String username = PreferenceHelper.instance().getUsername(context);
		String password = PreferenceHelper.instance().getPassword(context);	
		NetworkResult validateResult = NetworkUtilitiesSpring.instance().validateCredentials(context, username, password, company);
		// Nothing local is changed until the credentials pass; a null response fails without a
		// message or code.
		if (validateResult == null) {
			return new SyncResult(SyncResult.FAILED);
		}
		
		if (validateResult.hasErrorMessage()) {
			SyncResult returnRes = new SyncResult(SyncResult.FAILED);
			returnRes.setMessageCode(8);
			returnRes.setMessage("Invalid credentials");
			return returnRes;
		}
	
		PreferenceHelper.instance().clearAfterResetData(context);
		ImageLoader.stopImageLoad();
		
		if (this.getSyncBefore()) {
			// Synchronise before starting
			boolean performPut = false;
			boolean checkPending = false;
			Map<String, Object> overrideProps = new HashMap<String, Object>();
			overrideProps.put("broadcastLanguageChanged", false);
			overrideProps.put("performGet", false);
			SyncResult syncResult = DatabaseSynchHelper.instance().runSync(
				context, performPut, checkPending, overrideProps);
			if (syncResult.hasError()) {
				return syncResult;
			}
		}
		
		if (this.getResetDb()) {
			// The settings cache is cleared before resetDB so it holds no values from the old
			// data, and running resetDB inside an ORMLite transaction rolls it back if it throws.
			SettingsHelper.instance().clearCache();			
			final DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
			Callable<Void> callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
                    dbHelper.resetDB(context);
                    return null;
				}
            };
            
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), callable);
		}

		PreferenceHelper.instance().setLastSubscritionCheckTimestamp(context, 0);

		// The zeroed subscription timestamp and the reset flag are in place before the final
		// runSync(context, true, true), whose result becomes the method's result.
		PreferenceHelper.instance().setResetContentNextSync(context, true);
		return DatabaseSynchHelper.instance().runSync(context, true, true);
	}
}
