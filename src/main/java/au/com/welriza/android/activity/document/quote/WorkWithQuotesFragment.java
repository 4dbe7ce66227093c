/*
 * Plugs the quote list and quote display fragments into the shared work-with screen. The add
 * button and automatic adding both depend on the MAINTAIN_QUOTE permission. An AUTO_ADD argument
 * starts the add flow once when the fragment resumes.
 */
package au.com.welriza.android.activity.document.quote;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.WorkWithEntityFragment;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkWithQuotesFragment extends WorkWithEntityFragment {

    @Override
    protected EntityListFragment getListFragment() {
        return new QuoteListFragment();
    }

    @Override
    protected Fragment getDisplayFragment() {
        return new QuoteDisplayActivity.QuoteDisplayFragment();
    }

    @Override
    public void activateFloatingAdd(FloatingActionButton floatingAdd) {
        if (floatingAdd != null) {
            // Users without MAINTAIN_QUOTE lose the add button entirely; others get it tinted in
            // the quote colour before the base setup runs.
            if (AppUser.hasPermission(getActivity(), "MAINTAIN_QUOTE")) {
                floatingAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(floatingAdd.getContext(), R.color.quote_background_start)));
                super.activateFloatingAdd(floatingAdd);
            } else {
                floatingAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.title_activity_quotes;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getArguments() != null && getArguments().getBoolean("AUTO_ADD", false)) {
            // The flag is cleared before add runs, so resuming again later does not reopen the
            // customer picker.
            getArguments().putBoolean("AUTO_ADD", false);

            // Auto-add respects the same permission as the add button.
            if (AppUser.hasPermission(getActivity(), "MAINTAIN_QUOTE")) {
                add();
            }
        }
    }

}
