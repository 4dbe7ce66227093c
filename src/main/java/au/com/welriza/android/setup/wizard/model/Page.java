package au.com.welriza.android.setup.wizard.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page in the wizard. Each page, when shown, will be realized by a {@link Fragment}.
 */
public abstract class Page implements PageTreeNode {

    /**
     * Bundle key under which single-value pages store their answer as a Choice; getSavedChoice and
     * the subclasses' setChoice methods both use it.
     */
    public static final String SIMPLE_DATA_KEY = "_";
    /**
     * Each page of the wizard is identified by an ID.
     */
    protected String mId;

    /**
     * Friendly name for the page.
     */
    protected String mTitle;

    /**
     * Friendly description for the page.
     */
    protected String mDescription;

    /**
     * Holds this page's answers. resetData replaces the whole Bundle instead of merging into it.
     */
    protected Bundle mData = new Bundle();

    /**
     * Key of the parent page, if any.
     */
    protected String mParentKey;

    /**
     * Whether or not this page must receive an answer.
     */
    protected boolean mRequired = false;

    /**
     * Callback hooks back into our enclosing wizard UI so we can notify it of changes.
     */
    protected ModelCallbacks mCallbacks;

    protected Page(ModelCallbacks callbacks, String id, String title) {
        mCallbacks = callbacks;
        mId = id;
        mTitle = title;
    }

    public Bundle getData() {
        return this.mData;
    }

    public String getId() {
        return this.mId;
    }

    public String getTitle() {

        return this.mTitle;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public Page setDescription(String desc) {
        this.mDescription = desc;
        return this;
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public boolean isRequired() {
        return this.mRequired;
    }

    void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    /**
     * Returns this page if its key matches the given key.
     * 
     * @see PageTreeNode#findByKey(String)
     */
    @Override
    public Page findByKey(String key) {
        // Compares against the full key, so a child page only matches "parentKey:id", not its bare
        // ID.
        return getKey().equals(key) ? this : null;
    }

    @Override
    public Page findById(String id) {
        // A page without an ID never matches, not even a lookup for a null ID.
        if (getId() == null) {
            return null;
        }
        return getId().equals(id) ? this : null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    /**
     * Returns the key corresponding to this page. For top-level pages, this is simply the page's
     * ID. For child pages, this is the parent page's key plus ":" plus the child's ID, so a child
     * with the same ID under different parents still has a distinct key.
     */
    public String getKey() {
        // Example: parent key "setup" and ID "gst" give "setup:gst".
        if (mParentKey != null) {
            return mParentKey + ":" + mId;
        } else {
            return mId;
        }
    }

    public abstract void getValueMap(Map<String, String> valueMap);

    public List<ReviewItem> getReviewItems() {
        ArrayList<ReviewItem> dest = new ArrayList<ReviewItem>();
        getReviewItems(dest);
        return dest;
    }

    public Map<String, String> getValueMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        getValueMap(map);
        return map;
    }

    protected boolean hasValue(Choice choice) {
        if (null == choice)
            return false;
        // A saved choice whose value is empty counts as no answer, the same as no choice at all.
        return !SSUtil.empty(choice.getValue());
    }

    public void resetData(Bundle data) {
        // The new Bundle replaces the old one, and the callbacks are then told the page changed.
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        // Needs non-null callbacks, unlike getString, which tolerates their absence.
        mCallbacks.onPageDataChanged(this);
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public Choice getSavedChoice() {
        // Any failure reading or casting the stored value gives null, the same result as an
        // unanswered page.
        try {
            return (Choice)mData.getSerializable(SIMPLE_DATA_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    protected String getString(int resId) {
        // Gives an empty string instead of failing when there are no callbacks or no context.
        if (mCallbacks == null || mCallbacks.getContext() == null) {
            return "";
        }
        return mCallbacks.getContext().getString(resId);
    }

    /**
     * By default every page is valid and complete; subclasses override these to add checks.
     */
    public boolean validate() {
        return true;
    }

    public boolean isCompleted() {
        return true;
    }
}
