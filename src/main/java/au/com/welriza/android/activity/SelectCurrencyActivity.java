/*
 * Shows a currency picker in a popup window, adding the list fragment only when the content
 * container holds none and passing the intent extras as its arguments. The fragment fetches
 * currencies from the network when none are stored locally, saves them, and lists the stored
 * currencies.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Currency;
import au.com.welriza.android.util.CurrencyHelper;

import java.util.LinkedList;
import java.util.List;

public class SelectCurrencyActivity extends PopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new SelectCurrencyFragment();
			fragment.setArguments(this.getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.select_currency_width_percent;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.select_currency_height_percent;
	}

	public static class SelectCurrencyFragment extends SimpleSingleSelectListFragment {

		@Override
		protected List<Object> getItems() {
			// Get a list of all the currencies

			if (getActivity() == null) return null;
			// The network is called only when no currencies are stored; on a null or error result
			// the method goes on with the stored list.
			if (CurrencyHelper.hasNoCurrencies(getActivity())) {
				NetworkResult result = NetworkUtilitiesSpring.instance().getAllCurrencies(getActivity(), false);
				if (result != null && !result.hasErrorMessage()) {
					NetworkUtilitiesSpring.CurrencyMapHolder currencyMapHolder = (NetworkUtilitiesSpring.CurrencyMapHolder) result.getResult();

					// The activity is checked again after the network call; a detached activity or
					// a missing holder yields a null list.
					if (getActivity() == null || currencyMapHolder == null) {
						return null;
					}
					CurrencyHelper.setCurrencyMap(getActivity(), currencyMapHolder.currencyMap);
				}
			}

			// The list is built from the local store even when the fetch was skipped.
			LinkedList<Currency> activeCurrencies = new LinkedList<>(CurrencyHelper.getCurrencies(getActivity()));

			return new LinkedList<Object>(activeCurrencies);
		}

		@Override
		protected String getCodeForItem(Object item) {
			if (item instanceof Currency) {
				// Items are identified by ISO code; anything that is not a Currency has no code.
				return ((Currency)item).getIsoCode();
			}
			return null;
		}			

	}

}
