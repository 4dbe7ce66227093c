package au.com.welriza.android.activity.task;

import android.content.Context;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.util.AsyncTaskWithDialog;

public class TaskHelper {
	
	/**
	 * Get the application context of the task's current activity,
	 * or the application's own context if there is no activity.
	 * 
	 * @param task The task object used to access the current activity context
	 * 
	 * @return the current context, can be null
	 */
	public static Context getCurrentApplicationContext(AsyncTaskWithDialog task) {
		// The activity may be gone during a background run, so the application context is used
		// instead; that too can be null, and callers must check.
		Context activity = task.getActivity();
		if(activity == null) {
			return WelriZaApplication.getAppContextCanBeNull();
		}
		else {
			return activity.getApplicationContext();
		}
	}
	
	public static Context getCurrentApplicationContext(Fragment fragment) {
		Context activity = fragment.getActivity();
		if(activity == null) {
			return WelriZaApplication.getAppContextCanBeNull();
		}
		else {
			return activity.getApplicationContext();
		}
	}
}
