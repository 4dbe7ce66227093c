/*
 * A popup activity lists active items for multiple selection, and the action bar is hidden. Its
 * fragment reuses the generic filter-list fragment and adds three things: a visible search form, a
 * preselection seeded from an argument array of item ids, and the item list taken from the local
 * database. Each item's id is the code that the base class tracks as selected.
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
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A popup activity to select items from a list.
 */
public class SelectItemsActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only add the fragment on first creation; after a configuration change the restored
        // fragment is already in the content view.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectItemsFragment list = new SelectItemsFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
        // The action bar is hidden after the fragment is added; the popup shows only the list and
        // its search form.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide(); // hide the action bar
        }

    }

    /**
     * Reuses the customer popup size resources.
     */
    @Override
    protected int getWidthPercentRes() {
        return R.integer.select_customer_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_customers_height_percent;
    }

    /**
     * The base class drives the list, and this subclass supplies the items, their codes and the
     * initial selection.
     */
    public static class SelectItemsFragment extends FilterListActivity.FilterListFragment {

        protected EditText searchView;

        public SelectItemsFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
            // Keep an existing selection; only seed from the arguments when nothing is selected
            // yet.
            if (selectedCodes == null || selectedCodes.size() == 0) {
                // no selection made, check for arguments passed in
                selectedCodes = new ArrayList<String>();
                Bundle args = getArguments();
                if (args != null) {
                    // The caller passes the preselected item ids under this full key, and any
                    // other key is ignored.
                    String[] codes = args.getStringArray("au.com.welriza.android.activity.selectedItemCodes");
                    if (codes != null && codes.length > 0) {
                        Collections.addAll(selectedCodes, codes);
                        // Only the seeded ids are copied into originallySelectedCodes, and only
                        // when the array is non-empty, so an empty or missing array leaves both
                        // lists empty.
                        originallySelectedCodes.addAll(selectedCodes);
                    }
                }
            }
        }

        @Override
        protected List<Object> getItems() {
            // A fresh LinkedList is returned each time, so the base class can change it without
            // affecting the database result.
            return new LinkedList<Object>(getAllActiveItems());
        }

        /**
         * Only active items, sorted by description ascending.
         */
        protected List<Object> getAllActiveItems() {
            // The arguments filter on ACTIVE equal to true and order by DESCRIPTION, with the
            // final true meaning ascending.
            return DomainDBEntity.getAllFor(Item.class, Item.COLUMNS.ACTIVE.name, true,
                Item.COLUMNS.DESCRIPTION.name, true);
        }

        @Override
        protected String getCodeForItem(Object item) {
            // Items are identified by id; anything else has no code.
            if (item instanceof Item) {
                // The item id is the code that gets compared against the preselected codes.
                return ((Item) item).getId();
            } else {
                return null;
            }
        }

    }
}
