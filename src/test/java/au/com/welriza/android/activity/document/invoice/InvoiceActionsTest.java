/*
 * Tests of the invoice display screen's actions. Each test starts from a saved invoice with one
 * line of two items, shown on InvoiceDisplayActivity. The tests drive menus and dialogs through
 * Screens and Pictures and check the invoice reloaded from storage rather than the object held in
 * memory. The reopen and copy tests also follow the intents the display starts to the next screen
 * and check which screen it is.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.dialog.ConfirmReopenDocumentDialog;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Pictures;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Image;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Close, reopen, delete and copy an invoice, and its pictures. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceActionsTest extends DocumentTestBase {

    private Invoice invoice;
    private InvoiceDisplayActivity display;

    @Before
    public void savedInvoice() {
        // The customer is created with an email address and two empty fields, and only its id is
        // kept.
        String customer = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null).getId();
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        // Saves a new invoice from the invoices list with quantity 2 of the item, so later checks
        // can expect a single line.
        invoice = DocumentSteps.newSaved(main, customer, tap.getId(), "2", Invoice.class);
        display = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));
    }

    private Invoice reload() {
        return DocumentSteps.reload(Invoice.class, invoice.getId());
    }

    @Test
    public void closedInvoiceIsReopenedForANewLine() {
        // The close action is clicked and the looper run, so the closed state is saved before the
        // reload.
        shadowOf(display).clickMenuItem(R.id.menu_close_document);
        Screens.idle();
        assertTrue(reload().getIsClosed());
        // Waits until no sync is running, so the second display screen starts after the close has
        // been synced.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());

        InvoiceDisplayActivity again = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));
        shadowOf(again).clickMenuItem(R.id.menu_add_detail);
        // Adding a line to a closed invoice first asks to reopen it. Confirming leads on to the
        // line editor that nextStarted returns.
        Screens.click(Screens.dialog(again, ConfirmReopenDocumentDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent detail = Screens.nextStarted(again);

        assertEquals(InvoiceDetailEditActivity.class.getName(), detail.getComponent().getClassName());
        assertFalse(reload().getIsClosed());
    }

    @Test
    public void deletedInvoiceIsGone() {
        shadowOf(display).clickMenuItem(R.id.menu_delete);
        ConfirmDeleteInvoiceDialog confirm = Screens.dialog(display, ConfirmDeleteInvoiceDialog.class);
        // The expected title is the confirm-delete string followed by " 1", the number the test
        // expects the saved invoice to carry.
        assertEquals(display.getString(R.string.title_confirm_delete_invoice) + " 1", confirm.getTitle());
        Screens.click(confirm, DialogInterface.BUTTON_POSITIVE);
        // A confirmed delete finishes the display screen, and the wait ends when it does.
        TestServer.waitFor(display::isFinishing);

        assertNull(reload());
    }

    @Test
    public void copyIsANewInvoiceOfToday() {
        // The original is dated a year back, so a copy that kept the old date would fail the last
        // assertion.
        Invoice old = reload();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        old.setInvoiceDate(lastYear.getTime());
        DomainDBEntity.updateOrAdd(app, old);

        shadowOf(display).clickMenuItem(R.id.menu_copy);
        // The copy action opens a copy screen. Its copy button sets a result, returnResult hands
        // that to the display, and the display then opens the new invoice.
        Intent copyIntent = Screens.nextStarted(display);
        Activity copy = Screens.start(copyIntent);
        copy.findViewById(R.id.copy_button).performClick();
        Screens.returnResult(display, copyIntent, copy);
        Intent copyDisplay = Screens.nextStarted(display);

        Invoice copied = DocumentSteps.reload(Invoice.class, copyDisplay.getStringExtra(DocumentSteps.DOCUMENT_ID));
        assertNotEquals(invoice.getId(), copied.getId());
        // The copy gets no number and no payments but keeps the single line.
        assertNull(copied.getNumber());
        assertFalse(copied.hasPayments());
        assertEquals(1, copied.getDetails().size());
        // Two items at 110 give 220.00. compareTo ignores scale, so 220 and 220.00 count as equal.
        assertEquals(0, new BigDecimal("220.00").compareTo(copied.getTotalAmount()));
        // 86400000 ms is 24 hours, so the copy must be dated within a day of now.
        assertTrue(Math.abs(copied.getInvoiceDate().getTime() - new Date().getTime()) < 86400000L);
    }

    @Test
    public void pictureIsAttachedAndKeptOffThePrintedInvoice() throws Exception {
        Intent chooser = Pictures.openChooser(display, R.id.menu_add_picture);
        Pictures.pickFromGallery(display, chooser, Pictures.galleryPicture(display, "meter.jpg"), "Meter reading");
        // Waits for the image to be stored and for the images form to appear before it is clicked.
        TestServer.waitFor(() -> reload().getImages().size() == 1);
        TestServer.waitFor(() -> display.findViewById(R.id.images_form).getVisibility() == View.VISIBLE);

        display.findViewById(R.id.images_form).performClick();
        FragmentActivity pictures = Screens.start(Screens.nextStarted(display));
        assertEquals(InvoiceImagesDisplayActivity.class, pictures.getClass());
        shadowOf(pictures).clickMenuItem(R.id.menu_edit);
        FragmentActivity edit = Screens.start(Screens.nextStarted(pictures));
        assertEquals(InvoiceImageEditActivity.class, edit.getClass());
        CompoundButton printOnInvoice = edit.findViewById(R.id.print_on_invoice);
        // The box is flipped rather than set, so the test proves the change is saved whatever the
        // default is.
        printOnInvoice.setChecked(!printOnInvoice.isChecked());
        boolean printed = printOnInvoice.isChecked();
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(edit::isFinishing);

        Image image = reload().getImages().get(0);
        assertEquals("Meter reading", image.getComment());
        assertEquals(printed, image.getPrintOnInvoice());
    }
}
