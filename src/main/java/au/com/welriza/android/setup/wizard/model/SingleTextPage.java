/*
 * A free-text page whose answer is a Choice saved under SIMPLE_DATA_KEY. That choice is reported
 * by its value in both the value map, keyed by page ID, and the review row. The page is completed
 * only when hasValue accepts the saved choice.
 */
package au.com.welriza.android.setup.wizard.model;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.ui.SingleTextFragment;

import java.util.ArrayList;
import java.util.Map;

public class SingleTextPage extends Page {

    /**
     * Only stored and returned here; createFragment passes just the key, not this flag.
     */
    protected boolean mMultiline = false;

    public SingleTextPage(ModelCallbacks callbacks, String id, String title) {
        super(callbacks, id, title);
    }

    public boolean getMultiline() {
        return mMultiline;
    }

    public SingleTextPage setMultiline(boolean multiline) {
        mMultiline = multiline;
        return this;
    }

    @Override
    public Fragment createFragment() {
        return SingleTextFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), getSavedChoice(), getKey()));
    }

    @Override
    public void getValueMap(Map<String, String> valueMap) {
        if (getSavedChoice() != null) {
            // Uses getValue, where the fixed-choice pages put getCode.
            valueMap.put(getId(), getSavedChoice().getValue());
        }
    }

    @Override
    public boolean isCompleted() {
        return hasValue(getSavedChoice());
    }

    public SingleTextPage setChoice(Choice choice) {
        mData.putSerializable(SIMPLE_DATA_KEY, choice);
        return this;
    }
}
