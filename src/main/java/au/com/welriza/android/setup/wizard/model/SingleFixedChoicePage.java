/*
 * A page offering a fixed list of Choices, shown by a SingleChoiceFragment built from this page's
 * key and row layout. The picked choice lives in mData under SIMPLE_DATA_KEY. It is reported by
 * its code in the value map under the page ID and by its value in the review row, and the page
 * counts as completed only when hasValue accepts it.
 */
package au.com.welriza.android.setup.wizard.model;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleFixedChoicePage extends Page {
    /**
     * Layout resource handed to SingleChoiceFragment; the three-argument constructor passes 0.
     */
    protected int rowItemLayout;

    protected ArrayList<Choice> mChoices = new ArrayList<Choice>();
    
    public SingleFixedChoicePage(ModelCallbacks callbacks, String id, String title, int rowLayout) {
        super(callbacks, id, title);
        rowItemLayout = rowLayout;
    }

    public SingleFixedChoicePage(ModelCallbacks callbacks, String id, String title) {
        this(callbacks, id, title, 0);
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.create(getKey(), rowItemLayout);
    }

    public Choice getChoiceAt(int position) {
        return mChoices.get(position);
    }

    public int getChoiceCount() {
        return mChoices.size();
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), getSavedChoice(), getKey()));
    }

    @Override
    public void getValueMap(Map<String, String> valueMap) {
        if (getSavedChoice() != null) {
            valueMap.put(getId(), getSavedChoice().getCode());
        }
    }

    @Override
    public boolean isCompleted() {
        return hasValue(getSavedChoice());
    }

    public SingleFixedChoicePage setChoices(List<Choice> choices) {
        // Appends rather than replaces, so calling this twice keeps both lists, duplicates
        // included.
        mChoices.addAll(choices);
        return this;
    }
    
    public SingleFixedChoicePage setChoice(Choice choice) {
        // Writes the Bundle directly without calling notifyDataChanged, so the callbacks are not
        // told; resetData is the path that notifies.
        mData.putSerializable(SIMPLE_DATA_KEY, choice);
        return this;
    }
}
