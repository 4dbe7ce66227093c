/*
 * Asks the server to validate a tenant and posts the outcome as a TenantValidatedEvent carrying an
 * error message. The message is null both on success and on every failure the task cannot
 * describe: no context, no tenant or id, no network result, or an exception. Unlike the other
 * tasks, it extends AsyncTaskWithDialog directly.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.TenantValidatedEvent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.AsyncTaskWithDialog;

/**
 * Validate the tenant id over the network.
 * If there is an error, return its message.
 * 
 */
public class ValidateTenantTask extends AsyncTaskWithDialog<Void, String> {
	protected Tenant tenant = null;
	
	public ValidateTenantTask() {
		super();
		
		setCancelable(false);
	}
	
	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
	
	@Override
	protected String doInBackground(AsyncTask<Void, Integer, String> task, Void... args) {
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if(context == null) {
			return null;
		}
		
		if(tenant == null || tenant.getId() == null) {
			return null;
		}
		
		try {
			NetworkResult result = NetworkUtilitiesSpring.instance().validateTenantId(context, tenant);
			if(result == null) {
				return null;
			}
			else if(result.hasErrorMessage() && result.getMessage() != null) {
				return result.getMessage().getMessage();
			}
		} catch(Exception e) {
			return null;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The event is posted after the base handling, whatever the result.
		super.onPostExecute(result);

		TenantValidatedEvent event = new TenantValidatedEvent();
		event.setMessage(result);

		EventHelper.post(event);
	}
}
