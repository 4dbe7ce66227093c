/*
 * Hosts the Verifactu e-invoice status screen in a popup. It titles the action bar from the
 * tenant's e-invoice platform, then places the status fragment in the content area and hands it
 * the intent extras as arguments.
 */
package au.com.welriza.android.activity.einvoice.verifactu;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.SSUtil;

public class EInvoiceActivityVerifactu extends PopupActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tenant tenant = Tenant.getTenant(this);
        EinvoicePlatform einvoicePlatform = tenant != null ? tenant.getEinvoicePlatform() : null;
        // Uses the platform's own status label key when a platform is known; the generic label is
        // the fallback in both cases.
        String lblEinvoiceStatus = einvoicePlatform != null ? SSUtil.getStringResourceOrDefault(this, einvoicePlatform.lblEinvoiceStatusKey(), R.string.lbl_einvoice_status) : getString(R.string.lbl_einvoice_status);
        getSupportActionBar().setTitle(lblEinvoiceStatus);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // Adds the fragment only when none is in the content area yet, so a recreated activity
        // keeps the one its fragment manager restored instead of stacking a second.
        if (fragment == null) {
            fragment = new EInvoiceFragmentVerifactu();
            fragment.setArguments(getIntent().getExtras());

            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
