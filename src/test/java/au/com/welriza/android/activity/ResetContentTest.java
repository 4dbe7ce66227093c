/*
 * Drives the drawer's reset-content screen under Robolectric against the test server and checks
 * three outcomes. A successful reset keeps a customer saved only on the device and brings back a
 * unit deleted locally. A refused log-in keeps the data and leads to the log-in popup. An
 * unreachable server is reported and the data stays. Each test starts logged in, changes the
 * device's state through pressReset, then polls the latest alert dialog for the expected message
 * before checking the database.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.DrawerTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.PreferenceHelper;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Re-downloading everything from the server (the drawer's reset content screen). */
@RunWith(RobolectricTestRunner.class)
public class ResetContentTest {

    /**
     * Application context passed to every database, preference and string lookup in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each test reads the first stored Unit with get(0), which throws on an empty list, so this
     * log-in must leave at least one unit in the database.
     */
    @Before
    public void logIn() throws Exception {
        DrawerTestSupport.loggedIn(context);
    }

    @After
    public void quiet() throws Exception {
        DrawerTestSupport.quiet();
    }

    /** Opens the reset screen from the drawer, lets the change happen, then presses its button. */
    private MainActivity pressReset(Runnable meanwhile) {
        MainActivity main = DrawerTestSupport.startMain(null);
        DrawerTestSupport.click(main, R.id.left_menu_reset_content);
        // The change runs after the screen is open but before the button is pressed, so a changed
        // password or port affects only the reset itself and not the opening of MainActivity.
        meanwhile.run();
        // Clears the recorded dialogs so the waits that follow can only match a dialog raised by
        // this press, not one shown earlier.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.ok_button).performClick();
        return main;
    }

    @Test
    public void resetSendsLocalChangesThenReloadsWhatTheDeviceLost() throws Exception {
        Unit unit = DomainDBEntity.<Unit>getAll(Unit.class).get(0);
        // lost from the local database without the app knowing: only a download brings it back
        DatabaseHelper.getHelper(context).getUnitDao().deleteById(unit.getId());
        // Saved only locally; its name surviving the reset shows that local changes are sent
        // before the data is reloaded.
        Customer customer = new Customer();
        Address address = new Address();
        Address.updateOrAdd(context, address);
        customer.setAddress(address);
        customer.setName("Not Yet Synced Pty Ltd");
        Customer.updateOrAdd(context, customer);

        pressReset(() -> { });
        String done = context.getString(R.string.message_reset_content_successful);
        // The reset finishes off the main thread, so the test polls until the latest dialog
        // carries the success text instead of checking once.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNotNull(DomainDBEntity.getEntityForId(context, Unit.class, unit.getId()));
        Customer reloaded = (Customer) DomainDBEntity.getEntityForId(context, Customer.class, customer.getId());
        assertEquals("Not Yet Synced Pty Ltd", reloaded.getName());
    }

    @Test
    public void aRefusedLoginKeepsTheDataAndLeadsToTheLoginScreen() throws Exception {
        Unit unit = DomainDBEntity.<Unit>getAll(Unit.class).get(0);

        // The stored password changes after the screen has opened, so only the reset's own log-in
        // is refused.
        MainActivity main = pressReset(() -> PreferenceHelper.instance().setPassword(context, "changed-elsewhere"));
        // The expected text fills the format argument with the server's refusal message.
        String refused = context.getString(R.string.message_login_failed_please_login, "Invalid credentials");
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The unit is still there, so nothing was cleared before the log-in failed.
        assertNotNull(DomainDBEntity.getEntityForId(context, Unit.class, unit.getId()));
        // The neutral button of the refusal dialog is the one that must start LoginActivityPopup.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(LoginActivityPopup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerIsReportedAndNothingIsReset() throws Exception {
        int closedPort;
        // Port 0 makes the system pick a free port, and closing the socket at once leaves a port
        // number nothing listens on, so connections to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        Unit unit = DomainDBEntity.<Unit>getAll(Unit.class).get(0);

        pressReset(() -> PreferenceHelper.instance().setPort(context, closedPort));
        String noConnection = context.getString(R.string.please_check_your_connection);
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noConnection.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Nothing was reset: the unit read before the press can still be found.
        assertNotNull(DomainDBEntity.getEntityForId(context, Unit.class, unit.getId()));
    }
}
