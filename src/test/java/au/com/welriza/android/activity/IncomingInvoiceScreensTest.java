/*
 * Registers two real companies on the test server, has one of them send two invoices through the
 * gateway to the other, and then drives the receiver's incoming-invoice list, display screen and
 * filter. The order of setup matters. The receiver logs in and registers first. A second
 * TestCompany.loggedIn makes the supplier current, and it registers, syncs and sends. Finally
 * receiver.logIn switches back, so the screens show the receiver's data. List rows are read from
 * the adapter's cursor, and steps that depend on the server are awaited with TestServer.waitFor.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.einvoice.EinvoiceTestSupport;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.IncomingInvoice;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkUtilitiesGateway;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Incoming invoices: invoices another registered company sent through the gateway, listed with
 * their filter and opened as web page, PDF and XML.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingInvoiceScreensTest {

    /**
     * The fields below are filled in setup. The two invoices are kept so their numbers can be
     * compared with the rows shown.
     */
    private Context context;
    private TestCompany receiver;
    private Invoice sentToday;
    private Invoice sentLongAgo;

    /** The receiver and a supplier register; the supplier sends two invoices, one long overdue. */
    @Before
    public void twoInvoicesArrive() throws Exception {
        CompanyScreenSupport.newTest();
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        NetworkUtilitiesGateway gateway = NetworkUtilitiesGateway.instance();
        receiver = TestCompany.loggedIn(context);
        // The business number is stored on the receiver before it registers on the platform.
        String receiverNumber = number("81");
        EinvoiceTestSupport.businessNumber(context, receiverNumber);
        // Registration must return no error message; otherwise setup fails here.
        assertFalse(gateway.platFormRegister(context, Tenant.getTenant(context).getId()).hasErrorMessage());

        // The result of this second login is not kept; it only makes the supplier the current
        // company for the steps that follow.
        TestCompany.loggedIn(context);
        EinvoiceTestSupport.businessNumber(context, number("82"));
        assertFalse(gateway.platFormRegister(context, Tenant.getTenant(context).getId()).hasErrorMessage());
        // The supplier syncs after registering and before its customer and invoices are created.
        EinvoiceTestSupport.sync(context);
        // The customer's business number is the receiver's number with its spaces removed, for
        // example "81 123 456 789" becomes "81123456789".
        Customer customer = EinvoiceTestSupport.customer(context, "Receiver Pty Ltd", receiverNumber.replace(" ", ""));
        sentToday = EinvoiceTestSupport.invoice(context, customer, "Plumbing", new BigDecimal("100.00"));
        // The second invoice is dated 60 days back: 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms.
        // That is more than an int can hold, so the leading 60L keeps the product a long.
        sentLongAgo = EinvoiceTestSupport.invoice(context, customer, "Gutters", new BigDecimal("40.00"),
                new Date(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000));
        // Both invoices are sent from the supplier's tenant, and any error fails setup.
        for (Invoice invoice : new Invoice[] {sentToday, sentLongAgo}) {
            assertFalse(gateway.sendInvoice(context, Tenant.getTenant(context).getId(), invoice.getId()).hasErrorMessage());
        }
        // Switches the session back to the receiver, whose screens the tests use.
        receiver.logIn(context);
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    /** A business number of its own for each company of each test. */
    private static String number(String prefix) {
        // nanoTime modulo 10^9 gives up to nine digits, %09d pads them with zeros, and the regex
        // splits them into groups of three. For example, prefix "81" with remainder 12345 gives
        // "81 000 012 345".
        return prefix + " " + String.format("%09d", System.nanoTime() % 1000000000L).replaceAll("(\\d{3})(\\d{3})(\\d{3})", "$1 $2 $3");
    }

    /**
     * Opens the incoming-invoice list the way a menu click would, idles the looper so the fragment
     * is attached, and returns the standard android.R.id.list view.
     */
    private ListView incomingList(MainActivity main) {
        main.onClick(main.findViewById(R.id.left_menu_incoming_invoices));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof WorkWithIncomingInvoiceFragment);
        return main.findViewById(android.R.id.list);
    }

    /**
     * Waits until the adapter holds exactly the expected number of rows and returns that number.
     */
    private int rows(ListView list, int expected) {
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
        return expected;
    }

    /**
     * Each row item is a Cursor; the number is read from its invoiceNumber column, which throws if
     * the column is absent.
     */
    private String number(ListView list, int row) {
        Cursor c = (Cursor) list.getAdapter().getItem(row);
        return c.getString(c.getColumnIndexOrThrow("invoiceNumber"));
    }

    @Test
    public void anIncomingInvoiceIsOpenedFromTheListAndItsDocumentsFetched() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = incomingList(main);
        rows(list, 2);
        // The test expects the invoice sent today in the first row.
        assertEquals(String.valueOf(sentToday.getNumber()), number(list, 0));

        // The click passes the adapter's own view and item id for row 0, as a real tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(IncomingInvoiceDisplayActivity.class.getName(), open.getComponent().getClassName());
        FragmentActivity display = Robolectric.buildActivity(IncomingInvoiceDisplayActivity.class, open).setup().get();
        assertEquals(String.valueOf(sentToday.getNumber()), ((TextView) display.findViewById(R.id.invoice_number)).getText().toString());
        assertTrue(((TextView) display.findViewById(R.id.supplier)).getText().length() > 0);
        String id = open.getStringExtra("au.com.welriza.android.entityId");
        // Opening the invoice must mark it as handled in the local database.
        assertTrue(((IncomingInvoice) DomainDBEntity.getEntityForId(context, IncomingInvoice.class, id)).getHandled());

        shadowOf(display).clickMenuItem(R.id.menu_view_pdf);
        Intent pdf = CompanyScreenSupport.startedBy(display);
        assertEquals("application/pdf", pdf.getType());
        assertTrue(CompanyScreenSupport.pdfText(context, pdf).contains(String.valueOf(sentToday.getNumber())));
        // Each viewer is answered with RESULT_OK before the next menu item is used.
        shadowOf(display).receiveResult(pdf, Activity.RESULT_OK, null);

        shadowOf(display).clickMenuItem(R.id.menu_preview);
        Intent html = CompanyScreenSupport.startedBy(display);
        assertEquals(ViewHtmlActivity.class.getName(), html.getComponent().getClassName());
        // The preview URI is read through the content resolver, and the page must be a full HTML
        // document holding the line item and the AUD total.
        String page = new String(context.getContentResolver().openInputStream(
                android.net.Uri.parse(html.getStringExtra(ViewHtmlActivity.URI))).readAllBytes());
        assertTrue(page, page.contains(String.valueOf(sentToday.getNumber())));
        assertTrue(page, page.startsWith("<!DOCTYPE html>") && page.contains("<td>Plumbing</td>")
                && page.contains("<td>Total AUD</td><td>100.00</td>"));
        shadowOf(display).receiveResult(html, Activity.RESULT_OK, null);

        // The XML is saved to the public Downloads directory, so external storage is first
        // reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(display).clickMenuItem(R.id.menu_download_xml);
        // Saving is done when the latest dialog shows the downloaded message; the wait checks its
        // text and not only that a dialog exists.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context.getString(R.string.message_incoming_invoice_xml_downloaded)
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file must be saved, and it must contain a CrossIndustryInvoice document.
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("CrossIndustryInvoice"));
    }

    @Test
    public void theOverdueFilterListsOnlyTheOverdueInvoice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = incomingList(main);
        rows(list, 2);

        main.findViewById(R.id.filter_form).performClick();
        Intent filterIntent = shadowOf(main).getNextStartedActivity();
        FragmentActivity filter = Robolectric.buildActivity(FilterListActivity.class, filterIntent).setup().get();
        ListView items = filter.findViewById(android.R.id.list);
        TestServer.waitFor(() -> items.getAdapter() != null);
        // The filter list's rows follow the enum order, so OVERDUE's ordinal is also its row
        // position.
        int overdue = IncomingInvoiceListFilterItem.OVERDUE.ordinal();
        items.performItemClick(items.getAdapter().getView(overdue, null, items), overdue, overdue);
        filter.findViewById(R.id.ok_button).performClick();
        // Robolectric does not carry a result from one separately built activity to another, so
        // the filter's result code and intent are passed to main by hand.
        shadowOf(main).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        // After filtering, only the invoice dated 60 days back must remain.
        rows(list, 1);
        assertEquals(String.valueOf(sentLongAgo.getNumber()), number(list, 0));
        // The filter line under the list must name the chosen filter in its translated form.
        assertTrue(((TextView) main.findViewById(R.id.filter_text)).getText().toString()
                .contains(IncomingInvoiceListFilterItem.OVERDUE.getTranslatedName()));
    }
}
