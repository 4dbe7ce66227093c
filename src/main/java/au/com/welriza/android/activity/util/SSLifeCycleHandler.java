/*
 * Forwards only the resume and pause of every activity to one delegate, as activated and
 * deactivated; the other lifecycle events are ignored unless a subclass overrides them.
 */
package au.com.welriza.android.activity.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks that tell the delegate when an activity becomes active (resumed) or
 * inactive (paused). The other callbacks do nothing here; subclasses override the ones they watch.
 */
public class SSLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * May be null, which makes resume and pause do nothing; protected so subclasses can reach or
     * replace it.
     */
    protected LifeCycleDelegate lifecycleDelegate;

    public SSLifeCycleHandler(LifeCycleDelegate lifecycleDelegate) {
        this.lifecycleDelegate = lifecycleDelegate;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (lifecycleDelegate != null) {
            lifecycleDelegate.onActivityActivated(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (lifecycleDelegate != null) {
            // Android pauses the leaving activity before the next one resumes, so the delegate
            // sees the old one deactivated before the new one is activated.
            lifecycleDelegate.onActivityDeactivated(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
