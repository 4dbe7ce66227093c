/*
 * Opens an invoice's e-invoice screen on Robolectric, as the invoice's menu would, for a company
 * registered on the gateway, and checks that the screen offers the right action for the invoice's
 * state. Each action is run only after its confirmation dialog. A test logs in one or more
 * companies, registers each with a business number and syncs, then builds a customer and an
 * invoice. open starts the status screen of whichever platform the tenant resolves to. A click
 * leads to a confirmation found by dialogOf, whose positive button triggers a gateway call.
 * messageShown waits for the result dialog, and a background wait plus a main-looper idle lets the
 * stored status and the screen catch up before they are asserted.
 */
package au.com.welriza.android.activity.einvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.CompanyScreenSupport;
import au.com.welriza.android.activity.einvoice.peppol.EInvoiceActivityPeppol;
import au.com.welriza.android.activity.einvoice.verifactu.EInvoiceActivityVerifactu;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.gateway.EinvoiceStatus;
import au.com.welriza.android.model.Invoice;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.net.NetworkUtilitiesGateway;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An invoice's e-invoice screen as the invoice's e-invoice menu opens it (by platform), for a
 * company registered on the gateway: send, query and cancel, each after its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class EInvoiceStatusScreensTest {

    private Context context;

    /**
     * Each test gets a fresh app state and a running test server before any company is created.
     */
    @Before
    public void setUp() throws Exception {
        CompanyScreenSupport.newTest();
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    /**
     * Registration must succeed. The sync afterwards brings the server's registration status onto
     * the device, which is what makes EinvoicePlatform.resolve pick the right platform in open.
     */
    private void registered(String businessNumber) {
        EinvoiceTestSupport.businessNumber(context, businessNumber);
        assertFalse(NetworkUtilitiesGateway.instance().platFormRegister(context, Tenant.getTenant(context).getId()).hasErrorMessage());
        EinvoiceTestSupport.sync(context);
    }

    /** The screen the invoice display's e-invoice menu starts for the company's platform. */
    private FragmentActivity open(Invoice invoice) {
        Intent intent = new Intent(context, EinvoicePlatform.resolve(Tenant.getTenant(context)).getStatusClass())
                .putExtra("au.com.welriza.android.activity.einvoiceParentId", invoice.getId())
                .putExtra("themeName", "invoice");
        return (FragmentActivity) CompanyScreenSupport.open(EinvoicePlatform.resolve(Tenant.getTenant(context)).getStatusClass()
                .asSubclass(android.app.Activity.class), intent);
    }

    /**
     * The looper is idled first so that pending fragment transactions are committed. If no
     * fragment of the type is shown, get() throws NoSuchElementException and the test fails.
     */
    private AlertDialog dialogOf(FragmentActivity screen, Class<? extends DialogFragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get()).getDialog();
    }

    /**
     * Waits until a dialog other than the confirmation is the latest one and has a message, since
     * the result dialog appears only after the gateway call returns.
     */
    private String messageShown(AlertDialog before) {
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aPeppolInvoiceIsSentToTheCustomersParticipantAfterConfirming() throws Exception {
        // The first company registers and becomes the receiver; the second login and registration
        // make the sender, under which the invoice is created.
        TestCompany.loggedIn(context);
        registered("71 222 333 444");
        TestCompany.loggedIn(context);
        registered("72 222 333 444");
        // The customer's participant id is the receiver's business number without spaces, and the
        // screen shows it as the participant.
        Customer customer = EinvoiceTestSupport.customer(context, "Receiver Pty Ltd", "71222333444");
        Invoice invoice = EinvoiceTestSupport.invoice(context, customer, "Plumbing", new BigDecimal("100.00"));

        FragmentActivity screen = open(invoice);
        assertTrue(screen instanceof EInvoiceActivityPeppol);
        assertEquals("71222333444", ((TextView) screen.findViewById(R.id.participant_value)).getText().toString());
        Button action = screen.findViewById(R.id.action_button);
        assertEquals(context.getString(R.string.action_send_einvoice), action.getText().toString());

        action.performClick();
        AlertDialog confirm = dialogOf(screen, ConfirmInvoiceSendDialog.class);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(messageShown(confirm).startsWith("The invoice was delivered to"));

        // The send completes in the background; after the background work and the queued UI
        // updates are done, both the stored status and the status text are checked.
        CompanyScreenSupport.waitForBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EinvoiceStatus.SENT, EinvoiceTestSupport.reload(context, invoice.getId()).getEinvoiceStatus());
        assertEquals(EinvoiceStatus.SENT.getTranslatedName(), ((TextView) screen.findViewById(R.id.status_einvoice)).getText().toString());
        // Once the invoice is sent, no further action is offered.
        assertFalse(action.isShown());
    }

    @Test
    public void withoutTheCustomersParticipantIdTheInvoiceCannotBeSent() throws Exception {
        TestCompany.loggedIn(context);
        registered("73 222 333 444");
        Invoice invoice = EinvoiceTestSupport.invoice(context, EinvoiceTestSupport.customer(context, "Walk-in", null),
                "Repair", new BigDecimal("50.00"));

        FragmentActivity screen = open(invoice);
        // Without the customer's participant id the action stays disabled, and the info text asks
        // for Peppol validation.
        assertFalse(screen.findViewById(R.id.action_button).isEnabled());
        assertEquals(context.getString(R.string.action_validate_peppol), ((TextView) screen.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void aPendingSendIsQueriedOnceTheQueryIntervalHasPassed() throws Exception {
        TestCompany.loggedIn(context);
        registered("74 222 333 444");
        Invoice invoice = EinvoiceTestSupport.invoice(context, EinvoiceTestSupport.customer(context, "Walk-in", null),
                "Repair", new BigDecimal("50.00"));
        // The pending state is the device's own until the next sync brings the server's status;
        // the first screen brings the app to the foreground, which syncs, so it is set after that.
        open(invoice);
        // The foreground sync started by the first open is awaited, so that it cannot overwrite
        // the SENDING status written next.
        CompanyScreenSupport.waitForBackgroundWork();
        invoice = EinvoiceTestSupport.reload(context, invoice.getId());
        invoice.setEinvoiceStatus(EinvoiceStatus.SENDING);
        // The status date is set six minutes back, which the test expects to be past the interval
        // after which a pending send may be queried.
        invoice.setEinvoiceStatusDate(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        Invoice.updateOrAdd(context, invoice);

        // Opened again so that the screen reads the changed status and offers a query instead of a
        // send.
        FragmentActivity screen = open(invoice);
        Button action = screen.findViewById(R.id.action_button);
        assertEquals(context.getString(R.string.action_query_einvoice), action.getText().toString());
        action.performClick();
        AlertDialog confirm = dialogOf(screen, ConfirmInvoiceQueryDialog.class);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(messageShown(confirm).startsWith("E-invoice status:"));
    }

    @Test
    public void aVerifactuInvoiceIsRecordedAndCancelledOnlyAfterRetypingItsNumber() throws Exception {
        // A Spanish company in EUR resolves to the VeriFactu status screen.
        EinvoiceTestSupport.logIn(context, EinvoiceTestSupport.createCompany(context, "ES", "EUR", "Europe/Madrid"));
        registered("B12345678");
        Invoice invoice = EinvoiceTestSupport.invoice(context, EinvoiceTestSupport.customer(context, "Cliente SL", null),
                "Reparación", new BigDecimal("80.00"));

        FragmentActivity screen = open(invoice);
        assertTrue(screen instanceof EInvoiceActivityVerifactu);
        Button action = screen.findViewById(R.id.action_button);
        action.performClick();
        AlertDialog send = dialogOf(screen, ConfirmInvoiceSendDialog.class);
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The invoice was recorded with VeriFactu", messageShown(send));
        CompanyScreenSupport.waitForBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the invoice is recorded, the same button offers cancellation.
        assertEquals(context.getString(R.string.action_cancel_einvoice), action.getText().toString());

        action.performClick();
        // Only waits for the dialog to be shown; it is answered after the screen is recreated.
        dialogOf(screen, ConfirmCancelEinvoiceDialog.class);
        // a rotation rebuilds the dialog, which still asks for the invoice's number
        screen = CompanyScreenSupport.recreate(screen);
        AlertDialog cancel = dialogOf(screen, ConfirmCancelEinvoiceDialog.class);
        EditText number = cancel.findViewById(R.id.confirmed_business_number);
        // "0" followed by the number is the same number but is still refused, so the check
        // compares the typed text with the invoice number.
        number.setText("0" + invoice.getNumber());
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.error_invalid_number), String.valueOf(number.getError()));
        number.setText(String.valueOf(invoice.getNumber()));
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The e-invoice is cancelled", messageShown(cancel));
        CompanyScreenSupport.waitForBackgroundWork();
        // The cancelled status reaches the device only through a sync, so the invoice is reloaded
        // after it.
        EinvoiceTestSupport.sync(context);
        assertEquals(EinvoiceStatus.CANCELLED, EinvoiceTestSupport.reload(context, invoice.getId()).getEinvoiceStatus());
    }
}
