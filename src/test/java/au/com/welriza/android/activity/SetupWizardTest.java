/*
 * Walks the company-creation path under Robolectric. The log-in screen's new-company button starts
 * SetupActivity for a result. SetupActivity reserves a company code with the server and starts
 * SetupWizardActivity. The wizard's pages are answered and the company is created. Results are
 * handed back with receiveResult, since each activity is built on its own. Other tests cover a
 * code already taken, an invalid email caught on the screen, filling the email from a device
 * account, pressing next twice, leaving the wizard to free the code, and a full Swedish setup
 * whose answers must reach the tenant and system settings. Each test starts from a fresh install.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.task.WaitForCompanyCreationTask;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.setup.wizard.SetupActivity;
import au.com.welriza.android.setup.wizard.SetupWizardActivity;
import au.com.welriza.android.setup.wizard.model.Choice;
import au.com.welriza.android.setup.wizard.model.Page;
import au.com.welriza.android.util.dialog.SSInfoDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating a company: LoginFragment's new-company button, SetupActivity, SetupWizardActivity, then the log-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    /**
     * Application context used to read the tenant and to call the server directly.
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

    /** Waits for the next activity the given one starts for a result. */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Polls, because the next activity may start only after background work such as reserving
        // the code. The array slot lets the lambda keep the request it saw. Each call takes a new
        // entry from the shadow's queue.
        TestServer.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private static SetupActivity startSetup(Intent intent, String code, String email) {
        // Types the code and email and presses next. The caller then waits for the next activity
        // or an error, and reads the returned SetupActivity for them.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        ((EditText) setup.findViewById(R.id.company_code)).setText(code);
        ((EditText) setup.findViewById(R.id.company_email)).setText(email);
        setup.findViewById(R.id.next_button).performClick();
        return setup;
    }

    /** The wizard page fragment shown for a page key. */
    private static Fragment pageFragment(SetupWizardActivity wizard, String key) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            // Page fragments are found by the page key stored in their arguments; if none matches,
            // the test fails.
            if (f.getArguments() != null && key.equals(f.getArguments().getString("key"))) {
                return f;
            }
        }
        throw new AssertionError("no fragment for page " + key);
    }

    /** Taps the row of a choice page whose code is the given one. */
    private static void choose(SetupWizardActivity wizard, String key, String code) {
        // Choices are matched by their code, not their shown text, so the match works in whatever
        // language the wizard is using.
        ListView list = ((ListFragment) pageFragment(wizard, key)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((Choice) list.getAdapter().getItem(i)).getCode())) {
                // A null view is enough here: the row is chosen by its position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + code + " on page " + key);
    }

    /**
     * Goes through the wizard's pages, tapping the given choice (by page id) and typing the given
     * fields (page id to view id and text) and leaving other pages at their defaults, then creates
     * the company from the review page and confirms the success dialog.
     */
    private static SetupWizardActivity createCompany(ActivityController<SetupWizardActivity> controller, Map<String, String> choices,
            Map<String, Map<Integer, String>> fields) {
        SetupWizardActivity wizard = controller.get();
        List<Page> pages = wizard.onGetModel().getCurrentPageSequence();
        // Loops while the pager stands on a question page; the position equal to the sequence
        // length is left for the final next press on the review page.
        while (((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem() < pages.size()) {
            Page page = pages.get(((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem());
            if (choices.containsKey(page.getId())) {
                choose(wizard, page.getKey(), choices.get(page.getId()));
            }
            // Pages with no entry in the map get an empty map and are left at their defaults.
            for (Map.Entry<Integer, String> field : fields.getOrDefault(page.getId(), Map.of()).entrySet()) {
                ((EditText) pageFragment(wizard, page.getKey()).getView().findViewById(field.getKey())).setText(field.getValue());
            }
            // Fails at once, naming the page, when a page is still unanswered, instead of letting
            // next stall the loop.
            assertTrue(page.getId() + " has no answer", page.isCompleted());
            wizard.findViewById(R.id.next_button).performClick();
            // Idles so the page change, and any dialog it raises, is in place before the dialog
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null && prompt.isShowing()
                    && wizard.getString(R.string.title_language_changed).equals(String.valueOf(shadowOf(prompt).getTitle()))) {
                // a new language is applied at once: its setup data is loaded and the wizard made again
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Recreation puts a new instance in the controller, so the old one is kept to wait
                // until a different instance appears.
                SetupWizardActivity before = wizard;
                TestServer.waitFor(() -> controller.get() != before);
                wizard = controller.get();
            }
            // Read again every round, because answers, or a recreated wizard, can change which
            // pages follow.
            pages = wizard.onGetModel().getCurrentPageSequence();
        }
        wizard.findViewById(R.id.next_button).performClick();
        // Next on the review page asks for confirmation, and its positive button starts the
        // creation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is remembered so the wait ends only when a newer dialog appears; the
        // title check then fails unless that dialog reports success.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(wizard.getString(R.string.setup_successful_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    @Test
    public void newCompanyIsCreatedThroughTheWizardAndLogsIn() {
        TestServer.start();
        // The suffix is nanoTime modulo 1,000,000; nanoTime ending in 123456, for example, gives
        // wiz123456. This keeps repeated runs against the same server from reusing a code.
        String code = "wiz" + System.nanoTime() % 1000000;
        String email = code + "@example.com";

        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity before = loginController.get();
        before.findViewById(R.id.new_company_button).performClick();
        // The request is kept so its intent can be matched when the result is handed back to the
        // log-in screen.
        ShadowActivity.IntentForResult setupRequest = nextForResult(before);
        assertEquals(SetupActivity.class.getName(), setupRequest.intent.getComponent().getClassName());

        SetupActivity setup = startSetup(setupRequest.intent, code, email);
        ShadowActivity.IntentForResult wizardRequest = nextForResult(setup);
        // The wizard receives the reserved code in its code extra.
        assertEquals(code, wizardRequest.intent.getStringExtra("code"));

        ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class, wizardRequest.intent).setup();
        // Keys are page ids and values are choice codes; pages not named keep their defaults.
        Map<String, String> choices = new HashMap<>();
        choices.put("timeZoneID", "America/Chicago");
        choices.put("gstInclusive", "true");
        choices.put("quickSetup", "true");
        Map<String, Map<Integer, String>> fields = new HashMap<>();
        fields.put("userInfo", Map.of(R.id.your_name, "Wendy Wizard", R.id.username, "wendy", R.id.password, "wizpass1"));
        SetupWizardActivity wizard = createCompany(controller, choices, fields);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        // Results go back in the app's order: first the wizard's to SetupActivity, then
        // SetupActivity's to the log-in screen.
        shadowOf(setup).receiveResult(wizardRequest.intent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        assertTrue(setup.isFinishing());
        shadowOf(before).receiveResult(setupRequest.intent, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // the wizard ran in the language of its language page: the login screen is made again in the app's language
        LoginActivity login = loginController.get();
        assertTrue(login != before);
        assertEquals(code, ((EditText) login.findViewById(R.id.company)).getText().toString());
        assertEquals("wendy", ((EditText) login.findViewById(R.id.username)).getText().toString());
        // Accepting the credentials-transferred dialog lets the log-in screen go on to wait for
        // the company.
        AlertDialog transferred = (AlertDialog) LoginScreens.shown(login, LoginFragment.CredentialsTransferredDialog.class).getDialog();
        transferred.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logs in only after the company-creation wait task's fragment has gone.
        TestServer.waitFor(() -> LoginScreens.shown(login, WaitForCompanyCreationTask.class) == null);

        login.findViewById(R.id.logon_button).performClick();
        TestServer.waitFor(() -> LoginScreens.shown(login, LoginFragment.ResetDataSuccessfulDialog.class) != null);
        Tenant tenant = Tenant.getTenant(context);
        assertEquals(code, tenant.getCode());
        // No page was given a currency, so USD is what the wizard's defaults and the chosen
        // answers produce.
        assertEquals("USD", tenant.getCurrencyCode());
        assertEquals("America/Chicago", tenant.getTimeZoneID());
    }

    @Test
    public void codeInUseIsRefusedWithTheServersMessage() {
        // TestCompany.create makes a company whose code is taken on the server. Setup with that
        // code and another email must show the server's message naming the code, and start
        // nothing.
        TestCompany taken = TestCompany.create(context);
        SetupActivity setup = startSetup(new Intent(), taken.code, "someone.else@example.com");
        TestServer.waitFor(() -> LoginScreens.shown(setup, SSInfoDialogFragment.class) != null);
        assertTrue(LoginScreens.shown(setup, SSInfoDialogFragment.class).getMessage().contains(taken.code));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void invalidEmailIsRefusedBeforeAskingTheServer() {
        // The email has no at sign, so the screen refuses it and no next activity is started.
        SetupActivity setup = startSetup(new Intent(), "newco1", "newco1-example.com");
        shadowOf(Looper.getMainLooper()).idle();
        EditText email = setup.findViewById(R.id.company_email);
        assertEquals(setup.getString(R.string.error_invalid_email), email.getError().toString());
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void accountChosenOnTheDeviceFillsTheEmail() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.retrieve_email).performClick();
        // Only the start of the account chooser is checked. The test then hands back a result
        // carrying KEY_ACCOUNT_NAME, which must be copied into the email field.
        ShadowActivity.IntentForResult chooser = shadowOf(setup).getNextStartedActivityForResult();
        assertNotNull(chooser);
        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com");
        shadowOf(setup).receiveResult(chooser.intent, Activity.RESULT_OK, account);
        assertEquals("me@example.com", ((EditText) setup.findViewById(R.id.company_email)).getText().toString());
    }

    @Test
    public void nextPressedAgainKeepsTheReservedCode() {
        TestServer.start();
        String code = "wiz" + System.nanoTime() % 1000000;
        SetupActivity setup = startSetup(new Intent(), code, code + "@example.com");
        nextForResult(setup);
        // as after a failed download: the same code and address go forward again
        setup.findViewById(R.id.next_button).performClick();
        // The same code and email are accepted a second time, while another address is still
        // refused, so the code stays held for the first address.
        nextForResult(setup);
        assertTrue(NetworkUtilitiesSpring.instance().createTemporaryTenant(context, code, "other." + code + "@example.com").hasErrorMessage());
    }

    @Test
    public void leavingTheWizardFreesTheReservedCode() {
        TestServer.start();
        String code = "wiz" + System.nanoTime() % 1000000;
        SetupActivity setup = startSetup(new Intent(), code, code + "@example.com");
        ShadowActivity.IntentForResult wizardRequest = nextForResult(setup);
        // while reserved, the code cannot be had with another address
        assertTrue(NetworkUtilitiesSpring.instance().createTemporaryTenant(context, code, "other." + code + "@example.com").hasErrorMessage());

        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, wizardRequest.intent).setup().get();
        // Cancel asks for confirmation. Accepting it finishes the wizard with RESULT_CANCELED and
        // frees the code on the server. The test proves this by polling until another address can
        // reserve the code.
        shadowOf(wizard).clickMenuItem(R.id.menu_cancel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
        TestServer.waitFor(() -> !NetworkUtilitiesSpring.instance()
                .createTemporaryTenant(context, code, "other." + code + "@example.com").hasErrorMessage());

        // A canceled wizard result makes SetupActivity finish canceled too, so the log-in screen
        // gets no new company.
        shadowOf(setup).receiveResult(wizardRequest.intent, Activity.RESULT_CANCELED, null);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
    }

    @Test
    public void fullSwedishSetupHandsEveryPageToTheNewCompany() {
        TestServer.start();
        String code = "wiz" + System.nanoTime() % 1000000;
        SetupActivity setup = startSetup(new Intent(), code, code + "@example.com");
        ShadowActivity.IntentForResult wizardRequest = nextForResult(setup);
        ActivityController<SetupWizardActivity> controller = Robolectric.buildActivity(SetupWizardActivity.class, wizardRequest.intent).setup();
        Map<String, String> choices = new HashMap<>();
        // Choosing Sweden and leaving quick setup off must lead through pages whose answers are
        // checked on the tenant below. Those are the companyInfo and invoiceInfo fields, which
        // take effect only if those pages are shown.
        choices.put("countryIsoCode", "SE");
        choices.put("gstInclusive", "false");
        choices.put("useRotRut", "true");
        choices.put("quickSetup", "false");
        Map<String, Map<Integer, String>> fields = new HashMap<>();
        fields.put("userInfo", Map.of(R.id.username, "sven", R.id.password, "svenpass1"));
        fields.put("companyInfo", Map.of(R.id.company_name, "Svensson AB", R.id.city, "Uppsala"));
        fields.put("invoiceInfo", Map.of(R.id.number_value, "20"));
        SetupWizardActivity wizard = createCompany(controller, choices, fields);
        // The wizard's result intent carries the username chosen on the user page.
        assertEquals("sven", shadowOf(wizard).getResultIntent().getStringExtra("username"));

        // A new log-in screen with the credentials typed by hand, since no results are passed back
        // in this test.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.display_login_button).performClick();
        LoginScreens.typeLogin(login, code, "sven", "svenpass1");
        login.findViewById(R.id.logon_button).performClick();
        TestServer.waitFor(() -> LoginScreens.shown(login, LoginFragment.ResetDataSuccessfulDialog.class) != null);
        Tenant tenant = Tenant.getTenant(context);
        assertEquals("Svensson AB", tenant.getCompanyName());
        assertEquals("Uppsala", tenant.getCity());
        // No currency was picked, so SEK is expected to follow from choosing SE as the country.
        assertEquals("SEK", tenant.getCurrencyCode());
        assertTrue(tenant.getSetupCompleted());
        assertTrue(SystemSetting.getSystemSettingForName("useRotRut").getBooleanValue());
        assertFalse(SystemSetting.getSystemSettingForName("gstInclusive").getBooleanValue());
        // The invoice page's number field value of 20 arrives as the invoiceDueDays setting.
        assertEquals(Integer.valueOf(20), SystemSetting.getSystemSettingForName("invoiceDueDays").getIntegerValue());
    }
}
