/*
 * Static helpers for the start, login and setup screen tests. freshInstall waits up to 30 seconds
 * for a running sync, stops image loading, drops EventBus subscribers, and clears the preferences,
 * the database and the static model caches. quiet shuts the app's executor, waits for syncs again,
 * drops subscribers, runs the main looper dry and clears the temporary locale. Both change
 * process-wide static state, so the tests call freshInstall before each test and quiet after it.
 * The remaining helpers fill the login form, find a fragment of a given type anywhere in an
 * activity, and read the mails the test server wrote.
 */
package au.com.welriza.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import au.com.welriza.android.R;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.db.DatabaseHelper;
import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.GlobalSetting;
import au.com.welriza.android.model.Language;
import au.com.welriza.android.model.SystemSetting;
import au.com.welriza.android.model.Tenant;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.service.ImageLoader;
import au.com.welriza.android.util.CurrencyHelper;
import au.com.welriza.android.util.PreferenceHelper;
import au.com.welriza.android.util.SettingsHelper;
import au.com.welriza.android.util.WelriZaLocaleHelper;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Small helpers for the tests of the start, login and setup screens. */
final class LoginScreens {

    /**
     * Private constructor: the class holds only static helpers.
     */
    private LoginScreens() {
    }

    /**
     * The app keeps its database helper, preferences and caches in static fields, which outlive a
     * test when the tests share one JVM: this empties them, as on a new install.
     */
    static void freshInstall(Context context) throws SQLException, InterruptedException {
        // a sync an earlier test started (e.g. on the app coming to the foreground) ends first
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms and gives up after 30 seconds. A sync still running then is not
        // stopped, and the resets below go ahead anyway.
        while (DatabaseSynchHelper.isSyncRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ImageLoader.stopImageLoad();
        forgetSubscribers();
        BillingClient.clearTestData();
        // commit is used instead of apply, so the cleared preferences are written before the
        // database reset that follows.
        PreferenceHelper.instance().getPreferences(context).edit().clear().commit();
        // The database is reset through the app's own helper. The static resets of the model and
        // helper classes run after it.
        DatabaseHelper.getHelper(context).resetDB(context);
        AppUser.reset();
        Tenant.reset();
        SystemSetting.reset();
        GlobalSetting.reset();
        Language.reset();
        Language.setDefaultLanguagePerCountryMap(null);
        CurrencyHelper.reset();
        SettingsHelper.instance().clearCache();
        WelriZaLocaleHelper.instance().setTempLocale(null);
    }

    /**
     * Lets the app's background work (saves and syncs on its executor) end with the test, so that
     * none of it writes into the next test's database, delivers what it posted to the main thread,
     * and leaves no screen of this test listening to the next one's events nor a language the setup
     * wizard chose.
     */
    static void quiet() throws InterruptedException {
        if (WelriZaApplication.getInstance() != null) {
            ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
            // shutdown lets queued tasks finish but accepts no new ones. awaitTermination waits up
            // to 60 seconds, and the method goes on whether or not the tasks ended in time.
            executor.shutdown();
            executor.awaitTermination(60, TimeUnit.SECONDS);
        }
        // Syncs get 60 seconds here, against 30 in freshInstall, polled every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (DatabaseSynchHelper.isSyncRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        forgetSubscribers();
        // Runs after the subscribers were dropped, so what gets delivered here reaches no screen
        // of this test.
        shadowOf(Looper.getMainLooper()).idle();
        WelriZaLocaleHelper.instance().setTempLocale(null);
    }

    /**
     * EventBus's default instance is made once per JVM: the screens of earlier tests stay registered
     * (their activities never pause), and an event queued for the main thread when an earlier test
     * ended leaves its main-thread poster waiting for a message that the reset looper dropped.
     */
    private static void forgetSubscribers() {
        // typesBySubscriber is a private map inside EventBus, keyed by subscriber. Its keys are
        // copied into a list first because unregister removes entries from that map, which would
        // otherwise throw ConcurrentModificationException during the loop.
        EventBus bus = EventBus.getDefault();
        try {
            Field types = EventBus.class.getDeclaredField("typesBySubscriber");
            types.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) types.get(bus)).keySet())) {
                bus.unregister(subscriber);
            }
            // mainThreadPoster is read as a Handler and sent an empty message, which makes it
            // handle what it had queued. This relies on EventBus's private field names and types,
            // and a change there fails as the AssertionError below.
            Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
            poster.setAccessible(true);
            ((Handler) poster.get(bus)).sendEmptyMessage(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Sticky events are kept apart from subscribers, so they are removed separately; otherwise
        // a later registration would receive the last sticky event of an earlier test.
        bus.removeAllStickyEvents();
    }

    /** Fills the login form (company, user name, password) of a screen showing LoginFragment. */
    static void typeLogin(Activity activity, String company, String username, String password) {
        ((EditText) activity.findViewById(R.id.company)).setText(company);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    /** The fragment (e.g. a dialog) of the given type that the activity currently holds, or null. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Searches the activity's fragments and, depth first, their child fragments.
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Returns the first added fragment of the type, in the manager's list order, checking each
     * fragment before its children. A match that is not added is skipped, but its children are
     * still searched.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The mails the server stand-in has written to the given address, oldest first. */
    static List<JsonObject> mailsTo(String address) throws IOException {
        // TestServer.start() is called to get its outbox directory, and try-with-resources closes
        // the stream from Files.list. The oldest-first order comes from sorting the paths by name.
        try (Stream<Path> files = Files.list(TestServer.start().getOutbox())) {
            // Only .json files count. A mail without a to field is skipped, and the address is
            // compared ignoring case.
            return files.filter(p -> p.toString().endsWith(".json")).sorted()
                    .map(LoginScreens::read)
                    .filter(m -> m.has("to") && address.equalsIgnoreCase(m.get("to").getAsString()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Parses a whole file, read as UTF-8, into a JSON object. IOException becomes an
     * AssertionError because the stream lambda that calls this cannot throw a checked exception.
     */
    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
