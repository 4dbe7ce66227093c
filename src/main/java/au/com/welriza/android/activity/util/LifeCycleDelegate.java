package com.ss.android.framework.activity.util;

/**
 * Callbacks for the whole app moving to the background or foreground.
 */
public interface LifeCycleDelegate {
    void onAppBackgrounded();
    void onAppForegrounded();
}
