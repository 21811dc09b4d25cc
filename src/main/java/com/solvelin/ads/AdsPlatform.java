/*
 * Contract for an ad network backend: it is initialized with a context, reports which ad types it
 * supports, names the config key holding each type's ad code, and creates ad objects for a given
 * code.
 */
package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

public interface AdsPlatform {
    /** Platform error codes */
    int ERROR_CODE_INTERNAL_ERROR = 0;
    int ERROR_CODE_INVALID_REQUEST = 1;
    int ERROR_CODE_NETWORK_ERROR = 2;
    int ERROR_CODE_NO_FILL = 3;

    /**
     * Constant switches; AdmobAdsPlatform reads the test-code and test-device ones.
     */
    boolean DEBUG_ADS = false;
    boolean USE_TEST_AD_CODES_IN_DEBUG_BUILD = true;
    boolean USE_TEST_AD_CODES_IN_DEBUG_DEVICE = false;
    boolean REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES = false;

    boolean initialize(Context context);
    boolean hasAdType(AdType type);
    boolean onlyShowWhenForced();
    String getAdCodePlatformKey(AdType type);
    Ad getNewInterstitialAd(Context context, String adCode);
    Ad getNewRewardedAd(Context context, String adCode);
    Ad getNewAppOpenAd(Context context, String adCode);

    void onStart(Activity activity);
    void onStop(Activity activity);
}
