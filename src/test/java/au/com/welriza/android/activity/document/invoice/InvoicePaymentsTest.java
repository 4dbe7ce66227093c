/*
 * Follows an invoice's payments through the display's payments screens: adding a part payment,
 * refusing a zero amount, deleting a payment, and marking the whole invoice paid from the menu.
 * Setup saves an invoice of two items at 110, which gives 220 to pay, and opens it in the shared
 * display field. Each payment screen is started from the intent its parent launched, and
 * Screens.returnResult hands the finished screen's result back so the list can refresh. Assertions
 * reload the invoice from storage through reload, so they see what was saved rather than the
 * object from setup.
 */
package au.com.welriza.android.activity.document.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.EntityListFragment;
import au.com.welriza.android.activity.MainActivity;
import au.com.welriza.android.activity.document.DocumentFixtures;
import au.com.welriza.android.activity.document.DocumentSteps;
import au.com.welriza.android.activity.document.DocumentTestBase;
import au.com.welriza.android.activity.document.Screens;
import au.com.welriza.android.activity.document.invoice.InvoicePaymentEditActivity.InvoicePaymentEditFragment;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.InvoiceStatus;
import au.com.welriza.android.model.Item;
import au.com.welriza.android.model.Payment;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payments of an invoice: registered, refused, deleted, and the invoice marked fully paid. */
@RunWith(RobolectricTestRunner.class)
public class InvoicePaymentsTest extends DocumentTestBase {

    private Invoice invoice;
    private InvoiceDisplayActivity display;

    @Before
    public void savedInvoice() {
        String customer = DocumentFixtures.customer(app, "Ann's Plumbing", "ann@example.com", null, null).getId();
        Item tap = DocumentFixtures.item(app, "Tap", new BigDecimal("110"), new BigDecimal("10"));
        MainActivity main = DocumentSteps.openList(R.id.left_menu_invoices);
        invoice = DocumentSteps.newSaved(main, customer, tap.getId(), "2", Invoice.class);
        display = Screens.start(DocumentSteps.display(InvoiceDisplayActivity.class, invoice.getId()));
    }

    /**
     * A fresh copy from storage each call; the invoice field itself is never updated after setup.
     */
    private Invoice reload() {
        return DocumentSteps.reload(Invoice.class, invoice.getId());
    }

    @Test
    public void paymentIsOfferedTheRemainingAmountAndMakesTheInvoicePartPaid() {
        shadowOf(display).clickMenuItem(R.id.menu_payments);
        FragmentActivity payments = Screens.start(Screens.nextStarted(display));
        payments.findViewById(R.id.floatingAddButton).performClick();
        Intent paymentIntent = Screens.nextStarted(payments);
        FragmentActivity payment = Screens.start(paymentIntent);
        EditText amount = payment.findViewById(R.id.amount);
        // The new payment is offered the whole remaining amount, 2 × 110 = 220.
        assertEquals("220", amount.getText().toString());

        amount.setText("100");
        shadowOf(payment).clickMenuItem(R.id.menu_done);
        // Saving is asynchronous; the payment screen only finishes once the payment is stored.
        TestServer.waitFor(payment::isFinishing);
        Screens.returnResult(payments, paymentIntent, payment);

        Invoice paid = reload();
        // compareTo is used so the stored scale (100.00 against 100) does not matter; 220 − 100
        // leaves 120 still owed.
        assertEquals(0, new BigDecimal("100.00").compareTo(paid.getPaidAmount()));
        assertEquals(0, new BigDecimal("120.00").compareTo(paid.getRemainingAmount()));
        assertEquals(InvoiceStatus.PART_PAID, paid.getStatus());
        Payment stored = paid.getPaymentAllocations().get(0).getPayment();
        // The payment is recorded against the invoice's own customer.
        assertEquals(invoice.getCustomerId(), stored.getCustomer().getId());
        EntityListFragment list = Screens.content(payments);
        // The payments list only shows the new row after it reloads, so its count is awaited.
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        // After one sync the paid amount must still be 100, so the sync must not lose or double
        // the payment.
        DatabaseSynchHelper.instance().runSync(app);
        assertEquals(0, new BigDecimal("100.00").compareTo(reload().getPaidAmount()));
    }

    @Test
    public void zeroPaymentIsRefused() {
        shadowOf(display).clickMenuItem(R.id.menu_payments);
        FragmentActivity payments = Screens.start(Screens.nextStarted(display));
        payments.findViewById(R.id.floatingAddButton).performClick();
        FragmentActivity payment = Screens.start(Screens.nextStarted(payments));
        EditText amount = payment.findViewById(R.id.amount);
        // A zero amount must be rejected by the done action.
        amount.setText("0");

        shadowOf(payment).clickMenuItem(R.id.menu_done);
        // Lets the done action run before the field's error and the activity state are checked.
        Screens.idle();

        assertEquals(payment.getString(R.string.error_amount_cannot_be_zero), String.valueOf(amount.getError()));
        assertFalse(payment.isFinishing());
        // Nothing was stored, and the screen stays open so the amount can be corrected.
        assertFalse(reload().hasPayments());
    }

    @Test
    public void deletedPaymentLeavesTheInvoiceUnpaid() {
        // Pays 100 and returns the payments list activity, where the payment can be opened again.
        FragmentActivity payments = DocumentSteps.pay(display, "100");
        EntityListFragment list = Screens.content(payments);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ListView rows = list.getListView();
        // Tapping the first row opens that payment for editing, with its amount of 100 shown.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        FragmentActivity payment = Screens.start(Screens.nextStarted(payments));
        assertEquals("100", ((EditText) payment.findViewById(R.id.amount)).getText().toString());

        shadowOf(payment).clickMenuItem(R.id.menu_delete);
        // Deleting needs confirmation; once confirmed the payment screen finishes.
        Screens.click(Screens.dialog(payment, InvoicePaymentEditFragment.ConfirmDeletePaymentDialog.class), DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(payment::isFinishing);

        assertFalse(reload().hasPayments());
        // Without payments the invoice goes back to OPEN, not PART_PAID.
        assertEquals(InvoiceStatus.OPEN, reload().getStatus());
    }

    @Test
    public void markedFullyPaidInvoiceIsPaid() {
        shadowOf(display).clickMenuItem(R.id.menu_mark_as_fully_paid);
        // Marking fully paid stores a payment asynchronously; waiting for it keeps the next reload
        // from seeing the invoice still unpaid.
        TestServer.waitFor(() -> reload().hasPayments());

        Invoice paid = reload();
        assertTrue(paid.getIsFullyPaid());
        assertEquals(InvoiceStatus.PAID, paid.getStatus());
        // The single allocation covers the whole 220.00, so nothing remains.
        assertEquals(0, new BigDecimal("220.00").compareTo(paid.getPaymentAllocations().get(0).getAmount()));
        assertEquals(0, BigDecimal.ZERO.compareTo(paid.getRemainingAmount()));
    }
}
