/*
 * Reuses the share dialog's choices, including its reminder and receipt rules, but hands them to
 * emailInvoice on the target fragment instead of sharing an image.
 */
package au.com.welriza.android.activity.document.invoice;

/**
 * Offers the same choices as the share dialog and opens the e-mail screen for the chosen document.
 */
public class ConfirmEmailInvoiceDialog extends ConfirmShareInvoiceDialog {

	@Override
	protected void confirmSelection() {
		getInvoiceDisplayFragment().emailInvoice(getIncludePayments(), getIncludePaymentComments(), getDocumentType());
	}
}
