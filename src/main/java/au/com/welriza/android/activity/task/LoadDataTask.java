package au.com.welriza.android.activity.task;

import android.os.AsyncTask;

/**
 * Loads the target fragment's data in the background, then builds its view on the UI thread; it
 * does nothing if the target is not Loadable.
 */
public class LoadDataTask extends WelriZaAsyncTaskWithDialog<Void, Boolean>
{
	@Override
	protected Boolean doInBackground(AsyncTask<Void, Integer, Boolean> task, Void... params)
	{
		// the target fragment has loaded. load its data
		if (getTargetFragment() != null && getTargetFragment() instanceof Loadable)
		{
			((Loadable)getTargetFragment()).loadData();
		}
		
		// Always true; the result is not used to signal failure.
		return true;
	}	

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		// the target fragment has loaded. populate its data on the ui thread.
		if (getTargetFragment() != null && getTargetFragment() instanceof Loadable)
		{
			((Loadable)getTargetFragment()).loadView();
		}
	}
}
