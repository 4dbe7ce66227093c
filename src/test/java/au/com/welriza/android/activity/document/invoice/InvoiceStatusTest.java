/*
 * Checks how a stored invoice's status follows from its payments, due date and closed flag, and
 * how the due date follows from payment terms. Invoices, lines, payments and allocations are
 * written straight into storage with DomainDBEntity.updateOrAdd instead of through screens, and
 * the status is read back from a freshly loaded invoice. Setup gives the customer payment terms of
 * 7 days, which the due date test then clears to fall back on the company's terms.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceDetail;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.model.PaymentAllocation;
import au.com.welriza.android.model.PaymentStatus;
import au.com.welriza.android.model.PaymentType;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An invoice's status from its payments and due date, and the due date from the payment terms. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceStatusTest extends DocumentTestBase {

    /**
     * Milliseconds in one day, used to put due dates whole days before or after now.
     */
    private static final long DAY = 86400000L;

    private Customer customer;
    private Item tap;

    @Before
    public void customerAndItem() {
        customer = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null);
        // Terms of 7 days are saved, so the due date test sees them on the stored customer.
        customer.setPaymentTerms(7);
        DomainDBEntity.updateOrAdd(app, customer);
        tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
    }

    /** An invoice of 220.00 due in the given number of days (negative: overdue). */
    private Invoice invoice(int dueInDays) {
        Invoice invoice = new Invoice();
        invoice.setCustomer(customer);
        // Address and tax are set up on the invoice before it is stored, and the address is stored
        // before the invoice that refers to it.
        invoice.updateAddress();
        invoice.initializeTax(null);
        invoice.setInvoiceDate(new Date());
        // The int day count times the long DAY is a long product; with −1 the due date is one day
        // ago, so the invoice is overdue.
        invoice.setDueDate(new Date(System.currentTimeMillis() + dueInDays * DAY));
        DomainDBEntity.updateOrAdd(app, invoice.getAddress());
        DomainDBEntity.updateOrAdd(app, invoice);
        InvoiceDetail line = new InvoiceDetail();
        line.setInvoice(invoice);
        line.setItem(tap);
        line.setQuantity(new BigDecimal("2"));
        line.setPrice(new BigDecimal("110"));
        line.setCreationDate(new Date());
        // The line is stored after the invoice so it can refer to it; two at 110 gives the 220.00
        // total used by every test here.
        DomainDBEntity.updateOrAdd(app, line, false);
        return invoice;
    }

    /**
     * Stores a confirmed manual payment for the amount and an allocation of the same amount to the
     * invoice; several calls add up on one invoice.
     */
    private void pay(Invoice invoice, String amount) {
        Payment payment = new Payment();
        payment.setPaymentType(PaymentType.MANUAL);
        payment.setPaymentStatus(PaymentStatus.CONFIRMED);
        payment.setPaymentDate(new Date());
        payment.setCustomer(customer);
        payment.setAmount(new BigDecimal(amount));
        DomainDBEntity.updateOrAdd(app, payment);
        PaymentAllocation allocation = new PaymentAllocation();
        allocation.setPayment(payment);
        allocation.setInvoice(invoice);
        allocation.setAmount(new BigDecimal(amount));
        DomainDBEntity.updateOrAdd(app, allocation);
    }

    private InvoiceStatus status(Invoice invoice) {
        // Loads the invoice again by id, so the status reflects the payments stored after it was
        // built.
        return ((Invoice) DomainDBEntity.getEntityForId(app, Invoice.class, invoice.getId())).getStatus();
    }

    @Test
    public void statusFollowsPaymentsAndDueDate() {
        Invoice open = invoice(7);
        assertEquals(InvoiceStatus.OPEN, status(open));
        // 100 of 220 paid, and not yet due, gives PART_PAID.
        pay(open, "100");
        assertEquals(InvoiceStatus.PART_PAID, status(open));

        Invoice late = invoice(-1);
        assertEquals(InvoiceStatus.OVERDUE, status(late));
        // Due yesterday and 100 paid gives PART_PAID_OVERDUE; a further 120 makes 220, and the
        // invoice is PAID.
        pay(late, "100");
        assertEquals(InvoiceStatus.PART_PAID_OVERDUE, status(late));
        pay(late, "120");
        assertEquals(InvoiceStatus.PAID, status(late));

        Invoice closed = invoice(7);
        closed.setIsClosed(true);
        DomainDBEntity.updateOrAdd(app, closed);
        // Closed wins over the unpaid 220 and the future due date.
        assertEquals(InvoiceStatus.CLOSED, status(closed));

        Invoice overpaid = invoice(7);
        pay(overpaid, "250");
        // 250 paid against 220 is more than owed, which gives IN_CREDIT.
        assertEquals(InvoiceStatus.IN_CREDIT, status(overpaid));
    }

    @Test
    public void lessThanFiveCentsLeftCountsAsPaid() {
        Invoice almost = invoice(-1);
        // 220 − 219.96 leaves 0.04, under five cents, so the remaining amount reads as zero and
        // the invoice counts as fully paid.
        pay(almost, "219.96");
        Invoice reloaded = (Invoice) DomainDBEntity.getEntityForId(app, Invoice.class, almost.getId());
        assertEquals(0, BigDecimal.ZERO.compareTo(reloaded.getRemainingAmount()));
        assertTrue(reloaded.getIsFullyPaid());
        assertEquals(InvoiceStatus.PAID, reloaded.getStatus());

        Invoice short5 = invoice(-1);
        // 219.95 leaves exactly 0.05, which is not under five cents, so the overdue invoice is
        // only part paid.
        pay(short5, "219.95");
        assertEquals(InvoiceStatus.PART_PAID_OVERDUE, status(short5));
    }

    @Test
    public void dueDateComesFromTheCustomersTermsElseTheCompanysDefault() {
        Calendar invoiceDate = Calendar.getInstance();
        // The invoice date falls in a leap-year February, so counting days crosses its 29th.
        invoiceDate.set(2024, Calendar.FEBRUARY, 25, 12, 0, 0);
        Invoice invoice = new Invoice();
        invoice.setCustomer(customer);
        Calendar due = Calendar.getInstance();
        // With 7 days of terms, four days reach the end of February and three more give the 3rd of
        // March.
        due.setTime(invoice.calculateDueDateFrom(invoiceDate.getTime()));
        assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
        assertEquals(3, due.get(Calendar.DAY_OF_MONTH));

        customer.setPaymentTerms(null);
        DomainDBEntity.updateOrAdd(app, customer);
        invoice.setCustomer(customer);
        // The customer's terms are cleared and stored, so the company's terms apply to the same
        // invoice date.
        due.setTime(invoice.calculateDueDateFrom(invoiceDate.getTime()));
        // the company's invoices are due in 14 days
        assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
        assertEquals(10, due.get(Calendar.DAY_OF_MONTH));
    }
}
