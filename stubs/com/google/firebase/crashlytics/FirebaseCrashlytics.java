// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which Maven
// Central does not serve: only the members the app calls, doing nothing. No crash report or user
// information leaves the device in this build.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String identifier) {
    }

    public void setCustomKey(String key, String value) {
    }

    /**
     * Dropped here; Crashlytics would log it as a non-fatal event.
     */
    public void recordException(Throwable throwable) {
    }
}
