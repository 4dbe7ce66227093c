package au.com.welriza.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Follows the device's default network through a ConnectivityManager.NetworkCallback, so the app
 * knows whether it is connected without asking the system each time.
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

    public static boolean isNetworkConnected() {
        return networkConnected;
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

    @Override
    public void onAvailable(@NonNull Network network) {
        networkConnected = true;
    }

    @Override
    public void onLost(@NonNull Network network) {
        networkConnected = false;
    }
}
