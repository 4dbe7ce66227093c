/*
 * The caller sets the fully paid and overdue flags before showing the dialog; both are written to
 * the saved state and read back in onCreate, so a recreated dialog offers the same buttons, and
 * the chosen output is shared as an image.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

/**
 * Offers the preview choices for sharing, adding a reminder for an overdue invoice and limiting the
 * receipt to a fully paid one.
 */
public class ConfirmShareInvoiceDialog extends ConfirmPreviewInvoiceDialog {

	protected boolean invoiceFullyPaid = false;
	protected boolean invoiceOverdue = false;

	public boolean getInvoiceFullyPaid() {
		return invoiceFullyPaid;
	}

	/**
	 * A null value counts as not fully paid.
	 */
	public void setInvoiceFullyPaid(Boolean invoiceFullyPaid) {
		this.invoiceFullyPaid = Boolean.TRUE.equals(invoiceFullyPaid);
	}

	public boolean getInvoiceOverdue() {
		return invoiceOverdue;
	}

	public void setInvoiceOverdue(boolean invoiceOverdue) {
		this.invoiceOverdue = invoiceOverdue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate so the flags are set before the dialog is rebuilt.
		if (savedInstanceState != null) {
			// getBoolean gives false for a missing key, so a state without these keys hides both
			// buttons.
			setInvoiceFullyPaid(savedInstanceState.getBoolean("invoiceFullyPaid"));
			setInvoiceOverdue(savedInstanceState.getBoolean("invoiceOverdue"));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("invoiceFullyPaid", getInvoiceFullyPaid());
		savedInstanceState.putBoolean("invoiceOverdue", getInvoiceOverdue());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isReminderAvailable() {
		return getInvoiceOverdue();
	}

	@Override
	protected boolean isReceiptAvailable() {
		return getInvoiceFullyPaid();
	}

	@Override
	protected void confirmSelection() {
		// downloadInvoiceAsImage takes the document type first, unlike the targets of the other
		// dialogs.
		getInvoiceDisplayFragment().downloadInvoiceAsImage(getDocumentType(), getIncludePayments(), getIncludePaymentComments());
	}
}
