package au.com.welriza.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import androidx.annotation.NonNull;

import au.com.welriza.android.activity.task.SynchroniseTask;

/**
 * Follows the device's default network through a ConnectivityManager.NetworkCallback, the
 * replacement for the connectivity broadcast that service.NetworkStateMonitor was written for:
 * when the network comes back after being lost, a synchronisation is started, as
 * NetworkStateMonitor.networkBecameAvailable does.
 */
public class NetworkMonitoringUtil extends ConnectivityManager.NetworkCallback {

    /**
     * Last known state of the default network; starts from the system's answer when the callback
     * is registered.
     */
    protected static volatile boolean networkConnected = false;

    protected final Context context;
    protected final ConnectivityManager connectivityManager;
    protected boolean registered = false;

    public NetworkMonitoringUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void registerNetworkCallbackEvents() {
        if (connectivityManager == null || registered) {
            return;
        }
        networkConnected = SSUtil.isNetworkAvailable(context);
        try {
            connectivityManager.registerDefaultNetworkCallback(this);
            registered = true;
        } catch (Exception e) {
            // Too many callbacks registered, or no permission to watch the network
            Log.w("WelriZa", "Could not register the network callback", e);
        }
    }

    public void unregisterNetworkCallbackEvents() {
        if (connectivityManager == null || !registered) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(this);
        } catch (Exception e) {
            // Already unregistered
        }
        registered = false;
    }

    /**
     * Called on the system's connectivity thread, also once right after registering when a network
     * is up; only a change from no network to a network starts a sync.
     */
    @Override
    public void onAvailable(@NonNull Network network) {
        boolean wasConnected = networkConnected;
        networkConnected = true;
        if (!wasConnected) {
            new SynchroniseTask(context).execute();
        }
    }

    @Override
    public void onLost(@NonNull Network network) {
        networkConnected = false;
    }
}
