/*
 * Google Mobile Ads backend: initialize starts the SDK muted and records whether the app is a
 * debuggable build, which later decides whether getAdCodePlatformKey returns test or production
 * key names. The factory methods wrap an ad code in an AdMob-specific Ad, and those ads build each
 * request through getNewRequest. getAdsPlatformErrorCode maps SDK error codes to the shared
 * AdsPlatform ones. initialize must run before key lookup, since the static debuggable flag stays
 * false until then.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * Google Mobile Ads Platform implementation
 */
public class AdmobAdsPlatform implements AdsPlatform {

    /**
     * Set in initialize from the debug-device flag combined with the constant switch.
     */
    private static boolean requestAsTestDevice;

    /**
     * Static, so every instance shares it; false until initialize runs.
     */
    private static boolean isDebuggableBuild;

    @Override
    public boolean initialize(Context context) {
        D.i("");
        try {
            // Tests the FLAG_DEBUGGABLE bit of the application's flags; it is set before the SDK
            // call, so it holds even if that call throws.
            isDebuggableBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // The completion listener is empty, so this method returns without waiting for the SDK
            // to finish initializing.
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });
            MobileAds.setAppMuted(true);
            boolean isDebugDevice = D.isDebugDevice;
            // Both must hold: while the constant is false, this is false on every device.
            requestAsTestDevice = AdsPlatform.REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES && isDebugDevice;
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            A.sendNonFatalException(t);
            return false;
        }
    }

    @Override
    public boolean hasAdType(AdType ignored) {
        // Every AdType is reported as supported.
        return true;
    }

    @Override
    public boolean onlyShowWhenForced() {
        return false;
    }

    @Override
    public String getAdCodePlatformKey(AdType adType) {
        // Returns the name of a config key, not the ad code itself; e.g. Interstitial in a
        // debuggable build gives admobTestFsCode, otherwise ad_fs_code.
        if (adType == AdType.Rewarded) {
            return useGoogleTestIds() ?
                    "admobTestRwCode" :
                    "adRwCode";
        } else if (adType == AdType.Interstitial) {
            return useGoogleTestIds() ?
                    "admobTestFsCode" :
                    "ad_fs_code";
        } else if (adType == AdType.AppOpen) {
            return useGoogleTestIds() ?
                    "admobTestApOpCode" :
                    "adApOpCode";
        } else if (adType == AdType.Banner) {
            return useGoogleTestIds() ?
                    "admobTestBannerCode" :
                    "adBannerCode";
        } else {
            // Reached only for a null adType, since all four enum values are handled above; the
            // message then reads adType=null.
            throw new Error("Unsupported adType=" + adType);
        }
    }

    @Override
    public Ad getNewInterstitialAd(Context context, String adCode) {
        return new AdmobInterstitialAd(context, adCode);
    }

    @Override
    public Ad getNewRewardedAd(Context context, String adCode) {
        return new AdmobRewardedAd(context, adCode);
    }

    @Override
    public Ad getNewAppOpenAd(Context context, String adCode) {
        return new AdmobAppOpenAd(context, adCode);
    }

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onStop(Activity activity) {}

    /**
     * Returns a new default ad request.
     */
    public static AdRequest getNewRequest(Context context) {
        // Built fresh for each load call made by the ad classes, with default builder settings.
        AdRequest adRequest = new AdRequest.Builder().build();
        adRequest.isTestDevice(context);
        return adRequest;
    }

    private boolean useGoogleTestIds() {
        // True only when the constant flag is set and the app is a debuggable build, so release
        // builds always get the production keys.
        return AdsPlatform.USE_TEST_AD_CODES_IN_DEBUG_BUILD && isDebuggableBuild;
    }

    /**
     * Each of the four known AdMob codes is replaced by the matching shared code; any other value
     * passes through unchanged, e.g. an unknown code 9 comes back as 9 because none of the
     * comparisons match.
     */
    public static int getAdsPlatformErrorCode(int admobErrorCode) {
        int adsPlatformErrorCode = admobErrorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ?
                ERROR_CODE_INTERNAL_ERROR : admobErrorCode;
        adsPlatformErrorCode = admobErrorCode == AdRequest.ERROR_CODE_INVALID_REQUEST ?
                ERROR_CODE_INVALID_REQUEST : adsPlatformErrorCode;
        adsPlatformErrorCode = admobErrorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ?
                ERROR_CODE_NETWORK_ERROR : adsPlatformErrorCode;
        adsPlatformErrorCode = admobErrorCode == AdRequest.ERROR_CODE_NO_FILL ?
                ERROR_CODE_NO_FILL : adsPlatformErrorCode;

        return adsPlatformErrorCode;
    }
}
