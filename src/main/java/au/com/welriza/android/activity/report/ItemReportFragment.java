/*
 * Backs the item report's settings screen by mapping an amount, quantity or both radio group and
 * an include-items-without-sales checkbox onto an ItemReportSelection and back. When the fragment
 * is first created, onCreateView reads the saved selection and pushes it into these widgets and
 * the child top/bottom and object selection fragments. getReportSelection later rebuilds a
 * selection from the same widgets and child fragments. onViewCreated ties the radio group to the
 * graph selection fragment, so choosing both hides the graph section and may show a one-off
 * warning dialog.
 */
package au.com.welriza.android.activity.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.dialog.GraphSelectionsDisabledWarningDialog;
import au.com.welriza.android.activity.dialog.SomeGraphsUnavailableWarningDialog;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.ItemReportSelection;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportAmountQuantity;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.PreferenceHelper;

public class ItemReportFragment extends ReportFragment {

    protected RadioGroup radioGroupAmountOrQuantityView;
    protected RadioButton radioAmountView;
    protected RadioButton radioQuantityView;
    protected RadioButton radioBothView;
    /**
     * Looked up by id, so it is null when the layout has no such view; the include-no-sales getter
     * and setter check for that.
     */
    protected CheckBox includeNoSalesView;

    /**
     * Reads the checked radio button in order amount, quantity, both, and falls back to AMOUNT
     * when none is checked or the fragment is detached. The radio fields are assumed set once an
     * activity is attached.
     */
    public ReportAmountQuantity getReportAmountQuantity() {
        if (getActivity() != null) {
           if (radioAmountView.isChecked()) {
               return ReportAmountQuantity.AMOUNT;
           } else if (radioQuantityView.isChecked()) {
               return ReportAmountQuantity.QUANTITY;
           } else if (radioBothView.isChecked()) {
               return ReportAmountQuantity.BOTH;
           } else {
               return ReportAmountQuantity.AMOUNT;
           }
        } else {
            return ReportAmountQuantity.AMOUNT;
        }
    }

    /**
     * The argument must not be null, since switching on a null enum throws NullPointerException.
     * When the fragment is detached, nothing is changed.
     */
    public void setReportAmountQuantity(ReportAmountQuantity reportAmountQuantity) {
        if (getActivity() != null) {
            switch (reportAmountQuantity) {
                case AMOUNT:
                    radioAmountView.setChecked(true);
                    break;
                case QUANTITY:
                    radioQuantityView.setChecked(true);
                    break;
                case BOTH:
                    radioBothView.setChecked(true);
                    break;
                default:
                    radioAmountView.setChecked(true);
                    break;
            }
        }
    }

    /**
     * Gives false both when detached and when the layout has no checkbox, so callers cannot tell
     * "unchecked" from "absent".
     */
    public boolean getIncludeNoSales() {
        if (getActivity() != null) {
            if (includeNoSalesView != null) {
                return includeNoSalesView.isChecked();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void setIncludeNoSales(boolean includeItemsWithoutSales) {
        if (getActivity() != null) {
            if (includeNoSalesView != null) {
                includeNoSalesView.setChecked(includeItemsWithoutSales);
            }
        }
    }

    /**
     * Starts from an empty ItemReportSelection and fills it through loadReportSelection, so both
     * paths share one filling routine.
     */
    @Override
    protected ReportSelection getReportSelection() {
        ItemReportSelection reportSelection = new ItemReportSelection();
        loadReportSelection(reportSelection);
        return reportSelection;
    }

    @Override
    protected ReportSelection loadReportSelection(BaseReportSelection reportSelection) {
        super.loadReportSelection(reportSelection);
        ItemReportSelection itemReportSelection = (ItemReportSelection) reportSelection;

        itemReportSelection.setReportAmountQuantity(getReportAmountQuantity());
        itemReportSelection.setIncludeNoSaleItems(getIncludeNoSales());
        ReportTopBottomSelectionFragment reportTopBottomSelectionFragment = getReportTopBottomSelectionFragment();
        // The top/bottom and object child fragments may be absent, in which case their fields keep
        // whatever the selection already held.
        if (reportTopBottomSelectionFragment != null) {
            itemReportSelection.setReportTopBottom(reportTopBottomSelectionFragment.getTopBottom());
        }
        ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
        if (reportObjectSelectionFragment != null) {
            itemReportSelection.setSelectedObjectIds(reportObjectSelectionFragment.getSelectedObjectIds());
        }

        return itemReportSelection;
    }

    @Override
    protected ItemReportSelection getSavedReportSelection() {
        try {
            ItemReportSelection itemReportSelection = (ItemReportSelection) AbstractReportSelection.fromPreferences(getContext(),
                    Report.ITEM,
                    ItemReportSelection.class);
            if (itemReportSelection != null) {
                return itemReportSelection;
            }
        } catch (Exception e) {
            // ignored
        }
        return new ItemReportSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Points an existing warning dialog back at this fragment instance.
        if (graphSelectionsDisabledWarningDialog != null) {
            graphSelectionsDisabledWarningDialog.setTarget(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        radioGroupAmountOrQuantityView = view.findViewById(R.id.radiogroup_amount_or_quantity);
        radioAmountView = view.findViewById(R.id.radio_amount);
        radioQuantityView = view.findViewById(R.id.radio_quantity);
        radioBothView = view.findViewById(R.id.radio_both);
        includeNoSalesView = view.findViewById(R.id.include_items_without_sales);

        // Saved preferences are applied only on first creation. On recreation the widget state
        // comes from the saved instance state, so applying preferences would overwrite what the
        // user had changed.
        if (savedInstanceState == null) {
            ItemReportSelection itemReportSelection = getSavedReportSelection();
            if (itemReportSelection != null) {
                setReportAmountQuantity(itemReportSelection.getReportAmountQuantity());
                setIncludeNoSales(itemReportSelection.getIncludeNoSaleItems());
                ReportTopBottomSelectionFragment reportTopBottomSelectionFragment = getReportTopBottomSelectionFragment();
                if (reportTopBottomSelectionFragment != null) {
                    reportTopBottomSelectionFragment.load(itemReportSelection);
                }
                ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
                if (reportObjectSelectionFragment != null) {
                    reportObjectSelectionFragment.load(itemReportSelection);
                }
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ReportGraphSelectionFragment reportGraphSelectionFragment = getReportGraphSelectionFragment();
        final ReportCommonSelectionFragment reportCommonSelectionFragment = getReportCommonSelectionFragment();

        // Initial sync: with amount or quantity the graph section is shown, and with both it is
        // hidden.
        if (reportGraphSelectionFragment != null) {
            reportGraphSelectionFragment.setGraphSectionVisible(getReportAmountQuantity() != ReportAmountQuantity.BOTH);
        }
        if (reportGraphSelectionFragment != null && reportCommonSelectionFragment != null) {
            // Some graph options are hidden while comparing with the previous year is on, and
            // shown when it is off.
            reportGraphSelectionFragment.hideOrShowSomeGraphSelections(!reportCommonSelectionFragment.getCompareWithPreviousYear());
        }

        if (radioGroupAmountOrQuantityView != null) {
            radioGroupAmountOrQuantityView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Ignores check changes made while the fragment is not resumed, such as
                    // widgets being restored during creation, so the warning appears only for
                    // changes made while running. For example, tapping Both warns and hides the
                    // graph section, and tapping Quantity afterwards shows it again.
                    if (isResumed()) {
                        if (reportGraphSelectionFragment != null) {
                            if (getReportAmountQuantity() == ReportAmountQuantity.BOTH) {
                                showGraphSelectionsUnavailableWarning();
                                reportGraphSelectionFragment.setGraphSectionVisible(false);
                            } else {
                                reportGraphSelectionFragment.setGraphSectionVisible(true);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.report_item;
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.report_name_item;
    }

    /**
     * Holds the last warning dialog shown; it is reassigned on each show.
     */
    protected GraphSelectionsDisabledWarningDialog graphSelectionsDisabledWarningDialog;

    /**
     * Shown only while attached to a non-finishing activity and only if the matching preference is
     * enabled. Each call builds a new dialog with an OK button text and a null negative text.
     */
    protected void showGraphSelectionsUnavailableWarning() {
        if (getActivity() != null && !getActivity().isFinishing() && PreferenceHelper.instance().getShowGraphSelectionsDisabledWarning(getContext())) {
            graphSelectionsDisabledWarningDialog = new GraphSelectionsDisabledWarningDialog();
            graphSelectionsDisabledWarningDialog.setTarget(this);
            graphSelectionsDisabledWarningDialog.setTitle(getString(R.string.title_information));
            graphSelectionsDisabledWarningDialog.setPositiveText(getString(R.string.action_ok));
            graphSelectionsDisabledWarningDialog.setNegativeText(null);
            graphSelectionsDisabledWarningDialog.show(getParentFragmentManager());
        }
    }

    @Override
    protected void showSomeGraphsUnavailableWarning() {
        // Also skipped when both is selected, because the graph section is hidden then and the
        // graph-selections-disabled warning covers that case. The dialog is stored in the
        // inherited someGraphsUnavailableWarningDialog field.
        if (getActivity() != null && !getActivity().isFinishing() && PreferenceHelper.instance().getShowSomeGraphsUnavailableWarning(getContext()) && getReportAmountQuantity() != ReportAmountQuantity.BOTH) {
            someGraphsUnavailableWarningDialog = new SomeGraphsUnavailableWarningDialog();
            someGraphsUnavailableWarningDialog.setTarget(this);
            someGraphsUnavailableWarningDialog.setTitle(getString(R.string.title_information));
            someGraphsUnavailableWarningDialog.setPositiveText(getString(R.string.action_ok));
            someGraphsUnavailableWarningDialog.setNegativeText(null);
            someGraphsUnavailableWarningDialog.show(getParentFragmentManager());
        }
    }
}
