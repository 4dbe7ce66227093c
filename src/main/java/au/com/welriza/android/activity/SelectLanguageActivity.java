/*
 * A popup lists every language for single selection. The hosted fragment reads one boolean
 * argument, USE_NATIVE_LANGUAGE_FOR_DISPLAY, and uses it both to choose the sort order of the list
 * and to choose the name shown for each entry, so the two always agree. The language id is the
 * code of each entry.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Language;

import java.util.LinkedList;
import java.util.List;

/**
 * Popup that hosts SelectLanguageFragment and passes the intent extras on as its arguments.
 */
public class SelectLanguageActivity extends PopupActivity {

	/**
	 * When true, each language is listed and sorted by its own native name; otherwise by its name
	 * in the app's language. Defaults to false.
	 */
	public final static String USE_NATIVE_LANGUAGE_FOR_DISPLAY = "useNativeLanguageForDisplay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// Only adds the fragment on first creation; after recreation the fragment manager has
		// already restored it.
		if (fragment == null) {
			fragment = new SelectLanguageFragment();
			fragment.setArguments(this.getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * These integers come from resources and hold percentages of the screen used to size the
	 * popup.
	 */
	@Override
	protected int getWidthPercentRes() {
		return R.integer.select_language_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.select_language_height_percent;
	}

	public static class SelectLanguageFragment extends SimpleSingleSelectListFragment {

		/**
		 * A missing argument bundle counts as false, the same as a bundle without the key.
		 */
		protected boolean useNativeLanguageForDisplay() {
			return getArguments() != null && getArguments().getBoolean(USE_NATIVE_LANGUAGE_FOR_DISPLAY, false);
		}

		@Override
		protected List<Object> getItems() {
			// Get a list of all the languages, sorted the way they are shown
			List<Language> languages;
			if (useNativeLanguageForDisplay()) {
				languages = Language.getAllNativeSort();
			} else {
				languages = Language.getAllLocalSort();
			}

			// A null list from Language is passed on as null rather than as an empty list.
			if (languages == null) {
				return null;
			}

			return new LinkedList<Object>(languages);
		}

		@Override
		protected String getCodeForItem(Object item) {
			// The language id is what is selected and returned, not the shown name.
			if (item instanceof Language) {
				return ((Language)item).getId();
			}
			return null;
		}

		@Override
		protected String getTextForItem(Object item) {
			if (item instanceof Language) {
				// The flag is checked again here so that each entry's label matches the order
				// chosen in getItems.
				if (useNativeLanguageForDisplay()) {
					return ((Language)item).getDisplayNameNative();
				}
				return ((Language)item).getDisplayName();
			}
			// Anything other than a Language falls back to the base class's text.
			return super.getTextForItem(item);
		}

	}

}
