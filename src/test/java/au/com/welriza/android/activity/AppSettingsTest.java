/*
 * Tests the settings screen shown inside MainActivity. Each test logs in a fresh company through
 * DrawerTestSupport, opens the screen from the drawer, and reads or clicks views by id on the main
 * activity. It checks the displayed company, user, server and counts, that the mute option is
 * stored in PreferenceHelper, and that each restore button resets its group of preferences and
 * shows its message.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.DrawerTestSupport.assertMessage;
import static au.com.welriza.android.activity.DrawerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.event.EventHelper;
import au.com.welriza.android.event.SyncCompletedEvent;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.model.Unit;
import au.com.welriza.android.util.BalloonTips;
import au.com.welriza.android.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app settings screen, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TestCompany company;

    @Before
    public void logIn() throws Exception {
        company = DrawerTestSupport.loggedIn(context);
    }

    @After
    public void quiet() throws Exception {
        DrawerTestSupport.quiet();
    }

    /**
     * Each call opens a new MainActivity, so calling it twice checks that a setting survives a
     * fresh screen.
     */
    private MainActivity openSettings() {
        MainActivity main = DrawerTestSupport.startMain(null);
        DrawerTestSupport.click(main, R.id.left_menu_app_settings);
        return main;
    }

    /**
     * Views are looked up on the activity, because the settings screen is shown inside its window.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCompanyUserServerVersionAndCountsWhichFollowASync() throws Exception {
        MainActivity main = openSettings();
        assertEquals(company.code, text(main, R.id.company_code));
        assertEquals(TestCompany.USER, text(main, R.id.user_name));
        assertEquals(PreferenceHelper.instance().getServer(context), text(main, R.id.server));
        // Only a non-empty value is required, because the sync time depends on when the first load
        // ran.
        assertFalse(text(main, R.id.sync_time).isEmpty());
        // Both values must appear somewhere in the version text.
        assertTrue(text(main, R.id.app_version).contains("4.8.23"));
        assertTrue(text(main, R.id.app_version).contains("184"));
        // The count shown must equal the local database's count, and the first load must have
        // brought at least one unit.
        assertEquals(String.valueOf(Unit.getCount(context)), text(main, R.id.unit_count));
        assertTrue(Unit.getCount(context) > 0);
        // A new company has no customers, and the invoice figure is shown as two counts separated
        // by a slash.
        assertEquals("0", text(main, R.id.customer_count));
        assertEquals("0 / 0", text(main, R.id.invoice_count));

        Customer customer = new Customer();
        Address address = new Address();
        // The address is stored first, so the customer is saved with an address already in the
        // database.
        Address.updateOrAdd(context, address);
        customer.setAddress(address);
        customer.setName("Corner Store");
        Customer.updateOrAdd(context, customer);
        // The screen is not reopened, so the new count of 1 must come from the screen handling
        // this event.
        EventHelper.post(new SyncCompletedEvent());
        idle();
        assertEquals("1", text(main, R.id.customer_count));
    }

    @Test
    public void muteAllSoundsIsKept() {
        MainActivity main = openSettings();
        CheckBox mute = main.findViewById(R.id.mute_all_sounds);
        // The option starts unchecked for a new install.
        assertFalse(mute.isChecked());
        mute.performClick();
        assertTrue(PreferenceHelper.instance().getMuteAllSounds(context));

        // The second opening must show the stored value, and clicking again clears it.
        MainActivity again = openSettings();
        assertTrue(((CheckBox) again.findViewById(R.id.mute_all_sounds)).isChecked());
        again.findViewById(R.id.mute_all_sounds).performClick();
        assertFalse(PreferenceHelper.instance().getMuteAllSounds(context));
    }

    @Test
    public void restoreButtonsBringBackTipsRemindersHiddenMessagesAndTheEInvoiceMenu() {
        PreferenceHelper prefs = PreferenceHelper.instance();
        // Every flag is moved away from its restored value before the screen opens, so each
        // assertion below passes only if the matching button resets it.
        BalloonTips.setTipDisplayed(context, "einvoice_register");
        prefs.setEinvoiceReminderStopped(context, true);
        // The reminder is set one day ahead, so it is pending until the restore button sets it
        // back to 0.
        prefs.setEinvoiceRemindAfter(context, System.currentTimeMillis() + 86400000L);
        prefs.setShowShareDocumentWarning(context, false);
        prefs.setShowEinvoiceSendInfo(context, false);
        prefs.setShowPDFViewerWarningAtReports(context, false);
        prefs.setHideMenuEinvoice(context, true);
        MainActivity main = openSettings();

        main.findViewById(R.id.restore_view_tips_button).performClick();
        idle();
        assertMessage(context, R.string.message_pop_up_tips_restored);
        assertFalse(BalloonTips.isTipDisplayed(context, "einvoice_register"));

        main.findViewById(R.id.restore_reminders_button).performClick();
        idle();
        assertMessage(context, R.string.message_reminders_restored);
        assertFalse(prefs.getEinvoiceReminderStopped(context));
        assertEquals(0, prefs.getEinvoiceRemindAfter(context));

        main.findViewById(R.id.restore_hidden_messages_button).performClick();
        idle();
        assertMessage(context, R.string.message_hidden_messages_restored);
        assertTrue(prefs.getShowShareDocumentWarning(context));
        assertTrue(prefs.getShowEinvoiceSendInfo(context));
        assertTrue(prefs.getShowPDFViewerWarningAtReports(context));

        // This last button also makes the incoming invoices item in the drawer visible again
        // without reopening the screen.
        main.findViewById(R.id.show_einvoice_menu).performClick();
        idle();
        assertMessage(context, R.string.message_hidden_menu_items_restored);
        assertFalse(prefs.getHideMenuEinvoice(context));
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_menu_incoming_invoices).getVisibility());
    }
}
