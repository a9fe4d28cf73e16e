package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics: keeps the log lines, the recorded exceptions and the user id
 * in memory instead of sending them to the crash-report service. The real firebase-crashlytics is
 * served but cannot do this work here: its getInstance needs an initialised FirebaseApp, which the
 * app never makes, and its reports go to Firebase's servers.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final java.util.List<String> logs = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private final java.util.List<Throwable> exceptions = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logs.add(message);
    }

    /**
     * A null throwable is stored here; Crashlytics drops it with a logged warning.
     */
    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** Sets the user id reported with crashes. */
    public void setUserId(String id) {
        userId = id;
    }
}
