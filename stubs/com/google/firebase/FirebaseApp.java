// Stand-in for Firebase (com.google.firebase:firebase-common), which Maven Central does not
// serve: only the member the app calls, doing nothing. Crash reporting is not part of this build.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Returns the default app; nothing is set up.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            // Never null here, unlike Firebase without its options.
            instance = new FirebaseApp();
        }
        return instance;
    }
}
