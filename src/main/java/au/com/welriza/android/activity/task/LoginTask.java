package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.LoginCompletedEvent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.JSONMessage;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

/**
 * Logs in: optional pre-sync, host lookup for the company, tenant and credential checks, then a
 * tenant-id check. Result data reports whether the server settings changed.
 */
public class LoginTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
{
	public static final int FAILURE_SYNC = 2;
	public static final int FAILURE_COMPANY = 3;
	public static final int FAILURE_NO_CONNECTION = 4;
	public static final int FAILURE_COMPANY_ID = 5;
	
	protected String company;
	protected String username;
	protected String password;
	protected boolean skipSyncBeforeLogin;
	
	public LoginTask()
	{
		skipSyncBeforeLogin = false;
		setCancelable(false);
	}
	
	public boolean getSkipSyncBeforeLogin()
	{
		return skipSyncBeforeLogin;
	}

	public void setSkipSyncBeforeLogin(boolean skipSyncBeforeLogin)
	{
		this.skipSyncBeforeLogin = skipSyncBeforeLogin;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@Override
	protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... params)
	{
		NetworkTaskResult result = null;
		Context context = TaskHelper.getCurrentApplicationContext(this);
		if (context == null)
		{
			// No context is reported as a sync failure, with no network result.
			return new NetworkTaskResult(FAILURE_SYNC, null);
		}
		
		// make sure we have a connection
		if (SSUtil.isNetworkAvailable(context) == false)
		{
			// return immediately if no network
			return new NetworkTaskResult(FAILURE_NO_CONNECTION, NetworkUtilitiesSpring.instance().createNoConnectionResult(context));
		}

		// The pre-login sync is skipped on first use and when the caller asks to skip it; sync
		// code 2 means no connection and 1 a sync failure.
		if (getSkipSyncBeforeLogin() == false && PreferenceHelper.instance().getFirstUse(context) == false)
		{
			// this is not the first use of the app, we will now perform a pre-login sync in the background, sending up any data
			// the user may have created offline and wants to upload.
			DatabaseSynchHelper.SyncResult syncResult = DatabaseSynchHelper.instance().runSync(context, false);
			if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.NO_CONNECTION)
			{
				// return immediately if the sync failed due to no connection
				return new NetworkTaskResult(FAILURE_NO_CONNECTION, NetworkUtilitiesSpring.instance().createNoConnectionResult(context));
			}
			else if (syncResult.getResultCode() == DatabaseSynchHelper.SyncResult.FAILED)
			{
				return new NetworkTaskResult(FAILURE_SYNC, null);
			}
		}
		
		// get the host and port of the specified company
		NetworkResult networkResult = NetworkUtilitiesSpring.instance().getHostData(context, company);
		if (networkResult == null || networkResult.hasErrorMessage())
		{
			// return immediately if there is no response or spring responded with a message
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
		}

		// A JSONMessage instead of host data is an unexpected reply and is reported as a general
		// failure.
		if (networkResult.getResult() != null && networkResult.getResult() instanceof JSONMessage)
		{
			// return immediately if spring responded with a message.  note that this will report a general failure as it is an unknown spring response.
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
		}
			
		NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host)networkResult.getResult();
		if (host == null)
		{
			// return immediately if no host data
			return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
		}
		
		// save existing values for server, port and domain.
		String oldServer = PreferenceHelper.instance().getServer(context);
		int oldPort = PreferenceHelper.instance().getPort(context);
		String oldDomain = PreferenceHelper.instance().getDomain(context);
		
		// set the host, port and domain
		PreferenceHelper.instance().setServer(context, host.server);
		// A port of -1 leaves the stored port unchanged, but it still counts as a change in
		// hostChanged unless the old port was also -1.
		if (host.port != -1)
		{
			PreferenceHelper.instance().setPort(context, host.port);
		}
		PreferenceHelper.instance().setDomain(context, host.domain);

		// determine if any of the old and new values have changed. we will verify company next
		boolean hostChanged = TextUtils.equals(oldServer, host.server) == false || oldPort != host.port || TextUtils.equals(oldDomain, host.domain) == false; 
		
		// make sure spring knows about the company name
		networkResult = NetworkUtilitiesSpring.instance().validateTenant(context, company);
		// Each later check runs only while result is still null, so the first failure wins.
		if (networkResult == null)
		{
			result = new NetworkTaskResult(NetworkTaskResult.FAILURE, null);
		}
		else if (networkResult.hasErrorMessage())
		{
			result = new NetworkTaskResult(FAILURE_COMPANY, networkResult);
		}
				
		// make sure we can authenticate the company user/password
		if (result == null)
		{
			networkResult = NetworkUtilitiesSpring.instance().validateCredentials(context, username, password, company);
			if (networkResult == null)
			{
				result = new NetworkTaskResult(NetworkTaskResult.FAILURE, null);		
			}
			else if (networkResult.hasErrorMessage())
			{
				result = new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);		
			}
		}

		if (result == null)
		{
			// check the locally stored tenant id against the server
			try
			{				
				// Uses getContext() rather than the application context; any exception here is
				// ignored and does not block login.
				Tenant tenant = Tenant.getTenant(getContext());
				if (tenant != null)
				{
					networkResult = NetworkUtilitiesSpring.instance().validateTenantId(context, tenant);
					// Message codes 29 and 56 from the tenant-id check are treated as a tenant id
					// mismatch.
					if (networkResult != null && (networkResult.getMessageCode() == 29 || networkResult.getMessageCode() == 56))
					{
						// unable to validate
						result = new NetworkTaskResult(FAILURE_COMPANY_ID);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		if (result == null)
		{
			result = new NetworkTaskResult(NetworkTaskResult.SUCCESS);
		}
		
		// return the success or failure.  if failure we will maintain setting the host/port to whatever user entered.  
		// if next time they get it right then we will use their new settings when communicating with the spring server
		result.setData(hostChanged);
		return result;
	}
	
	@Override
	protected void onPostExecute(NetworkTaskResult result)
	{
		super.onPostExecute(result);
		
		LoginCompletedEvent event = new LoginCompletedEvent();
		if (result != null)
		{
			event.setCode(result.getCode());
			// Only a positive message code is passed on as the reported error code.
			if (result.getNetworkResult() != null && result.getNetworkResult().getMessageCode() > 0)
			{
				event.setReportedErrorCode(result.getNetworkResult().getMessageCode());
			}
			if (result.getNetworkResult() != null)
			{
				event.setMessage(result.getNetworkResult().getMessageText());
			}
			// The event's hostChanged flag is set only when true, so a false value leaves the
			// event's default.
			if (result.getData() != null && (Boolean)result.getData())
			{
				event.setHostChanged((Boolean)result.getData());
			}
		}
		
		EventHelper.post(event);
	}
}
