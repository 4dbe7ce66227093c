/*
 * Tests MainActivity's navigation drawer and the main screen's other duties under Robolectric,
 * with a logged-in company from DrawerTestSupport. Tests start the screen with startMain and press
 * drawer entries with click. They then check the fragment in content_main, or the activity intent
 * that was started, which startsAndShows launches to see it stays open, or the message or dialog
 * shown. Sync progress and failures are driven by posting SyncStartedEvent and SyncCompletedEvent
 * through EventHelper. Shortcuts, the e-invoice reminder and tips are read back from
 * ShortcutManager, ShadowAlertDialog, PreferenceHelper and BalloonTips. later advances the main
 * looper for delayed work, and quiet runs after each test.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.DrawerTestSupport.click;
import static au.com.welriza.android.activity.DrawerTestSupport.idle;
import static au.com.welriza.android.activity.DrawerTestSupport.message;
import static au.com.welriza.android.activity.DrawerTestSupport.press;
import static au.com.welriza.android.activity.DrawerTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.document.invoice.WorkWithInvoicesFragment;
import au.com.welriza.android.activity.document.quote.WorkWithQuotesFragment;
import au.com.welriza.android.activity.einvoice.EinvoiceRegisterActivity;
import au.com.welriza.android.activity.einvoice.EinvoiceTestSupport;
import au.com.welriza.android.activity.report.CustomerReportFragment;
import au.com.welriza.android.activity.report.ItemProfitReportFragment;
import au.com.welriza.android.activity.report.ItemReportFragment;
import au.com.welriza.android.activity.report.ItemTypeReportFragment;
import au.com.welriza.android.activity.report.PaymentReportFragment;
import au.com.welriza.android.activity.report.SalesReportFragment;
import au.com.welriza.android.activity.report.VatReportFragment;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.event.SyncStartedEvent;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.model.gateway.EinvoicePlatform;
import au.com.welriza.android.model.gateway.PlatformStatus;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.setup.wizard.FinishSetupWizardActivity;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.PreferenceHelper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen: its drawer entries and what it does besides (shortcuts, tips, reminder, sync). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    /**
     * The Robolectric application, used for strings, preferences, shortcuts and the Tenant.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        DrawerTestSupport.loggedIn(context);
    }

    @After
    public void quiet() throws Exception {
        DrawerTestSupport.quiet();
    }

    /** Runs what the screen posted to run a little later (the reminder after 500 ms, tips after 50 ms). */
    private static void later() {
        // idleFor moves the main looper's clock forward one second and runs everything due in that
        // time, so both delayed posts have run when it returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void everyDrawerEntryShowsItsScreen() throws Exception {
        // A business number is stored before the screen starts, for the e-invoice entries below.
        EinvoiceTestSupport.businessNumber(context, "51 824 753 556");
        MainActivity main = startMain(null);
        // Pairs of a drawer entry id and the fragment class it must put into content_main, pressed
        // in this order on the same screen.
        Object[][] fragments = {
            {R.id.left_menu_quotes, WorkWithQuotesFragment.class}, {R.id.left_menu_invoices, WorkWithInvoicesFragment.class},
            {R.id.left_menu_customers, WorkWithCustomersFragment.class}, {R.id.left_menu_items, WorkWithItemsFragment.class},
            {R.id.left_menu_units, WorkWithUnitsFragment.class}, {R.id.left_menu_gstrates, WorkWithGSTRatesFragment.class},
            {R.id.left_menu_reports_sales, SalesReportFragment.class}, {R.id.left_menu_reports_payment, PaymentReportFragment.class},
            {R.id.left_menu_reports_customer, CustomerReportFragment.class}, {R.id.left_menu_reports_item, ItemReportFragment.class},
            {R.id.left_menu_reports_item_type, ItemTypeReportFragment.class},
            {R.id.left_menu_reports_item_profit, ItemProfitReportFragment.class}, {R.id.left_menu_reports_vat, VatReportFragment.class},
            {R.id.left_menu_login, LoginFragment.class}, {R.id.left_menu_reset_content, ResetContentFragment.class},
            {R.id.left_menu_company_info, CompanyInfoDisplayFragment.class},
            {R.id.left_menu_system_settings, WorkWithSystemSettingsFragment.class},
            {R.id.left_menu_company_bank_info, BankInfoDisplayFragment.class}, {R.id.left_menu_list_users, WorkWithUsersFragment.class},
            {R.id.left_menu_app_settings, AppSettingsFragment.class},
        };
        // Each entry must replace the content fragment, and the new fragment must be resumed with
        // its view created.
        for (Object[] entry : fragments) {
            click(main, (Integer) entry[0]);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            assertEquals(entry[1], shown.getClass());
            assertTrue(shown.isResumed() && shown.getView() != null);
        }

        // the server switches e-invoicing on: registration leads a company that has not paid to
        // the purchase screen
        click(main, R.id.left_menu_company_einvoice);
        // startsAndShows returns the activity it launched, whose action button is then pressed.
        android.app.Activity register = startsAndShows(main, EinvoiceRegisterActivity.class);
        register.findViewById(R.id.action_button).performClick();
        assertEquals(PurchaseProductActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // the company is not registered, so the incoming invoices entry explains e-invoicing
        Object[][] activities = {
            {R.id.left_menu_company_logo, CompanyLogoActivity.class},
            {R.id.left_menu_document_background, DocumentBackgroundActivity.class},
            {R.id.left_menu_company_signature, CompanySignatureEditActivity.class},
            {R.id.left_menu_reset_user_password, ResetPasswordActivity.class}, {R.id.left_menu_edit_my_user, MyUserEditActivity.class},
            {R.id.left_menu_incoming_invoices, EinvoiceInfoActivity.class},
        };
        // Each of these entries must start its activity instead of swapping the content fragment,
        // and that activity must not finish at once.
        for (Object[] entry : activities) {
            click(main, (Integer) entry[0]);
            startsAndShows(main, (Class<?>) entry[1]);
        }

        click(main, R.id.left_menu_finish_setup);
        startsAndShows(main, FinishSetupWizardActivity.class);
        // The next two entries only show a message naming the stored server, built from the same
        // string resources.
        String server = PreferenceHelper.instance().getServer(context);
        click(main, R.id.left_menu_number_series);
        assertEquals(context.getString(R.string.message_number_series, server), message());
        click(main, R.id.left_menu_import_export);
        assertEquals(context.getString(R.string.message_import_export, server), message());

        // the purchase entries show once a subscription is known; both open the purchase screen
        main.displaySelection(R.id.left_menu_purchase_mainmenu);
        startsAndShows(main, PurchaseProductActivity.class);
        main.displaySelection(R.id.left_menu_purchase_submenu);
        startsAndShows(main, PurchaseProductActivity.class);

        // once registered to receive e-invoices, the entry lists the incoming ones (set on the
        // device once the screens' syncs are done, as a sync brings the server's registration)
        CompanyScreenSupport.waitForBackgroundWork();
        Tenant tenant = Tenant.getTenant(context);
        tenant.setEinvoicePlatform(EinvoicePlatform.PEPPOL);
        tenant.setEinvoiceRegistrationStatus(PlatformStatus.REGISTERED);
        // The registration is written with updateOrAdd before the entry is pressed, so the screen
        // finds the stored tenant registered.
        Tenant.updateOrAdd(context, tenant);
        click(main, R.id.left_menu_incoming_invoices);
        assertEquals(WorkWithIncomingInvoiceFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass());
    }

    /**
     * Reads the next intent the screen started and checks its target. It builds that activity from
     * the intent with DrawerTestSupport.start and runs the main looper. The activity must not be
     * finishing, and its simple name labels a failure. The unchecked cast is needed because start
     * takes an Activity class while expected is a Class<?>.
     */
    @SuppressWarnings("unchecked")
    private static android.app.Activity startsAndShows(MainActivity main, Class<?> expected) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        android.app.Activity shown = DrawerTestSupport.start((Class<android.app.Activity>) expected, started);
        idle();
        assertFalse(expected.getSimpleName(), shown.isFinishing());
        return shown;
    }

    @Test
    public void shortcutsOfferANewQuoteAndANewInvoiceWhichOpenTheirLists() {
        startMain(null);
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        // The shortcuts are published asynchronously, so the test waits for both. NEW_QUOTE is
        // expected first and NEW_INVOICE second.
        TestServer.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 2);
        List<ShortcutInfo> list = shortcuts.getDynamicShortcuts();
        assertEquals("NEW_QUOTE", list.get(0).getIntent().getAction());
        assertEquals("NEW_INVOICE", list.get(1).getIntent().getAction());

        // Starting the screen with the quote shortcut's intent shows the quote list, which at once
        // starts SelectCustomerActivity for a result.
        MainActivity fromShortcut = startMain(list.get(0).getIntent());
        Fragment shown = fromShortcut.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(WorkWithQuotesFragment.class, shown.getClass());
        // the list starts adding a quote straight away: pick its customer
        assertEquals(SelectCustomerActivity.class.getName(),
                shadowOf(fromShortcut).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void syncShowsItsProgressUntilItCompletes() {
        MainActivity main = startMain(null);
        View image = main.findViewById(R.id.synchronise_image);
        View progress = main.findViewById(R.id.synchronise_progress_bar);
        // The events are posted directly, and idle delivers them on the main thread, where the
        // progress bar and the sync image swap visibility.
        EventHelper.post(new SyncStartedEvent());
        idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        EventHelper.post(new SyncCompletedEvent());
        idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());

        // the drawer's own entry runs a sync and shows it running until the server answered
        click(main, R.id.left_menu_synchronise);
        // The drawer's sync entry shows the progress bar at once. The image returns only when the
        // real sync completes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestServer.waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void failedSyncTellsWhyAndARefusedLoginLeadsToTheLoginScreen() {
        MainActivity main = startMain(null);
        // A completed sync with NO_CONNECTION must show the please-check-connection message.
        SyncCompletedEvent noConnection = new SyncCompletedEvent();
        noConnection.setSyncResult(new DatabaseSynchHelper.SyncResult(DatabaseSynchHelper.SyncResult.NO_CONNECTION));
        EventHelper.post(noConnection);
        idle();
        assertEquals(context.getString(R.string.please_check_your_connection), message());

        // A FAILED result with message code 8 and a server message must show the login-failed
        // dialog carrying that message. Its neutral button opens LoginActivityPopup.
        DatabaseSynchHelper.SyncResult refused = new DatabaseSynchHelper.SyncResult(DatabaseSynchHelper.SyncResult.FAILED);
        refused.setMessageCode(8);
        refused.setMessage("Invalid credentials");
        SyncCompletedEvent loginFailed = new SyncCompletedEvent();
        loginFailed.setSyncResult(refused);
        EventHelper.post(loginFailed);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_login_failed_please_login, "Invalid credentials"),
                shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(LoginActivityPopup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eInvoiceReminderCanBeSnoozedForADayOrStoppedAndItsLinkOpensRegistration() throws Exception {
        startMain(null);
        later();
        // The reminder dialog shows only after the delayed post has run, and its positive button
        // snoozes it.
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        long before = System.currentTimeMillis();
        press(reminder, AlertDialog.BUTTON_POSITIVE);
        long remindAfter = PreferenceHelper.instance().getEinvoiceRemindAfter(context);
        // The stored time must be one day (86400000 ms) after a moment between just before and
        // just after the press, e.g. a press at t stores about t + 86400000.
        assertTrue(remindAfter >= before + 86400000L && remindAfter <= System.currentTimeMillis() + 86400000L);

        // snoozed: no reminder on the next start
        ShadowAlertDialog.reset();
        startMain(null);
        later();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A remind-after time of 0 lies in the past, so the next start must show the reminder
        // again.
        PreferenceHelper.instance().setEinvoiceRemindAfter(context, 0);
        MainActivity main = startMain(null);
        later();
        // The link inside the reminder must start EinvoiceRegisterActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.einvoice_reminder_link).performClick();
        assertEquals(EinvoiceRegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        PreferenceHelper.instance().setEinvoiceRemindAfter(context, 0);
        ShadowAlertDialog.reset();
        startMain(null);
        later();
        // The negative button must stop the reminder for good, stored as a preference.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(PreferenceHelper.instance().getEinvoiceReminderStopped(context));
    }

    @Test
    public void openingTheDrawerShowsTheEInvoiceTipsOnce() throws Exception {
        // The reminder is switched off before the screen starts. No tip may count as displayed
        // until the drawer is opened.
        PreferenceHelper.instance().setEinvoiceReminderStopped(context, true);
        MainActivity main = startMain(null);
        assertFalse(BalloonTips.isTipDisplayed(context, "einvoice_register"));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is closed and reopened without animation, so the open completes within the
        // test. The tips are posted with a delay, which later runs.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        later();
        assertTrue(BalloonTips.isTipDisplayed(context, "einvoice_register"));
        assertTrue(BalloonTips.isTipDisplayed(context, "einvoice_incoming"));
    }

    @Test
    public void helpEntriesOpenTheOnlineHelpThePrivacyPolicyAndASupportEmail() {
        MainActivity main = startMain(null);
        // The help entry opens the help submenu, whose show-help entry starts a VIEW intent to the
        // online help page. The privacy policy entry works the same way.
        click(main, R.id.left_menu_help);
        click(main, R.id.left_menu_show_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.billingsite.example/en-US/help", help.getDataString());

        click(main, R.id.left_menu_privacy_policy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.billingsite.example/en-US/privacypolicy", privacy.getDataString());

        // The support mail asks first, and its positive button must start an ACTION_SENDTO intent
        // with recipients.
        click(main, R.id.left_menu_email_support);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent email = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertNotNull(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
