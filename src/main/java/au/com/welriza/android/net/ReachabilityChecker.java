/*
 * Background reachability task that asks NetworkUtilitiesSpring whether the network is reachable,
 * then stores the answer in the inherited networkAvailable field and returns it.
 */
package au.com.welriza.android.net;

import android.content.Context;

import com.ss.android.framework.net.AbstractReachabilityChecker;

public class ReachabilityChecker extends AbstractReachabilityChecker {

    public ReachabilityChecker(Context context) {
        // The single-argument form turns caching on.
        this(context, true);
    }

    public ReachabilityChecker(Context context, boolean cache) {
        super(context, cache);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        networkAvailable = NetworkUtilitiesSpring.instance().isReachable(context);
        return networkAvailable;
    }

}
