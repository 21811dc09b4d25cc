/*
 * Wraps one AdMob rewarded ad with the same load-and-show cycle as the interstitial wrapper:
 * loadAd stores the ad and wires full-screen events to the AdListener, and the stored ad is
 * cleared on load failure and when it starts showing. It reports itself as slow, and show
 * registers a reward listener so the AdListener's onRewarded fires when the user earns the reward.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobRewardedAd implements Ad {
    String adCode;
    /**
     * Must be set before loadAd and show, as every callback calls it directly.
     */
    AdListener adListener;
    private RewardedAd ad;

    AdmobRewardedAd(Context context, String adCode) {
        this.adCode = adCode;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd(Context context) {
        RewardedAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                AdmobRewardedAd.this.ad = rewardedAd;
                AdmobRewardedAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A failed show is reported through onAdFailedToLoad with that error's
                        // code and message.
                        adListener.onAdFailedToLoad(adError.getCode(), adError.getMessage(), adCode);
                    }
                    @Override public void onAdShowedFullScreenContent() {
                        // Cleared once shown so isLoaded turns false until the next load.
                        AdmobRewardedAd.this.ad = null;
                        adListener.onAdOpened();
                    }
                    @Override public void onAdDismissedFullScreenContent() { adListener.onAdClosed(); }
                    @Override public void onAdClicked() { adListener.onAdLeftApplication(); }
                    @Override public void onAdImpression() {}
                });
                adListener.onAdLoaded();
            }

            @Override public void onAdFailedToLoad(LoadAdError loadAdError) {
                D.w("loadAdError=" + loadAdError);
                // Discards an ad left from an earlier load.
                AdmobRewardedAd.this.ad = null;
                adListener.onAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage(), adCode);
            }
        });
    }

    @Override public boolean isLoaded() {
        return ad != null;
    }

    /**
     * True here; the app-open and interstitial wrappers return false.
     */
    @Override public boolean isSlow() { return true; }

    @Override
    public void show(Activity activity) {
        // Requires a loaded ad; the reward is reported only when the SDK calls onUserEarnedReward,
        // separately from the close event sent on dismissal.
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                adListener.onRewarded();
            }
        });
    }

    @Override
    public String getAnalyticsAdInfo() {
        String adStr = adCode;
        // E.g. a 40-character code becomes ARW plus its characters at index 28 and 29; shorter
        // codes are kept whole.
        if(adStr != null && adStr.length() > 32) {
            // keep only a short fragment of long ad codes
            adStr = adStr.substring(28, 30);
        }
        return "ARW" + adStr;
    }

    @Override
    public String getAdUnitId() {
        // Only valid between a successful load and the show, while ad is set.
        return ad.getAdUnitId();
    }
}
