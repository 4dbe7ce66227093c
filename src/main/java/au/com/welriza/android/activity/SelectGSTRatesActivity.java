/*
 * Popup for picking several GST rate labels from a searchable list. The list is the union of the
 * labels from GSTRate and those already used on invoices and invoice detail lines, sorted without
 * regard to case, so labels in use still appear. Each label string is its own code. The activity
 * hosts the fragment with its intent extras as arguments, hides the action bar and reuses the
 * customer popup's size resources.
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
import au.com.welriza.android.model.GSTRate;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.util.SSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A popup activity to select GST rate labels from a list.
 */
public class SelectGSTRatesActivity extends PopupActivity {

    /**
     * Same value, 1427, as SELECT_OBJECTS_REQUEST in the customer and item type popups, so a
     * caller cannot tell these results apart by request code alone.
     */
    public static final int SELECT_OBJECTS_REQUEST = 1427;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            SelectGSTRatesFragment list = new SelectGSTRatesFragment();
            list.setArguments(getIntent().getExtras()); // pass on invoking parameters to fragment
            fragmentManager.beginTransaction().add(android.R.id.content, list).commit();
        }
        // The fragment's own search form stands in for the action bar here.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide(); // hide the action bar
        }

    }

    @Override
    protected int getWidthPercentRes() {
        // Width and height reuse the resources of the customer selection popup.
        return R.integer.select_customer_width_percent;
    }

    @Override
    protected int getHeightPercentRes() {
        return R.integer.select_customers_height_percent;
    }

    public static class SelectGSTRatesFragment extends FilterListActivity.FilterListFragment {

        protected EditText searchView;

        public SelectGSTRatesFragment() {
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
            // Arguments supply the starting selection only when the fragment holds no codes yet.
            if (selectedCodes == null || selectedCodes.size() == 0) {
                // no selection made, check for arguments passed in
                selectedCodes = new ArrayList<String>();
                Bundle args = getArguments();
                if (args != null) {
                    String[] codes = args.getStringArray("au.com.welriza.android.activity.selectedItemCodes");
                    if (codes != null && codes.length > 0) {
                        Collections.addAll(selectedCodes, codes);
                        // The starting codes are also copied into originallySelectedCodes, kept
                        // apart from later changes to selectedCodes.
                        originallySelectedCodes.addAll(selectedCodes);
                    }
                }
            }
        }

        @Override
        protected List<Object> getItems() {
            // The sorted labels from getAllActiveItems are copied again into a new LinkedList.
            return new LinkedList<Object>(getAllActiveItems());
        }

        protected List<Object> getAllActiveItems() {
            List<String> applicableGSTRates = GSTRate.getAllGSTRateLabels(getContext());
            List<String> usedgstRates = Invoice.getAllUsedGSTRateLabels(getContext());
            List<String> usedInvoiceDetailgstRates = InvoiceDetail.getAllUsedGSTRateLabels(getContext());
            // The HashSet drops duplicates across the three sources, so a label such as "GST" that
            // appears in all three lists shows once.
            Set<String> uniques = new HashSet<String>();
            uniques.addAll(applicableGSTRates);
            uniques.addAll(usedgstRates);
            uniques.addAll(usedInvoiceDetailgstRates);

            // Orders by lower-cased text. For example, "gst free", "GST" and "Exempt" become
            // "Exempt", "GST", "gst free", because the lower-case forms compare as "exempt" <
            // "gst" < "gst free".
            Set<String> ordered = SSUtil.asSortedSet(uniques, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.toLowerCase().compareTo(s2.toLowerCase());
                }
            });

            // The sorted labels are copied into a plain list of objects for the base list.
            return new ArrayList<Object>(ordered);
        }

        @Override
        protected String getCodeForItem(Object item) {
            // Items are plain label strings, so each label serves as its own code.
            return item.toString();
        }

    }
}
