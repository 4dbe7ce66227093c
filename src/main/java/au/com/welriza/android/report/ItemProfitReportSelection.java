/*
 * Item profit report selection that adds a fallbackToItemCostPrice flag, which starts true, to the
 * inherited object and date options.
 */
package au.com.welriza.android.report;

public class ItemProfitReportSelection extends SelectedObjectsReportSelection {

	private boolean fallbackToItemCostPrice = true; 
	
	public ItemProfitReportSelection() {
		super(Report.ITEM_PROFIT);
	}

	public boolean getFallbackToItemCostPrice() {
		return fallbackToItemCostPrice;
	}

	public void setFallbackToItemCostPrice(boolean fallbackToItemCostPrice) {
		this.fallbackToItemCostPrice = fallbackToItemCostPrice;
	}
			
}
