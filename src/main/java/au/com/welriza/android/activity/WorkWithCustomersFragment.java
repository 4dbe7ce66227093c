/*
 * Customer screen built on the shared list-and-detail fragment: it supplies the customer list and
 * display fragments and the title. The floating add button is shown, tinted in the customer
 * colour, only to users holding the MAINTAIN_CUSTOMER permission. For everyone else the button is
 * hidden, so the base class's add path cannot be reached from it.
 */
package au.com.welriza.android.activity;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithCustomersFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new CustomerListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new CustomerDisplayActivity.CustomerDisplayFragment();
    }

    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        if (floatingAdd != null) {
            if (AppUser.hasPermission(this.getActivity(), "MAINTAIN_CUSTOMER")) {
                // The tint is set before the base call makes the button visible and wires its
                // click to add.
                floatingAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(floatingAdd.getContext(), R.color.customer_background_start)));
                super.activateFloatingAdd(floatingAdd);
            } else {
                floatingAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_customers;
    }

}
