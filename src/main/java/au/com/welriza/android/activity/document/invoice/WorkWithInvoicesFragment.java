/*
 * Specialises the generic work-with-entity screen for invoices. It supplies an invoice list
 * fragment and the invoice display fragment, and it gates the floating add button on the
 * MAINTAIN_INVOICE permission. When the arguments carry AUTO_ADD, it starts one add on resume.
 */
package au.com.welriza.android.activity.document.invoice;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.WorkWithEntityFragment;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithInvoicesFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new InvoiceListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new InvoiceDisplayActivity.InvoiceDisplayFragment();
    }

    @Override
    public void activateFloatingAdd(FloatingActionButton floatingAdd) {
        // Users without MAINTAIN_INVOICE get the button hidden and the base activation skipped;
        // with the permission, the button is tinted with the invoice colour before the base class
        // sets it up.
        if (floatingAdd != null) {
            if (AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")) { // hide add button if user does not have create permission
                floatingAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(floatingAdd.getContext(), R.color.invoice_background_start)));
                super.activateFloatingAdd(floatingAdd);
            } else {
                floatingAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_invoices;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() != null && getArguments().getBoolean("AUTO_ADD", false)) {
            // The flag is cleared in the arguments bundle before add() runs, so later resumes of
            // the same fragment do not add again; it is cleared even when the permission check
            // then fails.
            getArguments().putBoolean("AUTO_ADD", false);

            if (AppUser.hasPermission(getActivity(), "MAINTAIN_INVOICE")) // if user have create permission
                add();
        }
    }
}
