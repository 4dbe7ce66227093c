/*
 * Unit screen on the shared list-and-detail fragment: it supplies the unit list and display
 * fragments and the title. The floating add button is shown, tinted in the unit colour, only to
 * users holding the MAINTAIN_UNIT permission. Without that permission the button is hidden, so no
 * unit can be added from this screen.
 */
package au.com.welriza.android.activity;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithUnitsFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new UnitListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new UnitDisplayActivity.UnitDisplayFragment();
    }

    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        if (floatingAdd != null) {
            if (AppUser.hasPermission(this.getActivity(), "MAINTAIN_UNIT")) {
                // The tint is applied before the base class makes the button visible and attaches
                // the add click.
                floatingAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(floatingAdd.getContext(), R.color.unit_background_start)));
                super.activateFloatingAdd(floatingAdd);
            } else {
                floatingAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_units;
    }

}
