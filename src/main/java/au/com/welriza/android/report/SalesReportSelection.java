/*
 * Sales report selection, using only the common date and graph options.
 */
package au.com.welriza.android.report;

public class SalesReportSelection extends BaseReportSelection {

	public SalesReportSelection() {
		super(Report.SALES);
	}
	
}
