package au.com.welriza.android.setup.wizard.model;

import android.content.Context;

/**
 * A set of methods that allow {@link Page} objects to trigger updates in the
 * model.
 */
public interface ModelCallbacks {
    /**
     * Called when a {@link Page} object's data changes.
     */
    void onPageDataChanged(Page page);

    /**
     * Called from a {@link Page} object's
     * {@link Page#notifyDataChanged()} method, to signal that the structure of
     * the page list has changed (i.e., {@link Page#flattenCurrentPageSequence
     * (java.util.ArrayList)} would now return a different value).
     */
    void onPageTreeChanged();

    /**
     * Builders use this to resolve strings and load country, time zone and currency data while
     * creating pages.
     */
    Context getContext();
}
