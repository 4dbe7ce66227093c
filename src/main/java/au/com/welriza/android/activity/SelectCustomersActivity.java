/*
 * Shows a popup in which the user picks several customers from a searchable list that holds only
 * customers whose DISABLED column is false, ordered by name. The activity hosts one
 * SelectCustomersFragment in its content view and passes its intent extras to it as arguments, so
 * codes chosen earlier by the caller arrive in initSelectedItems. The fragment gives the filter
 * list each customer's id as its code. The popup's size comes from the two integer resource ids
 * returned below.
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
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A popup activity to select customers from a list.
 */
public class SelectCustomersActivity extends PopupActivity {

    public static final int SELECT_OBJECTS_REQUEST = 1427;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only add the fragment when none is present. After a configuration change the fragment
        // manager restores the existing one, and adding another would stack a second list on top
        // of it.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectCustomersFragment list = new SelectCustomersFragment();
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
        return R.integer.select_customer_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_customers_height_percent;
    }

    /**
     * Multi-select customer list built on FilterListFragment, whose selection is held as string
     * codes that this subclass supplies from customer ids.
     */
    public static class SelectCustomersFragment extends FilterListActivity.FilterListFragment {

        protected EditText searchView;

        public SelectCustomersFragment() {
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
            // Arguments are read only when nothing is selected yet, so a selection the fragment
            // already holds is kept. For example, arguments carrying {"C1","C2"} give
            // selectedCodes [C1, C2].
            if (selectedCodes == null || selectedCodes.size() == 0) {
                // no selection made, check for arguments passed in
                selectedCodes = new ArrayList<String>();
                Bundle args = getArguments();
                if (args != null) {
                    String[] codes = args.getStringArray("au.com.welriza.android.activity.selectedItemCodes");
                    if (codes != null && codes.length > 0) {
                        Collections.addAll(selectedCodes, codes);
                        // The same codes are also added to originallySelectedCodes, which keeps a
                        // record of the starting selection apart from later edits.
                        originallySelectedCodes.addAll(selectedCodes);
                    }
                }
            }
        }

        @Override
        protected List<Object> getItems() {
            // Each call copies the query result into a new LinkedList.
            return new LinkedList<Object>(getAllActiveItems());
        }

        protected List<Object> getAllActiveItems() {
            // Filters on DISABLED equal to false and orders by the NAME column.
            return DomainDBEntity.getAllFor(Customer.class, Customer.COLUMNS.DISABLED.name, false,
                Customer.COLUMNS.NAME.name, true);
        }

        @Override
        protected String getCodeForItem(Object item) {
            // Any object that is not a Customer gets a null code.
            if (item instanceof Customer) {
                return ((Customer) item).getId();
            } else {
                return null;
            }
        }

    }
}
