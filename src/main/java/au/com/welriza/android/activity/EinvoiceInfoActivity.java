/*
 * Popup activity that explains e-invoicing, with text fitted to the tenant's platform and
 * send-only mode. Register opens the registration screen. Hide stores a preference to hide the
 * e-invoice menu and closes the popup.
 */
package au.com.welriza.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.einvoice.EinvoiceRegisterActivity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SSUtil;

public class EinvoiceInfoActivity extends PopupActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.einvoice_info);

		Button registerButton = (Button)findViewById(R.id.btn_register);
		Button hideButton = (Button)findViewById(R.id.btn_hide);
		TextView headingTextView = (TextView)findViewById(R.id.info_heading);
		TextView infoTextView = (TextView)findViewById(R.id.info_text);
		Tenant tenant = Tenant.getTenant(this);

		// The tenant's own platform wins; only when it has none is the default for the tenant's
		// country used, and with no tenant or country the platform stays null.
		EinvoicePlatform platform = (tenant != null && tenant.getEinvoicePlatform() != null) ? tenant.getEinvoicePlatform() : null;
		if (platform == null && tenant != null && tenant.getCountryIsoCode() != null) {
			platform = EinvoicePlatform.getDefaultForCountry(tenant.getCountryIsoCode());
		}
		String platformName = (platform != null) ? platform.label : null;
		boolean isSendOnly = tenant != null && tenant.getEinvoiceSendOnly();
		if (platformName != null) {
			// Uses the platform's own registration-title string key if such a resource exists,
			// otherwise the generic title.
			registerButton.setText(SSUtil.getStringResourceOrDefault(this, platform.titlePlatformRegistrationKey(), R.string.title_platform_registration));
			headingTextView.setText(getString(R.string.einvoice_info_text));
		}
		// Applied after the platform text, so the send-only heading replaces the one set above
		// whenever both apply.
		if (isSendOnly) {
			headingTextView.setText(getString(R.string.incoming_invoice_send_only_info_title));
			infoTextView.setText(getString(R.string.incoming_invoice_send_only_info_text));
		}

		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ssIntent = new Intent(EinvoiceInfoActivity.this, EinvoiceRegisterActivity.class);
				// Reorder-to-front brings an already running registration activity forward rather
				// than stacking a second copy.
				ssIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(ssIntent);
			}
		});
		
		hideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreferenceHelper.instance().setHideMenuEinvoice(getApplicationContext(), true);
				finish();
			}
		});
	}

}
