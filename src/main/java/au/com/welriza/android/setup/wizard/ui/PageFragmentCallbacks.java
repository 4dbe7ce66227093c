package au.com.welriza.android.setup.wizard.ui;

import au.com.welriza.android.setup.wizard.model.Page;

/**
 * Implemented by the activity hosting the wizard pages; each page fragment looks up its page by
 * the key it was created with.
 */
public interface PageFragmentCallbacks {
    /**
     * Returns the page with the given key, or null when the model has no such page.
     */
    Page onGetPage(String key);
}
