package au.com.welriza.android.setup.wizard.model;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.ui.MultipleChoiceFragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link Page} subclass that presents a fixed set of choices to the user,
 * of which one or more can be selected. Use
 * {@link #setChoice(ChoiceList)} to set the initial selection.
 */
public class MultipleFixedChoicePage extends SingleFixedChoicePage {

	public MultipleFixedChoicePage(ModelCallbacks callbacks, String key, String title) {
		super(callbacks, key, title);
	}

	@Override
	public Fragment createFragment() {
		return MultipleChoiceFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem(getTitle(), getSavedChoiceList(), getKey()));
	}

	@Override
	public void getValueMap(Map<String, String> target) {
		if (getSavedChoiceList() != null) {
			String value = "";
			for (Choice choice : getSavedChoiceList()) {
				if (value.trim().length() > 0)
					value += ";";
				value += choice.getCode();
			}
			target.put(this.getId(), value);
		}
	}

	@Override
	public boolean isCompleted() {
		return this.getSavedChoiceList() != null
				&& this.getSavedChoiceList().size() > 0;
	}

	/**
	 * The whole selection is stored as one serialized ChoiceList under "_".
	 */
	public ChoiceList getSavedChoiceList() {
		return (ChoiceList) mData.getSerializable("_");
	}

	public MultipleFixedChoicePage setChoice(ChoiceList choices) {
		mData.putSerializable("_", choices);
		return this;
	}
}
