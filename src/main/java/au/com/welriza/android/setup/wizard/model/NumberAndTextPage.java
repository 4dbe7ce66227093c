/*
 * Collects one number and one text, each stored as a Choice under its own key in the page's saved
 * data. Separate required flags for the two values decide completion. Marking either value as
 * required also marks the whole page required. The two labels set here become the titles of the
 * two review rows.
 */
package au.com.welriza.android.setup.wizard.model;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.setup.wizard.ui.NumberAndTextFragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link Page} subclass that prompts the user for a number and a text.
 * Each value is stored as a {@link Choice}.
 */
public class NumberAndTextPage extends Page {
	public final static String TEXT_DATA_KEY = "Text";
	public final static String NUMBER_DATA_KEY = "Number";

	protected boolean	mMultiline		= false;
	protected boolean	mNumberRequired	= false;
	protected boolean	mTextRequired	= false;
	protected String	mNumberLabel;
	protected String	mTextLabel;

	public NumberAndTextPage(ModelCallbacks callbacks, String key,
			String title) {
		super(callbacks, key, title);
	}

	@Override
	public Fragment createFragment() {
		return NumberAndTextFragment.create(getKey());
	}

	public String getNumberLabel() {
		return mNumberLabel;
	}

	public NumberAndTextPage setNumberLabel(String numberLabel) {
		this.mNumberLabel = numberLabel;
		return this;
	}

	public String getTextLabel() {
		return mTextLabel;
	}

	public NumberAndTextPage setTextLabel(String textLabel) {
		this.mTextLabel = textLabel;
		return this;
	}

	public boolean getMultiline() {
		return mMultiline;
	}

	public NumberAndTextPage setMultiline(boolean multiline) {
		this.mMultiline = multiline;
		return this;
	}

	public boolean getNumberRequired() {
		return mNumberRequired;
	}

	public NumberAndTextPage setNumberRequired(boolean required) {
		this.mNumberRequired = required;
		// Only ever raises the page's required flag, so passing false leaves the page required if
		// it already was.
		if (required && !mRequired)
			setRequired(required);
		return this;
	}
	
	public boolean getTextRequired() {
		return mTextRequired;
	}

	public NumberAndTextPage setTextRequired(boolean required) {
		this.mTextRequired = required;
		if (required && !mRequired)
			setRequired(required);
		return this;
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		// Both rows are always added, even when a label or a value is unset.
		dest.add(new ReviewItem(getNumberLabel(), getSavedNumberChoice(), getKey(), -1));
		dest.add(new ReviewItem(getTextLabel(), getSavedTextChoice(), getKey(), -1));
	}

	@Override
	public void getValueMap(Map<String, String> target) {
		// Keys come from each saved choice's code, and values are stored as saved, without
		// trimming.
		if (this.getSavedNumberChoice() != null)
			target.put(this.getSavedNumberChoice().getCode(), getSavedNumberChoice().getValue());
		if (this.getSavedTextChoice() != null)
			target.put(this.getSavedTextChoice().getCode(), getSavedTextChoice().getValue());
	}

	@Override
	public boolean isCompleted() {
		// A value that is not required never blocks completion. For example, with only the number
		// required, a saved number alone completes the page even when no text is saved.
		return (!getNumberRequired() || hasValue(getSavedNumberChoice()))
				&& (!getTextRequired() || hasValue(getSavedTextChoice()));
	}

	public Choice getSavedNumberChoice() {
		// A failed read, such as an entry that is not a Choice, is treated as a missing value.
		try {
			return (Choice) (mData.getSerializable(NUMBER_DATA_KEY));
		} catch (Exception ex) {
			return null;
		}
	}
	
	public Choice getSavedTextChoice() {
		try {
			return (Choice) (mData.getSerializable(TEXT_DATA_KEY));
		} catch (Exception ex) {
			return null;
		}
	}

	public NumberAndTextPage setNumberChoice(Choice choice) {
		mData.putSerializable(NUMBER_DATA_KEY, choice);
		return this;
	}
	
	public NumberAndTextPage setTextChoice(Choice choice) {
		mData.putSerializable(TEXT_DATA_KEY, choice);
		return this;
	}
}
