/*
 * Drives the e-invoice registration screen under Robolectric for a logged-in company in three
 * states. Each test first saves and syncs the business number through EinvoiceTestSupport, or
 * registers the company, and only then opens the screen. It reads the action button's label to
 * learn which branch the screen chose, then clicks the button and checks the intent it starts or
 * the dialog it shows. CompanyScreenSupport.newTest runs before the login and endTest runs after
 * every test.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.CompanyInfoEditActivity;
import au.com.welriza.android.activity.CompanyScreenSupport;
import au.com.welriza.android.activity.PurchaseProductActivity;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.PlatformStatus;
import au.com.welriza.android.net.NetworkUtilitiesGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The e-invoice registration screen: a company without a paid subscription is led to edit its
 * business number or to buy one, never to register; a registered company cancels after retyping
 * its number and sees the gateway's events.
 */
@RunWith(RobolectricTestRunner.class)
public class EinvoiceRegisterScreenTest {

    /**
     * Application context, set before each test; it also resolves the string resources the
     * assertions compare against.
     */
    private Context context;

    @Before
    public void logIn() throws Exception {
        // The order is newTest, then the context, then the login; the tests' later
        // Tenant.getTenant lookups read the company this login sets up.
        CompanyScreenSupport.newTest();
        context = RuntimeEnvironment.getApplication();
        TestCompany.loggedIn(context);
    }

    @After
    public void endTest() throws Exception {
        CompanyScreenSupport.endTest();
    }

    /**
     * Builds a new registration screen on every call, so each test opens it only after it has
     * changed the company.
     */
    private FragmentActivity open() {
        return CompanyScreenSupport.open(EinvoiceRegisterActivity.class, new Intent(context, EinvoiceRegisterActivity.class));
    }

    @Test
    public void withoutABusinessNumberTheCompanyIsAskedToEditItsDetails() {
        // No business number has been saved, so the button offers the company edit screen. The
        // started intent must carry the tenant's id under the entityId extra.
        FragmentActivity register = open();
        Button action = register.findViewById(R.id.action_button);
        assertEquals(context.getString(R.string.title_edit_company), action.getText().toString());

        action.performClick();
        Intent edit = shadowOf(register).getNextStartedActivity();
        assertEquals(CompanyInfoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Tenant.getTenant(context).getId(), edit.getStringExtra("au.com.welriza.android.entityId"));
    }

    @Test
    public void withoutAPaidSubscriptionTheCompanyIsSentToBuyOneAndCannotRegister() {
        // With a business number saved but no paid subscription, the button becomes a link to
        // purchase. The info text then states that a subscription is needed.
        EinvoiceTestSupport.businessNumber(context, "51 824 753 556");
        FragmentActivity register = open();
        Button action = register.findViewById(R.id.action_button);
        assertEquals(context.getString(R.string.title_activity_purchase), action.getText().toString());
        assertEquals(context.getString(R.string.registration_subscription_required_info_peppol),
                ((TextView) register.findViewById(R.id.info_text)).getText().toString());

        action.performClick();
        Intent purchase = shadowOf(register).getNextStartedActivity();
        assertEquals(PurchaseProductActivity.class.getName(), purchase.getComponent().getClassName());
        // Idling the main looper lets posted work finish before the status is read, so any
        // registration this click had started would show here.
        shadowOf(Looper.getMainLooper()).idle();
        // A null status counts as NOT_REGISTERED, so the assertion fails only when some other
        // status has been stored.
        assertEquals(PlatformStatus.NOT_REGISTERED, Tenant.getTenant(context).getEinvoiceRegistrationStatus() == null
                ? PlatformStatus.NOT_REGISTERED : Tenant.getTenant(context).getEinvoiceRegistrationStatus());
    }

    @Test
    public void aRegisteredCompanyCancelsOnlyAfterRetypingItsNumberAndSeesTheEvents() throws Exception {
        // With this number saved, the gateway's register call must return no error message. The
        // sync that follows brings the new status into the local tenant before the screen opens.
        EinvoiceTestSupport.businessNumber(context, "61 824 753 556");
        assertFalse(NetworkUtilitiesGateway.instance().platFormRegister(context, Tenant.getTenant(context).getId()).hasErrorMessage());
        EinvoiceTestSupport.sync(context);

        FragmentActivity register = open();
        // The status label joins the translated REGISTERED name with the send-and-receive label in
        // parentheses.
        assertEquals(PlatformStatus.REGISTERED.getTranslatedName() + " (" + context.getString(R.string.lbl_send_and_receive) + ")",
                ((TextView) register.findViewById(R.id.status_reqistration)).getText().toString());
        assertTrue(register.findViewById(R.id.notes_form).isShown());
        // The notes form opens the event list with note type "PR". The list built from that intent
        // is polled until its adapter holds exactly one event.
        register.findViewById(R.id.notes_form).performClick();
        Intent events = shadowOf(register).getNextStartedActivity();
        assertEquals("PR", events.getStringExtra("au.com.welriza.android.activity.noteType"));
        FragmentActivity eventList = Robolectric.buildActivity(EventListActivity.class, events).setup().get();
        ListView list = eventList.findViewById(android.R.id.list);
        TestServer.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // For a registered company the action becomes cancellation, which first shows the
        // confirmation dialog fragment looked up below.
        Button action = register.findViewById(R.id.action_button);
        assertEquals(context.getString(R.string.action_cancel_platform_registration), action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmCancelRegistrationDialog confirm = (ConfirmCancelRegistrationDialog) register.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ConfirmCancelRegistrationDialog).findFirst().get();
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        EditText number = dialog.findViewById(R.id.confirmed_business_number);
        // The digits alone are refused with error_invalid_number; the confirmation has to match
        // the number as saved, spaces included.
        number.setText("61824753556");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.error_invalid_number), String.valueOf(number.getError()));

        // Typed exactly as saved, the number is accepted. The wait then holds until a newer alert
        // than the confirmation shows a message, and that message must read as a cancellation.
        number.setText("61 824 753 556");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        assertEquals("The registration is cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Waiting for background work before syncing lets the sync read the status after the
        // cancellation has run.
        CompanyScreenSupport.waitForBackgroundWork();
        EinvoiceTestSupport.sync(context);
        assertEquals(PlatformStatus.REGISTRATION_CANCELLED, Tenant.getTenant(context).getEinvoiceRegistrationStatus());
    }
}
