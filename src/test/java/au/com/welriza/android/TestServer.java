/*
 * Keeps one CompanyServer for the whole JVM behind a synchronized start. It also offers waitFor,
 * which polls a condition while pumping the main looper.
 */
package au.com.welriza.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import companyserver.CompanyServer;

/**
 * Starts the company's server stand-in once per test run, on a free port of this machine, and points
 * the app's global host at it (DeploymentSettings reads the properties when it is first used).
 */
public final class TestServer {

    private static CompanyServer server;

    private TestServer() {
    }

    public static synchronized CompanyServer start() {
        if (server == null) {
            // Port 0 leaves the choice of port to the server; the port it actually got is read
            // back below.
            server = CompanyServer.start(0, null);
            System.setProperty("deployment.global.host", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("deployment.global.port", String.valueOf(server.getPort()));
        }
        return server;
    }

    /** Runs the main looper until the condition holds; the app's tasks work on background threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 30 seconds, checked between polls that are 20 ms apart.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the looper runs results that background tasks have posted, which is usually
            // what makes the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs after the condition holds, so callbacks queued alongside it also run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
