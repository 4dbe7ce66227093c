/*
 * Shows one customer's quotes in a popup window with the same bottom-centred, percent-based sizing
 * and slide-out animation as the payments popup. onCreate adds the nested QuoteListFragment
 * subclass. Its arguments are the intent extras plus a list filter prefix and a disabled
 * swipe-to-refresh flag. The fragment narrows the inherited quote query to the customer id
 * argument and closes the activity when its title is tapped.
 */
package au.com.welriza.android.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.document.quote.QuoteListFragment;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.util.SSUtil;

public class CustomerQuoteListActivity extends PopupActivity {

    /**
     * Passed to the fragment as its list filter prefix argument.
     */
    public static final String DEFAULT_LIST_FILTER_PREFIX =  "CustomerQuoteList_";


    /**
     * Returns the same width-percent resource that onAttachedToWindow reads directly.
     */
    protected int getWidthPercentRes() {
        return R.integer.customer_quote_list_width;
    }

    /**
     * Returns the same height-percent resource that onAttachedToWindow reads directly.
     */
    protected int getHeightPercentRes() {
        return R.integer.customer_quote_list_height;
    }

    public static class CustomerQuoteListFragment extends QuoteListFragment {

        /**
         * Argument key holding the customer id; it is the same string as the payments fragment's
         * key.
         */
        public static final String CUSTOMER_ID = "au.com.welriza.android.activity.customerId";

        protected int getListLayoutRes() {
            return R.layout.customer_quote_list;
        }

        @Override
        protected int getListEmptyTextRes(boolean filtered, boolean searching) {
            return R.string.list_empty_text_customer_quote;
        }


        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            TextView title = (TextView) view.findViewById(R.id.title_view);
            if (title != null) {
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the whole popup activity, not just the fragment.
                        getActivity().finish();
                    }
                });
            }
            return view;
        }

        @Override
        protected String getExtraQueryWhereConditions() {
            // With no arguments or an empty customer id, the base class conditions are used
            // unchanged. The returned text starts with " and " so it follows existing conditions.
            // For id 42 it is: and <customer id column> = "42".
            if (getArguments() != null) {
                String customerId = getArguments().getString(CUSTOMER_ID);
                if (!SSUtil.empty(customerId)) {
                    // Escape embedded quotes so the id stays a single string literal
                    return " and " + Quote.COLUMNS.CUSTOMER_ID.name + " = \"" + customerId.replace("\"", "\"\"") + "\"";
                }

            }
            return super.getExtraQueryWhereConditions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // A restored fragment is kept; a new one is made only when the content container is empty.
        if (fragment == null) {
            fragment = new CustomerQuoteListActivity.CustomerQuoteListFragment();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Both entries are written into the intent's extras bundle before it becomes the
                // arguments. With no extras, the fragment has no arguments and
                // getExtraQueryWhereConditions falls back to the base conditions.
                extras.putString("au.com.welriza.android.activity.listFilterPrefix", DEFAULT_LIST_FILTER_PREFIX);
                extras.putBoolean("au.com.welriza.android.activity.disableSwipeToRefresh", true);
                fragment.setArguments(extras);
            }
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        int widthPercent = getResources().getInteger(R.integer.customer_quote_list_width);
        int heightPercent = getResources().getInteger(R.integer.customer_quote_list_height);
        int windowWidth = SSUtil.getWindowWidth(this);
        int windowHeight = SSUtil.getWindowHeight(this);
        int width = SSUtil.reduceByPercent(windowWidth, widthPercent);
        int height = SSUtil.reduceByPercent(windowHeight, heightPercent);
        View decorView = getWindow().getDecorView();
        ViewGroup.LayoutParams layoutParams = decorView.getLayoutParams();
        if (layoutParams != null) {
            try {
                // Sizing matches the payments popup: bottom-centre gravity, x and y offsets of 10
                // and the reduced size. Other params types fall back to size only, and each branch
                // returns after its update.
                if (layoutParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) layoutParams;
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.x = 10;
                    params.y = 10;
                    params.width = width;
                    params.height = height;
                    getWindowManager().updateViewLayout(decorView, params);
                    return;
                }
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params.width = width;
                    params.height = height;
                    getWindowManager().updateViewLayout(decorView, params);
                    return;
                }
                layoutParams.width = width;
                layoutParams.height = height;
                getWindowManager().updateViewLayout(decorView, layoutParams);
            } catch (Exception e) {
                // Failures to resize the popup window are ignored
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exits with the bottom slide animations, which match the popup's bottom anchoring.
        overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
    }

}
