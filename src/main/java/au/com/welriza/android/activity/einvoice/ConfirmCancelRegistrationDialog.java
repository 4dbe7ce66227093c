/*
 * Asks the user to retype a business number before a platform registration is cancelled. The
 * caller sets the number, and the saved state bundle carries it across recreation.
 * getDialogBuilder inflates the cancel layout and adds the platform's cancellation notice and a
 * prompt naming the number. After the dialog starts, onStart takes over the positive button so
 * that each click is checked by validate, and the button stays disabled while the field is empty.
 * A matching entry leads to onPositiveClick, which hides the keyboard and calls cancel on the
 * target fragment, cast to EivoiceRegisterFragment.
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

public class ConfirmCancelRegistrationDialog extends SSConfirmDialogFragment
{
    /**
     * This is the expected entry, compared as an exact string. While it is null, onStart and
     * validate apply no typed check.
     */
    protected String businessNumber = null;
    protected Button positiveButton;
    protected TextView confirmCancelView;
    protected EditText confirmedBusinessNumber;
    protected TextView confirmBusinessNumberTextView;

    public String getBusinessNumber()
    {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber)
    {
        this.businessNumber = businessNumber;
    }

    private static final String KEY_BUSINESS_NUMBER = "businessNumber";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Falls back to the field's current value when the bundle holds no entry for the key,
            // or holds a null one.
            businessNumber = savedInstanceState.getString(KEY_BUSINESS_NUMBER, businessNumber);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null value is stored too. On restore, getString then returns the default given in
        // onCreate.
        outState.putString(KEY_BUSINESS_NUMBER, businessNumber);
    }

    public void onStart()
    {
        // We need to mess up with button after fragment starts otherwise it will automatically close dialog.
        super.onStart();

        // Without a business number the button keeps the dialog's default dismiss-on-click, with
        // no typed check.
        if (getBusinessNumber() != null)
        {
            AlertDialog d = (AlertDialog) getDialog();
            // The button only exists once the dialog has been shown, which is why this runs after
            // super.onStart.
            positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);
            if (positiveButton != null && confirmedBusinessNumber != null)
            {
                // A listener set directly on the button stops the dialog from closing by itself. A
                // rejected entry keeps the dialog open.
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (validate())
                            onPositiveClick();
                    }
                });

                confirmedBusinessNumber.addTextChangedListener(new TextWatcher()
                {
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                    {
                    }

                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                    {
                    }

                    public void afterTextChanged(Editable editable)
                    {
                        // Only emptiness is tested here. A partial entry enables the button, and
                        // validate then rejects it on click.
                        if (TextUtils.isEmpty(confirmedBusinessNumber.getText()))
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
            // Keeps the keyboard closed on open, and resizes the window once the user starts
            // typing.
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

        confirmBusinessNumberTextView = (TextView) layout.findViewById(R.id.confirm_business_number_text);
        confirmedBusinessNumber = (EditText) layout.findViewById(R.id.confirmed_business_number);
        confirmCancelView = (TextView) layout.findViewById(R.id.confirm_invoice_delete_text);

        // get the message to display depending on the einvoice platform
        Tenant tenant = Tenant.getTenant(WelriZaApplication.getAppContextCanBeNull());
        EinvoicePlatform platform = EinvoicePlatform.resolve(tenant);

        if (null != platform)
        {
            String key = platform.registrationCancelInfoKey();
            // getIdentifier gives 0 when no string resource matches the key, leaving the layout's
            // default notice.
            int id = getResources().getIdentifier(key, "string", getContext().getPackageName());
            if(id != 0)
            {
                // Set by resource id with no format argument, unlike the invoice dialog, whose
                // notice includes the number.
                confirmCancelView.setText(id);
            }
        }
        // The prompt names the expected business number through the format argument.
        String confirmValidate = getString(R.string.message_confirm_cancel_platform_registration_validate, getBusinessNumber());
        confirmBusinessNumberTextView.setText(confirmValidate);
        confirmBusinessNumberTextView.setVisibility(View.VISIBLE);
        confirmedBusinessNumber.setVisibility(View.VISIBLE);

        builder.setView(layout);
        return builder;
    }

    @Override
    protected void onPositiveClick()
    {
        hideKeyboard();
        ((EivoiceRegisterFragment) getTargetFragment()).cancel();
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
        //check for business number
        if (getBusinessNumber() != null)
        {
            String nationalCodeString = confirmedBusinessNumber.getText().toString();
            // Exact, case- and space-sensitive equality: for an expected "12345", an entry of "12
            // 345" fails.
            if (!nationalCodeString.equals(getBusinessNumber()))
            {
                // Shows the error on the field and returns false, so the click listener in onStart
                // does not call onPositiveClick.
                confirmedBusinessNumber.setError(getString(R.string.error_invalid_number));
                confirmedBusinessNumber.requestFocus();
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
                // Uses the entry field's window token to pick the window whose soft keyboard is
                // closed.
                inputManager.hideSoftInputFromWindow(confirmedBusinessNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
