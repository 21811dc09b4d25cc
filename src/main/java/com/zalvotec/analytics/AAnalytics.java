/*
 * The provider contract that A passes every call to. init decides whether a provider is kept, and
 * the other methods deliver screens, events, exceptions, logs and user properties.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;

public interface AAnalytics {
    /**
     * Returning false makes A leave this provider out.
     */
    boolean init(Context context);
    void reportActivityStart(Activity activity);
    void reportActivityStop(Activity activity);
    void sendScreen(String fullScreenName);
    void send(String fullEvent, String paramName, String paramValue);
    void sendException(Throwable exception, boolean fatal);
    void log(String text);
    void setUserProperty(String name, String value);
    void enableAdvertisingIdCollection(boolean enable);
    void dispatchLocalHits();
}
