/*
 * Robolectric tests of the menu on the quote display screen. Before each test the base class's
 * application is used to store a customer and an item, then a quote for two of that item is saved
 * through the quote list and opened on the display screen. Each test presses a menu item or a form
 * row, confirms any dialog, and checks the next started intent and the quote read back from the
 * database. Closing, deleting, copying with new prices, turning the quote into an invoice, saving
 * the customer signature, and opening notes, the dialer and a map are covered.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.NoteListActivity;
import au.com.welriza.android.activity.dialog.ConfirmCallDialog;
import au.com.welriza.android.activity.dialog.ConfirmReopenDocumentDialog;
import au.com.welriza.android.activity.document.CopyDocumentActivity;
import au.com.welriza.android.activity.document.DocumentDisplayFragment;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.activity.document.invoice.InvoiceDisplayActivity;
import au.com.welriza.android.activity.document.quote.QuoteDisplayActivity.QuoteDisplayFragment.ConfirmCreateInvoiceDialog;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.NoteParent;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.model.QuoteStatus;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the quote display's menu does with a saved quote. */
@RunWith(RobolectricTestRunner.class)
public class QuoteActionsTest extends DocumentTestBase {

    /**
     * The fixture customer whose phone number the call test expects to be dialled.
     */
    private Customer ann;
    /**
     * Priced 110 in setup; the copy test raises it to 120 to check that the copy takes the new
     * price.
     */
    private Item tap;
    /**
     * The quote as first saved; tests compare against it and reload fresh copies through reload.
     */
    private Quote quote;
    /**
     * The display screen opened in setup; the signature test replaces it after changing the stored
     * quote.
     */
    private QuoteDisplayActivity display;

    @Before
    public void savedQuote() {
        ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", "0299999999", null);
        tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_quotes);
        // Saves a quote for ann with one line of tap at quantity 2 through the list screen, so the
        // quote has the id the display and all reloads use.
        quote = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "2", Quote.class);
        display = Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quote.getId()));
    }

    private Quote reload() {
        // Reads the stored quote again so each assertion sees what the last action wrote; gives
        // null once the quote is deleted.
        return DocumentSteps.reload(Quote.class, quote.getId());
    }

    @Test
    public void closedQuoteIsReopenedWhenEdited() {
        shadowOf(display).clickMenuItem(R.id.menu_close_document);
        Screens.idle();
        assertTrue(reload().getIsClosed());
        assertTrue(display.isFinishing());
        // Waits until no sync is running before the quote is opened again after the close.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());

        QuoteDisplayActivity again = Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quote.getId()));
        again.findViewById(R.id.text_form).performClick();
        // Editing a closed quote first asks to reopen it; confirming clears the closed flag and
        // starts the text edit screen.
        Screens.click(Screens.dialog(again, ConfirmReopenDocumentDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent edit = Screens.nextStarted(again);

        assertEquals(QuoteTextEditActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(reload().getIsClosed());
    }

    @Test
    public void deletedQuoteIsGone() {
        shadowOf(display).clickMenuItem(R.id.menu_delete);
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ConfirmDeleteDialog.class), DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(display::isFinishing);

        assertNull(reload());
    }

    @Test
    public void copyWithNewPricesOpensTheCopy() {
        // Raised after the quote was saved, so the quote line keeps 110 and only a copy with
        // update prices checked picks up 120.
        tap.setPrice(new BigDecimal("120"));
        DomainDBEntity.updateOrAdd(app, tap);

        shadowOf(display).clickMenuItem(R.id.menu_copy);
        Intent copyIntent = Screens.nextStarted(display);
        Activity copy = Screens.start(copyIntent);
        ((CompoundButton) copy.findViewById(R.id.update_prices)).setChecked(true);
        copy.findViewById(R.id.copy_button).performClick();
        // Passes the copy screen's result back to the display, which then starts a display of the
        // new quote.
        Screens.returnResult(display, copyIntent, copy);
        Intent copyDisplay = Screens.nextStarted(display);

        assertEquals(CopyDocumentActivity.class.getName(), copyIntent.getComponent().getClassName());
        String copyId = copyDisplay.getStringExtra(DocumentSteps.DOCUMENT_ID);
        assertNotEquals(quote.getId(), copyId);
        assertTrue(copyDisplay.getBooleanExtra(DocumentDisplayFragment.IS_COPY_ACTION, false));
        Quote copied = DocumentSteps.reload(Quote.class, copyId);
        // The copy has no number and a new id, but keeps the customer and the quantity of 2.
        assertNull(copied.getNumber());
        assertEquals(ann.getId(), copied.getCustomerId());
        assertEquals(0, new BigDecimal("120").compareTo(copied.getDetails().get(0).getPrice()));
        assertEquals(0, new BigDecimal("2").compareTo(copied.getDetails().get(0).getQuantity()));
        QuoteDisplayActivity shown = Screens.start(copyDisplay);
        SSInfoDialogFragment message = Screens.dialog(shown, SSInfoDialogFragment.class);
        assertEquals(shown.getString(R.string.text_quote_copied_message), Screens.message(message));
    }

    @Test
    public void invoiceFromQuoteTakesItsLinesAndLocksTheQuote() {
        shadowOf(display).clickMenuItem(R.id.menu_create_invoice);
        Screens.click(Screens.dialog(display, ConfirmCreateInvoiceDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent invoiceIntent = Screens.nextStarted(display);

        assertEquals(InvoiceDisplayActivity.class.getName(), invoiceIntent.getComponent().getClassName());
        Invoice invoice = DocumentSteps.reload(Invoice.class, invoiceIntent.getStringExtra(DocumentSteps.DOCUMENT_ID));
        // The invoice links back to the quote and takes its single line and the same total,
        // compared with compareTo so scale does not matter.
        assertEquals(quote.getId(), invoice.getQuoteId());
        assertEquals(1, invoice.getDetails().size());
        assertEquals(0, quote.getTotalAmount().compareTo(invoice.getTotalAmount()));
        Quote invoiced = reload();
        assertTrue(invoiced.getIsClosed());
        assertEquals(QuoteStatus.INVOICED, invoiced.getStatus());
        // Waits until a sync gives the invoice a number before trying to reopen the quote, whose
        // refusal message is expected to name 1.
        TestServer.waitFor(() -> DocumentSteps.reload(Invoice.class, invoice.getId()).getNumber() != null);

        // the invoiced quote cannot be reopened for editing
        QuoteDisplayActivity again = Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quote.getId()));
        again.findViewById(R.id.text_form).performClick();
        Screens.click(Screens.dialog(again, ConfirmReopenDocumentDialog.class), DialogInterface.BUTTON_POSITIVE);
        SSInfoDialogFragment refused = Screens.dialog(again, SSInfoDialogFragment.class);
        assertEquals(again.getString(R.string.message_quote_is_connected_to_invoice, "1"), Screens.message(refused));
        assertTrue(reload().getIsClosed());
    }

    /**
     * Opens the customer signature screen from the menu, sets the signatory name only when one is
     * given, saves, and hands the result back to the display. Returns the signature screen so the
     * caller can check it finished.
     */
    private Activity saveCustomerSignature(String signatoryName) {
        shadowOf(display).clickMenuItem(R.id.menu_customer_signature);
        Intent edit = Screens.nextStarted(display);
        Activity signature = Screens.start(edit);
        if (signatoryName != null) {
            ((TextView) signature.findViewById(R.id.signatory_name)).setText(signatoryName);
        }
        shadowOf(signature).clickMenuItem(R.id.menu_save);
        Screens.returnResult(display, edit, signature);
        return signature;
    }

    @Test
    public void customerSignatureKeepsItsPictureWhenItsSignatoryIsChangedOrNothingIs() {
        // A blank 40 by 20 bitmap as PNG bytes serves as the stored picture; its exact bytes are
        // compared after each save.
        Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
        Quote signed = reload();
        signed.setCustomerSignatureContent(png.toByteArray());
        signed.setCustomerSignatureContentType("image/png");
        signed.setCustomerSignatureSize((long) png.size());
        // Written straight to the database, then the display is restarted so it loads the signed
        // quote rather than the copy it opened in setup.
        DomainDBEntity.updateOrAdd(app, signed);
        display = Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quote.getId()));

        saveCustomerSignature("Ann Smith");
        assertEquals("Ann Smith", reload().getCustomerSignatoryName());
        assertArrayEquals(png.toByteArray(), reload().getCustomerSignatureContent());

        // a save with nothing changed leaves the signature as it was
        assertTrue(saveCustomerSignature(null).isFinishing());
        assertEquals("Ann Smith", reload().getCustomerSignatoryName());
        assertArrayEquals(png.toByteArray(), reload().getCustomerSignatureContent());
    }

    @Test
    public void notesCallAndMapOpenTheirApps() {
        shadowOf(display).clickMenuItem(R.id.menu_notes);
        Intent notes = Screens.nextStarted(display);
        assertEquals(NoteListActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals(NoteParent.QUOTE.name(), notes.getStringExtra("au.com.welriza.android.activity.noteParentType"));
        assertEquals(quote.getId(), notes.getStringExtra("au.com.welriza.android.activity.noteParentId"));
        // Returns to the display between actions so each menu item is pressed on the display
        // screen and each next started intent belongs to it.
        Screens.back(display);

        shadowOf(display).clickMenuItem(R.id.menu_call_customer);
        Screens.click(Screens.dialog(display, ConfirmCallDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent dial = Screens.nextStarted(display);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the fixture customer's phone number as a tel URI.
        assertEquals("tel:0299999999", dial.getDataString());
        Screens.back(display);

        shadowOf(display).clickMenuItem(R.id.menu_show_on_map);
        Intent map = Screens.nextStarted(display);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo query; the test expects its text to contain George St.
        assertTrue(map.getDataString().startsWith("geo:0,0?q="));
        assertTrue(map.getDataString().contains("George St"));
        assertNotNull(map.getData());
    }
}
