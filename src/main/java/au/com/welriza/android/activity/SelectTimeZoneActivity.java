/*
 * A popup lists the time zones of one country for single selection. The country comes from the
 * COUNTRY_ISO_CODE argument. The fragment first makes sure time zones are stored locally, and if
 * none are stored it fetches them all from the server and saves them through Country. It then
 * reads the country's zones from Country and uses each zone's id as its code and its localized
 * name as its text.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.SSTimeZone;

import java.util.LinkedList;
import java.util.List;

/**
 * Popup that hosts SelectTimeZoneFragment and passes the intent extras on as its arguments.
 */
public class SelectTimeZoneActivity extends PopupActivity {

	/**
	 * ISO code of the country whose time zones are listed.
	 */
	public final static String COUNTRY_ISO_CODE = "countryIsoCode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// Only adds the fragment on first creation; after recreation the fragment manager has
		// already restored it.
		if (fragment == null) {
			fragment = new SelectTimeZoneFragment();
			fragment.setArguments(this.getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.select_timezone_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.select_timezone_height_percent;
	}

	public static class SelectTimeZoneFragment extends SimpleSingleSelectListFragment {

		/**
		 * The network call runs inside getItems, so the list loads only after it returns.
		 */
		@Override
		protected List<Object> getItems() {

			// A context is needed for both the local store and the network call, so without an
			// activity there is nothing to list.
			if (getActivity() == null) return null;

			// The time zones are fetched only when none are stored locally.
			if (Country.hasNoTimeZones(getActivity())) {
				NetworkResult result = NetworkUtilitiesSpring.instance().getAllTimeZones(getActivity(), false);
				// A null result or an error leaves the store unchanged, and the lookup below then
				// works from whatever the store already holds.
				if (result != null && !result.hasErrorMessage()) {
					NetworkUtilitiesSpring.CountryTimeZonesHolder countryTimeZonesHolder = (NetworkUtilitiesSpring.CountryTimeZonesHolder) result.getResult();

					// The activity may have detached during the network call, so it is checked
					// again.
					if (getActivity() == null) {
						return null;
					}
					if (countryTimeZonesHolder != null) {
						// Saved for every country at once, so later opens of this popup, for any
						// country, skip the network.
						Country.setCountryTimeZones(getActivity(), countryTimeZonesHolder.timeZoneMap);
					}
				}
			}

			// Without arguments, the country code stays null and is passed to Country as null.
			String countryIsoCode = null;
			if (getArguments() != null) {
				countryIsoCode = getArguments().getString(COUNTRY_ISO_CODE);
			}

			List<SSTimeZone> timeZones = Country.getTimeZones(getActivity(), countryIsoCode);
			// A null from Country yields a null list rather than an empty one.
			if (timeZones == null) {
				return null;
			}

			return new LinkedList<Object>(timeZones);
		}

		@Override
		protected String getCodeForItem(Object item) {
			if (item instanceof SSTimeZone) {
				// The zone id is returned as the selected code.
				return ((SSTimeZone)item).getId();
			}
			return null;
		}

		@Override
		protected String getTextForItem(Object item) {
			if (item instanceof SSTimeZone) {
				// The name is produced with the activity as context, so it follows that context's
				// language.
				return ((SSTimeZone)item).getName(getActivity());
			}
			return super.getTextForItem(item);
		}

	}

}
