// Stand-in for the self-promotion ads platform (module not in the sources): it does not initialize and has no ads.
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;

public class SelfAdsPlatform implements AdsPlatform {
    @Override
    public boolean initialize(Context context) {
        return false;
    }

    @Override
    public boolean hasAdType(AdType type) {
        return false;
    }

    @Override
    public boolean onlyShowWhenForced() {
        return true;
    }

    @Override
    public String getAdCodePlatformKey(AdType type) {
        throw new Error("Unsupported adType=" + type);
    }

    @Override
    public Ad getNewInterstitialAd(Context context, String adCode) {
        return null;
    }

    @Override
    public Ad getNewRewardedAd(Context context, String adCode) {
        return null;
    }

    @Override
    public Ad getNewAppOpenAd(Context context, String adCode) {
        return null;
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }
}
