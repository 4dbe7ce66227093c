/*
 * Asks before an invoice is deleted and, on confirmation, calls delete on the target fragment. The
 * invoice number survives recreation through the saved state, and the message falls back to the
 * stock delete text when none was set.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;

import au.com.welriza.android.R;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

/**
 * Confirms deleting an invoice; the title names the invoice number once the invoice has one. The
 * target fragment must be an InvoiceDisplayFragment.
 */
public class ConfirmDeleteInvoiceDialog extends SSConfirmDialogFragment {

	/**
	 * Null means no number, which is then neither saved nor shown.
	 */
	protected Long invoiceNumber = null;

	public Long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(Long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate so the number is there when the dialog is rebuilt; a
		// missing number is saved as nothing and stays null.
		if (savedInstanceState != null && savedInstanceState.containsKey("invoiceNumber")) {
			setInvoiceNumber(savedInstanceState.getLong("invoiceNumber"));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (getInvoiceNumber() != null) {
			savedInstanceState.putLong("invoiceNumber", getInvoiceNumber());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The number is added when the title is read, not stored in it, so a recreated dialog does not
	 * add it twice. A number of zero or less counts as unassigned.
	 */
	@Override
	public String getTitle() {
		if (getInvoiceNumber() != null && getInvoiceNumber() > 0 && title != null && title.trim().length() > 0) {
			// Example: a title of Delete invoice with number 42 reads Delete invoice 42; with a
			// number of 0 or a blank title the title is returned unchanged.
			return title + " " + getInvoiceNumber();
		}
		return title;
	}

	@Override
	public String getMessage() {
		if (message == null || message.trim().length() == 0) {
			// Uses getActivity, so the message must be read while the dialog is attached.
			setMessage(getActivity().getString(R.string.message_confirm_delete_invoice));
		}
		return message;
	}

	@Override
	protected void onPositiveClick() {
		((InvoiceDisplayActivity.InvoiceDisplayFragment) getTargetFragment()).delete();
		super.onPositiveClick();
	}
}
