/*
 * Checks reachability on the background thread and posts the outcome as a
 * ReachabilityCheckCompletedEvent. When global is set it calls isGlobalReachable, and otherwise it
 * calls isReachable.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.ReachabilityCheckCompletedEvent;
import au.com.welriza.android.net.NetworkUtilitiesSpring;

public class CheckReachabilityTask extends WelriZaAsyncTaskWithDialog<Void, Boolean> {

	protected boolean global = false;
	
	public CheckReachabilityTask() {
		setCancelable(false);
	}
		
	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	@Override
	protected Boolean doInBackground(AsyncTask<Void, Integer, Boolean> task, Void... args) {
		// Get the application context
		Context context = TaskHelper.getCurrentApplicationContext(this);
		// Check the context exists
		if (context == null) {
			// A missing application context counts as unreachable, and onPostExecute still posts
			// that false.
			return false;
		}
		if (isGlobal()) {
			return NetworkUtilitiesSpring.instance().isGlobalReachable(context);
		} else {
			return NetworkUtilitiesSpring.instance().isReachable(context);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The superclass handles its own completion work first, and the event is posted after
		// that.
		super.onPostExecute(result);
		ReachabilityCheckCompletedEvent event = new ReachabilityCheckCompletedEvent();
		event.setServerReachable(result);
		EventHelper.post(event);
	}
	
}
