/*
 * Exercises the invoice list screen from MainActivity with real saved invoices: creating one and
 * checking its number, customer, due date and status, then narrowing the list by search text and
 * by the paid and unpaid filters. Each test builds its own customers and item, saves invoices
 * through DocumentSteps.newSaved, and returns to the list with Screens.back before counting rows.
 * Row counts are awaited with waitForRows because the list refreshes asynchronously after each
 * change.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.model.Item;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The invoice list: a new invoice from the floating add button, search, and the payment filters. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceListTest extends DocumentTestBase {

    @Test
    public void newInvoiceIsDueAfterTheCustomersPaymentTerms() {
        Customer ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);

        // Quantity "1" of the item; being the first invoice of the company, it gets number 1.
        Invoice invoice = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "1", Invoice.class);

        assertEquals(Long.valueOf(1), invoice.getNumber());
        assertEquals(ann.getId(), invoice.getCustomerId());
        // Expected due date is the invoice date plus 14 days.
        Calendar due = Calendar.getInstance();
        due.setTime(invoice.getInvoiceDate());
        due.add(Calendar.DAY_OF_MONTH, 14);
        Calendar actual = Calendar.getInstance();
        actual.setTime(invoice.getDueDate());
        // Only the day of the year is compared, so the time of day stored in either date cannot
        // make the assertion fail.
        assertEquals(due.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
        assertEquals(InvoiceStatus.OPEN, invoice.getStatus());
        // Leaving the new invoice's screen brings the list back, which must then show the single
        // saved invoice.
        Screens.back(main);
        DocumentSteps.waitForRows(main, 1);
    }

    @Test
    public void searchAndPaymentFiltersNarrowTheList() {
        Customer ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        Customer zed = DocumentFixtures.customer(app, "Zed Roofing", "zed@example.com", null, null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        Invoice annsInvoice = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "1", Invoice.class);
        Invoice zedsInvoice = DocumentSteps.newSaved(main, zed.getId(), tap.getId(), "1", Invoice.class);
        // The second invoice is opened on its own display so it can be marked fully paid, giving
        // one paid and one unpaid invoice to filter.
        InvoiceDisplayActivity zedsDisplay = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, zedsInvoice.getId()));
        shadowOf(zedsDisplay).clickMenuItem(R.id.menu_mark_as_fully_paid);
        // Marking as fully paid finishes asynchronously; the filter checks below rely on the PAID
        // status being stored first.
        TestServer.waitFor(() -> DocumentSteps.reload(Invoice.class, zedsInvoice.getId()).getStatus() == InvoiceStatus.PAID);
        Screens.back(main);
        DocumentSteps.waitForRows(main, 2);

        // Search text matches only the first customer's name, so one row is left and it must be
        // that customer's invoice.
        DocumentSteps.search(main, "Ann");
        DocumentSteps.waitForRows(main, 1);
        assertEquals(annsInvoice.getId(), DocumentSteps.rowId(main, 0));
        // An empty search brings both invoices back before the filters are tried.
        DocumentSteps.search(main, "");
        DocumentSteps.waitForRows(main, 2);

        // The PAID filter keeps only the invoice marked fully paid.
        DocumentSteps.filter(main, InvoiceListFilterItem.PAID.getTranslatedName());
        DocumentSteps.waitForRows(main, 1);
        assertEquals(zedsInvoice.getId(), DocumentSteps.rowId(main, 0));
        // Choosing PAID a second time turns that filter off; if it stayed on alongside UNPAID, no
        // row could be left, yet the test expects one.
        DocumentSteps.filter(main, InvoiceListFilterItem.PAID.getTranslatedName());
        DocumentSteps.filter(main, InvoiceListFilterItem.UNPAID.getTranslatedName());
        DocumentSteps.waitForRows(main, 1);
        // With only UNPAID active, the remaining row is the first customer's open invoice.
        assertEquals(annsInvoice.getId(), DocumentSteps.rowId(main, 0));
    }
}
