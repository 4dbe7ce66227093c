/*
 * Opens InvoiceDetailEditFragment in a popup sized by the detail edit width and height percent
 * resources, and passes the launching intent's extras to the fragment as its arguments.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;

/**
 * Hosts InvoiceDetailEditFragment; a restored instance is reused instead of adding another.
 */
public class InvoiceDetailEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new InvoiceDetailEditFragment();
            // The fragment receives the intent extras unchanged as its arguments.
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    protected int getWidthPercentRes() {
        return R.integer.document_detail_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_detail_edit_height_percent;
    }
}
