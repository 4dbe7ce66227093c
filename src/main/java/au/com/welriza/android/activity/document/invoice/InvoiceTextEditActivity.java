/*
 * Shows the text editor for an invoice in a popup activity. onCreate adds an
 * InvoiceTextEditFragment on first creation and passes it the intent's extras as arguments. The
 * percent methods return the resource ids for the popup's size. The nested fragment only points
 * the shared document text editor at the Invoice entity class.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentTextEditFragment;
import au.com.welriza.android.model.Invoice;

public class InvoiceTextEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A restored fragment is reused after recreation, so only the first creation adds one and
        // no duplicate editor appears.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new InvoiceTextEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    protected int getWidthPercentRes() {
        return R.integer.document_text_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_text_edit_height_percent;
    }

    public static class InvoiceTextEditFragment extends DocumentTextEditFragment {

        protected Class getEntityClass() {
            return Invoice.class;
        }
    }
}
