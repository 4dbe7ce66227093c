/*
 * Tests the customer's own lists of invoices, quotes and payments. Each list must show only rows
 * that belong to the customer id passed in the intent, and tapping a row must start the right
 * screen with the right ids. setUp logs in a test company and stores two customers; documents made
 * for the second customer must never appear in the first customer's lists. Each test stores its
 * documents the way the app's own create flows do, starts a list activity with forCustomer's
 * extras, waits in rowsOf for the expected row count, then taps with clickRow and reads the next
 * started intent.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.activity.document.invoice.InvoiceDisplayActivity;
import au.com.welriza.android.activity.document.invoice.InvoicePaymentEditActivity;
import au.com.welriza.android.activity.document.quote.QuoteDisplayActivity;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.model.PaymentAllocation;
import au.com.welriza.android.model.PaymentStatus;
import au.com.welriza.android.model.PaymentType;
import au.com.welriza.android.model.Quote;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customer's own lists of quotes, invoices and payments. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDocumentListsTest {

    private Application app;
    /**
     * The customer whose lists are opened; forCustomer always puts this customer's id in the
     * intent.
     */
    private Customer customer;
    /**
     * Owns decoy documents, so a list that did not filter by customer would show more rows than
     * rowsOf waits for.
     */
    private Customer other;

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so a test's leftover state does not reach the
        // next test.
        closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // freshDevice runs before the application is fetched and the company logged in, so the
        // login and both customers are made on the state it sets up.
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
        // The customer helper takes the app, a name, a city and three further values, all null
        // here.
        customer = customer(app, "Listed Pty", "Geelong", null, null, null);
        other = customer(app, "Someone Else", "Ballarat", null, null, null);
    }

    /** An invoice for the customer, made as the customer screen's "create invoice" makes one. */
    private Invoice invoice(Customer c, String reference) {
        Invoice invoice = new Invoice();
        invoice.setCustomer(c);
        // updateAddress runs before getAddress is read, so the address stored below is the one it
        // set on the invoice.
        invoice.updateAddress();
        invoice.initializeTax(null);
        invoice.setReference(reference);
        // The address is stored before the invoice that refers to it, in the same order the create
        // flow uses.
        DomainDBEntity.updateOrAdd(app, invoice.getAddress());
        DomainDBEntity.updateOrAdd(app, invoice);
        return invoice;
    }

    /**
     * Builds and stores a quote in the same steps as invoice, except that a quote gets no
     * reference.
     */
    private Quote quote(Customer c) {
        Quote quote = new Quote();
        quote.setCustomer(c);
        quote.updateAddress();
        quote.initializeTax(null);
        DomainDBEntity.updateOrAdd(app, quote.getAddress());
        DomainDBEntity.updateOrAdd(app, quote);
        return quote;
    }

    /**
     * Only the prefix changes from screen to screen, for example "CustomerInvoiceList_" for the
     * invoice list; the customer id is always that of the fixture customer.
     */
    private Intent forCustomer(String prefix) {
        return new Intent().putExtra("au.com.welriza.android.activity.customerId", customer.getId())
                .putExtra("au.com.welriza.android.activity.listFilterPrefix", prefix);
    }

    /**
     * Returns the list only once it exists and holds exactly count rows, so the wait is also the
     * row-count assertion; a list that never reaches count leaves the test stuck in waitFor.
     */
    private static ListView rowsOf(EntityListFragment list, int count) {
        waitFor(() -> list.getListView() != null && list.getListView().getCount() == count);
        return list.getListView();
    }

    private static void clickRow(EntityListFragment list, int position) {
        // Input prevention on the fragment is switched off before the click; the click then uses
        // position as both the row's position and its id.
        list.setPreventInput(false);
        list.getListView().performItemClick(list.getListView().getChildAt(position), position, position);
        // settle runs after the click so that whatever the click starts has happened before the
        // caller reads getNextStartedActivity.
        settle();
    }

    @Test
    public void invoiceListShowsOnlyThisCustomersInvoices() {
        Invoice mine = invoice(customer, "Mine");
        // With one invoice for each customer, an expected count of 1 proves the other customer's
        // invoice is left out.
        invoice(other, "Not mine");
        CustomerInvoiceListActivity activity = start(CustomerInvoiceListActivity.class, forCustomer("CustomerInvoiceList_"));
        EntityListFragment list = content(activity);
        rowsOf(list, 1);

        clickRow(list, 0);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvoiceDisplayActivity.class.getName(), display.getComponent().getClassName());
        // The display screen gets the document's id under the documentId key, not under ENTITY_ID.
        assertEquals(mine.getId(), display.getStringExtra("au.com.welriza.android.documentId"));
    }

    @Test
    public void quoteListShowsOnlyThisCustomersQuotes() {
        Quote mine = quote(customer);
        // Two decoy quotes against one of the customer's own; an unfiltered list would hold 3
        // rows, not 1.
        quote(other);
        quote(other);
        CustomerQuoteListActivity activity = start(CustomerQuoteListActivity.class, forCustomer("CustomerQuoteList_"));
        EntityListFragment list = content(activity);
        rowsOf(list, 1);

        clickRow(list, 0);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuoteDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(mine.getId(), display.getStringExtra("au.com.welriza.android.documentId"));
    }

    @Test
    public void paymentListShowsThePaymentsAndOpensTheirInvoicePayment() {
        Invoice invoice = invoice(customer, "Roof repair");
        // a payment as the invoice's payment screen records one
        Payment payment = new Payment();
        payment.setPaymentType(PaymentType.MANUAL);
        payment.setPaymentStatus(PaymentStatus.CONFIRMED);
        payment.setCustomer(customer);
        payment.setAmount(new BigDecimal("150.00"));
        payment.setPaymentDate(new Date());
        payment.setComment("cash");
        DomainDBEntity.updateOrAdd(app, payment);
        PaymentAllocation allocation = new PaymentAllocation();
        allocation.setPayment(payment);
        allocation.setInvoice(invoice);
        allocation.setAmount(new BigDecimal("150.00"));
        DomainDBEntity.updateOrAdd(app, allocation);

        CustomerPaymentsListActivity activity = start(CustomerPaymentsListActivity.class, forCustomer("CustomerPaymentsList_"));
        EntityListFragment list = content(activity);
        ListView rows = rowsOf(list, 1);
        // getView with a null convertView builds a new row from the adapter, so the row's fields
        // can be read without relying on which children the ListView has laid out.
        View row = list.getAdapter().getView(0, null, rows);
        // Only "150" is checked, so the test passes whatever currency symbol or decimal format the
        // row uses.
        assertTrue(((TextView) row.findViewById(R.id.amount)).getText().toString().contains("150"));
        assertEquals("cash", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        // invoice_comment shows the allocated invoice's reference ("Roof repair"), not the
        // payment's own comment.
        assertEquals("Roof repair", ((TextView) row.findViewById(R.id.invoice_comment)).getText().toString());

        clickRow(list, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvoicePaymentEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is keyed on the allocation, not on the payment: ENTITY_ID holds the
        // allocation's id and documentId holds the invoice's id.
        assertEquals(allocation.getId(), edit.getStringExtra(ENTITY_ID));
        assertEquals(invoice.getId(), edit.getStringExtra("au.com.welriza.android.documentId"));
    }
}
