/*
 * Runs a database synchronisation on a background thread behind a non-cancellable progress dialog.
 * The reset flag and extra parameters travel three ways. The setters store them in fields and
 * mirror them into the arguments bundle, onSaveInstanceState copies the fields into saved state,
 * and onCreate reads them back, so a recreated task still syncs with the same options.
 * doInBackground hands both to DatabaseSynchHelper.runSync, along with the context when it is
 * still reachable.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import au.com.welriza.android.R;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.SSUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the WelriZa synchronisation.
 */
public class SynchroniseTaskWithDialog extends WelriZaAsyncTaskWithDialog<Void, DatabaseSynchHelper.SyncResult> {

	private static final String RESET_SYNC_DATA = "reset";
	private static final String EXTRA_PARAMETERS = "extraParameters";
	private boolean reset = false;
	private HashMap<String, Object> extraParameters;

	/**
	 * Held weakly so the task does not keep the context alive. Only the second constructor sets
	 * it, so after the first one it stays null and the null-context paths are taken.
	 */
	private WeakReference<Context> contextRef;

	public SynchroniseTaskWithDialog() {
		super();
		
		setCancelable(false);
		setDelay(500);
		setIndeterminate(isIndeterminate());
	}
	public SynchroniseTaskWithDialog(Context context) {
		super();
		
		this.contextRef = new WeakReference<Context>(context);
		
		setCancelable(false);
		setDelay(500);
		setIndeterminate(isIndeterminate());
	}

	public boolean getReset() {
		return reset;
	}
	public void setReset(boolean reset) {
		this.reset = reset;
		
		// Reusing any existing bundle keeps the value stored by the other setter; a fresh bundle
		// here would drop extraParameters.
		Bundle bundle = getArguments();
		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putBoolean(RESET_SYNC_DATA, reset);
		setArguments(bundle);
	}

	public Map<String, Object> getExtraParameters() {
		return extraParameters;
	}
	public void setExtraParameters(HashMap<String, Object> extraParameters) {
		this.extraParameters = extraParameters;
		
		Bundle bundle = getArguments();
		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putSerializable(EXTRA_PARAMETERS, extraParameters);
		setArguments(bundle);
	}
	
	@Override
	protected void onPreExecute() {
		// With no message set, the resource string is used when the context is still reachable,
		// otherwise the fixed English text.
		if(SSUtil.empty(getMessage())) {
			if(contextRef != null && contextRef.get() != null) {
				setMessage(contextRef.get().getString(R.string.progress_synchronising));
			}
			else {
				setMessage("Synchronising");
			}
		}
		else {
			setMessage(getMessage());
		}
	}

	@Override
	protected DatabaseSynchHelper.SyncResult doInBackground(AsyncTask<Void, Integer, DatabaseSynchHelper.SyncResult> task, Void... args) {
		if(contextRef != null && contextRef.get() != null) {
			return DatabaseSynchHelper.instance().runSync(contextRef.get(), true, getReset(), getExtraParameters());
		}
		else {
			// The sync still runs when the context is gone, with null passed in its place.
			return DatabaseSynchHelper.instance().runSync(null, true, getReset(), getExtraParameters());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(outState != null) {
			outState.putBoolean(RESET_SYNC_DATA, reset);
			outState.putSerializable(EXTRA_PARAMETERS, extraParameters);
		}
	}
		
	/**
	 * Arguments are read first, then any saved state overrides them, so the latest values win
	 * after recreation. getArguments() is null when neither setter was called; the fields then
	 * keep their defaults.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		if(getArguments() != null) {
			reset = getArguments().getBoolean(RESET_SYNC_DATA);
			extraParameters = (HashMap<String, Object>)getArguments().getSerializable(EXTRA_PARAMETERS);
		}
		if(bundle != null) {
			reset = bundle.getBoolean(RESET_SYNC_DATA);
			extraParameters = (HashMap<String, Object>)bundle.getSerializable(EXTRA_PARAMETERS);
		}
	}
}
