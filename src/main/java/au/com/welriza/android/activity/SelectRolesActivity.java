/*
 * A popup lists every user role for multiple selection, and the action bar is hidden. Its fragment
 * reuses the generic filter-list fragment. It seeds the selection from an argument array of role
 * ids, loads all roles from the local database sorted by name without regard to case, and uses
 * each role's id as its code.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.model.AppRole;
import au.com.welriza.android.model.DomainDBEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A popup activity to select user roles from a list.
 */
public class SelectRolesActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The width and height below reuse the customer-selection resources, so changing those
        // values resizes this popup as well.
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only add the fragment on first creation; after a configuration change the restored
        // fragment is already in the content view.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectRolesFragment list = new SelectRolesFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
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
     * The fragment supplies roles, their ids and the initial selection, while the base class
     * handles the listing and the choosing.
     */
    public static class SelectRolesFragment extends FilterListActivity.FilterListFragment {

        public SelectRolesFragment() {
            super();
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
                    // The same full key as the item selector is used, so a caller passes role ids
                    // under the name selectedItemCodes.
                    String[] codes = args.getStringArray("au.com.welriza.android.activity.selectedItemCodes");
                    if (codes != null && codes.length > 0) {
                        Collections.addAll(selectedCodes, codes);
                        // Only a non-empty array seeds the two lists, and a missing or empty array
                        // leaves the selection empty.
                        originallySelectedCodes.addAll(selectedCodes);
                    }
                }
            }
        }

        @Override
        protected List<Object> getItems() {
            // Copied into a new ArrayList so the base class gets a list it can change.
            return new ArrayList<Object>(getAllRoles());
        }

        /**
         * Every role, sorted by name ignoring case.
         */
        protected List<AppRole> getAllRoles() {
            // The result of getAll is copied first, so the sort changes only this list and not
            // whatever getAll returned.
            List<AppRole> roles = new ArrayList<AppRole>(DomainDBEntity.<AppRole>getAll(AppRole.class));
            Collections.sort(roles, new Comparator<AppRole>() {
                @Override
                public int compare(AppRole role1, AppRole role2) {
                    // A null name compares as an empty string, so unnamed roles come first;
                    // "admin" sorts before "Manager" because case is ignored.
                    String name1 = role1.getName() == null ? "" : role1.getName();
                    String name2 = role2.getName() == null ? "" : role2.getName();
                    return name1.compareToIgnoreCase(name2);
                }
            });
            return roles;
        }

        @Override
        protected String getCodeForItem(Object item) {
            // Roles are identified by id; anything else has no code.
            if (item instanceof AppRole) {
                return ((AppRole) item).getId();
            } else {
                return null;
            }
        }

    }
}
