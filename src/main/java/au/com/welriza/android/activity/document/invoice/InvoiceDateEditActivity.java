/*
 * Shows a popup for editing an invoice's invoice date, due date and date of supply. The activity
 * only sizes the popup and adds one InvoiceDateEditFragment, which gets the intent extras as its
 * arguments. The fragment keeps the three dates in fields and shows them in three text views. Each
 * view opens its own date picker dialog, and that dialog calls a setter back on its target
 * fragment. Picking a new invoice date recalculates the due date from the invoice. applyChanges
 * copies the dates to the invoice and saves it only when anyChanges finds a difference, and the
 * dates survive rotation through the saved-state bundle.
 */
package au.com.welriza.android.activity.document.invoice;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.PopupActivity;
import au.com.welriza.android.activity.document.DocumentDateEditFragment;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.util.SSComparer;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.dialog.SSDatePickerDialogFragment;

import java.util.Date;

public class InvoiceDateEditActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the fragment into the content
        // container, so a new one is added only on first creation; without this check a rotation
        // would stack a second editor on top.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new InvoiceDateEditFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Returns an integer resource id, not the percent value itself.
     */
    protected int getWidthPercentRes() {
        return R.integer.document_date_edit_width_percent;
    }

    protected int getHeightPercentRes() {
        return R.integer.document_date_edit_height_percent;
    }

    /**
     * Dates picked here live only in this fragment's fields until applyChanges writes them to the
     * invoice.
     */
    public static class InvoiceDateEditFragment extends DocumentDateEditFragment {

        /**
         * Hands the picked date back to the target fragment, which must be an
         * InvoiceDateEditFragment or the cast fails.
         */
        public static class PickInvoiceDateDialog extends SSDatePickerDialogFragment {

            /**
             * The base dialog handles the click first; then the chosen date goes to
             * setInvoiceDate, which may also replace the due date.
             */
            protected void onPositiveClick() {
                super.onPositiveClick();
                ((InvoiceDateEditFragment) getTargetFragment()).setInvoiceDate(getDate());
            }
        }

        public static class PickDueDateDialog extends SSDatePickerDialogFragment {

            /**
             * The due date is set as picked, with no recalculation, and stays until the invoice
             * date is changed again.
             */
            protected void onPositiveClick() {
                super.onPositiveClick();
                ((InvoiceDateEditFragment) getTargetFragment()).setDueDate(getDate());
            }
        }

        /**
         * The date of supply is optional, so this picker also offers to clear it.
         */
        public static class PickDateOfSupplyDialog extends SSDatePickerDialogFragment {

            protected void onPositiveClick() {
                super.onPositiveClick();
                ((InvoiceDateEditFragment) getTargetFragment()).setDateOfSupply(getDate());
            }

            /**
             * This neutral button is the one labelled by pickDateOfSupply, and it passes null to
             * clear the date.
             */
            protected void onNeutralClick() {
                super.onNeutralClick();
                ((InvoiceDateEditFragment) getTargetFragment()).setDateOfSupply(null);
            }
        }

        /**
         * These are working copies of the invoice's dates: load fills them from the invoice, the
         * pickers change them, and applyChanges copies them back.
         */
        protected Date invoiceDate;
        protected Date dueDate;
        protected Date dateOfSupply;

        /**
         * These fields hold the dialogs so onCreate can point them at this fragment again; each
         * pick method replaces its field with a new dialog.
         */
        protected PickInvoiceDateDialog pickInvoiceDateDialog;
        protected PickDueDateDialog pickDueDateDialog;
        protected PickDateOfSupplyDialog pickDateOfSupplyDialog;

        /**
         * The views are assigned in onCreateView, and the setters skip view updates while they are
         * still null.
         */
        protected TextView invoiceDateView;
        protected TextView dueDateView;
        protected TextView dateOfSupplyView;

        public Date getInvoiceDate() {
            return invoiceDate;
        }

        public void setInvoiceDate(Date invoiceDate) {
            // only update if the date actually changed
            if (SSComparer.isNotEqual(this.invoiceDate, invoiceDate, true)) {
                this.invoiceDate = invoiceDate;
                // When restoring state before the views exist, only the field is set; the due date
                // is then restored separately.
                if (invoiceDate != null && getActivity() != null && invoiceDateView != null) {
                    invoiceDateView.setText(SSUtil.formatDate(getActivity(), invoiceDate));

                    // Recalculate the due date from the selected invoice date and the customer's
                    // payment terms
                    if (getInvoice() != null) {
                        Date dueDate = getInvoice().calculateDueDateFrom(invoiceDate);
                        // Picking a new invoice date always replaces any due date with the
                        // calculated one.
                        setDueDate(dueDate);

                        // The toast formats the date with the system date format for the
                        // activity's context, not with SSUtil.formatDate as the view does.
                        String message = getString(R.string.message_invoice_due_date_updated, DateFormat.getDateFormat(getActivity()).format(dueDate));
                        if (getActivity() != null && !getActivity().isFinishing())
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        public Date getDueDate() {
            return dueDate;
        }

        /**
         * A null date or missing view leaves the displayed text unchanged while the field is still
         * updated.
         */
        public void setDueDate(Date dueDate) {
            this.dueDate = dueDate;
            if (dueDate != null && getActivity() != null && dueDateView != null)
                dueDateView.setText(SSUtil.formatDate(getActivity(), dueDate));
        }

        public Date getDateOfSupply() {
            return dateOfSupply;
        }

        /**
         * A null date clears the date of supply, and its view shows an empty text.
         */
        public void setDateOfSupply(Date dateOfSupply) {
            this.dateOfSupply = dateOfSupply;
            // Unlike setDueDate there is no null check, so clearing the date passes null to
            // formatDate to blank the view.
            if (getActivity() != null && dateOfSupplyView != null)
                dateOfSupplyView.setText(SSUtil.formatDate(getActivity(), dateOfSupply));
        }

        /**
         * Retargeting happens before super.onCreate so dialogs point at the current fragment
         * instance.
         */
        public void onCreate(Bundle savedInstanceState) {
            // Re-attach any open date dialogs to this fragment
            if (pickInvoiceDateDialog != null)
                pickInvoiceDateDialog.setTarget(this);
            if (pickDueDateDialog != null)
                pickDueDateDialog.setTarget(this);
            if (pickDateOfSupplyDialog != null)
                pickDateOfSupplyDialog.setTarget(this);

            super.onCreate(savedInstanceState);
        }

        public Invoice getInvoice() {
            // The base class's entity is cast to Invoice, the class that getEntityClass names.
            return (Invoice)getEntity();
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // Restore runs before invoiceDateView is assigned, so setInvoiceDate only stores the
            // value here without recalculating.
            if (savedInstanceState != null) { // retrieve item state on a rotate
                setInvoiceDate((Date) savedInstanceState.getSerializable("invoiceDate"));
                // The saved due date is set on its own, after the invoice date, so a due date
                // picked by hand before rotation is kept rather than recalculated.
                setDueDate((Date) savedInstanceState.getSerializable("dueDate"));
                setDateOfSupply((Date) savedInstanceState.getSerializable("dateOfSupply"));
            }

            // Each tap calls a pick method, which starts its picker at the current field value.
            invoiceDateView = view.findViewById(R.id.invoice_date);
            invoiceDateView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pickInvoiceDate();
                }
            });

            dueDateView = view.findViewById(R.id.due_date);
            dueDateView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pickDueDate();
                }
            });

            dateOfSupplyView = view.findViewById(R.id.date_of_supply);
            dateOfSupplyView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pickDateOfSupply();
                }
            });

            return view;
        }

        /**
         * Dates are saved before super so they are in the bundle even if the base class reads it.
         */
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // These keys must match the ones read in onCreateView; Date is Serializable, and a
            // null date is stored as null.
            savedInstanceState.putSerializable("invoiceDate", getInvoiceDate());
            savedInstanceState.putSerializable("dueDate", getDueDate());
            savedInstanceState.putSerializable("dateOfSupply", getDateOfSupply());
            super.onSaveInstanceState(savedInstanceState);
        }

        protected void pickInvoiceDate() {
            // No dialog is created while the activity is missing or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                pickInvoiceDateDialog = new PickInvoiceDateDialog();
                // The target is what the dialog's click handlers cast back to
                // InvoiceDateEditFragment.
                pickInvoiceDateDialog.setTarget(this);
                pickInvoiceDateDialog.setTitle(getString(R.string.title_select_invoice_date));
                pickInvoiceDateDialog.setDate(getInvoiceDate());
                // The dialog is kept in a field so it can be retargeted after recreation.
                pickInvoiceDateDialog.show(getParentFragmentManager());
            }
        }

        protected void pickDueDate() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                pickDueDateDialog = new PickDueDateDialog();
                pickDueDateDialog.setTarget(this);
                pickDueDateDialog.setTitle(getString(R.string.title_select_invoice_due_date));
                pickDueDateDialog.setDate(getDueDate());
                pickDueDateDialog.show(getParentFragmentManager());
            }
        }

        protected void pickDateOfSupply() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                pickDateOfSupplyDialog = new PickDateOfSupplyDialog();
                pickDateOfSupplyDialog.setTarget(this);
                pickDateOfSupplyDialog.setTitle(getString(R.string.title_select_date_of_supply));
                // Without a date of supply the picker starts at the invoice date.
                pickDateOfSupplyDialog.setDate(getDateOfSupply() != null ? getDateOfSupply() : getInvoiceDate());
                // Only this picker gets a neutral button; its click clears the date through
                // onNeutralClick.
                pickDateOfSupplyDialog.setNeutralText(getString(R.string.action_clear_date));
                pickDateOfSupplyDialog.show(getParentFragmentManager());
            }
        }

        /**
         * Refills the fields from the stored invoice, which discards any unsaved picks, updates
         * all three views, and only then lets the base class finish loading.
         */
        public void load() {
            // Clearing the cached entity forces getInvoice to reload fresh data.
            entity = null;
            // With no invoice, today and the due date calculated from it are used.
            if (getInvoice() != null) {
                invoiceDate = getInvoice().getInvoiceDate();
                dueDate = getInvoice().getDueDate();
                dateOfSupply = getInvoice().getDateOfSupply();
            }
            else {
                invoiceDate = new Date();
                // A new Invoice that is not yet saved computes the default due date from today's
                // date.
                dueDate = new Invoice().calculateDueDateFrom(invoiceDate);
                dateOfSupply = null;
            }

            // The views must already be created; load before onCreateView would throw on null
            // views.
            invoiceDateView.setText(SSUtil.formatDate(getActivity(), invoiceDate));
            dueDateView.setText(SSUtil.formatDate(getActivity(), dueDate));
            dateOfSupplyView.setText(SSUtil.formatDate(getActivity(), dateOfSupply));
            super.load();
        }

        protected Invoice applyChanges() {
            Invoice invoice = getInvoice();
            // Without an invoice there is nothing to write to, so null is returned.
            if (invoice == null)
                return null;

            // Nothing is written or synced when no date differs from the stored invoice.
            if (anyChanges()) {
                // All three dates are written together, even when only one of them differs.
                invoice.setInvoiceDate(invoiceDate);
                invoice.setDueDate(dueDate);
                invoice.setDateOfSupply(dateOfSupply);
                // The invoice is saved locally first, and a sync follows only when isReadyToSync
                // allows it.
                DomainDBEntity.updateOrAdd(getActivity(), invoice);
                if (invoice.isReadyToSync())
                    performSync();
            }
            return invoice;
        }

        public boolean anyChanges() {
            Invoice invoice = getInvoice();
            if (invoice == null)
                return false;

            // An invoice is changed if any date differs; a missing invoice counts as unchanged.
            if (SSComparer.isNotEqual(invoice.getInvoiceDate(), invoiceDate, true))
                return true;

            if (SSComparer.isNotEqual(invoice.getDueDate(), dueDate, true))
                return true;

            if (SSComparer.isNotEqual(invoice.getDateOfSupply(), dateOfSupply, true))
                return true;

            return false;
        }

        protected Class getEntityClass() {
            return Invoice.class;
        }

        protected int getLayoutRes() {
            return R.layout.invoice_date_edit;
        }
    }
}
