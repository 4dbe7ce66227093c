/*
 * Creates a new company on the test server for a given country, currency and GST setting, then
 * points the app's preferences at it and runs the first full content load, so a test starts logged
 * in to it. The steps run in a fixed order. The server is started and a temporary tenant is
 * created. The company is created through the host found for its country. Only then can the login
 * host be found by the new company's code and stored in the preferences. The content reset comes
 * last, so it reads from the new company.
 */
package au.com.welriza.android.activity.document;

import android.content.Context;

import au.com.welriza.android.TestCompany;
import au.com.welriza.android.TestServer;
import au.com.welriza.android.activity.task.ResetContent;
import au.com.welriza.android.net.NetworkResult;
import au.com.welriza.android.net.NetworkUtilitiesSpring;
import au.com.welriza.android.service.DatabaseSynchHelper;
import au.com.welriza.android.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A company of another country or tax setting than TestCompany's (AU, GST inclusive), created and
 * logged in to through the same app calls: Swedish for ROT/RUT, French for Factur-X, GST exclusive
 * for exclusive totals.
 */
public final class CountryCompany {

    /**
     * Incremented on every call, so two companies made in the same process get different codes
     * even when the nanoTime part repeats.
     */
    private static int count;

    private CountryCompany() {
    }

    /**
     * @param gstInclusive "true", "false" or "NOGST", as the setup wizard sends it
     */
    public static String loggedIn(Context context, String country, String currency, String gstInclusive, boolean useRotRut)
            throws Exception {
        TestServer.start();
        // Five digits at most from the clock, then the counter: a nanoTime ending in 1234567 gives
        // 34567, and the first call makes "cc345671".
        String code = "cc" + System.nanoTime() % 100000 + (++count);
        String email = code + "@example.com";
        NetworkUtilitiesSpring net = NetworkUtilitiesSpring.instance();
        check(net.createTemporaryTenant(context, code, email));
        // This host only serves the company creation; the host used for login is looked up
        // separately by code once the company exists.
        NetworkUtilitiesSpring.Host host = (NetworkUtilitiesSpring.Host) net.getHostDataForCountry(context, country).getResult();
        Map<String, String> values = new HashMap<>();
        values.put("code", code);
        values.put("email", email);
        values.put("countryIsoCode", country);
        values.put("currencyCode", currency);
        values.put("name", "Owner");
        values.put("username", TestCompany.USER);
        values.put("password", TestCompany.PASSWORD);
        values.put("userEmail", email);
        values.put("gstInclusive", gstInclusive);
        values.put("useRotRut", String.valueOf(useRotRut));
        values.put("quickSetup", "true");
        // Any refusal throws here, so no login is attempted against a company that was never made.
        check(net.createCompany(context, host, values));

        // The lookup by code depends on the createCompany call above having succeeded.
        NetworkUtilitiesSpring.Host login = (NetworkUtilitiesSpring.Host) net.getHostData(context, code).getResult();
        PreferenceHelper prefs = PreferenceHelper.instance();
        prefs.setServer(context, login.server);
        prefs.setPort(context, login.port);
        prefs.setDomain(context, login.domain);
        prefs.setUsername(context, TestCompany.USER);
        prefs.setPassword(context, TestCompany.PASSWORD);
        prefs.setCompany(context, code);
        prefs.setFirstUse(context, false);
        // A failed first load ends the test with the sync message; on success the caller gets the
        // code to identify the company.
        DatabaseSynchHelper.SyncResult result = new ResetContent().resetContent(context);
        if (result.hasError()) {
            throw new AssertionError("first load failed: " + result.getMessage());
        }
        return code;
    }

    /**
     * A null result counts as a refusal just like an error message, and its text is then reported
     * as null.
     */
    private static void check(NetworkResult result) {
        if (result == null || result.hasErrorMessage()) {
            throw new AssertionError("server refused: " + (result == null ? null : result.getMessageText()));
        }
    }
}
