/*
 * Static helpers for the main screen, users, settings, sync error and help tests. They log in as
 * on a fresh install, start screens and keep their controllers, drive drawer entries, text fields
 * and dialogs, and drain the background work at the end of a test. quiet must run after each test:
 * it closes the screens recorded by start, shuts down the app's executor and waits out syncs, so
 * nothing carries over through the app's shared static helpers.
 */
package au.com.welriza.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import au.com.welriza.android.R;
import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Small helpers the main screen's, users', settings', sync errors' and help tests share. */
final class DrawerTestSupport {

    /** The screens a test started; quiet() closes them. */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private DrawerTestSupport() {
    }

    /**
     * Logs in to a new company as on a freshly installed app: the app's static helpers (database,
     * preferences, caches, event bus) hold nothing from an earlier test (LoginScreens.freshInstall).
     */
    static TestCompany loggedIn(Context context) throws Exception {
        // Must come before login, so the new company is stored in emptied helpers.
        LoginScreens.freshInstall(context);
        return TestCompany.loggedIn(context);
    }

    /** Starts a screen (created, started, resumed) and runs what it posted. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; idle then runs what they posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Closes the screens the test started and lets the app's background work (saves, syncs on its
     * executor) end before the test does, so none of it writes into the next test's database, which
     * the app's static helpers share, and none of its events stays queued for the next test.
     */
    static void quiet() throws InterruptedException {
        // a screen left open stays registered on the app's event bus and would answer the next
        // test's events
        for (ActivityController<?> controller : STARTED) {
            // close() takes the controller through whatever lifecycle steps are left, up to
            // destroy.
            controller.close();
        }
        STARTED.clear();
        // Without an application instance there is no executor to drain.
        if (WelriZaApplication.getInstance() != null) {
            ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
            // shutdown refuses new tasks but lets queued ones finish; awaitTermination waits at
            // most 60 seconds and does not fail when that time runs out.
            executor.shutdown();
            executor.awaitTermination(60, TimeUnit.SECONDS);
        }
        // Syncs also get at most 60 seconds, polled every 50 ms; on timeout the loop simply ends.
        long end = System.currentTimeMillis() + 60000;
        while (DatabaseSynchHelper.isSyncRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // delivers what the work posted to the main thread: EventBus sends its next main-thread
        // event only after the last one ran, so one left queued would hold back all later ones
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the main screen and waits until it has loaded the user's entries and the syncs its
     * screens start on their own are done.
     */
    static MainActivity startMain(Intent intent) {
        MainActivity main = start(MainActivity.class, intent);
        // Waits until the synchronise entry is visible and no sync is running.
        TestServer.waitFor(() -> main.findViewById(R.id.left_menu_synchronise).getVisibility() == View.VISIBLE
                && !DatabaseSynchHelper.isSyncRunning());
        return main;
    }

    /** Taps a drawer entry, which must be shown, with the drawer open. */
    static void click(MainActivity main, int id) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opened without animation, so the entry can be tapped at once.
        View entry = main.findViewById(id);
        // The failure message names the entry by its resource name, e.g. "left_menu_synchronise is
        // shown".
        assertEquals(main.getResources().getResourceEntryName(id) + " is shown", View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // Runs what the tap posted, such as a screen switch.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The message of the dialog on screen, which is then closed. */
    static String message() {
        // Robolectric keeps the latest dialog after it is dismissed, so isShowing is checked too.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a message is shown", dialog != null && dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissed, so a later call fails unless a new dialog is showing.
        dialog.dismiss();
        return message;
    }

    static void assertMessage(Context context, int res) {
        // Compares the shown message with the string resource as the app resolves it.
        assertEquals(context.getString(res), message());
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the listener call the tap posted.
        idle();
    }

    static void idle() {
        // Runs only what is queued on the main looper now; work still running on other threads is
        // not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
