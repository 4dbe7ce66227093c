/*
 * Shows a country picker in a popup window. onCreate adds the list fragment only when the content
 * container holds none, so after recreation the restored fragment is kept, and the intent extras
 * become its arguments. The fragment fills the local country store from the network when it is
 * empty, then lists the stored countries sorted, optionally led by a blank entry.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Country;

import java.util.LinkedList;
import java.util.List;

public class SelectCountryActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new SelectCountryFragment();
			fragment.setArguments(this.getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.select_country_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.select_country_height_percent;
	}

	/**
	 * Boolean extra that, when missing from present arguments, defaults to true, adding a blank
	 * choice.
	 */
	public final static String ALLOW_EMPTY = "countryAllowEmpty";

	public static class SelectCountryFragment extends SimpleSingleSelectListFragment {

		@Override
		protected List<Object> getItems() {

			// Get a list of all the countries
			if (Country.hasNoCountries(getActivity())) {
				// On a null or error result the local store is left as it is and the list uses
				// whatever is stored.
				NetworkResult result = NetworkUtilitiesSpring.instance().getAllCountries(getActivity(), false);
				if (result != null && !result.hasErrorMessage()) {
					NetworkUtilitiesSpring.CountryMapHolder countryMapHolder = (NetworkUtilitiesSpring.CountryMapHolder) result.getResult();
					if (countryMapHolder != null) { 
						Country.setCountries(getActivity(), countryMapHolder.countryMap);
					}
				}
			}

			LinkedList<Country> activeCountries = new LinkedList<>(Country.getCountriesSorted(getActivity()));

			// Example: with no arguments, or ALLOW_EMPTY set to false, no blank entry is added.
			if (getArguments() != null && getArguments().getBoolean(ALLOW_EMPTY, true)) {
				// Add empty country for choice
				activeCountries.addFirst(new Country("", "", ""));
			}

			return new LinkedList<Object>(activeCountries);
		}

		@Override
		protected String getCodeForItem(Object item) {
			if (item instanceof Country) {
				// Items are identified by ISO code; anything that is not a Country has no code.
				return ((Country)item).getIsoCode();
			}
			return null;
		}

	}

}
