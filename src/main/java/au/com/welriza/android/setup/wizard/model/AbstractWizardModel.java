/*
 * Holds a wizard's page tree, which the subclass builds lazily, and acts as the callback sink for
 * its pages, passing each change on to registered listeners in registration order. save and load
 * move page data through a Bundle keyed by page key. save covers only the current page sequence,
 * while load looks keys up across the whole tree. getCurrentPageSequence flattens the tree along
 * the chosen branches and drives both save and getValueMap.
 */
package au.com.welriza.android.setup.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The page tree of a wizard with the answers entered so far. Subclasses build the pages in
 * {@link #onNewRootPageList()}; page changes are passed on to every registered listener.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;

    /**
     * Plain list: registering a listener twice makes it notified twice, and unregister removes
     * only one entry.
     */
    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();

    /**
     * Built on first use rather than in the constructor, so a subclass has set its own fields
     * before its pages are created.
     */
    private PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        mContext = context;
    }

    /**
     * Builds the top-level pages of the wizard.
     */
    protected abstract PageList onNewRootPageList();

    protected PageList getRootPageList() {
        if (mRootPageList == null) {
            mRootPageList = onNewRootPageList();
        }
        return mRootPageList;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Indexed loop: a listener such as the review page may register or unregister while
        // being notified.
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageDataChanged(page);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageTreeChanged();
        }
    }

    public Page findByKey(String key) {
        return getRootPageList().findByKey(key);
    }

    /**
     * Restores the page data written by save(). A null Bundle (nothing saved) changes nothing, and
     * keys that match no page are skipped.
     */
    public void load(Bundle savedValues) {
        if (savedValues == null) {
            return;
        }
        // The saved Choices are read back with the app's class loader.
        savedValues.setClassLoader(getClass().getClassLoader());
        // Every key of the outer Bundle is treated as a page key.
        for (String key : savedValues.keySet()) {
            Page page = findByKey(key);
            Bundle data = savedValues.getBundle(key);
            if (page != null && data != null) {
                // Each inner Bundle gets the loader too, since the Choices sit inside it rather
                // than in the outer Bundle.
                data.setClassLoader(getClass().getClassLoader());
                page.resetData(data);
            }
        }
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    /**
     * One Bundle per page of the current sequence, stored under the page key.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        // Pages of branches not taken are left out, so their answers are not kept across a
        // restore.
        for (Page page : getCurrentPageSequence()) {
            // Keys must differ within the sequence, because a repeated key would overwrite the
            // earlier page's Bundle.
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    /**
     * The pages the user goes through now: branch pages add only the pages of their chosen
     * branch.
     */
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> flattened = new ArrayList<Page>();
        getRootPageList().flattenCurrentPageSequence(flattened);
        return flattened;
    }

    /**
     * Adds the values of every page in the current sequence, so pages of branches not chosen add
     * nothing.
     */
    public void getValueMap(Map<String, String> valueMap) {
        for (Page page : getCurrentPageSequence()) {
            page.getValueMap(valueMap);
        }
    }

    /**
     * Text shown above the review list; null shows none.
     */
    public String getReviewPageDescription() {
        return null;
    }

    public void unregisterListener(ModelCallbacks listener) {
        // List.remove drops the first matching entry; an unknown listener leaves the list
        // unchanged.
        mListeners.remove(listener);
    }
}
