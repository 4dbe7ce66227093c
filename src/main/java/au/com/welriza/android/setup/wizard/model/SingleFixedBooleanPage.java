/*
 * A yes/no style page whose answer is one Choice saved in the page data under SIMPLE_DATA_KEY and
 * shown by a SingleBooleanFragment found by this page's key. The value map reports the choice's
 * code under the page ID, and the label is only stored and returned.
 */
package au.com.welriza.android.setup.wizard.model;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.ui.SingleBooleanFragment;

import java.util.ArrayList;
import java.util.Map;

public class SingleFixedBooleanPage extends Page {

    protected String mLabel = null;
    
    public SingleFixedBooleanPage(ModelCallbacks callbacks, String id, String title) {
        super(callbacks, id, title);
    }

    @Override
    public Fragment createFragment() {
        return SingleBooleanFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), getSavedChoice(), getKey()));
    }

    @Override
    public void getValueMap(Map<String, String> valueMap) {
        // An unanswered page adds nothing to the value map, while getReviewItems still adds a row,
        // with an empty choice list.
        if (getSavedChoice() != null) {
            valueMap.put(getId(), getSavedChoice().getCode());
        }
    }

    public SingleFixedBooleanPage setLabel(String label) {
        mLabel = label;
        return this;
    }
    
    public String getLabel() {
        return mLabel;
    }
}
