/*
 * Shows the RotRut editor for an invoice in a popup activity. onCreate puts an
 * InvoiceRotRutEditFragment in the content area and passes it the launching intent's extras as
 * arguments. The two percent methods return integer resource ids for the popup's width and height.
 * The nested fragment only narrows the shared document RotRut editor to the Invoice entity class.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentRotRutEditFragment;
import au.com.welriza.android.model.Invoice;

public class InvoiceRotRutEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment into
        // android.R.id.content, so a new one is added only when none is found; adding it every
        // time would stack a second editor.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new InvoiceRotRutEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    protected int getWidthPercentRes() {
        return R.integer.document_rotrut_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_rotrut_edit_height_percent;
    }

    public static class InvoiceRotRutEditFragment extends DocumentRotRutEditFragment {

    	@Override
    	protected Class getEntityClass() {
    		return Invoice.class;
    	}
    }
}
