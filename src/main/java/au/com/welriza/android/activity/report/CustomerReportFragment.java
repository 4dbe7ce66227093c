/*
 * Collects the customer report's options from its view into a CustomerReportSelection. After the
 * parent class fills the common fields, it adds the include-without-sales checkbox and the values
 * of the top/bottom and object selection child fragments. On first creation it reloads the last
 * saved selection from preferences into those controls. After view creation it hides some graph
 * choices when the report does not compare with the previous year.
 */
package au.com.welriza.android.activity.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import au.com.welriza.android.R;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.CustomerReportSelection;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportSelection;

public class CustomerReportFragment  extends ReportFragment {
	/**
	 * Found in onCreateView and null until then, so before the view exists the getter below
	 * returns false and the setter does nothing.
	 */
	protected CheckBox includeNoSalesView;

    public boolean getIncludeNoSales() {
	    if (getActivity() != null && includeNoSalesView != null) {
		    return includeNoSalesView.isChecked();
	    }
	    return false;
    }

    public void setIncludeNoSales(boolean include) {
	    if (getActivity() != null && includeNoSalesView != null) {
		    includeNoSalesView.setChecked(include);
	    }
    }

	@Override
	protected ReportSelection getReportSelection() {
		// A fresh selection, filled from the current controls on each call.
		CustomerReportSelection reportSelection = new CustomerReportSelection();

		loadReportSelection(reportSelection);

		return reportSelection;
	}

	@Override
	protected ReportSelection loadReportSelection(BaseReportSelection reportSelection) {
		// Common fields go first, then the customer-specific ones; the argument must be a
		// CustomerReportSelection or the cast below fails.
		super.loadReportSelection(reportSelection);

		CustomerReportSelection customerReportSelection = (CustomerReportSelection) reportSelection;
		customerReportSelection.setIncludeNoSaleCustomers(getIncludeNoSales());

		ReportTopBottomSelectionFragment topBottomSelection = getReportTopBottomSelectionFragment();
		// Each child fragment is optional; an absent one leaves its fields at the selection's
		// defaults.
		if (topBottomSelection != null) {
			customerReportSelection.setReportTopBottom(topBottomSelection.getTopBottom());
		}

		ReportObjectSelectionFragment objectSelection = getReportObjectSelectionFragment();
		if (objectSelection != null) {
			customerReportSelection.setSelectedObjectIds(objectSelection.getSelectedObjectIds());
		}

		return reportSelection;
	}

	@Override
	protected CustomerReportSelection getSavedReportSelection() {
		// Any error while reading the stored selection is swallowed and a default selection is
		// returned instead, so the result is never null.
		try {
			CustomerReportSelection reportSelection = (CustomerReportSelection) AbstractReportSelection.fromPreferences(this.getContext(), Report.CUSTOMER, CustomerReportSelection.class);
			if (reportSelection != null) {
				return reportSelection;
			}
		}
		catch (Exception ignored) {
		}
		return new CustomerReportSelection();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

        includeNoSalesView = rootView.findViewById(R.id.include_customers_without_sales);

		// Runs only on first creation; when the fragment is recreated, the saved values are not
		// reapplied over the restored state.
		if (savedInstanceState == null) {
			// Restore saved report selection values
			CustomerReportSelection reportSelection = getSavedReportSelection();
			if (reportSelection != null) {
                setIncludeNoSales(reportSelection.getIncludeNoSaleCustomers());

				ReportTopBottomSelectionFragment topBottomSelection = getReportTopBottomSelectionFragment();
				if (topBottomSelection != null) {
					topBottomSelection.load(reportSelection);
				}

				ReportObjectSelectionFragment objectSelection = getReportObjectSelectionFragment();
				if (objectSelection != null) {
					objectSelection.load(reportSelection);
				}
			}
		}

		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hide or disable graph selections based on the selected years
		ReportGraphSelectionFragment graphSelectionFragment = getReportGraphSelectionFragment();
		ReportCommonSelectionFragment commonSelectionFragment = getReportCommonSelectionFragment();

		if (commonSelectionFragment != null) {
			// The flag is passed negated, so not comparing with the previous year hides those
			// graph choices.
			graphSelectionFragment.hideOrShowSomeGraphSelections(! commonSelectionFragment.getCompareWithPreviousYear());
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.report_customer;
	}

	@Override
	@StringRes
	public int getActionBarTitleResource() {
		return R.string.report_name_customer;
	}
}
