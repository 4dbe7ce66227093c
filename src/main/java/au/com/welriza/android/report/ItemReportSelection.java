/*
 * Item report selection that adds, on top of its inherited chosen objects, top or bottom setting
 * and dates, a choice of amount, quantity or both (default AMOUNT) and a flag, off by default, for
 * including items without sales.
 */
package au.com.welriza.android.report;

public class ItemReportSelection extends SelectedObjectsReportSelection {

	private ReportAmountQuantity reportAmountQuantity = ReportAmountQuantity.AMOUNT;
	private boolean includeNoSaleItems = false;
	
	public ItemReportSelection() {
		super(Report.ITEM);
	}

	public ReportAmountQuantity getReportAmountQuantity() {
		return reportAmountQuantity;
	}

	public void setReportAmountQuantity(ReportAmountQuantity reportAmountQuantity) {
		this.reportAmountQuantity = reportAmountQuantity;
	}

	public boolean getIncludeNoSaleItems() {
		return includeNoSaleItems;
	}

	public void setIncludeNoSaleItems(boolean includeNoSaleItems) {
		this.includeNoSaleItems = includeNoSaleItems;
	}

}
