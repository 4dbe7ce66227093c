package au.com.welriza.android.setup.wizard;

import android.content.Context;
import android.os.AsyncTask;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.task.WelriZaAsyncTaskWithDialog;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SetupNewCompanyCompletedEvent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkTaskResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;

import java.util.Map;

/**
 * Looks up the host for the chosen country, then creates the company on that host. The result is
 * reported with a SetupNewCompanyCompletedEvent: 0 means success and 1 means failure.
 */
public class SetupNewCompanyTask extends WelriZaAsyncTaskWithDialog<Void, NetworkTaskResult>
{
    protected Map<String, String> valueMap;

    public Map<String, String> getValueMap()
    {
        return valueMap;
    }

    public void setValueMap(Map<String, String> valueMap)
    {
        this.valueMap = valueMap;
    }

    public SetupNewCompanyTask()
    {
        // Cancelable not allowed
        setCancelable(false);
    }

    @Override
    protected NetworkTaskResult doInBackground(AsyncTask<Void, Integer, NetworkTaskResult> task, Void... args)
    {
        // Get the app context to pass through
        final Context appContext = WelriZaApplication.getAppContextCanBeNull();

        // Need to get the host for the country
        final String countryIsoCode = valueMap.get("countryIsoCode");
        NetworkResult networkResult = NetworkUtilitiesSpring.instance()
                .getHostDataForCountry(appContext, countryIsoCode);
        if(networkResult != null && networkResult.hasErrorMessage())
        {
            return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
        }
        // A missing host is treated as a failure with code 1. The message is taken from the
        // network result, if there is one.
        if(networkResult == null || networkResult.getResult() == null)
        {
            return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
        }
        final NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host)networkResult.getResult();

        // Go and make the request
        networkResult = NetworkUtilitiesSpring.instance().createCompany(appContext, host, getValueMap());
        if(networkResult != null && networkResult.hasErrorMessage())
        {
            return new NetworkTaskResult(NetworkTaskResult.FAILURE, networkResult);
        }

        // If I got here, all is good
        return new NetworkTaskResult(NetworkTaskResult.SUCCESS);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult networkTaskResult)
    {
        // super is called first, presumably to close the progress dialog, before the completion
        // event is posted.
        super.onPostExecute(networkTaskResult);

        // Let the UI know we are done and what the result was
        SetupNewCompanyCompletedEvent event = new SetupNewCompanyCompletedEvent();
        if(networkTaskResult != null)
        {
            event.setResult(networkTaskResult.getCode());
            if(networkTaskResult.getNetworkResult() != null)
            {
                event.setMessage(networkTaskResult.getNetworkResult().getMessageText());
            }
        }
        EventHelper.post(event);
    }

}
