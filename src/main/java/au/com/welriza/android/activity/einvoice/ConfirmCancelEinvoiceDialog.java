/*
 * Asks the user to retype an invoice number before an e-invoice cancellation goes ahead. The
 * caller sets the number, and the saved state bundle keeps it when the fragment is recreated.
 * getDialogBuilder inflates the layout and fills in a platform-specific notice and a prompt naming
 * the number. Once the dialog has started, onStart takes over the positive button so that each
 * click runs validate first, and the button stays disabled while the entry field is empty. Only a
 * matching entry reaches onPositiveClick, which hides the keyboard and asks the target fragment,
 * cast to EInvoiceFragment, to cancel the invoice.
 */
package au.com.welriza.android.activity.einvoice;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

public class ConfirmCancelEinvoiceDialog extends SSConfirmDialogFragment
{
    /**
     * This is the number the user must retype. While it is null, onStart wires up no typed check
     * and validate accepts anything.
     */
    protected Long invoiceNumber = null;
    protected Button positiveButton;
    protected TextView confirmCancelView;
    protected EditText confirmedInvoiceNumber;
    protected TextView confirmInvoiceNumberTextView;

    public Long getInvoiceNumber()
    {
        return invoiceNumber;
    }

    public void setInvoiceNumber(Long invoiceNumber)
    {
        this.invoiceNumber = invoiceNumber;
    }

    private static final String KEY_INVOICE_NUMBER = "invoiceNumber";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The containsKey check keeps a number that was never saved as null, rather than the 0
        // that getLong returns for a missing key.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INVOICE_NUMBER))
        {
            invoiceNumber = savedInstanceState.getLong(KEY_INVOICE_NUMBER);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This is skipped when the number is null, so onCreate finds no key and leaves the field
        // null.
        if (invoiceNumber != null)
        {
            outState.putLong(KEY_INVOICE_NUMBER, invoiceNumber);
        }
    }

    public void onStart()
    {
        // We need to mess up with button after fragment starts otherwise it will automatically close dialog.
        super.onStart();

        // Without a number the button keeps the dialog's default behaviour, so the user confirms
        // without typing anything.
        if (getInvoiceNumber() != null)
        {
            AlertDialog d = (AlertDialog) getDialog();
            // The button is fetched after super.onStart because an AlertDialog creates its buttons
            // only once it is shown.
            positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // The button starts disabled because the entry field starts empty.
            positiveButton.setEnabled(false);
            if (positiveButton != null && confirmedInvoiceNumber != null)
            {
                // Setting the listener on the button itself bypasses the dialog's automatic
                // dismiss. A failed validate therefore leaves the dialog open with the error
                // showing.
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (validate())
                            onPositiveClick();
                    }
                });

                confirmedInvoiceNumber.addTextChangedListener(new TextWatcher()
                {
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                    {
                    }

                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                    {
                    }

                    public void afterTextChanged(Editable editable)
                    {
                        // Only emptiness is checked here, and the match is left to validate on
                        // click. For invoice 1042, typing "1" enables the button, but the click is
                        // then rejected.
                        if (TextUtils.isEmpty(confirmedInvoiceNumber.getText()))
                        {
                            positiveButton.setEnabled(false);
                        }
                        else
                        {
                            positiveButton.setEnabled(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle arguments)
    {
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            // Keeps the keyboard hidden when the dialog opens, and resizes the window when the
            // user brings the keyboard up to type.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onActivityCreated(arguments);
    }

    @Override
    protected AlertDialog.Builder getDialogBuilder()
    {
        AlertDialog.Builder builder = super.getDialogBuilder();

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout = inflater.inflate(R.layout.einvoice_cancel_confirm_dialog, null);

        confirmInvoiceNumberTextView = (TextView) layout.findViewById(R.id.confirm_business_number_text);
        confirmedInvoiceNumber = (EditText) layout.findViewById(R.id.confirmed_business_number);
        confirmCancelView = (TextView) layout.findViewById(R.id.confirm_invoice_delete_text);

        // get the message to display depending on the einvoice platform
        Tenant tenant = Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull());
        EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);
        // get the id based on the key
        int id = 0;
        if (null != platform)
        {
            // getIdentifier returns 0 when the platform key names no string resource. The text
            // below is then skipped and the layout's own text stays.
            id = getResources().getIdentifier(platform.confirmCancelEinvoiceInfoKey(), "string", getContext().getPackageName());
        }
        // get the message according to the platform
        if(id != 0)
        {
            // The platform string takes the invoice number as its format argument.
            confirmCancelView.setText(getString(id, getInvoiceNumber().toString()));
        }
        // The invoice number is set before the dialog is built, or restored in onCreate.
        String confirmValidate = getString(R.string.message_confirm_cancel_einvoice_validate, getInvoiceNumber().toString());
        // ConfirmCancelRegistrationDialog uses the same layout, and both dialogs make the prompt
        // and the entry field visible explicitly.
        confirmInvoiceNumberTextView.setText(confirmValidate);
        confirmInvoiceNumberTextView.setVisibility(View.VISIBLE);
        confirmedInvoiceNumber.setVisibility(View.VISIBLE);

        builder.setView(layout);
        return builder;
    }

    @Override
    protected void onPositiveClick()
    {
        hideKeyboard();
        ((EInvoiceFragment) getTargetFragment()).cancelInvoice();
        super.onPositiveClick();
    }

    @Override
    protected void onNegativeClick()
    {
        hideKeyboard();
        super.onNegativeClick();
    }

    protected boolean validate()
    {
        //check for invoice number
        if (getInvoiceNumber() != null)
        {
            String nationalCodeString = confirmedInvoiceNumber.getText().toString();
            // Compares exactly against Long.toString. For invoice 1042, "1042" is accepted, while
            // "01042" and " 1042" are rejected.
            if (!nationalCodeString.equals(getInvoiceNumber().toString()))
            {
                // Puts the error on the field and returns false, so the listener set in onStart
                // skips onPositiveClick and the dialog stays open.
                confirmedInvoiceNumber.setError(getString(R.string.error_invalid_number));
                confirmedInvoiceNumber.requestFocus();
                return false;
            }
        }
        return true;
    }

    protected void hideKeyboard()
    {
        if (getActivity() != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
            {
                // The entry field's window token identifies the window whose keyboard is hidden.
                inputManager.hideSoftInputFromWindow(confirmedInvoiceNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
