/*
 * Shows the invoice customer editor in a popup activity, handing the launching intent's extras to
 * the fragment as its arguments and sizing the popup from integer resources.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentCustomerEditFragment;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.Invoice;

public class InvoiceCustomerEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses the fragment restored after rotation so it is not added twice.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new InvoiceCustomerEditFragment();
            fragment.setArguments(getIntent().getExtras());
            // The fragment fills the activity's content area, which is also where it is looked up
            // above.
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Integer resources read for the popup's width and height.
     */
    protected int getWidthPercentRes() {
        return R.integer.document_customer_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_customer_edit_height_percent;
    }

    /**
     * Binds the shared customer editor to invoices.
     */
    public static class InvoiceCustomerEditFragment extends DocumentCustomerEditFragment {

    	@Override
    	protected Class getEntityClass() {
    		return Invoice.class;
    	}

    	/**
    	 * The payments made on the invoice go with it to a newly chosen customer.
    	 */
    	@Override
    	protected Document applyChanges() {
    		// Payments move only when there is a document, its customer changed and a customer is
    		// chosen; this happens before the superclass applies the rest.
    		if (getDocument() != null && customerChanged(getDocument()) && getCustomer() != null)
    			((Invoice) getDocument()).setNewCustomerOnPayments(getActivity(), getCustomer());
    		return super.applyChanges();
    	}
    }
}
