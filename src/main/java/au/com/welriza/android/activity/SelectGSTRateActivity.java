/*
 * Popup activity that hosts a SelectGSTRateFragment in its content view and hands it the launch
 * intent's extras as arguments. It sizes itself from the two integer resource ids below. The
 * chosen rate's id comes back to the caller under SELECTED_GSTRATE_ID.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

/**
 * A popup activity to select a GST rate from a list.
 */
public class SelectGSTRateActivity extends PopupActivity {

    /**
     * Result extra key, written by SelectGSTRateFragment.onListItemClick together with RESULT_OK.
     */
    public static final String SELECTED_GSTRATE_ID = "au.com.welriza.android.activity.selectedGSTRateId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the first creation adds the fragment, because a restored activity already has one.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectGSTRateFragment list = new SelectGSTRateFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.select_gstrate_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_gstrate_height_percent;
    }
}
