/*
 * Holds the user's name, username, password and email as four Choice objects in the page's saved
 * data, each under its own key. Values are written by setEmailChoice, setUserNameChoice or other
 * writers of mData. They are read back through the getSaved*Choice methods, listed as four review
 * rows and copied into a value map keyed by each choice's own code. Completion needs the username,
 * password and email but not the name, and validation is handed to the fragment this page created
 * last.
 */
package au.com.welriza.android.setup.wizard;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.ModelCallbacks;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.setup.wizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.Map;

public class UserInfoPage extends Page {

	public final static String YOUR_NAME = "name";
	public final static String USER_NAME = "username";
	public final static String PASSWORD = "password";
	public final static String USER_EMAIL = "userEmail";

	/**
	 * Set each time createFragment runs, so validate consults the most recently created fragment.
	 */
	private UserInfoFragment fragment;

	public UserInfoPage(ModelCallbacks callbacks, String key, String title) {
		super(callbacks, key, title);
	}

	@Override
	public Fragment createFragment() {
		return fragment = UserInfoFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem(getString(R.string.lbl_your_name),
				getSavedNameChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_username),
				getSavedUsernameChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_password),
				getSavedPasswordChoice(), getKey(), -1));
		dest.add(new ReviewItem(getString(R.string.lbl_user_email),
				getSavedUserEmailChoice(), getKey(), -1));
	}

	@Override
	public void getValueMap(Map<String, String> target) {
		// Map keys come from each Choice's code, not from the constants above, and values are
		// trimmed. A choice that was never saved is left out.
		if (getSavedNameChoice() != null)
			target.put(getSavedNameChoice().getCode(),
					getSavedNameChoice().getValue().trim());
		if (getSavedUsernameChoice() != null)
			target.put(getSavedUsernameChoice().getCode(),
					getSavedUsernameChoice().getValue().trim());
		if (getSavedPasswordChoice() != null)
			target.put(getSavedPasswordChoice().getCode(),
					getSavedPasswordChoice().getValue().trim());
		if (getSavedUserEmailChoice() != null)
			target.put(getSavedUserEmailChoice().getCode(),
					getSavedUserEmailChoice().getValue().trim());
	}

	@Override
	public boolean isCompleted() {
		// The name is optional: a page with username, password and email filled counts as complete
		// even when the name is missing.
		return hasValue(getSavedUsernameChoice())
				&& hasValue(getSavedPasswordChoice())
				&& hasValue(getSavedUserEmailChoice());
	}

	public Choice getSavedNameChoice() {
		// Any failure while reading, such as a stored object that is not a Choice, yields null,
		// the same as a missing entry.
		try {
			return (Choice) mData.getSerializable(YOUR_NAME);
		} catch (Exception ex) {
			return null;
		}
	}

	public Choice getSavedUsernameChoice() {
		try {
			return (Choice) mData.getSerializable(USER_NAME);
		} catch (Exception ex) {
			return null;
		}
	}

	public Choice getSavedPasswordChoice() {
		try {
			return (Choice) mData.getSerializable(PASSWORD);
		} catch (Exception ex) {
			return null;
		}
	}

	public Choice getSavedUserEmailChoice() {
		try {
			return (Choice) mData.getSerializable(USER_EMAIL);
		} catch (Exception ex) {
			return null;
		}
	}

	public UserInfoPage setEmailChoice(Choice choice) {
		mData.putSerializable(USER_EMAIL, choice);
		return this;
	}

	public UserInfoPage setUserNameChoice(Choice choice) {
		mData.putSerializable(USER_NAME, choice);
		return this;
	}

	@Override
	public boolean validate() {
		// Before any fragment exists there is nothing to check, so the page passes.
		if (fragment != null)
			return this.fragment.validate();
		else
			return true;
	}

}
