package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/**
 * One fullscreen ad of an ads platform. setAdListener must run before loadAd; show only while
 * isLoaded is true.
 */
public interface Ad {
    void setAdListener(AdListener adListener);
    void loadAd(Context context);
    boolean isLoaded();
    boolean isSlow();
    void show(Activity activity);
    String getAnalyticsAdInfo();
    String getAdUnitId();
}
