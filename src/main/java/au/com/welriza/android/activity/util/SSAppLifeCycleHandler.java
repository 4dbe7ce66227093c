/*
 * Turns activity and memory callbacks into app-level foreground and background events for the
 * delegate held by the parent handler. A resume while the flag is false reports foregrounding. A
 * UI-hidden trim clears the flag and reports backgrounding, so repeated resumes report
 * foregrounding only once.
 */
package au.com.welriza.android.activity.util;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public class SSAppLifeCycleHandler extends SSLifeCycleHandler implements ComponentCallbacks2 {

    private boolean appInForeground = false;

    public SSAppLifeCycleHandler(LifeCycleDelegate lifecycleDelegate) {
        super(lifecycleDelegate);
    }

    @Override
    public void onTrimMemory(int level) {
        // Android sends this level when all of the app's UI has gone out of view.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            appInForeground = false;
            if (lifecycleDelegate != null) {
                lifecycleDelegate.onAppBackgrounded();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ignore changes
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (!appInForeground) {
            appInForeground = true;
            if (lifecycleDelegate != null) {
                lifecycleDelegate.onAppForegrounded();
            }

        }
    }

}
