/*
 * Fragment version of the e-invoicing info screen, with the same platform and send-only text rules
 * as the popup activity. It applies the material theme before inflating the shared layout.
 * Register starts the registration activity. Hide stores the hide-menu preference but leaves the
 * fragment on screen.
 */
package au.com.welriza.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.einvoice.EinvoiceRegisterActivity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

public class EinvoiceInfoFragment extends WelriZaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The theme is set on the host activity before inflation so the inflated views pick up its
		// styles.
		getActivity().setTheme(R.style.AppMaterialTheme);
		View rootView = inflater.inflate(R.layout.einvoice_info, container, false);

		Button registerButton = (Button) rootView.findViewById(R.id.btn_register);
		Button hideButton = (Button) rootView.findViewById(R.id.btn_hide);
		TextView headingTextView = (TextView)rootView.findViewById(R.id.info_heading);
		TextView infoTextView = (TextView)rootView.findViewById(R.id.info_text);
		Tenant tenant = Tenant.getTenant(getActivity());

		// Platform precedence: the tenant's configured platform, else the country default when a
		// country code exists, else none.
		EinvoicePlatform platform = (tenant != null && tenant.getEinvoicePlatform() != null) ? tenant.getEinvoicePlatform() : null;
		if (platform == null && tenant != null && tenant.getCountryIsoCode() != null) {
			platform = EinvoicePlatform.getDefaultForCountry(tenant.getCountryIsoCode());
		}
		String platformName = (platform != null) ? platform.label : null;
		boolean isSendOnly = tenant != null && tenant.getEinvoiceSendOnly();
		if (platformName != null) {
			// A platform-specific registration title is used if the resource exists; otherwise the
			// generic title is kept.
			registerButton.setText(SSUtil.getStringResourceOrDefault(getContext(), platform.titlePlatformRegistrationKey(), R.string.title_platform_registration));
			headingTextView.setText(getString(R.string.einvoice_info_text));
		}
		// Runs after the platform branch, so send-only text overrides the heading set there.
		if (isSendOnly) {
			headingTextView.setText(getString(R.string.incoming_invoice_send_only_info_title));
			infoTextView.setText(getString(R.string.incoming_invoice_send_only_info_text));
		}

		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ssIntent = new Intent(EinvoiceInfoFragment.this.getActivity(), EinvoiceRegisterActivity.class);
				ssIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(ssIntent);

			}
		});

		hideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the activity, this only stores the preference and does not close
				// anything.
				PreferenceHelper.instance().setHideMenuEinvoice(getContext(), true);
			}
		});

		return rootView;
	}

	@Override
	public int getActionBarTitleResource() {
		// Title shown in the host's action bar while this fragment is displayed.
		return R.string.menu_action_incoming_invoices;
	}
}
