/*
 * System settings screen on the shared list-and-detail fragment: it supplies the settings list and
 * display fragments from the settings package and the title. The floating add button is always
 * hidden, so settings can be viewed but not created from this screen.
 */
package au.com.welriza.android.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.settings.SystemSettingDisplayActivity;
import au.com.welriza.android.activity.settings.SystemSettingListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithSystemSettingsFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new SystemSettingListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new SystemSettingDisplayActivity.SystemSettingDisplayFragment();
    }

    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        // The base method is not called, so no click handler is attached either.
        floatingAdd.setVisibility(View.GONE);

    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_system_settings;
    }
}
