/*
 * Builds and restores the parameters for the VAT report, which adds an "include only paid
 * invoices" checkbox and the chosen object ids to the base report fields. loadReportSelection
 * copies the base fields, the ids from the child object-selection fragment and the checkbox state
 * into a VatReportSelection. On first creation, onCreateView restores the checkbox and the object
 * selection from the selection saved in preferences.
 */
package au.com.welriza.android.activity.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import au.com.welriza.android.R;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.BaseReportSelection;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.report.VatReportSelection;

public class VatReportFragment extends ReportFragment {

    protected CheckBox includeOnlyPaidInvoicesView;

    public boolean getIncludeOnlyPaidInvoices() {

        // Returns false while the fragment is not attached or its view has not been created yet.
        if (getActivity() != null && includeOnlyPaidInvoicesView != null) {

            return includeOnlyPaidInvoicesView.isChecked();
        }

        return false;
    }

    public void setIncludeOnlyPaidInvoices(boolean includeOnlyPaidInvoices) {

        // Calls made before the view exists or while detached are ignored, so nothing is stored
        // for later.
        if (getActivity() != null && includeOnlyPaidInvoicesView != null) {

            includeOnlyPaidInvoicesView.setChecked(includeOnlyPaidInvoices);
        }
    }

    @Override
    protected ReportSelection getReportSelection() {

        VatReportSelection selection = new VatReportSelection();

        loadReportSelection(selection);

        return selection;
    }

    @Override
    protected ReportSelection loadReportSelection(BaseReportSelection selection) {

        // The base fields are filled first. The cast that follows requires a VatReportSelection,
        // so any other selection type throws a ClassCastException.
        super.loadReportSelection(selection);

        VatReportSelection vatSelection = (VatReportSelection) selection;

        ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
        // If there is no child object-selection fragment, the ids keep whatever value the
        // selection already had.
        if (reportObjectSelectionFragment != null) {
            vatSelection.setSelectedObjectIds(reportObjectSelectionFragment.getSelectedObjectIds());
        }

        vatSelection.setIncludeOnlyPaidInvoices(getIncludeOnlyPaidInvoices());

        return vatSelection;
    }

    protected VatReportSelection getSavedReportSelection() {

        // If reading or casting the stored selection throws, the exception is swallowed and an
        // empty VatReportSelection is returned.
        try {
            VatReportSelection selection = (VatReportSelection) AbstractReportSelection.fromPreferences(getContext(),
                    Report.VAT, VatReportSelection.class);

            if (selection != null) {
                return selection;
            }
        } catch (Exception e) {
        }

        return new VatReportSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Must be assigned before the restore below, since setIncludeOnlyPaidInvoices does nothing
        // while this field is null.
        includeOnlyPaidInvoicesView = (CheckBox) v.findViewById(R.id.include_only_paid_invoices);

        // Loading saved report parameters
        if (savedInstanceState == null) {

            // Skipped when savedInstanceState is present, so the stored preferences do not
            // overwrite state being restored on recreation.
            VatReportSelection selection = getSavedReportSelection();
            if (selection != null) {

                setIncludeOnlyPaidInvoices(selection.getIncludeOnlyPaidInvoices());

                ReportObjectSelectionFragment reportObjectSelectionFragment = getReportObjectSelectionFragment();
                if (reportObjectSelectionFragment != null) {

                    reportObjectSelectionFragment.load(selection);
                }
            }
        }

        return v;
    }

    @Override
    protected int getLayout() {
        return R.layout.report_vat;
    }

    @Override
    public int getActionBarTitleResource() {

        return R.string.report_name_vat;
    }
}
