/*
 * Popup activity that hosts a SelectItemFragment in its content view and passes it the launch
 * intent's extras as arguments. It takes its width and height from the two integer resource ids
 * below. The chosen item's id returns to the caller under SELECTED_ITEM_ID.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;

/**
 * A popup activity to select an item from a list.
 */
public class SelectItemActivity extends PopupActivity {

    /**
     * Result extra key, filled by SelectItemFragment.onListItemClick before the popup finishes.
     */
    public static final String SELECTED_ITEM_ID = "au.com.welriza.android.activity.selectedItemId";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is created only once, because after recreation the fragment manager
        // supplies the restored one.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectItemFragment list = new SelectItemFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.select_item_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_item_height_percent;
    }

}
