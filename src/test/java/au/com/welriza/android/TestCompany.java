package au.com.welriza.android;

import android.content.Context;

import au.com.welriza.android.activity.task.ResetContent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new company on the server stand-in, created and logged in to through the app's own calls: the
 * setup wizard's (SetupNewCompanyTask), the login's (LoginTask, LoginFragment.updateSettings) and the
 * first load's (ResetContent).
 */
public final class TestCompany {

    /**
     * Every created company has this owner and password, so tests can log in or check credentials
     * without keeping them.
     */
    public static final String USER = "owner";
    public static final String PASSWORD = "secret1";

    private static final AtomicInteger COUNT = new AtomicInteger();

    public final String code;

    private TestCompany(String code) {
        this.code = code;
    }

    /** Creates a company (country AU, GST inclusive) on the stand-in. */
    public static TestCompany create(Context context) {
        TestServer.start();
        String code = "co" + System.nanoTime() % 100000 + COUNT.incrementAndGet();
        String email = code + "@example.com";
        NetworkUtilitiesSpring net = NetworkUtilitiesSpring.instance();
        check(net.createTemporaryTenant(context, code, email));
        // The host for Australia is where createCompany then sends the company.
        NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) net.getHostDataForCountry(context, "AU").getResult();
        Map<String, String> values = new HashMap<>();
        values.put("code", code);
        values.put("email", email);
        values.put("countryIsoCode", "AU");
        values.put("timeZoneID", "Australia/Sydney");
        values.put("currencyCode", "AUD");
        values.put("name", "Owner");
        values.put("username", USER);
        values.put("password", PASSWORD);
        values.put("userEmail", email);
        values.put("gstInclusive", "true");
        values.put("quickSetup", "true");
        check(net.createCompany(context, host, values));
        return new TestCompany(code);
    }

    /** Creates a company and logs in to it, loading its content into the local database. */
    public static TestCompany loggedIn(Context context) throws Exception {
        TestCompany company = create(context);
        company.logIn(context);
        return company;
    }

    public void logIn(Context context) throws Exception {
        NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) NetworkUtilitiesSpring.instance().getHostData(context, code).getResult();
        PreferenceHelper prefs = PreferenceHelper.instance();
        prefs.setServer(context, host.server);
        prefs.setPort(context, host.port);
        prefs.setDomain(context, host.domain);
        prefs.setUsername(context, USER);
        prefs.setPassword(context, PASSWORD);
        prefs.setCompany(context, code);
        prefs.setFirstUse(context, false);
        // Loads the company's content into the local database; an error ends the test with the
        // sync message.
        DatabaseSynchHelper.SyncResult result = new ResetContent().resetContent(context);
        if (result.hasError()) {
            throw new AssertionError("first load failed: " + result.getMessage());
        }
    }

    private static void check(NetworkResult result) {
        // A missing result also counts as a refusal, and the message text is then null.
        if (result == null || result.hasErrorMessage()) {
            throw new AssertionError("server refused: " + (result == null ? null : result.getMessageText()));
        }
    }
}
