/*
 * Builds the item profit report's ItemProfitReportSelection from its view. After the parent class
 * sets the common fields, it adds the fallback-to-item-cost-price checkbox and the values of the
 * top/bottom and object selection child fragments. On first creation the last saved selection is
 * read back from preferences into those controls. After view creation, some graph choices are
 * hidden unless the report compares with the previous year. It also shows an information dialog
 * about unavailable graphs when the user has not turned that off.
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
import au.com.welriza.android.activity.dialog.SomeGraphsUnavailableWarningDialog;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.ItemProfitReportSelection;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.PreferenceHelper;

public class ItemProfitReportFragment extends ReportFragment {
	/**
	 * Assigned in onCreateView; while it is null or the fragment is detached, the getter returns
	 * false and the setter does nothing.
	 */
	protected CheckBox fallbackToItemCostPriceView;

    public boolean getFallbackToItemCostPrice() {
	    if (getActivity() != null && fallbackToItemCostPriceView != null) {
		    return fallbackToItemCostPriceView.isChecked();
	    }
	    return false;
    }

    public void setFallbackToItemCostPrice(boolean fallback) {
	    if (getActivity() != null && fallbackToItemCostPriceView != null) {
		    fallbackToItemCostPriceView.setChecked(fallback);
	    }
    }

	@Override
	protected ReportSelection getReportSelection() {
		// Created new on each call and filled from the current controls.
		ItemProfitReportSelection reportSelection = new ItemProfitReportSelection();

		loadReportSelection(reportSelection);

		return reportSelection;
	}

	@Override
	protected ReportSelection loadReportSelection(BaseReportSelection reportSelection) {
		// Parent fields go first; the cast below requires an ItemProfitReportSelection.
		super.loadReportSelection(reportSelection);

		ItemProfitReportSelection itemProfitReportSelection = (ItemProfitReportSelection) reportSelection;
		itemProfitReportSelection.setFallbackToItemCostPrice(getFallbackToItemCostPrice());

		ReportTopBottomSelectionFragment topBottomSelection = getReportTopBottomSelectionFragment();
		// Child selection fragments are optional; a missing one leaves those fields unset.
		if (topBottomSelection != null) {
			itemProfitReportSelection.setReportTopBottom(topBottomSelection.getTopBottom());
		}

		ReportObjectSelectionFragment objectSelection = getReportObjectSelectionFragment();
		if (objectSelection != null) {
			itemProfitReportSelection.setSelectedObjectIds(objectSelection.getSelectedObjectIds());
		}

		return reportSelection;
	}

	@Override
	protected ItemProfitReportSelection getSavedReportSelection() {
		// Any failure reading preferences falls back to a default selection, so callers never
		// receive null.
		try {
			ItemProfitReportSelection reportSelection = (ItemProfitReportSelection) AbstractReportSelection.fromPreferences(
					this.getContext(), Report.ITEM_PROFIT, ItemProfitReportSelection.class);
			if (reportSelection != null) {
				return reportSelection;
			}
		}
		catch (Exception ignored) {
		}
		return new ItemProfitReportSelection();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

        fallbackToItemCostPriceView = rootView.findViewById(R.id.fallback_to_item_cost_price);

		// Saved values are applied only on first creation, not when the fragment is restored from
		// saved state.
		if (savedInstanceState == null) {
			// Restore saved report selection values
			ItemProfitReportSelection reportSelection = getSavedReportSelection();
			if (reportSelection != null) {
                setFallbackToItemCostPrice(reportSelection.getFallbackToItemCostPrice());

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
			// The flag is negated: without the previous-year comparison, the affected graph
			// choices are hidden.
			graphSelectionFragment.hideOrShowSomeGraphSelections(! commonSelectionFragment.getCompareWithPreviousYear());
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.report_item_profit;
	}

	@Override
	@StringRes
	public int getActionBarTitleResource() {
		return R.string.report_name_item_profit;
	}

	@Override
	protected void showSomeGraphsUnavailableWarning() {
		// Skips the dialog when the fragment is detached or the activity is finishing, since the
		// dialog is shown through the parent fragment manager.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// Shown only while the user's preference allows it; no negative text is given, only the OK
		// text.
		if (PreferenceHelper.instance().getShowSomeGraphsUnavailableWarning(getContext())) {
			someGraphsUnavailableWarningDialog = new SomeGraphsUnavailableWarningDialog();
			someGraphsUnavailableWarningDialog.setTarget(this);
			someGraphsUnavailableWarningDialog.setTitle(getString(R.string.title_information));
			someGraphsUnavailableWarningDialog.setPositiveText(getString(R.string.action_ok));
			someGraphsUnavailableWarningDialog.setNegativeText(null);
			someGraphsUnavailableWarningDialog.show(getParentFragmentManager());
		}
	}
}
