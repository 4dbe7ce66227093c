/*
 * Covers the sync-error log end to end. Errors are stored as the sync code stores them, and a real
 * sync adds one when the server refuses an AppPermission made on the device. The drawer entry,
 * WorkWithSyncErrorsFragment's list, SyncErrorDisplayActivity and the delete and clear-log prompts
 * are then driven in turn. Each test logs in through DrawerTestSupport with the e-invoice reminder
 * stopped, then opens MainActivity with its drawer already open. Sync and list loading run
 * asynchronously, so steps wait on the entry's visibility and the list's count. The entry is
 * hidden while the log is empty and shown once it holds errors.
 */
package au.com.welriza.android.activity;

import static au.com.welriza.android.activity.DrawerTestSupport.idle;
import static au.com.welriza.android.activity.DrawerTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.AppPermission;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.model.SyncError;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import com.google.gson.Gson;

import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sync errors: made by the server's refusals, listed from the drawer, viewed, deleted and cleared. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorsTest {

    /**
     * 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        DrawerTestSupport.loggedIn(context);
        // the e-invoice reminder, shown half a second after the menu is set up, could cover the delete prompt
        PreferenceHelper.instance().setEinvoiceReminderStopped(context, true);
    }

    @After
    public void quiet() throws Exception {
        DrawerTestSupport.quiet();
    }

    /**
     * MainActivity is started with a null intent, and its drawer is opened without animation so
     * entries can be clicked at once.
     */
    private MainActivity start() {
        MainActivity main = DrawerTestSupport.startMain(null);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return main;
    }

    /** A sync error as the sync code stores one it got from the server. */
    private void saveError(String entityClass, long age) {
        // Gson fills the fields as a server response would; the entityId is random and only the
        // class name varies, with errorCode 21 and removeEntity false in every case.
        SyncError error = new Gson().fromJson("{\"entityId\": \"" + UUID.randomUUID() + "\", \"entityClass\": \"" + entityClass
                + "\", \"errorCode\": 21, \"errorMessage\": \"kept by the server\", \"removeEntity\": false}", SyncError.class);
        // Backdates the sync time by age milliseconds, the age the ten-day cut-off in the first
        // test is measured against.
        error.setSyncTime(new Date(System.currentTimeMillis() - age));
        DomainDBEntity.updateOrAdd(context, error);
    }

    /**
     * Casts the content fragment to WorkWithSyncErrorsFragment, which fails unless the sync-errors
     * entry was clicked first.
     */
    private static ListView list(MainActivity main) {
        WorkWithSyncErrorsFragment work = (WorkWithSyncErrorsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        return work.getCurrentListFragment().getListView();
    }

    @Test
    public void anEntryTheServerRefusesBecomesASyncErrorThatIsListedViewedAndDeleted() throws Exception {
        MainActivity main = start();
        View entry = main.findViewById(R.id.left_menu_sync_errors);
        // The log starts empty, so the entry is hidden.
        assertEquals(View.GONE, entry.getVisibility());
        // an error older than ten days goes when new ones arrive; a recent one stays
        saveError("Unit", 11 * DAY);
        saveError("Item", DAY);

        // permissions are kept by the server: one made on the device is refused
        AppPermission permission = new AppPermission(UUID.randomUUID().toString());
        permission.setName("MADE_ON_THE_DEVICE");
        DomainDBEntity.updateOrAdd(context, permission);
        main.findViewById(R.id.left_menu_synchronise).performClick();
        // The refused permission disappears from the device, which shows that the sync processed
        // the refusal.
        TestServer.waitFor(() -> DomainDBEntity.getEntityForId(context, AppPermission.class, permission.getId()) == null);
        // The sync must also have ended and the entry must be shown before the count is read.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning() && entry.getVisibility() == View.VISIBLE);
        // The 11-day error, the 1-day error and the new refusal make three; the old one is pruned,
        // leaving two.
        assertEquals("the old error went, the new one came", 2, SyncError.getCount(context));

        entry.performClick();
        idle();
        ListView list = list(main);
        TestServer.waitFor(() -> list.getCount() == 2);
        // Clears earlier started intents so the next one read is the display screen the row click
        // starts.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's view is built through the adapter to read its entity name, and only the
            // AppPermission row is clicked.
            String shown = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.entity_name)).getText().toString();
            if ("AppPermission".equals(shown)) shadowOf(list).performItemClick(i);
        }
        Intent display = shadowOf(main).getNextStartedActivity();
        assertEquals(SyncErrorDisplayActivity.class.getName(), display.getComponent().getClassName());

        SyncErrorDisplayActivity shown = DrawerTestSupport.start(SyncErrorDisplayActivity.class, display);
        idle();
        assertEquals("AppPermission", ((TextView) shown.findViewById(R.id.entity_name)).getText().toString());
        assertEquals("This entry is kept by the server and was removed from this device",
                ((TextView) shown.findViewById(R.id.error_message)).getText().toString());
        // The identifier field holds the SyncError's own id; it loads the stored error, whose
        // entityId must be the refused permission's id.
        SyncError stored = (SyncError) DomainDBEntity.getEntityForId(context, SyncError.class,
                ((TextView) shown.findViewById(R.id.identifier)).getText().toString());
        assertEquals(permission.getId(), stored.getEntityId());

        shadowOf(shown).clickMenuItem(R.id.menu_delete);
        idle();
        // Confirming the delete leaves only the Item error, and the screen falls back to its
        // nothing-selected view.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, SyncError.getCount(context));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.nothing_selected).getVisibility());
    }

    @Test
    public void clearingTheLogEmptiesTheListAndHidesTheDrawerEntry() throws Exception {
        // Both errors exist before the main screen starts; Unit is one day old and Item two, so
        // Unit is newer and fills the first row.
        saveError("Unit", DAY);
        saveError("Item", 2 * DAY);
        MainActivity main = start();
        View entry = main.findViewById(R.id.left_menu_sync_errors);
        TestServer.waitFor(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        idle();
        ListView list = list(main);
        TestServer.waitFor(() -> list.getCount() == 2);
        // newest first
        assertEquals("Unit", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.entity_name)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_clear_log);
        idle();
        // The confirmed clear empties the store at once.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, SyncError.getCount(context));
        // The list and the drawer entry catch up afterwards, hence the wait.
        TestServer.waitFor(() -> list.getCount() == 0 && entry.getVisibility() == View.GONE);
    }
}
