/*
 * Builds and restores the parameters for the sales report. getReportSelection creates a new
 * SalesReportSelection and fills it from the screen through the inherited loadReportSelection.
 * getSavedReportSelection reads the selection stored under Report.SALES, and returns an empty new
 * selection when nothing is stored or reading fails.
 */
package au.com.welriza.android.activity.report;

import au.com.welriza.android.R;
import au.com.welriza.android.report.AbstractReportSelection;
import au.com.welriza.android.report.Report;
import au.com.welriza.android.report.ReportSelection;
import au.com.welriza.android.report.SalesReportSelection;

public class SalesReportFragment extends ReportFragment {

    protected ReportSelection getReportSelection() {

        SalesReportSelection selection = new SalesReportSelection();

        loadReportSelection(selection);

        return selection;
    }

    protected SalesReportSelection getSavedReportSelection() {

        // Any exception from reading or casting the stored selection is swallowed, so a missing or
        // unreadable entry falls back to a default selection.
        try {
            SalesReportSelection selection = (SalesReportSelection) AbstractReportSelection.fromPreferences(getContext(),
                    Report.SALES, SalesReportSelection.class);

            if (selection != null) {
                return selection;
            }
        } catch (Exception e) {
        }

        return new SalesReportSelection();
    }

    @Override
    protected int getLayout() {
        return R.layout.report_sales;
    }

    @Override
    public int getActionBarTitleResource() {

        return R.string.report_name_sales;
    }
}
