/*
 * Builds the output choice dialog: getDialogBuilder inflates the layout, shows only the radio
 * buttons the availability methods allow, checks the invoice and presets both checkboxes from
 * system settings. updateOptions keeps the checkboxes consistent whenever the receipt button or
 * the payments box changes. On the positive button confirmSelection passes the type and the
 * enabled, ticked options to the target fragment; subclasses override the availability methods and
 * confirmSelection to reuse the dialog for other actions.
 */
package au.com.welriza.android.activity.document.invoice;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import au.com.welriza.android.R;
import au.com.welriza.android.model.Document;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

/**
 * Lets the user choose what to preview for an invoice: the invoice itself, a receipt or, where
 * Factur-X is in use, the Factur-X invoice, with or without the payments and their comments. The
 * choice is handed to the target InvoiceDisplayFragment. The print, share and e-mail dialogs build
 * on this one.
 */
public class ConfirmPreviewInvoiceDialog extends SSConfirmDialogFragment {

	protected RadioButton radioInvoice;
	protected RadioButton radioReminder;
	protected RadioButton radioReceipt;
	protected RadioButton radioFacturX;
	protected CheckBox includePaymentsView;
	protected CheckBox includePaymentCommentsView;

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		// The dialog has no text input, so the keyboard is kept hidden; the checks cover a dialog
		// or window that does not exist yet.
		if ((getDialog() != null) && (getDialog().getWindow() != null)) {
			getDialog().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * A reminder is printed like the invoice itself, so it is only offered where it makes a
	 * difference.
	 */
	protected boolean isReminderAvailable() {
		return false;
	}

	/**
	 * The display fragment refuses a receipt for an invoice without payments.
	 */
	protected boolean isReceiptAvailable() {
		return true;
	}

	protected boolean isFacturXAvailable() {
		// Factur-X is offered only when the global setting exists and its value is true; a missing
		// setting or null value hides the button.
		GlobalSetting setting = GlobalSetting.getSettingForName(getActivity(), GlobalSetting.USE_FACTURX);
		return setting != null && Boolean.TRUE.equals(setting.getBooleanValue());
	}

	/**
	 * The company's default for printing payments on invoices; false when it is not set.
	 */
	protected boolean getDefaultSetting(String name) {
		SystemSetting setting = SystemSetting.getSystemSettingForName(getActivity(), name);
		return setting != null && Boolean.TRUE.equals(setting.getBooleanValue());
	}

	@Override
	protected AlertDialog.Builder getDialogBuilder() {

		AlertDialog.Builder dialogBuilder = super.getDialogBuilder();

		// Inflated without a parent because the builder takes the view through setView below.
		View v = getActivity().getLayoutInflater().inflate(getLayout(), null);

		radioInvoice = (RadioButton) v.findViewById(R.id.radio_invoice);
		radioReminder = (RadioButton) v.findViewById(R.id.radio_reminder);
		radioReceipt = (RadioButton) v.findViewById(R.id.radio_receipt);
		radioFacturX = (RadioButton) v.findViewById(R.id.radio_facturx);
		includePaymentsView = (CheckBox) v.findViewById(R.id.include_payments);
		includePaymentCommentsView = (CheckBox) v.findViewById(R.id.include_payment_comments);

		// Availability is decided once, when the dialog is built; the invoice is checked so there
		// is always a choice.
		radioReminder.setVisibility(isReminderAvailable() ? View.VISIBLE : View.GONE);
		radioReceipt.setVisibility(isReceiptAvailable() ? View.VISIBLE : View.GONE);
		radioFacturX.setVisibility(isFacturXAvailable() ? View.VISIBLE : View.GONE);
		radioInvoice.setChecked(true);

		// The checkboxes start from the company's defaults; after recreation the dialog restores
		// what the user had ticked.
		includePaymentsView.setChecked(getDefaultSetting(SystemSetting.DEFAULT_INCLUDE_PAYMENTS_ON_INVOICES));
		includePaymentCommentsView.setChecked(getDefaultSetting(SystemSetting.DEFAULT_INCLUDE_PAYMENT_COMMENTS_ON_INVOICES));

		// Only the receipt button and the payments box are watched, since they are the only inputs
		// updateOptions reads.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateOptions();
			}
		};
		radioReceipt.setOnCheckedChangeListener(listener);
		includePaymentsView.setOnCheckedChangeListener(listener);
		// Run once so the enabled states match the initial checks before the dialog is shown.
		updateOptions();

		dialogBuilder.setView(v);

		return dialogBuilder;
	}

	/**
	 * A receipt always lists the payments, so the payments option only applies to the other
	 * documents; comments need payments on the document.
	 */
	protected void updateOptions() {
		// Example: with receipt checked, payments is disabled and comments enabled; with invoice
		// checked and payments unticked, comments is disabled.
		includePaymentsView.setEnabled(!radioReceipt.isChecked());
		includePaymentCommentsView.setEnabled(radioReceipt.isChecked() || includePaymentsView.isChecked());
	}

	protected int getLayout() {
		return R.layout.invoice_output_selection_dialog;
	}

	/**
	 * If no radio button is checked, the invoice itself is used.
	 */
	protected int getDocumentType() {
		// The first checked button in this order wins.
		if (radioReminder.isChecked()) {
			return Document.TYPE_INVOICE_REMINDER;
		} else if (radioReceipt.isChecked()) {
			return Document.TYPE_INVOICE_RECEIPT;
		} else if (radioFacturX.isChecked()) {
			return Document.TYPE_INVOICE_FACTURX;
		} else {
			return Document.TYPE_INVOICE;
		}
	}

	protected boolean getIncludePayments() {
		// A disabled box counts as false even when ticked, so a receipt never passes payments as
		// included.
		return includePaymentsView.isEnabled() && includePaymentsView.isChecked();
	}

	protected boolean getIncludePaymentComments() {
		// Comments need the box enabled, so they are dropped for a non-receipt type with payments
		// unticked, even when ticked.
		return includePaymentCommentsView.isEnabled() && includePaymentCommentsView.isChecked();
	}

	protected InvoiceDisplayActivity.InvoiceDisplayFragment getInvoiceDisplayFragment() {
		// Cast without a check; the dialog must be shown with an InvoiceDisplayFragment as its
		// target.
		return (InvoiceDisplayActivity.InvoiceDisplayFragment) getTargetFragment();
	}

	/**
	 * Hands the choice to the target fragment; subclasses start their own action instead.
	 */
	protected void confirmSelection() {
		getInvoiceDisplayFragment().downloadInvoice(getIncludePayments(), getIncludePaymentComments(), getDocumentType());
	}

	@Override
	protected void onPositiveClick() {
		// The selection is handed on before the superclass handles the positive button.
		confirmSelection();
		super.onPositiveClick();
	}
}
