/*
 * Background reachability task that asks NetworkUtilitiesSpring whether the network is globally
 * reachable, then stores the answer in the inherited networkAvailable field and returns it.
 */
package au.com.welriza.android.net;

import android.content.Context;

import com.ss.android.framework.net.AbstractReachabilityChecker;

public class GlobalReachabilityChecker extends AbstractReachabilityChecker {

    public GlobalReachabilityChecker(Context context) {
        // The single-argument form turns caching on.
        this(context, true);
    }

    public GlobalReachabilityChecker(Context context, boolean cache) {
        super(context, cache);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        networkAvailable = NetworkUtilitiesSpring.instance().isGlobalReachable(context);
        return networkAvailable;
    }
}
