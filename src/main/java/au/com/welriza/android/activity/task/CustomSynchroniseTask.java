package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.Bundle;

import au.com.welriza.android.event.CustomSyncCompletedEvent;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.service.DatabaseSynchHelper;

public class CustomSynchroniseTask extends SynchroniseTaskWithDialog {

	protected String action = null;
	
	public CustomSynchroniseTask() {
		super();
	}

	public CustomSynchroniseTask(Context context) {
		super(context);
	}
	
	public String getAction() {
		return action;
	}

	/**
	 * The action is also stored in the arguments so it survives the fragment being recreated by
	 * the system.
	 */
	public void setAction(String addLineAction) {
		this.action = addLineAction;
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("action", addLineAction);
		setArguments(args);
	}
		
	@Override
	protected void onPostExecute(DatabaseSynchHelper.SyncResult result) {
		// Allow parent class to remove the dialog
		super.onPostExecute(result);
		
		// Post a custom sync completed event
		CustomSyncCompletedEvent event = new CustomSyncCompletedEvent();
		// The action is posted back so the listener can tell which request this sync was for.
		event.setAction(getAction());
		event.setSyncResult(result);
		EventHelper.post(event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState == null) return;
		outState.putString("action", action);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action is restored only when it is not already set. Saved state takes priority over
		// the arguments, which exist only when setAction was called.
		if (action == null) {
			action = getArguments() != null ? getArguments().getString("action") : null;
			if (savedInstanceState != null) {
				action = savedInstanceState.getString("action");
			}
		}
	}
	
}
