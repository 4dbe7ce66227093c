/*
 * Static helpers shared by screen tests that run the real app under Robolectric while its
 * background threads keep working. They cover saving customers, starting activities and keeping
 * their controllers, driving dialogs, and waiting. Every test calls freshDevice first and closeAll
 * last; in between, start records each activity so that closeAll can tear it down. settle, later
 * and waitFor bridge the app's executor threads and Robolectric's paused main looper.
 */
package au.com.welriza.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.welriza.android.TestServer;
import au.com.welriza.android.model.Address;
import au.com.welriza.android.model.Customer;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Small shared steps of the customer, item, unit and GST rate screen tests. */
final class CustomerTestSupport {

    /**
     * The extra key from which the display and edit screens read an entity's id; the tests check
     * intents against it.
     */
    static final String ENTITY_ID = "au.com.welriza.android.entityId";

    private CustomerTestSupport() {
    }

    /** A customer saved locally the way the app's own edit screen saves one. */
    static Customer customer(Context context, String name, String city, String phone1, String phone2, String email) {
        // The address is saved before the customer, so the customer refers to an address that is
        // already stored.
        Address address = new Address();
        address.setCity(city);
        address.setPhone1(phone1);
        address.setPhone2(phone2);
        address.setEmail(email);
        Address.updateOrAdd(context, address);
        Customer customer = new Customer();
        customer.setAddress(address);
        customer.setName(name);
        Customer.updateOrAdd(context, customer);
        return customer;
    }

    static Intent entity(String id) {
        Intent intent = new Intent();
        intent.putExtra(ENTITY_ID, id);
        return intent;
    }

    /**
     * Static, so it outlives a single test; closeAll empties it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Creates, starts and resumes the activity, then lets its background loads finish. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; settle then lets the activity's background loads
        // post back.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        settle();
        return controller.get();
    }

    /**
     * Starts a test on a fresh device: FileProvider keeps the folders it serves in a static cache,
     * and Robolectric gives every test other folders.
     */
    static void freshDevice() {
        forgetFileProviderFolders();
        syncsDone();
    }

    private static void forgetFileProviderFolders() {
        try {
            // The private static field is read by name through reflection; if it cannot be found,
            // the lookup throws and the test fails as an AssertionError.
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the test: waits for the syncs its screens started and closes its screens, so that no
     * screen of this test stays registered for the app's events (the event bus outlives a test),
     * and leaves no folder of this test in FileProvider's cache.
     */
    static void closeAll() {
        // Waits before closing anything, so the next test's freshDevice does not find a sync still
        // running.
        syncsDone();
        for (ActivityController<?> controller : started) {
            try {
                // Each controller goes through pause, stop and destroy; one the app has already
                // destroyed throws, and the exception is swallowed so the rest still close.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished and destroyed by the app
            }
        }
        started.clear();
        // Runs what the teardown posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        forgetFileProviderFolders();
    }

    /** Idles the main looper a few times, giving the app's executor threads time to post back. */
    static void settle() {
        // Ten rounds of idle plus a 30 ms sleep, about 300 ms in all; idle runs only what is
        // queued now, and the sleeps give other threads time to post more.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's clock run on, for what the app posts with a delay. */
    static void later(long millis) {
        // idleFor moves the paused looper's clock on and runs the messages due within that time;
        // settle then catches what background threads post in reply.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F content(FragmentActivity activity) {
        // Returns the fragment in android.R.id.content, cast to whatever type the caller assigns;
        // a wrong type fails with ClassCastException at the call site.
        return (F) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The dialog on screen now; fails when there is none. */
    static AlertDialog dialog() {
        // Robolectric keeps returning the latest dialog even after it is dismissed, hence the
        // isShowing check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        return dialog;
    }

    static void click(int button) {
        // Settles after the tap, because the dialog's listener may start background work.
        dialog().getButton(button).performClick();
        settle();
    }

    /**
     * Waits for a sync started by a screen to end: the sync flag is static, and a sync left running
     * by one test makes the next test's own sync return at once without syncing.
     */
    static void syncsDone() {
        // Polls the static flag until no sync is running.
        waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Delegates to TestServer.waitFor, which defines the timeout and the polling.
        TestServer.waitFor(condition);
    }
}
