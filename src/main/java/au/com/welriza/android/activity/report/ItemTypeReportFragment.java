/*
 * Backs the item type report's settings screen with an amount, quantity or both radio group,
 * copying it and the object selection child fragment to and from an ItemTypeReportSelection. On
 * first creation, onCreateView restores the saved selection into the radio group and the object
 * fragment. getReportSelection builds a new selection from them through loadReportSelection.
 * onViewCreated links the radio choice to the graph selection fragment: both hides the graph
 * section and can raise a warning dialog, while any other choice shows it.
 */
package au.com.welriza.android.activity.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.dialog.GraphSelectionsDisabledWarningDialog;
import au.com.welriza.android.activity.dialog.SomeGraphsUnavailableWarningDialog;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.ItemTypeReportSelection;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportAmountQuantity;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.util.PreferenceHelper;

public class ItemTypeReportFragment extends ReportFragment {

    protected RadioGroup radioGroupAmountOrQuantityView;
    protected RadioButton radioAmountView;
    protected RadioButton radioQuantityView;
    protected RadioButton radioBothView;

    /**
     * Returns the first checked option in order amount, quantity, both, defaulting to AMOUNT when
     * none is checked or no activity is attached; the radio fields are used without null checks.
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
     * Does nothing while detached. A null argument throws NullPointerException at the switch.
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
     * Creates an empty ItemTypeReportSelection and delegates filling to loadReportSelection.
     */
    @Override
    protected ReportSelection getReportSelection() {
        ItemTypeReportSelection reportSelection = new ItemTypeReportSelection();
        loadReportSelection(reportSelection);
        return reportSelection;
    }

    @Override
    protected ReportSelection loadReportSelection(BaseReportSelection reportSelection) {
        super.loadReportSelection(reportSelection);
        ItemTypeReportSelection itemTypeReportSelection = (ItemTypeReportSelection) reportSelection;

        itemTypeReportSelection.setReportAmountQuantity(getReportAmountQuantity());
        ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
        // When there is no object selection fragment, the selected object ids are left as they
        // were.
        if (reportObjectSelectionFragment != null) {
            itemTypeReportSelection.setSelectedObjectIds(reportObjectSelectionFragment.getSelectedObjectIds());
        }

        return itemTypeReportSelection;
    }

    @Override
    protected ItemTypeReportSelection getSavedReportSelection() {
        try {
            ItemTypeReportSelection itemTypeReportSelection = (ItemTypeReportSelection) AbstractReportSelection.fromPreferences(getContext(),
                    Report.ITEM_TYPE,
                    ItemTypeReportSelection.class);
            if (itemTypeReportSelection != null) {
                return itemTypeReportSelection;
            }
        } catch (Exception e) {
            // ignored
        }
        return new ItemTypeReportSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Re-targets an already assigned warning dialog to this fragment instance.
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

        // Saved preferences are loaded only when there is no saved instance state, so a recreated
        // fragment keeps the user's unsaved choices instead of the stored ones.
        if (savedInstanceState == null) {
            ItemTypeReportSelection itemTypeReportSelection = getSavedReportSelection();
            if (itemTypeReportSelection != null) {
                setReportAmountQuantity(itemTypeReportSelection.getReportAmountQuantity());
                ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
                if (reportObjectSelectionFragment != null) {
                    reportObjectSelectionFragment.load(itemTypeReportSelection);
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

        // The graph section starts hidden only when both is the current choice.
        if (reportGraphSelectionFragment != null) {
            reportGraphSelectionFragment.setGraphSectionVisible(getReportAmountQuantity() != ReportAmountQuantity.BOTH);
        }
        if (reportGraphSelectionFragment != null && reportCommonSelectionFragment != null) {
            // Some graph selections are hidden while the previous-year comparison is on.
            reportGraphSelectionFragment.hideOrShowSomeGraphSelections(!reportCommonSelectionFragment.getCompareWithPreviousYear());
        }

        if (radioGroupAmountOrQuantityView != null) {
            radioGroupAmountOrQuantityView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Acts only while resumed, so check changes during view creation or
                    // restoration neither show the dialog nor change visibility.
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
        return R.layout.report_item_type;
    }

    @Override
    public int getActionBarTitleResource() {
        return R.string.report_name_item_type;
    }

    /**
     * The most recent graph-selections-disabled dialog; replaced by a new instance on every show.
     */
    protected GraphSelectionsDisabledWarningDialog graphSelectionsDisabledWarningDialog;

    /**
     * Requires an attached, non-finishing activity and the enabled preference before building and
     * showing the dialog through the parent fragment manager.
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
        // Not shown in both mode, where the graph section is already hidden; otherwise it uses the
        // same activity and preference guards as the other warning.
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
