/*
 * Popup for picking several item types from a searchable list holding every value from
 * ItemType.getAll. Each entry is coded by its name(). The activity hosts SelectItemTypesFragment
 * with its intent extras as arguments, so codes preselected by the caller reach initSelectedItems.
 * It also hides the action bar and reuses the customer popup's width and height resources.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.ItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A popup activity to select item types from a list.
 */
public class SelectItemTypesActivity extends PopupActivity {

    public static final int SELECT_OBJECTS_REQUEST = 1427;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when the content view has none, which avoids a duplicate
        // after the activity is recreated.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectItemTypesFragment list = new SelectItemTypesFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide(); // hide the action bar
        }

    }

    @Override
    protected int getWidthPercentRes() {
        // Width and height reuse the customer selection resources.
        return R.integer.select_customer_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_customers_height_percent;
    }

    /**
     * Multi-select list on FilterListFragment that uses item type names as the selection codes.
     */
    public static class SelectItemTypesFragment extends FilterListActivity.FilterListFragment {

        protected EditText searchView;

        public SelectItemTypesFragment() {
            super();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // show the standard search form
            View searchForm = view.findViewById(R.id.search_form);
            if (searchForm != null) {
                searchForm.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        protected void initSelectedItems() {
            // Incoming codes are applied only when nothing is selected yet, so an existing
            // selection is left alone.
            if (selectedCodes == null || selectedCodes.size() == 0) {
                // no selection made, check for arguments passed in
                selectedCodes = new ArrayList<String>();
                Bundle args = getArguments();
                if (args != null) {
                    String[] codes = args.getStringArray("au.com.welriza.android.activity.selectedItemCodes");
                    if (codes != null && codes.length > 0) {
                        Collections.addAll(selectedCodes, codes);
                        // The starting codes are copied into originallySelectedCodes, kept apart
                        // from later edits to selectedCodes.
                        originallySelectedCodes.addAll(selectedCodes);
                    }
                }
            }
        }

        @Override
        protected List<Object> getItems() {
            // Every call wraps a fresh copy of all item types in a new LinkedList.
            return new LinkedList<Object>(getAllActiveItems());
        }

        protected List<Object> getAllActiveItems() {
            // No filtering or sorting is applied here, so entries appear in the order
            // ItemType.getAll returns them.
            return new ArrayList<Object>(ItemType.getAll());
        }

        @Override
        protected String getCodeForItem(final Object item) {
            // Anything that is not an ItemType gets a null code.
            if (item instanceof ItemType) {
                return ((ItemType) item).name();
            } else {
                return null;
            }
        }

    }
}
