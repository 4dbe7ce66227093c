/*
 * Adds a date range, a reporting period, a previous-year comparison flag and a GST flag to the
 * common options, with default dates set in init.
 */
package au.com.welriza.android.report;

import au.com.welriza.android.util.WelriZaUtil;

import java.util.Date;

public abstract class BaseReportSelection extends AbstractReportSelection {

	private Date fromDate;
	private Date toDate;
	/**
	 * This field is public, so code can set it directly without going through setReportPeriod.
	 */
	public ReportPeriod reportPeriod = ReportPeriod.MONTHLY;
	private boolean compareWithPreviousYear = false;
	private boolean includeGST = false;
	
	public BaseReportSelection(Report report) {
		super(report);
	}

	@Override
	protected void init() {
		super.init();
		// This runs during the superclass constructor; fromDate and toDate have no initializers,
		// so nothing resets these values afterwards.
		setFromDate(WelriZaUtil.startOfYear(null, new Date()));
		setToDate(new Date());
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public ReportPeriod getReportPeriod() {
		return reportPeriod;
	}

	public void setReportPeriod(ReportPeriod reportPeriod) {
		this.reportPeriod = reportPeriod;
	}

	public boolean getCompareWithPreviousYear() {
		return compareWithPreviousYear;
	}

	public void setCompareWithPreviousYear(boolean compareWithPreviousYear) {
		this.compareWithPreviousYear = compareWithPreviousYear;
	}

	public boolean getIncludeGST() {
		return includeGST;
	}

	public void setIncludeGST(boolean includeGST) {
		this.includeGST = includeGST;
	}
	
}
