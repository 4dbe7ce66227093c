/*
 * Holds the selection for the VAT report, adding one flag, false by default, that limits the
 * report to paid invoices.
 */
package au.com.welriza.android.report;

public class VatReportSelection extends SelectedObjectsReportSelection {
	
	private boolean includeOnlyPaidInvoices = false;
	
	public VatReportSelection() {
		super(Report.VAT);
	}

	public boolean getIncludeOnlyPaidInvoices() {
		return includeOnlyPaidInvoices;
	}

	public void setIncludeOnlyPaidInvoices(boolean includeOnlyPaidInvoices) {
		this.includeOnlyPaidInvoices = includeOnlyPaidInvoices;
	}
}
