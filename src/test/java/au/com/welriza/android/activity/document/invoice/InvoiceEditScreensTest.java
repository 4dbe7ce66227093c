/*
 * Tests of the invoice's edit screens. Each test opens one form from the display screen of a saved
 * invoice, changes it and confirms with done. It then checks the reloaded invoice. open and done
 * wrap the shared steps: click a form, start the screen it launches, then press done and wait for
 * that screen to finish. The date tests cover due dates derived from payment terms and due dates
 * picked by hand. Other tests cover the change of customer with its payments and terms, the fixed
 * price and the reference and text fields.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.activity.document.invoice.InvoiceDateEditActivity.InvoiceDateEditFragment;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.PaymentAllocation;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The invoice's edit screens: dates, customer, fixed price and text. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceEditScreensTest extends DocumentTestBase {

    private Customer ann;
    private Invoice invoice;
    private InvoiceDisplayActivity display;

    @Before
    public void savedInvoice() {
        ann = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        invoice = DocumentSteps.newSaved(main, ann.getId(), tap.getId(), "2", Invoice.class);
        display = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));
    }

    private Invoice reload() {
        return DocumentSteps.reload(Invoice.class, invoice.getId());
    }

    /**
     * Clicks a form on the display screen and starts the screen it launches. The display is left
     * in the background.
     */
    private FragmentActivity open(int formId) {
        display.findViewById(formId).performClick();
        return Screens.start(Screens.nextStarted(display));
    }

    private void done(FragmentActivity screen) {
        // Pressing done must finish the edit screen, and the wait ends when it does.
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        TestServer.waitFor(screen::isFinishing);
    }

    /**
     * Returns the day, the zero-based month and the year in the default time zone.
     */
    private static int[] dayMonthYear(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new int[] {c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)};
    }

    @Test
    public void invoiceDateMovesTheDueDateByThePaymentTerms() {
        FragmentActivity dates = open(R.id.document_info_form);
        dates.findViewById(R.id.invoice_date).performClick();
        Screens.pickDate(Screens.dialog(dates, InvoiceDateEditFragment.PickInvoiceDateDialog.class), 2024, Calendar.JANUARY, 10);
        // Picking day 10 moves the shown due date to day 24 of the same month, 14 days on, which
        // the name ties to the payment terms. The date is shown in the test locale's short
        // month/day/year form.
        assertEquals(((TextView) dates.findViewById(R.id.due_date)).getText().toString(), "1/24/24");
        done(dates);

        Invoice changed = reload();
        assertEquals(10, dayMonthYear(changed.getInvoiceDate())[0]);
        int[] due = dayMonthYear(changed.getDueDate());
        assertEquals(24, due[0]);
        assertEquals(Calendar.JANUARY, due[1]);
        assertEquals(2024, due[2]);
        // The due date lies before the day the test runs, so the saved invoice counts as overdue.
        assertEquals(InvoiceStatus.OVERDUE, changed.getStatus());
    }

    @Test
    public void dueDatePickedByHandIsKept() {
        FragmentActivity dates = open(R.id.document_info_form);
        // Sixty days ahead is not the result of the terms, so keeping it shows that a hand-picked
        // due date is not recomputed.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 60);
        dates.findViewById(R.id.due_date).performClick();
        Screens.pickDate(Screens.dialog(dates, InvoiceDateEditFragment.PickDueDateDialog.class),
                later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        done(dates);

        // Only the day and month are compared, not the year.
        assertEquals(later.get(Calendar.DAY_OF_MONTH), dayMonthYear(reload().getDueDate())[0]);
        assertEquals(later.get(Calendar.MONTH), dayMonthYear(reload().getDueDate())[1]);
    }

    @Test
    public void anotherCustomerTakesThePaymentsAndItsOwnTerms() {
        Customer bob = DocumentFixtures.customer(app, "Bob's Bakery", "bob@example.com", null, null);
        // The new customer gets 30-day terms, so the due date must be recomputed when the invoice
        // moves to it.
        bob.setPaymentTerms(30);
        DomainDBEntity.updateOrAdd(app, bob);
        DocumentSteps.pay(display, "50");
        // pay leaves the display screen in the background, so it is brought back before its form
        // is clicked.
        Screens.back(display);

        display.findViewById(R.id.customer_form).performClick();
        Intent customerIntent = Screens.nextStarted(display);
        FragmentActivity customer = Screens.start(customerIntent);
        // The customer edit screen's own customer form opens the selection screen. pick chooses
        // the new customer's row and returns the choice to the edit screen.
        customer.findViewById(R.id.customer_form).performClick();
        Screens.pick(customer, Screens.nextStarted(customer), bob.getId());
        done(customer);

        Invoice changed = reload();
        assertEquals(bob.getId(), changed.getCustomerId());
        assertEquals("bob@example.com", changed.getAddress().getEmail());
        Calendar due = Calendar.getInstance();
        due.setTime(changed.getInvoiceDate());
        due.add(Calendar.DAY_OF_MONTH, 30);
        // The due date must be 30 days after the invoice date, compared by day of year.
        assertEquals(due.get(Calendar.DAY_OF_YEAR), dayOfYear(changed.getDueDate()));
        PaymentAllocation payment = changed.getPaymentAllocations().get(0);
        // The earlier payment of 50 now belongs to the new customer as well.
        assertEquals(bob.getId(), payment.getPayment().getCustomer().getId());
    }

    private static int dayOfYear(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void fixedPriceIsTheInvoiceTotal() {
        FragmentActivity header = open(R.id.document_amounts_form);
        ((EditText) header.findViewById(R.id.fixed_price)).setText("330");
        // A fixed price of 330 shows 30 of GST, so the price splits as 300 plus 30. The amount is
        // formatted in Australian dollars.
        assertEquals("A$30.00", ((TextView) header.findViewById(R.id.gst_amount)).getText().toString());
        done(header);

        Invoice changed = reload();
        assertEquals(0, new BigDecimal("330.00").compareTo(changed.getTotalAmount()));
        // With no payments, the remaining amount equals the new total of 330.
        assertEquals(0, new BigDecimal("330.00").compareTo(changed.getRemainingAmount()));
    }

    @Test
    public void referenceAndTextAreSaved() {
        FragmentActivity text = open(R.id.text_form);
        ((EditText) text.findViewById(R.id.reference)).setText("Order 42");
        ((EditText) text.findViewById(R.id.text)).setText("Thank you");
        done(text);

        assertEquals("Order 42", reload().getReference());
        assertEquals("Thank you", reload().getText());
    }
}
