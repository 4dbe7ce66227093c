/*
 * A popup lists units for picking one. Its fragment reuses UnitListFragment but inflates the plain
 * select layout, turns off list positioning and shows a tinted add button only to users with the
 * MAINTAIN_UNIT permission. Tapping a row places the unit id in the result under SELECTED_UNIT_ID
 * and finishes the activity right away, so the caller gets it in its result handler.
 */
package au.com.welriza.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppUser;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A popup activity to select a unit from a list.
 */
public class SelectUnitActivity extends PopupActivity {

    /**
     * Result extra key holding the id of the chosen unit.
     */
    public static final String SELECTED_UNIT_ID = "au.com.welriza.android.activity.selectedUnitId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only add the fragment on first creation; a restored fragment is already attached after
        // recreation.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectUnitFragment list = new SelectUnitFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected int getWidthPercentRes() {
        return R.integer.select_unit_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_unit_height_percent;
    }

    /**
     * The unit list contents, the id for each row and add() all come from UnitListFragment; this
     * class changes only the layout, the add button and what a tap does.
     */
    public static class SelectUnitFragment extends UnitListFragment {

        public SelectUnitFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uses the plain select list layout rather than the list layout of the parent fragment.
            View view = inflater.inflate(R.layout.select_list, null);
            // A layout without this button passes null, and activateFloatingAdd then does nothing.
            activateFloatingAdd((FloatingActionButton) view.findViewById(R.id.floatingAddButton));
            return view;
        }

        /**
         * The add button is shown only to users allowed to maintain units; others never see it.
         */
        public void activateFloatingAdd(FloatingActionButton addButton) {
            if (addButton != null) {
                if (AppUser.hasPermission(getActivity(), "MAINTAIN_UNIT")) {
                    // The button is tinted with the unit colour through a ColorStateList, since a
                    // FloatingActionButton takes its background colour as a tint list.
                    addButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(addButton.getContext(),
                        R.color.unit_background_start)));
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // add() comes from UnitListFragment, so what adding a unit does is
                            // decided there.
                            add();
                        }
                    });
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Empty on purpose, so no positioning is applied after the list is placed.
         */
        @Override
        protected void onListPositioned(int top) {
        }

        /**
         * Returns the chosen unit id to the caller and closes the popup at once.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Intent intent = new Intent();
            // The id comes from the row position, not from the adapter id passed in as id.
            intent.putExtra(SELECTED_UNIT_ID, getIdForPosition(position));
            // The result is set before finish so that it is delivered to the caller when the popup
            // closes.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

    }
}
