/*
 * Checks each way a saved quote's PDF leaves the app: preview in a viewer, a print job, a share
 * chooser carrying the PDF, page images or attached pictures, and an e-mail sent through the
 * server. Setup seeds a customer with an e-mail, a Tap item and the quotes list. savedQuoteDisplay
 * then makes a numbered quote and opens its display, where each output menu starts. Tests that
 * begin from an unsaved quote accept the confirm dialog that saves it and check that it has a
 * number afterwards. PrintRecorder, installed as a shadow, catches the print job so its adapter
 * can be run into a file.
 */
package au.com.welriza.android.activity.document.quote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.CompoundButton;
import android.widget.EditText;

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
import au.com.welriza.android.activity.document.Pictures;
import au.com.welriza.android.activity.document.PrintRecorder;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Quote;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A quote's PDF from the server stand-in: preview, print, share and e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintRecorder.class)
public class QuoteOutputTest extends DocumentTestBase {

    /**
     * The customer's e-mail is the address the share intent and the e-mail screen are expected to
     * prefill.
     */
    private Customer ann;
    private Item tap;
    private MainActivity main;

    @Before
    public void customerAndItem() {
        ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann.output@example.com", "0299999999", null);
        tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        main = DocumentSteps.openList(R.id.left_menu_quotes);
    }

    /**
     * Saves a new quote for Ann with a quantity of 2 taps, then starts its display from an intent
     * built for that id, so every menu acts on a stored, numbered quote.
     */
    private QuoteDisplayActivity savedQuoteDisplay() {
        Quote quote = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "2", Quote.class);
        return Screens.start(DocumentSteps.display(QuoteDisplayActivity.class, quote.getId()));
    }

    @Test
    public void previewOpensThePdfAndDropsItWhenTheViewerCloses() {
        QuoteDisplayActivity display = savedQuoteDisplay();
        shadowOf(display).clickMenuItem(R.id.menu_preview);
        Intent view = Screens.nextStarted(display);

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The flag lets the outside viewer read the file behind the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri pdf = view.getData();
        // The first quote saved here gives the file name Quote-1.pdf.
        assertEquals("Quote-1.pdf", pdf.getLastPathSegment());
        assertTrue(Outputs.isPdf(Outputs.read(app, pdf)));

        Screens.back(display);
        // The return from the viewer is simulated with a result on the view intent; the display
        // then removes the file, so reading it gives null.
        shadowOf(display).receiveResult(view, Activity.RESULT_OK, null);
        Screens.idle();
        assertNull(Outputs.read(app, pdf));
    }

    @Test
    public void unsavedQuoteIsSavedBeforeItsPreview() {
        Intent intent = DocumentSteps.add(main, ann.getId());
        QuoteDisplayActivity display = Screens.start(intent);
        DocumentSteps.addLine(display, tap.getId(), "1", null);

        shadowOf(display).clickMenuItem(R.id.menu_preview);
        // A new quote is not saved yet, so preview first asks to save it; accepting saves and
        // numbers the quote and marks it ready to sync before the viewer starts.
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ConfirmPreviewDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent view = Screens.nextStarted(display);

        assertTrue(Outputs.isPdf(Outputs.read(app, view.getData())));
        Quote quote = DocumentSteps.reload(Quote.class, intent.getStringExtra(DocumentSteps.DOCUMENT_ID));
        assertTrue(quote.isReadyToSync());
        assertNotNull(quote.getNumber());
    }

    @Test
    public void printJobWritesTheQuotePdf() throws Exception {
        // adapter is a static field that outlives a test; clearing it first makes the wait below
        // see only this test's print job.
        PrintRecorder.adapter = null;
        QuoteDisplayActivity display = savedQuoteDisplay();
        shadowOf(display).clickMenuItem(R.id.menu_print);
        TestServer.waitFor(() -> PrintRecorder.adapter != null);

        // The captured adapter is run into the file, and the bytes written are returned.
        byte[] printed = Outputs.print(PrintRecorder.adapter, new File(app.getFilesDir(), "printed.pdf"));

        assertTrue(Outputs.isPdf(printed));
        // The job name is the app name followed by " Document".
        assertEquals(display.getString(R.string.app_name) + " Document", PrintRecorder.jobName);
    }

    @Test
    public void shareSendsThePdfOrThePageImagesToTheCustomer() {
        Outputs.installChooser(app);
        QuoteDisplayActivity display = savedQuoteDisplay();

        shadowOf(display).clickMenuItem(R.id.menu_share);
        // Share first shows a general warning, then the format choice; leaving the format as it
        // opens gives a PDF.
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ShareDocumentWarningDialog.class), DialogInterface.BUTTON_POSITIVE);
        Screens.click(Screens.dialog(display, ShareDocumentFormatSelectionDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = Screens.nextStarted(display);
        // The actual send intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The recipient is the customer's e-mail, given as a one-element array.
        assertArrayEquals(new String[] {"ann.output@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(Outputs.isPdf(Outputs.read(app, pdf)));

        Screens.back(display);
        shadowOf(display).clickMenuItem(R.id.menu_share);
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ShareDocumentWarningDialog.class), DialogInterface.BUTTON_POSITIVE);
        ShareDocumentFormatSelectionDialog format = Screens.dialog(display, ShareDocumentFormatSelectionDialog.class);
        // Choosing JPEG before confirming sends the page images instead of the PDF.
        format.getDialog().findViewById(R.id.radio_jpg).performClick();
        Screens.click(format, DialogInterface.BUTTON_POSITIVE);
        send = Screens.nextStarted(display).getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals("image/jpeg", send.getType());
        // The send intent may carry a single stream or a list of streams, so the first image is
        // taken from whichever form it has.
        Uri page = send.getAction().equals(Intent.ACTION_SEND) ? send.getParcelableExtra(Intent.EXTRA_STREAM)
                : (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertTrue(Outputs.isJpeg(Outputs.read(app, page)));
    }

    @Test
    public void attachedPicturesAreSharedWithThePdf() throws Exception {
        Outputs.installChooser(app);
        QuoteDisplayActivity display = savedQuoteDisplay();
        Intent chooser = Pictures.openChooser(display, R.id.menu_add_picture);
        // A gallery picture named plan.jpg is attached to the quote, and the wait below holds
        // until the store reports the attachment.
        Pictures.pickFromGallery(display, chooser, Pictures.galleryPicture(display, "plan.jpg"), "Plan", R.id.attach_to_quote);
        String id = display.getIntent().getStringExtra(DocumentSteps.DOCUMENT_ID);
        TestServer.waitFor(() -> DocumentSteps.reload(Quote.class, id).hasAttachments(app));

        shadowOf(display).clickMenuItem(R.id.menu_share);
        // With attachments present, share first asks whether to include them, and a yes adds an
        // extra warning after the general one.
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ConfirmShareAttachmentsDialog.class), DialogInterface.BUTTON_POSITIVE);
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ShareDocumentWarningDialog.class), DialogInterface.BUTTON_POSITIVE);
        DocumentDisplayFragment.ShareDocumentAttachmentsWarningDialog warning =
                Screens.dialog(display, DocumentDisplayFragment.ShareDocumentAttachmentsWarningDialog.class);
        ((CompoundButton) warning.getDialog().findViewById(R.id.do_not_show_again)).setChecked(true);
        Screens.click(warning, DialogInterface.BUTTON_POSITIVE);
        Screens.click(Screens.dialog(display, ShareDocumentFormatSelectionDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent send = Screens.nextStarted(display).getParcelableExtra(Intent.EXTRA_INTENT);

        assertFalse(PreferenceHelper.instance().getShowShareAttachmentsWarning(app));
        // Two files go as ACTION_SEND_MULTIPLE, with the PDF first and the picture second.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Parcelable> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(Outputs.isPdf(Outputs.read(app, (Uri) streams.get(0))));
        assertTrue(Outputs.isJpeg(Outputs.read(app, (Uri) streams.get(1))));
    }

    @Test
    public void emailIsSentByTheServerAndComesBackAsEmailed() throws Exception {
        QuoteDisplayActivity display = savedQuoteDisplay();
        shadowOf(display).clickMenuItem(R.id.menu_email);
        FragmentActivity email = Screens.start(Screens.nextStarted(display));
        // The e-mail screen opens with the customer's address filled in.
        assertEquals("ann.output@example.com", ((EditText) email.findViewById(R.id.email)).getText().toString());

        email.findViewById(R.id.submit_button).performClick();
        // After submit the screen shows a sent dialog, and its positive button ends the screen.
        Screens.click(Screens.dialog(email, EmailDocumentActivity.EmailDocumentFragment.ConfirmEmailSentDialog.class), DialogInterface.BUTTON_POSITIVE);

        assertTrue(email.isFinishing());
        // The server recorded a mail for the address, with the subject shown on the screen and the
        // PDF as its attachment.
        JsonObject mail = Outputs.mailTo("ann.output@example.com");
        assertNotNull(mail);
        assertEquals(((EditText) email.findViewById(R.id.subject)).getText().toString(), mail.get("subject").getAsString());
        assertEquals("Quote-1.pdf", mail.get("attachmentName").getAsString());
        assertTrue(Outputs.isPdf(Outputs.attachment(mail)));
        String id = display.getIntent().getStringExtra(DocumentSteps.DOCUMENT_ID);
        // Any sync still running is awaited before a new one is run, so the quote's last-emailed
        // date comes back from the server into the store.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        DatabaseSynchHelper.instance().runSync(app);
        assertNotNull(DocumentSteps.reload(Quote.class, id).getLastEmailedDate());
    }

    @Test
    public void emailToAWrongAddressIsNotSent() {
        QuoteDisplayActivity display = savedQuoteDisplay();
        shadowOf(display).clickMenuItem(R.id.menu_email);
        FragmentActivity email = Screens.start(Screens.nextStarted(display));
        EditText address = email.findViewById(R.id.email);
        // An address with nothing after the @ fails the check.
        address.setText("ann.wrong@");

        email.findViewById(R.id.submit_button).performClick();
        Screens.idle();

        assertEquals(email.getString(R.string.error_invalid_email), String.valueOf(address.getError()));
        assertFalse(email.isFinishing());
        // No mail was recorded for the refused address.
        assertNull(Outputs.mailTo("ann.wrong@"));
    }

    @Test
    public void unnumberedQuoteIsSyncedBeforeTheEmailScreen() {
        Intent intent = DocumentSteps.add(main, ann.getId());
        QuoteDisplayActivity display = Screens.start(intent);
        DocumentSteps.addLine(display, tap.getId(), "1", null);

        shadowOf(display).clickMenuItem(R.id.menu_email);
        // The unnumbered quote must be saved before e-mail; accepting the dialog saves it and then
        // starts the e-mail screen.
        Screens.click(Screens.dialog(display, DocumentDisplayFragment.ConfirmSaveBeforeEmailDialog.class), DialogInterface.BUTTON_POSITIVE);
        Intent email = Screens.nextStarted(display);

        assertEquals(EmailDocumentActivity.class.getName(), email.getComponent().getClassName());
        // The document type travels as an int extra; 0 is returned when it is missing, so an
        // absent extra fails the check rather than passing it.
        assertEquals(1, email.getIntExtra("au.com.welriza.android.documentType", 0));
        // By the time the e-mail screen starts, the quote has a number.
        assertNotNull(DocumentSteps.reload(Quote.class, intent.getStringExtra(DocumentSteps.DOCUMENT_ID)).getNumber());
    }
}
