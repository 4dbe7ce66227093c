/*
 * Holds the filters of a payment report as plain fields. The getters for report type and statuses
 * repair null values, so a selection restored without them still reads as a summary over every
 * status.
 */
package au.com.welriza.android.report;

import au.com.welriza.android.model.InvoiceStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Payment report settings: summary or detailed layout, and invoices limited by number range, due
 * date range and status, on top of the invoice date range and the selected objects.
 */
public class PaymentReportSelection extends SelectedObjectsReportSelection {

	/**
	 * Default for new selections; the getter covers a null that is set later or left by a stored
	 * selection.
	 */
	private PaymentReportType reportType = PaymentReportType.SUMMARY;
	/**
	 * Null ends leave that side of a range open.
	 */
	private Long fromNumber;
	private Long toNumber;
	private Date fromDueDate;
	private Date toDueDate;
	/**
	 * Empty by default, meaning invoices of every status.
	 */
	private List<InvoiceStatus> invoiceStatuses = new ArrayList<InvoiceStatus>();

	public PaymentReportSelection() {
		// Ties the selection to Report.PAYMENT, which rules out the line graph.
		super(Report.PAYMENT);
	}

	/**
	 * Falls back to SUMMARY when no type was stored.
	 */
	public PaymentReportType getReportType() {
		if (reportType == null) {
			return PaymentReportType.SUMMARY;
		}
		return reportType;
	}

	public void setReportType(PaymentReportType reportType) {
		this.reportType = reportType;
	}

	public Long getFromNumber() {
		return fromNumber;
	}

	public void setFromNumber(Long fromNumber) {
		this.fromNumber = fromNumber;
	}

	public Long getToNumber() {
		return toNumber;
	}

	public void setToNumber(Long toNumber) {
		this.toNumber = toNumber;
	}

	public Date getFromDueDate() {
		return fromDueDate;
	}

	public void setFromDueDate(Date fromDueDate) {
		this.fromDueDate = fromDueDate;
	}

	public Date getToDueDate() {
		return toDueDate;
	}

	public void setToDueDate(Date toDueDate) {
		this.toDueDate = toDueDate;
	}

	/**
	 * Never null, so a stored selection without statuses reads as all statuses.
	 */
	public List<InvoiceStatus> getInvoiceStatuses() {
		if (invoiceStatuses == null) {
			// The repaired list is stored back, so later additions through the returned list reach
			// the selection.
			invoiceStatuses = new ArrayList<InvoiceStatus>();
		}
		return invoiceStatuses;
	}

	public void setInvoiceStatuses(List<InvoiceStatus> invoiceStatuses) {
		// Stored as given; a null here is replaced by an empty list on the next get.
		this.invoiceStatuses = invoiceStatuses;
	}
}
