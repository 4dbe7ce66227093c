/*
 * Keeps the preview dialog's choices and availability, passing them to downloadInvoiceForPrint on
 * the target fragment in the same argument order.
 */
package au.com.welriza.android.activity.document.invoice;

/**
 * Offers the same choices as the preview dialog and prints the chosen document.
 */
public class ConfirmPrintInvoiceDialog extends ConfirmPreviewInvoiceDialog {

	@Override
	protected void confirmSelection() {
		getInvoiceDisplayFragment().downloadInvoiceForPrint(getIncludePayments(), getIncludePaymentComments(), getDocumentType());
	}
}
