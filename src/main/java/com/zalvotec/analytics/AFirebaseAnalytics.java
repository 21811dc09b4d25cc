/*
 * An analytics provider backed by Firebase Analytics and Crashlytics. init fetches both instances,
 * and it must run before any other call, since the other methods use them. Event names and values
 * are cleaned by cut before logging. Screens are reported only while a started activity is held.
 * Non-fatal exceptions go to Crashlytics, while fatal ones go back through A as an error event.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvotec.debug.D;

class AFirebaseAnalytics implements AAnalytics {

    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseCrashlytics crashlytics;

    private Activity currentActivity;

    public AFirebaseAnalytics() {
        D.w();
    }

    @Override
    public void reportActivityStart(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void reportActivityStop(Activity activity) {
        // The activity is cleared only when it is the held one, so a late stop from an older
        // activity keeps the newer one.
        if (currentActivity == activity)
            currentActivity = null;
    }

    @Override
    public void sendScreen(String fullScreenName) {
        if (currentActivity != null)
            mFirebaseAnalytics.setCurrentScreen(currentActivity, fullScreenName, null);
    }

    @Override
    public void send(String fullEvent, String paramName, String paramValue) {
        Bundle bundle = new Bundle();
        // Example: event "v2_ads show" is logged as "v2_ads_show", while value "a=b c" keeps its
        // "=" and becomes "a=b_c".
        bundle.putString(cut(paramName, true), cut(paramValue, false));
        mFirebaseAnalytics.logEvent(cut(fullEvent, true), bundle);
    }

    private static String cut(String text, boolean final_) {
        // Null becomes the literal text "null" rather than failing.
        if (text == null)
            return "null";
        text = text.replaceAll(final_ ? "[^a-zA-Z0-9_]" : "[^a-zA-Z0-9_=,;./]", "_");
        // Names are cut to 40 characters and values to 100.
        int limit = final_ ? 40 : 100;
        if (text.length() > limit)
            text = text.substring(0, limit);
        return text;
    }

    @Override
    public void sendException(Throwable exception, boolean fatal) {
        if (!fatal) {
            crashlytics.recordException(exception);
            crashlytics.sendUnsentReports();
        } else {
            // This becomes event "v2_err", with the exception's text cleaned as a value.
            A.sendErrorEvent("fatal e="+ exception);
        }
    }

    @Override
    public boolean init(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
        // Success depends only on the analytics instance; the Crashlytics instance is not checked.
        return (mFirebaseAnalytics != null);
    }

    @Override
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    @Override
    public void setUserProperty(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    @Override
    public void log(String text) {
        crashlytics.log(text);
    }

    @Override
    public void dispatchLocalHits() {
    }
}
