/*
 * Tests LoginFragment in LoginActivity under Robolectric against the test server. Each test starts
 * from an empty install via LoginScreens.freshInstall and ends with LoginScreens.quiet. It fills
 * the form with typeLogin, presses a button, and then checks the dialog fragment shown, the next
 * started intent, the stored preferences or Tenant. Dialogs that depend on a server answer are
 * awaited with TestServer.waitFor. Local reactions only need the main looper run with idle.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** LoginFragment (in LoginActivity): the log-in, its error dialogs and the ways out to help. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Robolectric application, used for preferences, Tenant and TestCompany.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        LoginScreens.freshInstall(context);
    }

    @After
    public void quiet() throws Exception {
        LoginScreens.quiet();
    }

    /**
     * Starts and resumes LoginActivity, then presses display_login_button to bring up the form.
     * Two tests instead build the activity without this click after a login has been stored.
     */
    private LoginActivity open() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.display_login_button).performClick();
        return activity;
    }

    /** The options menu as the screen's fragments fill it. */
    private static Menu optionsMenu(LoginActivity activity) {
        // A RoboMenu is created and prepared by the activity as the framework would do for the
        // options panel, so visibility set while preparing the menu shows on its items.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @Test
    public void wrongCompanyUserOrPasswordShowsTheMatchingDialog() {
        // A company exists on the server but nobody is logged in, so first use must stay true
        // through all three failures.
        TestCompany company = TestCompany.create(context);
        LoginActivity activity = open();

        LoginScreens.typeLogin(activity, "nosuchcompany", TestCompany.USER, TestCompany.PASSWORD);
        activity.findViewById(R.id.logon_button).performClick();
        // Each wrong entry is answered by the server, hence waitFor. The three dialogs are reached
        // in turn on the same screen.
        TestServer.waitFor(() -> LoginScreens.shown(activity, LoginFragment.InvalidCompanyCodeDialog.class) != null);

        LoginScreens.typeLogin(activity, company.code, "nobody", TestCompany.PASSWORD);
        activity.findViewById(R.id.logon_button).performClick();
        TestServer.waitFor(() -> LoginScreens.shown(activity, LoginFragment.InvalidUserDialog.class) != null);

        LoginScreens.typeLogin(activity, company.code, TestCompany.USER, "wrong");
        activity.findViewById(R.id.logon_button).performClick();
        TestServer.waitFor(() -> LoginScreens.shown(activity, LoginFragment.InvalidPasswordDialog.class) != null);
        assertTrue(PreferenceHelper.instance().getFirstUse(context));

        // the password dialog's positive button leads to the forgotten-password screen for this company
        AlertDialog dialog = (AlertDialog) LoginScreens.shown(activity, LoginFragment.InvalidPasswordDialog.class).getDialog();
        // The button's click is handled on the main looper, which idle runs before the started
        // intent is read. The COMPANY extra must hold the code typed in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(company.code, next.getStringExtra("COMPANY"));
    }

    @Test
    public void emptyFieldsAreMarkedAndNoLoginIsTried() {
        LoginActivity activity = open();
        // A company of a single space counts as empty, like the two empty fields.
        LoginScreens.typeLogin(activity, " ", "", "");
        activity.findViewById(R.id.logon_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) activity.findViewById(R.id.company)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.username)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.password)).getError());
        // First use still true and no tenant stored show that no login took place.
        assertTrue(PreferenceHelper.instance().getFirstUse(context));
        assertNull(Tenant.getTenant(context));
    }

    @Test
    public void loggingInToAnotherCompanyAsksBeforeReplacingTheData() throws Exception {
        // A first company is logged in and stored, so logging into a second one must ask before
        // its data is replaced.
        TestCompany.loggedIn(context);
        TestCompany other = TestCompany.create(context);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginScreens.typeLogin(activity, other.code, TestCompany.USER, TestCompany.PASSWORD);
        activity.findViewById(R.id.logon_button).performClick();
        TestServer.waitFor(() -> LoginScreens.shown(activity, LoginFragment.ConfirmNewCompanyDialog.class) != null);

        AlertDialog confirm = (AlertDialog) LoginScreens.shown(activity, LoginFragment.ConfirmNewCompanyDialog.class).getDialog();
        // Confirming replaces the data. Once the success dialog shows, both Tenant and the stored
        // company preference carry the other company's code.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> LoginScreens.shown(activity, LoginFragment.ResetDataSuccessfulDialog.class) != null);
        assertEquals(other.code, Tenant.getTenant(context).getCode());
        assertEquals(other.code, PreferenceHelper.instance().getCompany(context));
    }

    @Test
    public void changePasswordIsOfferedOnlyOnceALoginIsStored() throws Exception {
        // Right after install only forgot password is visible. Change password appears only after
        // TestCompany.loggedIn has stored a login.
        Menu first = optionsMenu(open());
        assertFalse(first.findItem(R.id.menu_change_password).isVisible());
        assertTrue(first.findItem(R.id.menu_forgot_password).isVisible());

        TestCompany.loggedIn(context);
        Menu later = optionsMenu(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertTrue(later.findItem(R.id.menu_change_password).isVisible());
    }

    @Test
    public void helpListLeadsToTheChosenForgotScreen() {
        LoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.company)).setText("acme");
        // The typed company must carry over to the chosen help screen as the COMPANY extra.
        activity.findViewById(R.id.help_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment.SelectLoginHelpDialog help = LoginScreens.shown(activity, LoginFragment.SelectLoginHelpDialog.class);
        ListView rows = ((AlertDialog) help.getDialog()).getListView();
        // Item 1 of the help list is chosen, with a null view, and confirmed with the positive
        // button; it must lead to ForgotUsernameActivity.
        rows.performItemClick(null, 1, 1);
        ((AlertDialog) help.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForgotUsernameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("acme", next.getStringExtra("COMPANY"));
    }

    @Test
    public void privacyPolicyAndSupportMailOpenOutsideApps() {
        LoginActivity activity = open();
        // The policy opens as a VIEW intent whose address is built from LoginFragment's base and
        // suffix constants. The first check prints the address as its failure message.
        activity.findViewById(R.id.privacy_policy_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(LoginFragment.BASE_PRIVACY_POLICY_URL));
        assertTrue(browser.getDataString().endsWith(LoginFragment.PRIVACY_POLICY_URL_SUFFIX));

        // The support mail asks first. Only after the positive button is an ACTION_SENDTO intent
        // started, with a bare mailto: and exactly one recipient.
        activity.findViewById(R.id.email_support_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) LoginScreens.shown(activity, LoginFragment.ConfirmSendSupportEmailDialog.class).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }
}
