/*
 * Clears the tenant's document background in a background task with a non-cancelable dialog. All
 * seven background fields, including the selected background id and the transparency settings, are
 * set to null. The tenant is then saved locally, its cached bitmaps are dropped, and a sync runs
 * with a second argument of false, unlike the logo and signature removal tasks.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;

public class RemoveDocumentBackgroundTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {
	public RemoveDocumentBackgroundTask() {
		this.setCancelable(false);
	}
	
	@Override
	protected Boolean doInBackground(AsyncTask<Void, Integer, Boolean> owner, Void... parms) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null) {
			return false;
		}
		
		try {
			Tenant tenant = Tenant.getTenant(context);
			// A missing tenant still returns true; false comes only from a missing context or an
			// exception, and the sync outcome is not checked.
			if (tenant != null) {
				tenant.setSelectedDocumentBackgroundId(null);
				tenant.setDocumentBackgroundName(null);
				tenant.setDocumentBackgroundContent(null);
				tenant.setDocumentBackgroundContentType(null);
				tenant.setDocumentBackgroundSize(null);
				tenant.setDocumentBackgroundTransparency(null);
				tenant.setDocumentBackgroundTransparencyChangeAllowed(null);
				DomainDBEntity.updateOrAdd(context, tenant);
				BitmapCache.instance().clear(tenant.getId());
				
				DatabaseSynchHelper.instance().runSync(context, false);
			}
		}
		catch (Exception excep) {
			return false;
		}

		return true;
	}	
}
