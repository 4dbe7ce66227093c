package au.com.welriza.android.activity.util;

import android.app.Activity;

/**
 * Callbacks for the whole app moving to the background or foreground, and for single activities
 * becoming active (resumed) or inactive (paused).
 */
public interface LifeCycleDelegate {
    void onActivityActivated(Activity activity);
    void onActivityDeactivated(Activity activity);
    void onAppBackgrounded();
    void onAppForegrounded();
}
