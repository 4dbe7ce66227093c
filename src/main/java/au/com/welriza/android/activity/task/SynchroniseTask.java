/*
 * Hands one sync run to the application's shared executor, passing a weakly held context and a
 * flag for whether sync events are posted.
 */
package au.com.welriza.android.activity.task;

import android.content.Context;

import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.lang.ref.WeakReference;

/**
 * Runs the WelriZa synchronisation in the background without a dialog. Listeners learn of the
 * outcome from the sync events, which are posted unless broadcasting is switched off.
 */
public class SynchroniseTask {

	/**
	 * Read on the executor thread when the run starts, so it should be set before execute is
	 * called.
	 */
	private boolean broadcast = true;

	/**
	 * Held weakly so a long sync does not keep an activity alive; when the context has gone, the
	 * sync falls back to the application context.
	 */
	private WeakReference<Context> contextRef;

	public SynchroniseTask(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	/**
	 * Starts the sync on the application's executor and returns at once. A sync already running
	 * makes this one return without syncing.
	 */
	public void execute() {
		WelriZaApplication.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				// The context may already be null here if it was collected after execute returned.
				DatabaseSynchHelper.instance().runSync(contextRef.get(), broadcast);
			}
		});
	}
}
