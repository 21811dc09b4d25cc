// Stand-in for Firebase Crashlytics (not served): records nothing and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void recordException(Throwable throwable) {
    }

    public void sendUnsentReports() {
    }

    public void log(String message) {
    }
}
