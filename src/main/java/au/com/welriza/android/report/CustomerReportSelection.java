/*
 * Customer report selection that adds a flag, off by default, for including customers without
 * sales.
 */
package au.com.welriza.android.report;

public class CustomerReportSelection extends SelectedObjectsReportSelection {

	private boolean includeNoSaleCustomers = false;
	
	public CustomerReportSelection() {
		super(Report.CUSTOMER);
	}

	public boolean getIncludeNoSaleCustomers() {
		return includeNoSaleCustomers;
	}

	public void setIncludeNoSaleCustomers(boolean includeNoSaleCustomers) {
		this.includeNoSaleCustomers = includeNoSaleCustomers;
	}

}
