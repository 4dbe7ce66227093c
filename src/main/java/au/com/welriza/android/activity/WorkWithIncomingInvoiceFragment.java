/*
 * Incoming invoice screen on the shared list-and-detail fragment: it supplies the incoming invoice
 * list and display fragments and uses the incoming-invoices menu string as its title. The floating
 * add button is always hidden, so this screen offers no add.
 */
package au.com.welriza.android.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithIncomingInvoiceFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new IncomingInvoiceListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new IncomingInvoiceDisplayActivity.IncomingInvoiceDisplayFragment();
    }

    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        // The base method is not called, so no click handler is attached either.
        floatingAdd.setVisibility(View.GONE);

    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.menu_action_incoming_invoices;
    }

}
