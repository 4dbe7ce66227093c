/*
 * Removes the company signature from the current tenant in a background task with a non-cancelable
 * dialog. The signature content, type, size and signatory name are set to null, the tenant is
 * saved locally, its cached bitmaps are cleared and a sync is run.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.bitmap.BitmapCache;

public class RemoveCompanySignatureTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {
	public RemoveCompanySignatureTask() {		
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
			// A missing tenant still returns true; false comes only from a missing context or a
			// thrown exception, and the sync result is ignored.
			if (tenant != null) {
				tenant.setCompanySignatureContent(null);
				tenant.setCompanySignatureContentType(null);
				tenant.setCompanySignatureSize(null);
				tenant.setCompanySignatoryName(null);
				DomainDBEntity.updateOrAdd(context, tenant);
				BitmapCache.instance().clear(tenant.getId());
				
				DatabaseSynchHelper.instance().runSync(context);
			}
		}
		catch (Exception excep) {
			return false;
		}

		return true;
	}	
}
