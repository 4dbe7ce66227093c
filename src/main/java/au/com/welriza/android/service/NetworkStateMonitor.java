/*
 * Broadcast receiver that starts a new SynchroniseTask for each broadcast that arrives while
 * SSUtil reports the network as available. Otherwise it calls networkBecameUnavailable, an empty
 * hook that subclasses may override.
 */
package au.com.welriza.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.welriza.android.activity.task.SynchroniseTask;

import au.com.welriza.android.util.SSUtil;

public class NetworkStateMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SSUtil.isNetworkAvailable(context)) {
            networkBecameAvailable(context);
        } else {
            networkBecameUnavailable(context);
        }
    }

    protected void networkBecameAvailable(Context context) {
        new SynchroniseTask(context).execute();
    }

    protected void networkBecameUnavailable(Context context) {

    }
}
