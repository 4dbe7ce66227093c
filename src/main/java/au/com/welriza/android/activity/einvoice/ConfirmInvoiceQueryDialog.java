package au.com.welriza.android.activity.einvoice;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;

/**
 * Info dialog shown before querying an e-invoice, with an option to stop showing it again.
 */
public class ConfirmInvoiceQueryDialog extends SSConfirmDialogFragment
{
    protected Long invoiceNumber = null;
    protected Button positiveButton;
    protected TextView infoText;
    protected CheckBox doNotShowAgain;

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
        if (invoiceNumber != null)
        {
            outState.putLong(KEY_INVOICE_NUMBER, invoiceNumber);
        }
    }

    @Override
    public void onStart()
    {
        // We need to mess up with button after fragment starts otherwise it will automatically close dialog.
        super.onStart();

        // The button is only looked up when an invoice number is set; it exists only after
        // super.onStart().
        if (getInvoiceNumber() != null)
        {
            AlertDialog d = (AlertDialog) getDialog();
            positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle arguments)
    {
        if (getDialog() != null && getDialog().getWindow() != null)
        {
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
        View layout = inflater.inflate(R.layout.einvoice_confirm_query_dialog, null);

        // get the message to display depending on the einvoice platform
        Tenant tenant = Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull());
        EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);
        // get the id based on the key
        int id = 0;
        if (null != platform)
        {
            // getIdentifier yields 0 if the platform's key names no string resource, leaving the
            // layout's default text.
            id = getResources().getIdentifier(platform.confirmQueryEinvoiceInfoKey(), "string", getContext().getPackageName());
        }
        // Text to display
        infoText = (TextView) layout.findViewById(R.id.confirm_invoice_query_text);
        // get the message according to the platform
        if(id != 0)
        {
            // The platform string takes the invoice number as its format argument, which onCreate
            // restores after a rebuild.
            String confirmValidate = getString(id, getInvoiceNumber().toString());
            infoText.setText(confirmValidate);
        }

        // CheckBox - do not show again
        doNotShowAgain = (CheckBox) layout.findViewById(R.id.do_not_show_again);

        builder.setView(layout);
        return builder;
    }

    @Override
    protected void onPositiveClick()
    {
        hideKeyboard();
        // Persist checkbox preference in preferences
        PreferenceHelper.instance().setShowEinvoiceQueryInfo(getActivity(), !doNotShowAgain.isChecked());
        // Let the target fragment query the einvoice
        ((EInvoiceFragment) getTargetFragment()).queryInvoice();
        super.onPositiveClick();
    }

    /**
     * Nothing is entered in this dialog, so there is nothing to check.
     */
    protected boolean validate()
    {
        return true;
    }

    @Override
    protected void onNegativeClick()
    {
        hideKeyboard();
        super.onNegativeClick();
    }

    protected void hideKeyboard()
    {
        if (getActivity() == null)
            return;

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
