/*
 * User screen on the shared list-and-detail fragment: it supplies the user list and display
 * fragments and the title. The floating add button is shown only to users holding the
 * MAINTAIN_APPUSER permission, tinted in the same other colour as the GST rate screen. A click
 * reaches UserListFragment.add through the base class, and there the subscription's expiry and
 * user limit are checked too.
 */
package au.com.welriza.android.activity;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithUsersFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new UserListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new UserDisplayActivity.UserDisplayFragment();
    }

    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        if (floatingAdd != null) {
            if (AppUser.hasPermission(this.getActivity(), "MAINTAIN_APPUSER")) {
                // The tint is applied before the base class makes the button visible and attaches
                // the add click.
                floatingAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(floatingAdd.getContext(), R.color.other_background_start)));
                super.activateFloatingAdd(floatingAdd);
            } else {
                floatingAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_users;
    }

}
