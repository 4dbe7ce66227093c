/*
 * Turns one saved invoice into its PDF outputs through the display screen's menus: preview as
 * invoice or receipt, print, share as a reminder, and e-mail. Setup saves an invoice of two items
 * for a customer with an e-mail address and phone, and opens it in the display field used by most
 * tests. PrintRecorder is installed as a Robolectric shadow so a print job's adapter can be
 * captured in a static field and written out to a file. The output bytes are read back through
 * Outputs and checked to be PDFs, and file names show the invoice number 1.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.dialog.ShareDocumentFormatSelectionDialog;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.EmailDocumentActivity;
import au.com.welriza.android.activity.document.Outputs;
import au.com.welriza.android.activity.document.PrintRecorder;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.service.DatabaseSynchHelper;

import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An invoice, its reminder and its receipt as PDFs: preview, print, share and e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintRecorder.class)
public class InvoiceOutputTest extends DocumentTestBase {

    /**
     * The saved invoice, kept so tests can reload it by id after the screens change it.
     */
    private Invoice invoice;
    /**
     * Display activity started in savedInvoice for this invoice; the share test starts a second
     * one after changing the due date.
     */
    private InvoiceDisplayActivity display;

    @Before
    public void savedInvoice() {
        String customer = DocumentFixtures.customer(app, "Ann's Plumbing", "ann.invoice@example.com", "0299999999", null).getId();
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        invoice = DocumentSteps.newSaved(main, customer, tap.getId(), "2", Invoice.class);
        display = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));
    }

    /** Opens the preview's choice of document, ticks one and confirms; returns the viewer intent. */
    private void preview(int radioId) {
        // Each call opens a new dialog, so the helper can be used several times in one test after
        // the previous choice was closed.
        shadowOf(display).clickMenuItem(R.id.menu_preview);
        ConfirmPreviewInvoiceDialog choice = Screens.dialog(display, ConfirmPreviewInvoiceDialog.class);
        // The radio id selects invoice, receipt or another document; only the click, not the
        // return value, is produced here, and tests fetch the started intent themselves.
        choice.getDialog().findViewById(radioId).performClick();
        Screens.click(choice, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void previewOpensTheInvoicePdf() {
        shadowOf(display).clickMenuItem(R.id.menu_preview);
        ConfirmPreviewInvoiceDialog choice = Screens.dialog(display, ConfirmPreviewInvoiceDialog.class);
        // Factur-X is a French invoice format, not offered to this Australian company
        assertEquals(View.GONE, choice.getDialog().findViewById(R.id.radio_facturx).getVisibility());
        // The first dialog is only inspected, so it is cancelled before the helper opens a fresh
        // one and confirms the invoice choice.
        Screens.click(choice, DialogInterface.BUTTON_NEGATIVE);
        preview(R.id.radio_invoice);
        Intent view = Screens.nextStarted(display);

        assertEquals("application/pdf", view.getType());
        // The PDF's file name is built from the document title and the invoice number, 1 for the
        // first invoice.
        assertEquals("Tax Invoice-1.pdf", view.getData().getLastPathSegment());
        assertTrue(Outputs.isPdf(Outputs.read(app, view.getData())));
    }

    @Test
    public void receiptNeedsAPayment() {
        preview(R.id.radio_receipt);
        // Lets the main looper run so the alert shown for the refused receipt exists before it is
        // read.
        Screens.idle();
        // A receipt without any payment is refused with this message instead of starting a viewer.
        assertEquals(display.getString(R.string.message_invoice_has_no_payments), Screens.latestAlertMessage());

        // Records a payment through the payments screens; back on the display, the receipt choice
        // now has a payment to print.
        DocumentSteps.pay(display, null);
        Screens.back(display);
        preview(R.id.radio_receipt);
        Intent view = Screens.nextStarted(display);
        // Same invoice number 1 as the invoice PDF, with the receipt title in front.
        assertEquals("Receipt-1.pdf", view.getData().getLastPathSegment());
        assertTrue(Outputs.isPdf(Outputs.read(app, view.getData())));
    }

    @Test
    public void printJobWritesTheInvoicePdf() throws Exception {
        // The shadow keeps the adapter in a static field, so it is cleared first to tell this
        // test's print job from any earlier one.
        PrintRecorder.adapter = null;
        shadowOf(display).clickMenuItem(R.id.menu_print);
        Screens.click(Screens.dialog(display, ConfirmPrintInvoiceDialog.class), DialogInterface.BUTTON_POSITIVE);
        // The print job reaches the shadow asynchronously; waiting until the adapter is set avoids
        // reading a null.
        TestServer.waitFor(() -> PrintRecorder.adapter != null);

        // The captured adapter is made to write into a file under the app's files directory, and
        // that file must hold a PDF.
        assertTrue(Outputs.isPdf(Outputs.print(PrintRecorder.adapter, new File(app.getFilesDir(), "invoice.pdf"))));
    }

    @Test
    public void overdueInvoiceIsSharedAsAReminder() {
        Outputs.installChooser(app);
        Invoice overdue = DocumentSteps.reload(Invoice.class, invoice.getId());
        // Due date set five days in the past (86400000 ms per day) makes the invoice overdue,
        // which is what offers the reminder choice.
        overdue.setDueDate(new Date(System.currentTimeMillis() - 5 * 86400000L));
        DomainDBEntity.updateOrAdd(app, overdue);
        // A new display activity is started so it reads the changed due date; the one from setup
        // was built before the update.
        InvoiceDisplayActivity shown = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));

        shadowOf(shown).clickMenuItem(R.id.menu_share);
        // Sharing first shows a warning dialog, which has to be accepted before the choice of
        // document appears.
        Screens.click(Screens.dialog(shown, DocumentDisplayFragment.ShareDocumentWarningDialog.class), DialogInterface.BUTTON_POSITIVE);
        ConfirmShareInvoiceDialog choice = Screens.dialog(shown, ConfirmShareInvoiceDialog.class);
        assertEquals(View.VISIBLE, choice.getDialog().findViewById(R.id.radio_reminder).getVisibility());
        // Receipt is hidden because this invoice has no payment yet.
        assertEquals(View.GONE, choice.getDialog().findViewById(R.id.radio_receipt).getVisibility());
        choice.getDialog().findViewById(R.id.radio_reminder).performClick();
        Screens.click(choice, DialogInterface.BUTTON_POSITIVE);
        ShareDocumentFormatSelectionDialog format = Screens.dialog(shown, ShareDocumentFormatSelectionDialog.class);
        // The format dialog's title tells the reminder apart from the ordinary invoice share.
        assertEquals(shown.getString(R.string.title_share_invoice_reminder), format.getTitle());
        Screens.click(format, DialogInterface.BUTTON_POSITIVE);
        // The started intent is a chooser; the real ACTION_SEND is carried inside it as
        // EXTRA_INTENT.
        Intent send = Screens.nextStarted(shown).getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(Outputs.isPdf(Outputs.read(app, send.getParcelableExtra(Intent.EXTRA_STREAM))));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).toLowerCase().contains("reminder"));
    }

    @Test
    public void emailedInvoiceComesBackAsEmailed() throws Exception {
        shadowOf(display).clickMenuItem(R.id.menu_email);
        Screens.click(Screens.dialog(display, ConfirmEmailInvoiceDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent emailIntent = Screens.nextStarted(display);
        // A plain invoice e-mail carries document type 2; the Factur-X e-mail carries 5.
        assertEquals(2, emailIntent.getIntExtra("au.com.welriza.android.documentType", 0));
        FragmentActivity email = Screens.start(emailIntent);

        email.findViewById(R.id.submit_button).performClick();
        Screens.click(Screens.dialog(email, EmailDocumentActivity.EmailDocumentFragment.ConfirmEmailSentDialog.class), DialogInterface.BUTTON_POSITIVE);

        JsonObject mail = Outputs.mailTo("ann.invoice@example.com");
        assertNotNull(mail);
        // The attachment takes the same file name as the preview PDF.
        assertEquals("Tax Invoice-1.pdf", mail.get("attachmentName").getAsString());
        assertTrue(Outputs.isPdf(Outputs.attachment(mail)));
        // Any sync still running is waited out first, then one sync is run directly so the reload
        // below sees what the server stored for the sent mail.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        DatabaseSynchHelper.instance().runSync(app);
        // The sent e-mail must leave a last e-mailed date on the stored invoice.
        assertNotNull(DocumentSteps.reload(Invoice.class, invoice.getId()).getLastEmailedDate());
    }
}
