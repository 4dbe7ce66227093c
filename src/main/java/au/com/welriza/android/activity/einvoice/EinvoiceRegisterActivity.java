/*
 * Shows EivoiceRegisterFragment as the whole content of a popup activity, handing it the launching
 * intent's extras as arguments and adding it only once across recreation.
 */
package au.com.welriza.android.activity.einvoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.PopupActivity;

/**
 * Popup host for EivoiceRegisterFragment, the company's e-invoice platform registration; the
 * intent extras are passed on as the fragment arguments.
 */
public class EinvoiceRegisterActivity extends PopupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the fragment manager has restored any earlier fragment before the lookup
        // below.
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment content = fm.findFragmentById(android.R.id.content);

        // A restored fragment is reused after recreation, so only a first start adds one.
        if (content == null) {
            EivoiceRegisterFragment fragment = new EivoiceRegisterFragment();
            // When the intent has no extras this is null and the fragment gets no arguments.
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
