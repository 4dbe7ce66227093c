/*
 * Shows one incoming invoice in a popup and lets the user fetch its document as an HTML preview, a
 * PDF or an XML file. The activity only places IncomingInvoiceDisplayFragment in the content view.
 * The fragment fills its header views in load() and marks the invoice as handled. A menu choice
 * starts a DownloadDocumentTask tagged with an action string. The finished download comes back as
 * a DocumentDownloadedEvent on the main thread, and the fragment opens, reports or discards the
 * file. Viewed files are kept in tempFileUri and deleted when the viewer returns.
 */
package au.com.welriza.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.task.DownloadDocumentTask;
import au.com.welriza.android.activity.task.DownloadIncomingInvoiceTask;
import au.com.welriza.android.activity.task.DownloadIncomingInvoiceXMLTask;
import au.com.welriza.android.activity.task.PreviewIncomingInvoiceTask;
import au.com.welriza.android.event.DocumentDownloadedEvent;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.IntentHelper;
import au.com.welriza.android.util.SSUtil;
import au.com.welriza.android.util.StorageHelper;
import au.com.welriza.android.util.WelriZaLocaleHelper;
import au.com.welriza.android.util.dialog.DialogHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the incoming invoice detail fragment; the intent extras (the entity id) become its
 * arguments.
 */
public class IncomingInvoiceDisplayActivity extends PopupActivity {

    /**
     * Passing the intent extras as the fragment's arguments means the entity id given to the
     * activity is the one the fragment loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment displayFragment = fragmentManager.findFragmentById(android.R.id.content);
        // The fragment is added only on first creation; after recreation the restored one is
        // reused.
        if (displayFragment == null) {
            displayFragment = new IncomingInvoiceDisplayFragment();
            displayFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(android.R.id.content, displayFragment).commit();
        }
    }

    /**
     * Shows the header of one incoming e-invoice (there are no lines) and offers the document from
     * the server as a web page, as a PDF or as the XML file, which is saved in Downloads. Opening
     * an invoice marks it as handled, which clears its unread mark in the list.
     */
    public static class IncomingInvoiceDisplayFragment extends EntityDisplayFragment {

        /**
         * These values travel with the task as its completion action and come back in the event;
         * onDocumentDownloaded compares them with equals, so the strings must match exactly.
         */
        protected static final String ACTION_HTML = "html";
        protected static final String ACTION_PDF = "pdf";
        protected static final String ACTION_XML = "xml";

        /**
         * Static so a download still running survives the fragment being recreated; onCreate
         * hands it the new fragment manager.
         */
        protected static DownloadDocumentTask downloadDocumentTask;

        protected TextView supplierView;
        protected TextView invoiceNumberView;
        protected TextView invoiceDateView;
        protected TextView invoiceDueDateView;
        protected TextView statusView;
        protected TextView totalAmountView;
        protected TextView payableAmountView;
        protected View prePaidAmountForm;
        protected TextView prePaidAmountView;

        /**
         * The downloaded file being shown; it is deleted when the viewer returns.
         */
        protected Uri tempFileUri;
        /**
         * Registered in onCreate because AndroidX requires activity-result launchers to be
         * registered before the fragment starts; both the HTML and the PDF viewer are launched
         * through it.
         */
        protected ActivityResultLauncher<Intent> viewDocumentLauncher;

        public IncomingInvoiceDisplayFragment() {
            super();
        }

        /**
         * The cast assumes getEntityClass() is IncomingInvoice, which makes the base class load
         * only that type.
         */
        public IncomingInvoice getIncomingInvoice() {
            return (IncomingInvoice) getEntity();
        }

        /**
         * An event that arrives after the activity has gone or is finishing is dropped, so no
         * viewer or dialog is opened on a dead screen.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDocumentDownloaded(DocumentDownloadedEvent evt) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            Uri fileUri = evt.getFileUri();
            String action = evt.getAction();

            // Result 0 opens or announces the file according to the action, and result 1 discards
            // any file and reports the server's code and message; any other result value is
            // ignored.
            switch (evt.getResult()) {
                case 0:
                    if (ACTION_HTML.equals(action)) {
                        // An action string that matches none of the three constants leaves the
                        // downloaded file unused.
                        viewHtml(fileUri);
                    } else if (ACTION_PDF.equals(action)) {
                        viewPdf(fileUri);
                    } else if (ACTION_XML.equals(action)) {
                        // The XML goes to the public Downloads folder, so there is nothing to
                        // open; the user is told where it is.
                        DialogHelper.displayMessage(this, getString(R.string.message_incoming_invoice_xml_downloaded));
                    }
                    break;

                case 1:
                    // delete any temp files already created as they will be stale
                    StorageHelper.deleteFile(getActivity(), fileUri);
                    handleServerMessages(evt.getServerResponseCode(), evt.getMessage());
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Gives a download that began before the fragment was recreated the current fragment
            // manager, so its progress UI attaches to this instance.
            if (downloadDocumentTask != null) {
                downloadDocumentTask.setFragmentManager(getParentFragmentManager());
            }

            viewDocumentLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The downloaded document is a temporary file.
                            StorageHelper.deleteFile(getActivity(), tempFileUri);
                            // Cleared so a later viewer return does not try to delete the same
                            // file again.
                            tempFileUri = null;
                        }
                    });

            // The launcher is registered first and super.onCreate runs last, so the base class
            // runs with the launcher already in place.
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base class inflates getLayoutRes(); the lookups below must match ids in that
            // layout, or the fields stay null and load() fails on them.
            View v = super.onCreateView(inflater, container, savedInstanceState);
            supplierView = (TextView) v.findViewById(R.id.supplier);
            invoiceNumberView = (TextView) v.findViewById(R.id.invoice_number);
            invoiceDateView = (TextView) v.findViewById(R.id.invoice_date);
            invoiceDueDateView = (TextView) v.findViewById(R.id.invoice_due_date);
            statusView = (TextView) v.findViewById(R.id.status);
            totalAmountView = (TextView) v.findViewById(R.id.total_amount);
            payableAmountView = (TextView) v.findViewById(R.id.payable_amount);
            prePaidAmountForm = v.findViewById(R.id.prepaid_amount_form);
            prePaidAmountView = (TextView) v.findViewById(R.id.prepaid_amount);
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            int itemId = item.getItemId();
            // Each menu entry starts its own task type paired with the action that decides what
            // happens with the downloaded file.
            if (itemId == R.id.menu_preview) {
                download(new PreviewIncomingInvoiceTask(), ACTION_HTML);
                return true;
            } else if (itemId == R.id.menu_view_pdf) {
                download(new DownloadIncomingInvoiceTask(), ACTION_PDF);
                return true;
            } else if (itemId == R.id.menu_download_xml) {
                download(new DownloadIncomingInvoiceXMLTask(), ACTION_XML);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void load() {
            // Drops the cached entity so the invoice is read again for the current id.
            entity = null;

            IncomingInvoice incomingInvoice = getIncomingInvoice();
            if (incomingInvoice != null) {
                contentLayout.setVisibility(View.VISIBLE);
                nothingSelected.setVisibility(View.GONE);

                // The supplier and number are shown as given; a missing date becomes an empty
                // string rather than a formatted value.
                supplierView.setText(incomingInvoice.getSupplier());
                invoiceNumberView.setText(incomingInvoice.getInvoiceNumber());
                invoiceDateView.setText(incomingInvoice.getInvoiceDate() != null ? SSUtil.formatDate(getActivity(), incomingInvoice.getInvoiceDate()) : "");
                invoiceDueDateView.setText(incomingInvoice.getInvoiceDueDate() != null ? SSUtil.formatDate(getActivity(), incomingInvoice.getInvoiceDueDate()) : "");
                // The status must not be null here, because its translated name is read directly.
                statusView.setText(incomingInvoice.getStatus().getTranslatedName());
                // Overdue and unpaid is shown in the alert colour, as in the list.
                if (incomingInvoice.getIsOverdue() && !incomingInvoice.getPaid()) {
                    statusView.setTextColor(getResources().getColor(R.color.document_status_alert_color, null));
                } else {
                    statusView.setTextColor(getResources().getColor(R.color.document_status_color, null));
                }

                totalAmountView.setText(formatAmount(incomingInvoice.getTotalAmount(), incomingInvoice.getCurrencyCode()));
                payableAmountView.setText(formatAmount(incomingInvoice.getPayableAmount(), incomingInvoice.getCurrencyCode()));
                BigDecimal prePaidAmount = incomingInvoice.getPrePaidAmount();
                // signum() treats any zero scale alike, so both 0 and 0.00 hide the prepaid row;
                // only a non-zero amount, such as 25.00, shows it.
                if (prePaidAmount != null && prePaidAmount.signum() != 0) {
                    prePaidAmountForm.setVisibility(View.VISIBLE);
                    prePaidAmountView.setText(formatAmount(prePaidAmount, incomingInvoice.getCurrencyCode()));
                } else {
                    prePaidAmountForm.setVisibility(View.GONE);
                }

                // Seen now, so it no longer counts as unread; the next sync sends the flag.
                if (!incomingInvoice.getHandled()) {
                    incomingInvoice.setHandled(true);
                    // Writing the change locally means the handled flag survives leaving the
                    // screen even before any sync runs.
                    DomainDBEntity.updateOrAdd(getActivity(), incomingInvoice);
                }
            } else {
                contentLayout.setVisibility(View.GONE);
                nothingSelected.setVisibility(View.VISIBLE);
            }

            // The base load runs after the views are filled, so anything it refreshes, such as the
            // options menu, sees the loaded invoice.
            super.load();
        }

        @Override
        protected void updateOptionsMenu() {
            super.updateOptionsMenu();
            if (menu == null) {
                return;
            }
            // The documents can only be fetched for a shown invoice.
            boolean hasInvoice = getIncomingInvoice() != null;
            MenuItem item = menu.findItem(R.id.menu_preview);
            if (item != null) {
                item.setVisible(hasInvoice);
            }
            item = menu.findItem(R.id.menu_view_pdf);
            if (item != null) {
                item.setVisible(hasInvoice);
            }
            item = menu.findItem(R.id.menu_download_xml);
            if (item != null) {
                item.setVisible(hasInvoice);
            }
        }

        /**
         * Starts the given download for the shown invoice; the action names what to do with the
         * result in onDocumentDownloaded.
         */
        protected void download(DownloadDocumentTask task, String action) {
            // Without an invoice there is no id to request, so the download is never started.
            if (getActivity() == null || getActivity().isFinishing() || getIncomingInvoice() == null) {
                return;
            }

            // Stored in the static field before execute, so a recreated fragment's onCreate can
            // reattach it while it runs.
            downloadDocumentTask = task;
            downloadDocumentTask.setMessage(getString(R.string.progress_retreiving_document));
            downloadDocumentTask.setDocumentId(getIncomingInvoice().getId());
            downloadDocumentTask.setActionWhenComplete(action);
            // The task runs with the parent fragment manager; its result reaches this fragment
            // only through the event handled in onDocumentDownloaded.
            downloadDocumentTask.execute(getParentFragmentManager());
        }

        /**
         * The preview is an HTML file in the app cache, shown in the app's own web view.
         */
        protected void viewHtml(Uri uri) {
            if (getActivity() == null || uri == null) {
                return;
            }

            // Set before launching so the launcher callback deletes this file when the web view is
            // closed.
            tempFileUri = uri;

            Intent intent = new Intent();
            intent.setClass(getActivity(), ViewHtmlActivity.class);
            intent.putExtra(ViewHtmlActivity.URI, uri.toString());
            IncomingInvoice incomingInvoice = getIncomingInvoice();
            if (incomingInvoice != null) {
                // The title is the supplier and invoice number joined by one space, for example a
                // supplier name followed by " INV-1".
                intent.putExtra(ViewHtmlActivity.TITLE, incomingInvoice.getSupplier() + " " + incomingInvoice.getInvoiceNumber());
            }
            viewDocumentLauncher.launch(intent);
        }

        protected void viewPdf(Uri uri) {
            if (getActivity() == null || uri == null) {
                return;
            }

            tempFileUri = uri;

            // The view intent is built by IntentHelper; if no installed app can handle it, launch
            // throws, and the catch below handles that.
            Intent intent = IntentHelper.createViewIntent(getActivity(), uri);

            try {
                viewDocumentLauncher.launch(intent);
            } catch (ActivityNotFoundException ex) {
                // no pdf view application found
                StorageHelper.deleteFile(getActivity(), tempFileUri);
                tempFileUri = null;
                DialogHelper.displayMessage(this,
                        getString(R.string.message_no_pdf_view_application_found),
                        getString(R.string.message_please_install_an_app_to_view_pdf_files));
            }
        }

        /**
         * The amount in the invoice's own currency, which may differ from the company's; an
         * unknown currency code is shown after the number.
         */
        protected String formatAmount(BigDecimal amount, String currencyCode) {
            // A missing amount shows as an empty string rather than zero.
            if (amount == null) {
                return "";
            }
            // The app's chosen locale is used first, and the device default is used only when the
            // helper returns none.
            Locale locale = WelriZaLocaleHelper.instance().getLocale(getActivity());
            if (locale == null) {
                locale = Locale.getDefault();
            }
            // An empty code skips the currency lookup altogether and falls through to plain number
            // formatting.
            java.util.Currency currency = SSUtil.empty(currencyCode) ? null : CurrencyHelper.getJavaCurrency(currencyCode);
            if (currency == null) {
                NumberFormat format = NumberFormat.getNumberInstance(locale);
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(2);
                String number = format.format(amount);
                // Without a currency, 1234.5 in an English locale becomes 1,234.50, followed by a
                // space and the code when a code was given.
                return SSUtil.empty(currencyCode) ? number : number + " " + currencyCode;
            }
            NumberFormat format = NumberFormat.getCurrencyInstance(locale);
            format.setCurrency(currency);
            // Java returns -1 fraction digits for pseudo-currencies, so the value is clamped at 0;
            // for a currency with 2 digits, 1234.5 is shown with two decimals and the currency
            // symbol.
            int digits = Math.max(0, currency.getDefaultFractionDigits());
            format.setMinimumFractionDigits(digits);
            format.setMaximumFractionDigits(digits);
            return format.format(amount);
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.incoming_invoice_display;
        }

        @Override
        protected int getOptionsMenuRes() {
            return R.menu.incoming_invoice_display_menu;
        }

        @Override
        protected Class getEntityClass() {
            return IncomingInvoice.class;
        }

        /**
         * Incoming invoices come from the e-invoice network and cannot be edited.
         */
        @Override
        protected Class getEditActivityClass() {
            return null;
        }

        /**
         * No edit permission name goes with the null edit activity, since there is nothing to
         * edit.
         */
        @Override
        protected String getEntityEditPermissionName() {
            return null;
        }
    }
}
