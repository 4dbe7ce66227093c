/*
 * Shows the current tenant's company details read-only, and opens the edit screen when the form or
 * the edit menu item is tapped. The load method fills every field from the tenant and hides the
 * business number, GST number, extra info and language rows when they have no value. It then
 * starts a background task that downloads countries, time zones and currencies only when they are
 * not already held locally. After the download it rewrites the country, time zone and currency
 * labels, which could only show fallbacks before the lookups were filled.
 */
package au.com.welriza.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.TaskHelper;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.util.Country;
import au.com.welriza.android.util.Currency;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.SSTimeZone;
import au.com.welriza.android.util.SSUtil;

public class CompanyInfoDisplayFragment extends EntityDisplayFragment {

	protected View companyForm;
	protected TextView codeView;
	protected TextView emailView;
	protected TextView countryView;
	protected TextView languageView;
	protected View languageDividerView;
	protected TextView timezoneView;
	protected TextView currencyView;
	protected TextView companyNameView;
	protected TextView nameView;
	protected TextView addressView;
	protected TextView phone1View;
	protected TextView phone2View;
	protected View businessNumberLabelView;
	protected TextView businessNumberView;
	protected View gstRegistrationNumberLabelView;
	protected TextView gstRegistrationNumberView;
	protected TextView extraInfoLabelView;
	protected TextView extraInfoView;

	public Tenant getTenant() {
		return (Tenant) getEntity();
	}

	@Override
	public String getEntityId() {
		// When no id was given, the fragment falls back to the id of the current tenant. If there
		// is no tenant, it returns null.
		if (entityId == null && Tenant.getTenant(getActivity()) != null) {
			entityId = Tenant.getTenant(getActivity()).getId();
		}
		return entityId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		companyForm = view.findViewById(R.id.company_form);
		codeView = (TextView) view.findViewById(R.id.code);
		emailView = (TextView) view.findViewById(R.id.email);
		countryView = (TextView) view.findViewById(R.id.country);
		languageView = (TextView) view.findViewById(R.id.language);
		languageDividerView = view.findViewById(R.id.language_divider);
		timezoneView = (TextView) view.findViewById(R.id.timezone);
		currencyView = (TextView) view.findViewById(R.id.currency);
		companyNameView = (TextView) view.findViewById(R.id.company_name);
		nameView = (TextView) view.findViewById(R.id.name);
		addressView = (TextView) view.findViewById(R.id.address);
		phone1View = (TextView) view.findViewById(R.id.phone1);
		phone2View = (TextView) view.findViewById(R.id.phone2);
		businessNumberLabelView = (TextView) view.findViewById(R.id.business_number_label);
		businessNumberView = (TextView) view.findViewById(R.id.business_number);
		gstRegistrationNumberLabelView = view.findViewById(R.id.gst_registration_number_label);
		gstRegistrationNumberView = (TextView) view.findViewById(R.id.gst_registration_number);
		extraInfoLabelView = (TextView) view.findViewById(R.id.extra_info_label);
		extraInfoView = (TextView) view.findViewById(R.id.extra_info);

		companyForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edit();
			}
		});

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_edit) {
			edit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void load() {
		// Both are cleared so that getEntityId takes the current tenant's id again on every load,
		// and edits saved elsewhere are picked up.
		this.entity = null;
		this.entityId = null;

		if (getTenant() != null) {
			// Each optional value hides both its label and its value when empty, and shows both
			// again when present, so a reload after an edit can switch either way.
			if (TextUtils.isEmpty(getTenant().getBusinessNumber())) {
				businessNumberLabelView.setVisibility(View.GONE);
				businessNumberView.setVisibility(View.GONE);
			} else {
				businessNumberLabelView.setVisibility(View.VISIBLE);
				businessNumberView.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(getTenant().getGstRegistrationNumber())) {
				gstRegistrationNumberLabelView.setVisibility(View.GONE);
				gstRegistrationNumberView.setVisibility(View.GONE);
			} else {
				gstRegistrationNumberLabelView.setVisibility(View.VISIBLE);
				gstRegistrationNumberView.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(getTenant().getExtraInfo())) {
				extraInfoLabelView.setVisibility(View.GONE);
				extraInfoView.setVisibility(View.GONE);
			} else {
				extraInfoLabelView.setVisibility(View.VISIBLE);
				extraInfoView.setVisibility(View.VISIBLE);
			}

			codeView.setText(getTenant().getCode());
			emailView.setText(getTenant().getEmail());

			countryView.setText(getTenant().getCountryName(getActivity()));

			// The divider is hidden along with the language, so no separator is left around an
			// empty row.
			Language language = getTenant().getLanguage();
			if (language != null) {
				languageView.setText(getTenant().getLanguage().getDisplayNameNative());
				languageView.setVisibility(View.VISIBLE);
				languageDividerView.setVisibility(View.VISIBLE);
			} else {
				languageView.setText("");
				languageView.setVisibility(View.GONE);
				languageDividerView.setVisibility(View.GONE);
			}

			SSTimeZone ssTimezone = Country.getTimeZone(getActivity(), getTenant().getCountryIsoCode(), getTenant().getTimeZoneID());
			timezoneView.setText(ssTimezone.getName(getActivity()));

			Currency currency = CurrencyHelper.getCurrency(getActivity(), getTenant().getCurrencyCode());
			// The name falls back to the raw currency code when the lookup has no name. For
			// example, before the currency list has been downloaded, the code is shown until
			// onPostExecute runs.
			if (SSUtil.empty(currency.getName())) {
				currencyView.setText(getTenant().getCurrencyCode());
			} else {
				currencyView.setText(currency.getName());
			}
			companyNameView.setText(getTenant().getCompanyName());
			nameView.setText(getTenant().getName());
			addressView.setText(getTenant().getAddressString(getActivity()));
			phone1View.setText(getTenant().getPhone1());
			phone2View.setText(getTenant().getPhone2());
			businessNumberView.setText(getTenant().getBusinessNumber());
			gstRegistrationNumberView.setText(getTenant().getGstRegistrationNumber());
			extraInfoView.setText(getTenant().getExtraInfo());

			// The download runs after the fields are filled, so the screen shows at once with
			// fallback values and updates later.
			new GetServerData().execute("");
		}
		// The base load runs even when there is no tenant.
		super.load();
	}

	private class GetServerData extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Returns early when the fragment no longer has an application context, so no network
			// calls are made for a screen that has gone.
			Context context = TaskHelper.getCurrentApplicationContext(CompanyInfoDisplayFragment.this);
			if (context == null) {
				return null;
			}
			// This is the single argument passed to execute in load, and it is used only for the
			// time zone check.
			String languageCode = params[0];

			// Each list is fetched only when the local copy is missing. A null result, an error or
			// a null holder leaves the existing data as it is, without an error message.
			if (Country.hasNoCountries(context)) {
				NetworkResult networkResult = NetworkUtilitiesSpring.instance().getAllCountries(context, false);
				if (networkResult != null && !networkResult.hasErrorMessage()) {
					// Load countries into memory
					NetworkUtilitiesSpring.CountryMapHolder countryMapHolder = (NetworkUtilitiesSpring.CountryMapHolder) networkResult.getResult();
					if (countryMapHolder != null) {
						Country.setCountries(context, countryMapHolder.countryMap);
					}
				}
			}

			if (!Country.hasTimeZonesFor(context, languageCode)) {
				NetworkResult timeZoneNetworkResult = NetworkUtilitiesSpring.instance().getAllTimeZones(context, false);
				if (timeZoneNetworkResult != null && !timeZoneNetworkResult.hasErrorMessage()) {
					// Load time zones into memory.
					NetworkUtilitiesSpring.CountryTimeZonesHolder countryTimeZonesHolder = (NetworkUtilitiesSpring.CountryTimeZonesHolder) timeZoneNetworkResult.getResult();
					if (countryTimeZonesHolder != null) {
						Country.setCountryTimeZones(context, countryTimeZonesHolder.timeZoneMap);
					}
				}
			}

			if (CurrencyHelper.hasNoCurrencies(context)) {
				NetworkResult currencyNetworkResult = NetworkUtilitiesSpring.instance().getAllCurrencies(context, false);
				if (currencyNetworkResult != null && !currencyNetworkResult.hasErrorMessage()) {
					// Load currencies into memory.
					NetworkUtilitiesSpring.CurrencyMapHolder currencyMapHolder = (NetworkUtilitiesSpring.CurrencyMapHolder) currencyNetworkResult.getResult();
					if (currencyMapHolder != null) {
						CurrencyHelper.setCurrencyMap(context, currencyMapHolder.currencyMap);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Does nothing if the fragment's context has gone while the download ran.
			Context context = TaskHelper.getCurrentApplicationContext(CompanyInfoDisplayFragment.this);
			if (context == null) {
				return;
			}

			// Repeats the display logic from load for the three values that depend on the
			// downloaded lookups, including the fallback from currency name to code.
			countryView.setText(getTenant().getCountryName(context));

			SSTimeZone ssTimezone = Country.getTimeZone(context, getTenant().getCountryIsoCode(), getTenant().getTimeZoneID());
			timezoneView.setText(ssTimezone.getName(context));

			Currency currency = CurrencyHelper.getCurrency(context, getTenant().getCurrencyCode());
			if (SSUtil.empty(currency.getName())) {
				currencyView.setText(getTenant().getCurrencyCode());
			} else {
				currencyView.setText(currency.getName());
			}
		}
	}

	@Override
	protected Class getEntityClass() {
		return Tenant.class;
	}

	@Override
	protected Class getEditActivityClass() {
		return CompanyInfoEditActivity.class;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.company_info_display;
	}

	@Override
	protected int getOptionsMenuRes() {
		return R.menu.company_info_display_menu;
	}

	@Override
	protected String getEntityEditPermissionName() {
		// The permission name this fragment reports as required for editing the tenant's company
		// info.
		return "UPDATE_MYTENANT_INFO";
	}

	@Override
	public int getActionBarTitleResource() {
		return R.string.title_activity_company_info_display;
	}

}
