package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for Firebase Analytics, which is not served here: one instance, sends nothing. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /**
     * The context is never read here, unlike Firebase's.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Sends nothing. */
    public void logEvent(String name, Bundle params) {
    }
}
