/*
 * Adds an optional top or bottom setting to the dated options; it starts null until set, so
 * readers must handle null.
 */
package au.com.welriza.android.report;

public abstract class TopBottomReportSelection extends BaseReportSelection {

	private ReportTopBottom reportTopBottom = null;
	
	public TopBottomReportSelection(Report report) {
		super(report);
	}

	public ReportTopBottom getReportTopBottom() {
		return reportTopBottom;
	}

	public void setReportTopBottom(ReportTopBottom reportTopBottom) {
		this.reportTopBottom = reportTopBottom;
	}

}
