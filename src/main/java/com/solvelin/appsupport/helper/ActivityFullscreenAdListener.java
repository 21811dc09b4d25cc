/*
 * Forwards each fullscreen-ad callback to a BaseActivity, so the activity handles the ad opening,
 * leaving the app, finishing, granting a reward and failing. The target activity is set by the
 * constructor and can be swapped with setActivity. Every callback dereferences it, so a null
 * activity would throw a NullPointerException when the ad fires. A one-shot hook set with
 * runOnceOnBeforeInterstitialAdFinishedListener runs just before the activity hears that the ad
 * finished, and is then cleared.
 */
package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ads.FullscreenAd;

public class ActivityFullscreenAdListener extends FullscreenAd.FullscreenAdListener
{
    private BaseActivity baseActivity;
    public void setActivity(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }
    public ActivityFullscreenAdListener(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public void onInterstitialAdOpened()
    {
        baseActivity.onInterstitialAdOpened();
    }

    @Override
    public void onInterstitialAdLeftApplication(String url, int source) {
        baseActivity.onInterstitialAdLeftApplication(url, source);
    }

    @Override
    public void onInterstitialAdFinished(int reason) {
        // The hook runs before the activity's onInterstitialAdFinished, so its work is done before
        // the activity reacts, and clearing it means a second finish event reaches only the
        // activity.
        if (onBeforeInterstitialAdFinishedListener != null) {
            onBeforeInterstitialAdFinishedListener.onBeforeInterstitialAdFinished();
            onBeforeInterstitialAdFinishedListener = null; // call only once
        }
        baseActivity.onInterstitialAdFinished(reason);
    }

    @Override
    public void onInterstitialAdRewarded()
    {
        baseActivity.onInterstitialAdRewarded();
    }

    @Override
    public void onAdError(int adType, String adClass, String errMsg)
    {
        baseActivity.onAdError(adType, adClass, errMsg);
    }

    ///////////////////////////////////////////////// onBeforeInterstitialAdFinished
    public interface OnBeforeInterstitialAdFinishedListener
    {
        void onBeforeInterstitialAdFinished();
    }
    private OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener;
    /**
     * Replaces any hook still pending, and passing null cancels it.
     */
    public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener onBeforeInterstitialAdFinishedListener) {
        this.onBeforeInterstitialAdFinishedListener = onBeforeInterstitialAdFinishedListener;
    }
}
