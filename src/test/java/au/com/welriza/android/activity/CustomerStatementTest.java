/*
 * Tests the customer display screen's statement actions end to end against TestServer. setUp saves
 * a customer and syncs it, so the server knows it and has given it a number. Each test picks a
 * statement menu item, chooses all invoices in the selection dialog and checks what leaves the
 * app. Preview must start an ACTION_VIEW intent for a PDF and delete the cached copy once the
 * viewer returns. Print must hand over a PrintDocumentAdapter that lays out and writes a PDF.
 * Share goes through a warning, a format dialog and the system chooser. E-mail is sent by the
 * server, and the test reads the mail back from the server's outbox folder.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.EditText;
import android.widget.RadioButton;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.dialog.ShareDocumentFormatSelectionDialog;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The customer statement: preview, print and share of the server's PDF, and the e-mail the server sends. */
@RunWith(RobolectricTestRunner.class)
public class CustomerStatementTest {

    private Application app;
    /**
     * Replaced in setUp by the synced copy from the database, so the tests see the number the
     * server assigned.
     */
    private Customer customer;

    @After
    public void tearDown() {
        // Closes the screens and waits for syncs so that neither carries into the next test.
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before login, clearing FileProvider's cache and waiting for leftover syncs.
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
        // System.nanoTime makes the name and the address unique on each run; the server's outbox
        // keeps mails from earlier tests, and mailTo matches by recipient.
        customer = customer(app, "Statement Co " + System.nanoTime(), "Cairns", null, "0422 000 111",
                "accounts" + System.nanoTime() + "@example.com");
        // A sync run directly, not from a screen; it must return OK, or the statement requests
        // below would not find the customer on the server.
        assertEquals(DatabaseSynchHelper.SyncResult.OK, DatabaseSynchHelper.instance().runSync(app, false).getResultCode());
        // The object saved locally has no number; reloading it by id picks up the number the sync
        // wrote.
        customer = (Customer) DomainDBEntity.getEntityForId(app, Customer.class, customer.getId());
        assertTrue("the server has the customer", customer.getNumber() != null && customer.getNumber() > 0);
    }

    private CustomerDisplayActivity open() {
        // ENTITY_ID carries the customer's id to CustomerDisplayActivity.
        return start(CustomerDisplayActivity.class, entity(customer.getId()));
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so a FileProvider uri the app hands out is resolved
        // as a receiving app would resolve it.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static boolean isPdf(byte[] bytes) {
        // Only the five-byte "%PDF-" header is checked; ISO_8859_1 maps each byte to one char, and
        // an array shorter than five bytes gives a shorter string and false, e.g. 3 bytes give 3
        // chars.
        return new String(bytes, 0, Math.min(5, bytes.length), StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    /** Picks "all invoices" in the statement's selection dialog and confirms it. */
    private static void selectAllInvoices(String expectedTitle) {
        // Fails unless a dialog is showing; the title tells which statement action opened it.
        AlertDialog selection = dialog();
        assertEquals(expectedTitle, shadowOf(selection).getTitle().toString());
        ((RadioButton) selection.findViewById(R.id.radio_all_invoices)).setChecked(true);
        // click settles afterwards, so the app's statement request is already under way when this
        // returns.
        click(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void previewOpensTheServersPdfAndDropsItWhenTheViewerReturns() throws Exception {
        CustomerDisplayActivity activity = open();
        // clickMenuItem calls the activity's options item handler directly.
        shadowOf(activity).clickMenuItem(R.id.menu_preview_statement);
        settle();
        selectAllInvoices(app.getString(R.string.title_preview_customer_statement));

        // The PDF arrives from the server on a background thread, so the test peeks until the
        // viewer intent exists before it takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri pdf = view.getData();
        assertTrue(isPdf(read(pdf)));

        // Returning from the viewer triggers the cleanup: the copy sat in the cache folder's
        // shared directory under the uri's last path segment.
        shadowOf(activity).receiveResult(view, Activity.RESULT_OK, null);
        settle();
        assertFalse("the previewed copy is deleted", new File(app.getCacheDir(), "shared/" + pdf.getLastPathSegment()).exists());
    }

    /** The print service: keeps what the app hands it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, because Robolectric creates the shadow itself; the list outlives a test, so the
         * print test clears it first.
         */
        static final List<PrintDocumentAdapter> printed = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Keeps the adapter instead of printing, and returns no PrintJob.
            printed.add(adapter);
            return null;
        }
    }

    @Test
    @Config(shadows = PrintService.class)
    public void printHandsTheStatementPdfToThePrintService() throws Exception {
        // Clears adapters left over from an earlier run of this test.
        PrintService.printed.clear();
        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_print_statement);
        settle();
        selectAllInvoices(app.getString(R.string.title_print_customer_statement));
        // The print request is made only after the statement download, so the test polls until an
        // adapter has arrived.
        waitFor(() -> !PrintService.printed.isEmpty());

        PrintDocumentAdapter adapter = PrintService.printed.get(0);
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Calls onLayout as the print system would, passing null as the old attributes and as the
        // extras; the callback stores the info it is given.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, null);
        // If the layout had not finished by the time onLayout returned, info[0] would still be
        // null here and the test would fail.
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info[0].getContentType());

        // The adapter writes into a temporary file through a read-write descriptor.
        File out = File.createTempFile("printed", ".pdf");
        boolean[] finished = new boolean[1];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // ALL_PAGES asks for the whole document; the try block closes the descriptor right
            // after onWrite, so the write has to end before that, as finished[0] confirms.
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            finished[0] = true;
                        }
                    });
        }
        assertTrue(finished[0]);
        assertTrue(isPdf(Files.readAllBytes(out.toPath())));
        out.delete();
    }

    @Test
    public void shareWarnsThenSharesThePdfWithTheCustomersDetails() throws Exception {
        // Turns the share warning on, so the first positive click below confirms the warning
        // before the invoice selection appears.
        PreferenceHelper.instance().setShowShareDocumentWarning(app, true);
        // a share target on the device, for the app's chooser to resolve
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // Registers a chooser activity with an ACTION_CHOOSER filter, so Robolectric's package
        // manager can resolve the chooser intent the app starts.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, chooses);

        CustomerDisplayActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_share_statement);
        settle();
        // Confirms the share warning.
        click(AlertDialog.BUTTON_POSITIVE);
        selectAllInvoices(app.getString(R.string.title_share_customer_statement));

        // The format dialog is a dialog fragment; it is found by its type among the activity's
        // fragments once the app shows it.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ShareDocumentFormatSelectionDialog));
        // getDialog gives the AlertDialog behind the fragment, so its radio button and positive
        // button can be used directly.
        AlertDialog format = (AlertDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShareDocumentFormatSelectionDialog).findFirst()
                .map(f -> ((ShareDocumentFormatSelectionDialog) f).getDialog()).get();
        ((RadioButton) format.findViewById(R.id.radio_pdf)).setChecked(true);
        format.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The app wraps its ACTION_SEND intent in a chooser; the send intent travels as the
        // chooser's EXTRA_INTENT.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(customer.getAddress().getEmail(), share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The "address" extra holds the customer's second phone number, as given in setUp.
        assertEquals("0422 000 111", share.getStringExtra("address"));
        // EXTRA_STREAM holds a uri that the app exposes; reading it must give a PDF.
        assertTrue(isPdf(read(share.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test
    public void emailStatementIsSentByTheServerToTheCustomer() throws Exception {
        CustomerDisplayActivity display = open();
        shadowOf(display).clickMenuItem(R.id.menu_email_statement);
        settle();
        selectAllInvoices(app.getString(R.string.title_email_customer_statement));
        // The e-mail menu item opens a separate screen instead of sending at once.
        Intent email = shadowOf(display).getNextStartedActivity();
        assertEquals(EmailCustomerStatementActivity.class.getName(), email.getComponent().getClassName());

        // Started with the very intent the display screen produced, so its extras are what the app
        // passed.
        EmailCustomerStatementActivity activity = start(EmailCustomerStatementActivity.class, email);
        // The address field is prefilled with the customer's e-mail.
        assertEquals(customer.getAddress().getEmail(), ((EditText) activity.findViewById(R.id.email)).getText().toString());
        ((EditText) activity.findViewById(R.id.subject)).setText("Your statement");
        shadowOf(activity).clickMenuItem(R.id.menu_send_email);

        // The test server writes each mail it sends as a JSON file in this folder, with the
        // attachment stored next to it under the name given in attachmentFile.
        Path outbox = TestServer.start().getOutbox();
        JsonObject[] mail = new JsonObject[1];
        // The assignment inside the lambda keeps the matched mail for the assertions below.
        waitFor(() -> (mail[0] = mailTo(outbox, customer.getAddress().getEmail())) != null);
        assertEquals("Your statement", mail[0].get("subject").getAsString());
        assertTrue(isPdf(Files.readAllBytes(outbox.resolve(mail[0].get("attachmentFile").getAsString()))));
        // Success is reported by an alert dialog with message_email_sent, which appears only after
        // the server answers, so it is polled for.
        waitFor(() -> {
            AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && app.getString(R.string.message_email_sent).equals(String.valueOf(shadowOf(d).getMessage()));
        });
    }

    @Test
    public void emailStatementRefusesAnInvalidAddress() {
        // Hand-made extras, customerId and invoicesToInclude "OPEN", start the e-mail screen
        // without going through the display screen.
        Intent email = new Intent().putExtra("customerId", customer.getId()).putExtra("invoicesToInclude", "OPEN");
        EmailCustomerStatementActivity activity = start(EmailCustomerStatementActivity.class, email);
        ((EditText) activity.findViewById(R.id.email)).setText("no-at-sign");
        shadowOf(activity).clickMenuItem(R.id.menu_send_email);
        settle();
        // A failed check shows error_invalid_email on the address field itself, not in a dialog.
        assertEquals(app.getString(R.string.error_invalid_email), String.valueOf(((EditText) activity.findViewById(R.id.email)).getError()));
        // No mail addressed to the bad address may reach the outbox.
        assertNull(mailTo(TestServer.start().getOutbox(), "no-at-sign"));
    }

    /**
     * Returns the first .json file in the outbox whose "to" equals the given address, or null if
     * there is none; any read or parse failure fails the test as an AssertionError.
     */
    private static JsonObject mailTo(Path outbox, String to) {
        try (Stream<Path> files = Files.list(outbox)) {
            // The cast turns the stream's iterator into an Iterable so that a plain loop can
            // return from inside it; try-with-resources closes the directory stream.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                JsonObject m = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                // Mails with no "to", or with a JSON null there, are skipped instead of failing in
                // getAsString.
                if (m.has("to") && !m.get("to").isJsonNull() && to.equals(m.get("to").getAsString())) {
                    return m;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
