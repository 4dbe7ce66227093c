/*
 * Item type report selection that adds a choice of amount, quantity or both, which starts as
 * AMOUNT.
 */
package au.com.welriza.android.report;

public class ItemTypeReportSelection extends SelectedObjectsReportSelection {

	private ReportAmountQuantity reportAmountQuantity = ReportAmountQuantity.AMOUNT;
	
	public ItemTypeReportSelection() {
		super(Report.ITEM_TYPE);
	}

	public ReportAmountQuantity getReportAmountQuantity() {
		return reportAmountQuantity;
	}

	public void setReportAmountQuantity(ReportAmountQuantity reportAmountQuantity) {
		this.reportAmountQuantity = reportAmountQuantity;
	}

}
