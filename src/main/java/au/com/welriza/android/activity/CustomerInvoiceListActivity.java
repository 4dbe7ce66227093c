/*
 * Shows one customer's invoices in a popup window that is docked at the bottom of the screen and
 * slides out when closed. onCreate adds the nested invoice-list fragment on first creation and
 * passes it the intent extras, plus a list-filter prefix and a flag that turns off
 * swipe-to-refresh. onAttachedToWindow then resizes the window from two percentage resources. The
 * fragment narrows the invoice query to the customer id found in its arguments, and tapping its
 * title closes the activity.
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
import au.com.welriza.android.activity.document.invoice.InvoiceListFragment;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.util.SSUtil;

public class CustomerInvoiceListActivity extends PopupActivity {
	public static final String DEFAULT_LIST_FILTER_PREFIX = "CustomerInvoiceList_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		Fragment listFragment = fm.findFragmentById(android.R.id.content);

		// A fragment is already present when the activity is rebuilt from saved state, and adding
		// another would stack a second list over it.
		if (listFragment == null) {
			listFragment = new CustomerInvoiceListFragment();

			Bundle args = getIntent().getExtras();
			// With no extras the fragment gets no arguments at all, so it has no customer id and
			// getExtraQueryWhereConditions falls back to the superclass condition.
			if (args != null) {
				args.putString("au.com.welriza.android.activity.listFilterPrefix",
						DEFAULT_LIST_FILTER_PREFIX);
				args.putBoolean("au.com.welriza.android.activity.disableSwipeToRefresh",
						true);

				listFragment.setArguments(args);
			}

			fm.beginTransaction().add(android.R.id.content, listFragment)
					.commit();
		}

		// The action bar is hidden; the fragment's title view serves as the close control instead.
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.hide();
	}

	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		int width = getResources().getInteger(R.integer.customer_invoice_list_width);
		int height = getResources().getInteger(R.integer.customer_invoice_list_height);

		int maxWidth = SSUtil.getWindowWidth(this);
		int maxHeight = SSUtil.getWindowHeight(this);

		// Both dimensions come from integer resources, applied through SSUtil.reduceByPercent to
		// the current window width and height.
		int newWidth = SSUtil.reduceByPercent(maxWidth, width);
		int newHeight = SSUtil.reduceByPercent(maxHeight, height);

		// This runs once the window is attached, so the decor view has layout params to change;
		// any exception is swallowed and the window keeps its default size.
		View decoderView = getWindow().getDecorView();

		ViewGroup.LayoutParams currentLayout = decoderView.getLayoutParams();
		if (currentLayout != null) {
			try {
				if (currentLayout instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) currentLayout;
					params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					// Only this branch sets x and y, which the window manager takes as offsets
					// from the bottom and centre gravity edges.
					params.x = 10;
					params.y = 10;
					params.width = newWidth;
					params.height = newHeight;

					getWindowManager().updateViewLayout(decoderView, params);
				} else if (currentLayout instanceof android.widget.FrameLayout.LayoutParams) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) currentLayout;
					params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					params.width = newWidth;
					params.height = newHeight;
					getWindowManager().updateViewLayout(decoderView, params);
				} else {
					currentLayout.width = newWidth;
					currentLayout.height = newHeight;
					getWindowManager().updateViewLayout(decoderView, currentLayout);
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that these slide animations replace the default exit
		// transition.
		overridePendingTransition(R.animator.bottom_slide_up, R.animator.bottom_slide_down);
	}

	/**
	 * Public static so the framework can recreate the fragment without an enclosing activity
	 * instance.
	 */
	public static class CustomerInvoiceListFragment extends InvoiceListFragment {
		public static final String CUSTOMER_ID = "au.com.welriza.android.activity.customerId";

		@Override
		protected int getListLayoutRes() {
			return R.layout.customer_invoice_list;
		}

		@Override
		protected int getListEmptyTextRes(boolean filtered, boolean isSearching) {
			// The same text is returned whatever the filter or search state.
			return R.string.list_empty_text_customer_invoice;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View v = super.onCreateView(inflater, container, savedInstanceState);
			TextView title = (TextView) v.findViewById(R.id.title_view);
			if (title != null) {
				title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
			}

			return v;
		}

		@Override
		protected String getExtraQueryWhereConditions() {
			if (getArguments() != null) {
				String customerId = getArguments().getString(CUSTOMER_ID);
				// For example, the id 12 gives the condition: and <customer id column> = "12".
				if (!SSUtil.empty(customerId)) {
					// double any quotes so the id cannot break out of the quoted value
					return " and " + Invoice.COLUMNS.CUSTOMER_ID.name + " = \"" + customerId.replace("\"", "\"\"") + "\"";
				}
			}

			return super.getExtraQueryWhereConditions();
		}
	}

	@Override
	protected int getWidthPercentRes() {
		return R.integer.customer_invoice_list_width;
	}

	@Override
	protected int getHeightPercentRes() {
		return R.integer.customer_invoice_list_height;
	}
}
