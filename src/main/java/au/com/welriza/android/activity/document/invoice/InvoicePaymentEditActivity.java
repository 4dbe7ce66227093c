/*
 * Runs a popup editor that records a new payment against an invoice or changes or deletes an
 * existing one. The activity adds the edit fragment once and passes the intent extras to it as
 * arguments. The fragment finds the invoice through its PaymentAllocation entity, or else through
 * the documentId argument. load fills the date, amount and comment fields; validate checks the
 * amount, anyChanges compares the fields with the stored allocation, and applyChanges creates or
 * updates a Payment and its PaymentAllocation, stores both and syncs. The two nested dialogs call
 * back into the fragment through their target, either to set the date or to delete the payment;
 * deletion runs on a background executor and then closes the activity on the main thread.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.welriza.android.R;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.activity.EntityEditFragment;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.util.SoftKeyboardHandledLinearLayout;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.model.PaymentAllocation;
import au.com.welriza.android.model.PaymentStatus;
import au.com.welriza.android.model.PaymentType;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSConfirmDialogFragment;
import au.com.welriza.android.util.dialog.SSDatePickerDialogFragment;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.ExecutorService;

/**
 * Popup host whose size comes from the invoice payment edit width and height percent resources;
 * all editing happens in the nested fragment.
 */
public class InvoicePaymentEditActivity extends PopupActivity {


    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment eF = fm.findFragmentById(android.R.id.content);
        // A fragment is created only when none is attached, because after recreation the fragment
        // manager restores the existing one and adding another would stack two editors.
        if (eF == null) {
            eF = new InvoicePaymentEditActivity.InvoicePaymentEditFragment();
            // The intent extras become the fragment arguments, and getInvoice reads the invoice id
            // from them under the documentId key.
            eF.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(android.R.id.content, eF);
            transaction.commit();
        }
	}

    @Override
    protected int getWidthPercentRes() { return R.integer.invoice_payments_edit_width_percent; }

    @Override
    protected int getHeightPercentRes() { return R.integer.invoice_payments_edit_height_percent; }


    /**
     * Edits one PaymentAllocation, the entity class it declares, together with the Payment that
     * the allocation points to.
     */
    public static class InvoicePaymentEditFragment extends EntityEditFragment {


        public static class ConfirmDeletePaymentDialog extends SSConfirmDialogFragment {

            /**
             * The target must be an InvoicePaymentEditFragment set through setTarget, otherwise
             * the cast fails; the delete starts before the base positive handling runs.
             */
            protected void onPositiveClick() {
                InvoicePaymentEditFragment f = (InvoicePaymentEditFragment) getTargetFragment();
                f.deletePayment();
                super.onPositiveClick();
            }

        }



        public static class PickPaymentDateDialog extends SSDatePickerDialogFragment {

            protected void onPositiveClick() {
                // The base handler runs first, and then the picked date is handed to the target
                // fragment through setPaymentDate.
                super.onPositiveClick();
                InvoicePaymentEditFragment f = (InvoicePaymentEditFragment) getTargetFragment();
                f.setPaymentDate(getDate());
            }
        }



        protected EditText amountView = null;
        protected EditText commentView = null;
        protected TextView paymentDateView;

        /**
         * Working date, kept apart from the entity so that a picked but unsaved date survives;
         * onSaveInstanceState stores it and onCreateView restores it.
         */
        protected Date paymentDate;

        public Date getPaymentDate() { return paymentDate; }
        public void setPaymentDate(Date paymentDate) {
            // Nothing happens when the date is unchanged. The label is refreshed only for a
            // non-null date once the view exists, so a call made before onCreateView stores the
            // date without touching any view.
            if (SSComparer.isNotEqual(this.paymentDate, paymentDate, true)) {
                this.paymentDate = paymentDate;
                if (paymentDate != null && getActivity() != null && paymentDateView != null) {
                    paymentDateView.setText(SSUtil.formatDate(getActivity(), paymentDate));
                }
            }
        }


        /**
         * An existing allocation's invoice wins; for a new payment the invoice is looked up by the
         * documentId argument, and the result is null when neither source gives one.
         */
        public Invoice getInvoice() {
            PaymentAllocation paymentAllocation = getPaymentAllocation();
            if (paymentAllocation != null) return paymentAllocation.getInvoice();
            if (getArguments() != null) {
                String invoiceId = getArguments().getString("au.com.welriza.android.documentId");
                if (invoiceId != null) {
                    return (Invoice) DomainDBEntity.getEntityForId(getActivity(), Invoice.class, invoiceId);
                }
            }
            return null;
        }

        /**
         * Get the payment allocation that represents this object.
         * It may be null.
         * @return The payment allocation
         */
        public PaymentAllocation getPaymentAllocation() { return (PaymentAllocation)getEntity(); }




        protected ConfirmDeletePaymentDialog confirmDeleteDialog;
        protected PickPaymentDateDialog pickPaymentDateDialog;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Any dialog already held in these fields is pointed back at this fragment before base
            // creation, so that its callbacks reach this instance.
            if (pickPaymentDateDialog != null) {
                pickPaymentDateDialog.setTarget(this);
            }
            if (confirmDeleteDialog != null) {
                confirmDeleteDialog.setTarget(this);
            }
            super.onCreate(savedInstanceState);
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saved under the "paymentDate" key; onCreateView reads it back after finding the
            // views, so setPaymentDate can also refresh the label.
            outState.putSerializable("paymentDate", this.getPaymentDate());
            super.onSaveInstanceState(outState);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);

            paymentDateView = (TextView) v.findViewById(R.id.payment_date);
            amountView = (EditText) v.findViewById(R.id.amount);
            commentView = (EditText) v.findViewById(R.id.comment);

            if (savedInstanceState != null) {
                setPaymentDate((Date) savedInstanceState.getSerializable("paymentDate"));
            }

            SoftKeyboardHandledLinearLayout mainView = v.findViewById(R.id.main_view);
            mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
                @Override public void onSoftKeyboardShow() { }
                // Clearing focus when the keyboard hides stops the amount field from staying
                // active with no keyboard shown.
                @Override public void onSoftKeyboardHide() {
                    // remove focus when soft keyboard hides
                    amountView.clearFocus();
                }
            });

            amountView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                // Each edit to the amount refreshes the options menu, so the menu state follows
                // what was typed.
                public void afterTextChanged(android.text.Editable s) {
                    updateOptionsMenu();
                }
            });


            paymentDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPaymentDate();
                }
            });

            // Selecting all on focus lets typing replace the prefilled amount instead of adding to
            // it.
            SSUtil.setSelectAllOnFocus(amountView);

            return v;
        }


        @Override
        protected void updateOptionsMenu() {

            // The menu is null until the options menu has been created, and load or the text
            // watcher can call this before then.
            if (menu == null) return;   // avoid exception NPE

            super.updateOptionsMenu();

            // Delete appears only when an existing allocation is being edited; a new payment has
            // nothing to delete.
            boolean isEdit = (getPaymentAllocation() != null);
            menu.findItem(R.id.menu_delete).setVisible(isEdit);
        }





        /**
         * Handle events when the user taps an options menu item.
         *
         * @param item The menu item tapped.
         * @return Whether this action has been handled.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            if (item.getItemId() == R.id.menu_delete) {
                confirmDeletePayment();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }


        @Override
        public void load() {

            entity = null;
            // Leaves every field untouched when no invoice can be resolved.
            if (getInvoice() == null) return;


            // An existing allocation supplies its own date. For a new payment, a date that was
            // restored or picked is kept, and only a null date falls back to the current time.
            if (getPaymentAllocation() != null) {
                paymentDate = getPaymentAllocation().getPaymentDate();
            } else if (paymentDate == null) {
                paymentDate = new Date();
            }
            paymentDateView.setText(SSUtil.formatDate(getActivity(), paymentDate));


            PaymentAllocation e = getPaymentAllocation();
            if (e != null) {
                amountView.setText(SSUtil.formatNumberForInput(getActivity(), getPaymentAllocation().getAmount()));
                if (getPaymentAllocation().getPayment() != null) {
                    commentView.setText(getPaymentAllocation().getPayment().getComment());
                }
            }
            else {
                // A new payment is prefilled with the invoice's remaining amount, so an invoice
                // with 150.00 left opens with 150.00 formatted for input.
                amountView.setText(SSUtil.formatNumberForInput(getActivity(), getInvoice().getRemainingAmount()));
                this.commentView.setText("");
            }

            // The base load runs after the fields are filled, and the menu is refreshed last so
            // that delete visibility matches the loaded entity.
            super.load();

            updateOptionsMenu();
        }





        /**
         * Returns false at once when the activity is gone or finishing. Otherwise it marks the
         * amount field with the first error found and returns whether the input passed.
         */
        public boolean validate() {

            if (getActivity() == null || getActivity().isFinishing()) return false;

            boolean hasError = false;


            // validate amount
            {
                amountView.setError(null);
                boolean hasAmountError;
                java.math.BigDecimal amount = null;
                try {
                    amount = SSUtil.parseNumberFromInput(amountView);
                    // A null or zero amount gives the cannot-be-zero error; "0.00" parses as zero
                    // and fails here. Values outside ±9999999999.99 and input that throws while
                    // parsing both give the invalid-amount error.
                    if (amount == null || amount.compareTo(java.math.BigDecimal.ZERO) == 0) {
                        amountView.setError(getString(R.string.error_amount_cannot_be_zero));
                        hasAmountError = true;
                    } else if (amount.compareTo(new java.math.BigDecimal("-9999999999.99")) < 0 || amount.compareTo(new java.math.BigDecimal("9999999999.99")) > 0) {
                        amountView.setError(getString(R.string.error_invalid_amount));
                        hasAmountError = true;
                    } else {
                        hasAmountError = false;
                    }
                } catch (Exception ex) {
                    amountView.setError(getString(R.string.error_invalid_amount));
                    hasAmountError = true;
                }
                if (hasAmountError) {
                    amountView.requestFocus();
                    hasError = true;
                }


                // The remaining-total check runs only when the amount itself passed. For a credit
                // invoice, an amount below the remaining total is rejected: with -50.00 remaining,
                // -80.00 fails and -30.00 passes.
                if (!hasAmountError) {
                    boolean hasRemainingTotalError = false;
                    Invoice i = this.getInvoice();
                    if (i != null) {
                        BigDecimal remainingTotal = i.getRemainingAmount();
                        if (i.getIsCredit() && (amount != null && amount.compareTo(remainingTotal) < 0)) {
                            amountView.setError(getString(R.string.error_payment_amount_less_than_remaining, FormattingHelper.instance().formatCurrency(remainingTotal)));
                            hasRemainingTotalError = true;
                        }
                    } else {
                        // With no invoice the check fails without setting a message on the field.
                        hasError = true;
                    }
                    if (hasRemainingTotalError) {
                        // Focus is requested only when no earlier error has already taken it.
                        if (!hasError) amountView.requestFocus();
                        hasError = true;
                    }
                }
            }


            return !hasError;
        }


        /**
         * True only when the amount is non-zero and not above the stored allocation amount: with
         * an allocation of 100, 100 passes while 100.01, 0 and null fail.
         */
        public boolean validateAmountAfterRefundConfirm(BigDecimal amount) {
            if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal max = getPaymentAllocation().getAmount();
                if (amount.compareTo(max) <= 0) {
                    return true;
                }
            }
            return false;
        }


        protected void pickPaymentDate() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // The dialog is kept in a field so that onCreate can point it at this fragment
                // again, and it opens on the current working date.
                pickPaymentDateDialog = new PickPaymentDateDialog();
                pickPaymentDateDialog.setTarget(this);
                pickPaymentDateDialog.setTitle(getString(R.string.title_select_payment_date));
                pickPaymentDateDialog.setDate(getPaymentDate());
                pickPaymentDateDialog.show(getParentFragmentManager());
            }
        }


        /**
         * Writes only when anyChanges reports a difference. A new payment is MANUAL and CONFIRMED
         * and belongs to the invoice's customer. Returns the existing or newly built allocation,
         * or null when none existed and nothing was written.
         */
        protected PaymentAllocation applyChanges() {

            PaymentAllocation paymentAllocation = getPaymentAllocation();

            if (anyChanges()) {

                Payment payment;

                if (paymentAllocation == null) {
                    payment = new Payment();
                    payment.setPaymentType(PaymentType.MANUAL);

                    paymentAllocation = new PaymentAllocation();

                    payment.setPaymentStatus(PaymentStatus.CONFIRMED);
                    payment.setCustomer(getInvoice().getCustomer());

                    paymentAllocation.setPayment(payment);
                    paymentAllocation.setInvoice(getInvoice());
                }
                else
                {
                    payment = paymentAllocation.getPayment();
                }

                // The payment and its allocation both get the same parsed amount, so the two
                // totals stay equal.
                BigDecimal amount = SSUtil.parseNumberFromInputNoException(amountView);
                payment.setPaymentDate(paymentDate);
                paymentAllocation.setAmount(amount);
                payment.setAmount(amount);
                payment.setComment(commentView.getText().toString().trim());


                // The payment is stored before the allocation that refers to it, and a sync
                // follows once both are saved.
                Payment.updateOrAdd(payment);
                PaymentAllocation.updateOrAdd(paymentAllocation);
                performSync();
            }

            return paymentAllocation;
        }

        /**
         * False without an invoice and always true for a new payment. For an existing one it
         * compares the date, then the amount, then the trimmed comment, and stops at the first
         * difference.
         */
        public boolean anyChanges() {
            if (getInvoice() == null) {
                return false;
            }
            boolean anything = false;

            BigDecimal enteredAmount;

            PaymentType paymentType = PaymentType.MANUAL;
            PaymentAllocation paymentAllocation = getPaymentAllocation();

            if (paymentAllocation == null) {
                Payment payment = new Payment();
                payment.setPaymentType(paymentType);

                paymentAllocation = new PaymentAllocation();

                BigDecimal amount = getInvoice().getRemainingAmount();

                payment.setAmount(amount);
                paymentAllocation.setAmount(amount);

                return true;
            }
            else
            {
                Payment payment = paymentAllocation.getPayment();

                if (SSComparer.isNotEqual(payment.getPaymentDate(), paymentDate, true)) {
                    anything = true;
                }
                else {
                    enteredAmount = SSUtil.parseNumberFromInputNoException(amountView);
                    if (SSComparer.isNotEqual(paymentAllocation.getAmount(), enteredAmount )) {
                        anything = true;
                    }
                    else
                    {
                        if (SSComparer.isNotEqual(payment.getComment(), commentView.getText().toString().trim())) {
                            anything = true;
                        }
                    }
                }
            }
            return anything;
        }


        @Override protected Class getEntityClass() { return PaymentAllocation.class; }
        @Override protected int getLayoutRes() { return  R.layout.invoice_payment_edit; }
        @Override protected int getAddTitleRes() { return  R.string.title_add_payment; }
        @Override protected int getEditTitleRes() { return R.string.title_edit_payment; }
        @Override protected int getOptionsMenuRes() { return R.menu.invoice_payments_edit_menu; }


        /**
         * Skipped while the activity is finishing. The dialog targets this fragment, so a positive
         * answer leads to deletePayment.
         */
        protected void confirmDeletePayment() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                confirmDeleteDialog = new ConfirmDeletePaymentDialog();
                confirmDeleteDialog.setTarget(this);

                confirmDeleteDialog.setTitle(getString(R.string.message_confirm_delete_invoice_payment));
                confirmDeleteDialog.setPositiveText(getString(R.string.action_yes_delete));
                confirmDeleteDialog.setNegativeText(getString(R.string.action_no_cancel));
                confirmDeleteDialog.show(getParentFragmentManager());
            }
        }


        protected void deletePayment() {


            PaymentAllocation paymentAllocation = this.getPaymentAllocation();
            // Returns early when there is no stored allocation, so a new payment never reaches the
            // executor.
            if (paymentAllocation == null) return;

            ExecutorService executorService = WelriZaApplication.getInstance().getExecutorService();
// Ensure asynchronous execution of submitted tasks
            Handler handler = new Handler(Looper.getMainLooper());
// Gets an instance of the Android handler associated with the main looper.
// The main looper runs on the main thread of the running application.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The allocation is read again on the worker thread. The allocation is deleted
                    // before its payment, and a sync follows.
                    PaymentAllocation paymentAllocation = getPaymentAllocation();
                    if (paymentAllocation != null)
                    {
                        DomainDBEntity.delete(getActivity(), paymentAllocation);
                        if (paymentAllocation.getPayment() != null) {
                            DomainDBEntity.delete(getActivity(), paymentAllocation.getPayment());
                        }
                        performSync();
                    }
                    // finish is posted back to the main thread, because activity calls belong
                    // there; it runs even when nothing was deleted.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // By the time this runs the activity may already be detached or
                            // finishing, so it is checked first.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().finish();
                            }
                        }
                    });
                }
            });

        }




        /**
         * Provides no help view for this editor.
         */
        protected void initViewHelp() {}

    }
}
