/*
 * Attaches the current company's code and the signed-in user's id and username to Crashlytics
 * reports, reading both from the database each time it runs.
 */
package au.com.welriza.android.util;

import android.content.Context;

import au.com.welriza.android.model.AppUser;
import au.com.welriza.android.model.Tenant;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Tells Crashlytics which company and user a crash report comes from, so reports can be matched
 * to support requests. Reads the database, so callers run it off the main thread.
 */
public class CrashlyticsHelper {

    public static void initUserInfo(Context context) {
        if (context == null) {
            return;
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        Tenant tenant = Tenant.getTenant(context);
        // A missing value is sent as an empty string, which also overwrites whatever an earlier
        // call set, for example after the user logs out.
        crashlytics.setCustomKey("companyCode", tenant != null && tenant.getCode() != null ? tenant.getCode() : "");

        AppUser user = AppUser.getCurrentUser(context);
        crashlytics.setUserId(user != null && user.getId() != null ? user.getId() : "");
        crashlytics.setCustomKey("username", user != null && user.getUsername() != null ? user.getUsername() : "");
    }
}
