/*
 * Before each test the process caches are cleared and a new default event bus with the generated
 * index is installed. It then waits out any running sync and logs in through the logInCompany
 * hook. After each test the app's executor is drained, any sync is awaited and the caches are
 * cleared again.
 */
package au.com.welriza.android.activity.document;

import android.app.Application;

import androidx.core.content.FileProvider;

import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.WelriZaApplication;
import au.com.welriza.android.event.EventBusIndex;
import au.com.welriza.android.service.DatabaseSynchHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A logged-in company for each test. Two process-wide caches outlive a test and are dropped before
 * and after each one: the app's event bus, whose main thread poster belongs to the previous test's
 * looper, and the FileProvider's paths, which point into the previous test's cache dir.
 */
public abstract class DocumentTestBase {

    /**
     * Set before logInCompany runs, so overriding versions can use it.
     */
    protected Application app;

    @Before
    public void logIn() throws Exception {
        renewProcessCaches();
        // The default bus must be null first; EventBus refuses to install a default when one
        // already exists.
        EventBus.builder().addIndex(new EventBusIndex()).installDefaultEventBus();
        // A sync still running from before would otherwise overlap the new login.
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        app = RuntimeEnvironment.getApplication();
        logInCompany();
    }

    /** An Australian company with GST inclusive prices; subclasses may log in to another. */
    protected void logInCompany() throws Exception {
        TestCompany.loggedIn(app);
    }

    /**
     * The test's background work ends before the next test starts; that test's app then sets up
     * its own bus when it starts.
     */
    @After
    public void letBackgroundWorkFinish() throws Exception {
        ExecutorService executor = WelriZaApplication.getInstance().getExecutorService();
        executor.shutdown();
        // Shutdown stops new tasks and the wait is capped at 30 seconds; the outcome of the wait
        // is ignored.
        executor.awaitTermination(30, TimeUnit.SECONDS);
        TestServer.waitFor(() -> !DatabaseSynchHelper.isSyncRunning());
        renewProcessCaches();
    }

    private static void renewProcessCaches() throws Exception {
        // Both are private static fields read by reflection, so a renamed field in either library
        // fails every test with NoSuchFieldException. A null defaultInstance makes the next
        // getDefault build a new bus, and an empty sCache makes FileProvider read its paths again.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        Field pathStrategies = FileProvider.class.getDeclaredField("sCache");
        pathStrategies.setAccessible(true);
        ((Map<?, ?>) pathStrategies.get(null)).clear();
    }
}
