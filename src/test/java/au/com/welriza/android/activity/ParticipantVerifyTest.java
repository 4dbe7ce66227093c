/*
 * Robolectric tests for checking a customer's e-invoice participant id against the gateway. Setup
 * registers one company on the gateway under a business number made unique for the run, then logs
 * in again as a separate company that uses it as a customer. The tests then check that a known id
 * is verified and saved on the Customer, that an unknown id only gets a field error, and that the
 * create screen looks an id up from a GST number and returns it in its result intent.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.CustomerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyActivity;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyCreateActivity;
import au.com.welriza.android.activity.einvoice.ParticipantVerifyFragment;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesGateway;
import au.com.welriza.android.service.DatabaseSynchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Checking a customer's e-invoice participant id with the gateway (the stand-in's registered companies). */
@RunWith(RobolectricTestRunner.class)
public class ParticipantVerifyTest {

    /**
     * Set again in setUp for every test.
     */
    private Application app;
    /** The registered company's number, e.g. "51 824 753 556": one of its own for every test. */
    private String businessNumber;
    /**
     * The 11 digits of businessNumber with no spaces. This is the value the screens are expected
     * to store or hand back.
     */
    private String participantId;

    @After
    public void tearDown() {
        closeAll();
    }

    /** A second company, registered on the gateway with its business number; then our own company. */
    @Before
    public void setUp() throws Exception {
        freshDevice();
        app = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(app);
        // The tenant of the company just logged in, which becomes the registered receiver.
        Tenant receiver = Tenant.getTenant(app);
        // floorMod keeps the offset between 0 and 89999999998, so the id always has 11 digits,
        // from 10000000000 up to 99999999998. Deriving it from nanoTime gives each run its own
        // number on the shared server.
        participantId = String.valueOf(10000000000L + Math.floorMod(System.nanoTime(), 89999999999L));
        // Splits the 11 digits into groups of 2-3-3-3 with spaces, for example "10000000000"
        // becomes "10 000 000 000".
        businessNumber = participantId.substring(0, 2) + " " + participantId.substring(2, 5) + " " + participantId.substring(5, 8) + " " + participantId.substring(8);
        receiver.setBusinessNumber(businessNumber);
        DomainDBEntity.updateOrAdd(app, receiver);
        // The changed business number has to be synced up before the gateway registration, which
        // takes only the tenant's id.
        assertEquals(DatabaseSynchHelper.SyncResult.OK, DatabaseSynchHelper.instance().runSync(app, false).getResultCode());
        NetworkResult registered = NetworkUtilitiesGateway.instance().platFormRegister(app, receiver.getId());
        // The server's message text is used as the failure text, so a failed registration explains
        // why.
        assertFalse(String.valueOf(registered.getMessageText()), registered.hasErrorMessage());

        // Logs in as a second company, so that the registered receiver is another company and not
        // this one.
        TestCompany.loggedIn(app);
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void aKnownIdIsVerifiedAndStoredOnTheCustomer() {
        Customer customer = customer(app, "Receiver Customer", "Perth", null, null, null);
        Intent intent = new Intent()
                .putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_TYPE, Customer.class.getName())
                .putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_ID, customer.getId());
        ParticipantVerifyActivity activity = start(ParticipantVerifyActivity.class, intent);
        // startsWith allows for more text after the customer's name in the label.
        assertTrue(((TextView) activity.findViewById(R.id.customer_label)).getText().toString().startsWith("Receiver Customer"));

        ((EditText) activity.findViewById(R.id.participant_id)).setText("0151:" + businessNumber);
        activity.findViewById(R.id.action_button).performClick();
        // Verification runs in the background, so the test polls the stored customer until its id
        // equals the bare 11 digits.
        waitFor(() -> participantId.equals(((Customer) DomainDBEntity.getEntityForId(app, Customer.class, customer.getId())).getPeppolId()));
        // The field is rewritten to the verified id in the same bare form.
        assertEquals(participantId, ((EditText) activity.findViewById(R.id.participant_id)).getText().toString());
    }

    @Test
    public void anUnknownIdIsMarkedAndNotStored() {
        Customer customer = customer(app, "Nobody", "Perth", null, null, null);
        Intent intent = new Intent()
                .putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_TYPE, Customer.class.getName())
                .putExtra(ParticipantVerifyFragment.PARTICIPANT_PARENT_ID, customer.getId());
        ParticipantVerifyActivity activity = start(ParticipantVerifyActivity.class, intent);
        EditText id = activity.findViewById(R.id.participant_id);
        id.setText("0151:99999999999");
        activity.findViewById(R.id.action_button).performClick();
        // The error is set asynchronously after the lookup, so the test waits for it before
        // reading its text.
        waitFor(() -> id.getError() != null);
        assertTrue(id.getError().toString().contains("No registered participant"));
        // A failed lookup must leave the customer's stored id unset.
        assertNull(((Customer) DomainDBEntity.getEntityForId(app, Customer.class, customer.getId())).getPeppolId());
    }

    @Test
    public void aNewCustomersIdIsVerifiedAndHandedBack() {
        Intent intent = new Intent()
                .putExtra("au.com.welriza.android.activity.einvoiceCustomerName", "Brand New")
                .putExtra("au.com.welriza.android.activity.einvoiceCustomerGST", businessNumber)
                .putExtra("au.com.welriza.android.activity.einvoiceCustomerPeppol", "");
        // The create screen works from the name, GST and id extras alone, with no stored customer.
        ParticipantVerifyCreateActivity activity = start(ParticipantVerifyCreateActivity.class, intent);
        assertEquals("Brand New", ((TextView) activity.findViewById(R.id.customer_label)).getText().toString());

        // an empty id is looked up by the customer's GST number
        activity.findViewById(R.id.action_button).performClick();
        EditText id = activity.findViewById(R.id.participant_id);
        waitFor(() -> participantId.equals(id.getText().toString()));

        // Leaving with the home button returns RESULT_OK, and the found id comes back in the
        // "peppolid" extra.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(participantId, shadowOf(activity).getResultIntent().getStringExtra("peppolid"));
    }
}
