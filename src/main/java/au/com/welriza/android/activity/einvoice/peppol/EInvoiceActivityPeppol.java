/*
 * Hosts EInvoiceFragmentPeppol in the popup activity, passing the launching intent's extras on as
 * fragment arguments. It is added only when the content container holds no fragment, so after
 * recreation the restored instance is kept rather than a second one added.
 */
package au.com.welriza.android.activity.einvoice.peppol;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.activity.PopupActivity;

public class EInvoiceActivityPeppol extends PopupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);

        if (fragment == null) {
            fragment = new EInvoiceFragmentPeppol();
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args);

            fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
