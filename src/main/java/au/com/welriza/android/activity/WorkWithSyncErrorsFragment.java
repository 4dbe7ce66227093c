/*
 * Sync error screen on the shared list-and-detail fragment: it supplies the sync error list and
 * display fragments and the title. The floating add button is always hidden, so errors can be
 * browsed but not added.
 */
package au.com.welriza.android.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithSyncErrorsFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new SyncErrorListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new SyncErrorDisplayActivity.SyncErrorDisplayFragment();
    }

    public void activateFloatingAdd(FloatingActionButton floatingAdd) {

        // The base method is not called, so no click handler is attached either.
        floatingAdd.setVisibility(View.GONE);

    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_sync_errors;
    }

}
