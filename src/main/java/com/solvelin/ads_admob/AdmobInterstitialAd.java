/*
 * Wraps one AdMob interstitial: loadAd requests it asynchronously, keeps the result and wires its
 * full-screen events to the AdListener, which must be set before loadAd. A failed load clears any
 * stored ad, and the ad is cleared again as soon as it starts showing, so isLoaded is true only
 * between a successful load and the next show.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobInterstitialAd implements Ad {
    String adCode;
    private AdListener adListener;
    /**
     * Null until a load succeeds; reset on load failure and when shown.
     */
    private InterstitialAd ad;

    AdmobInterstitialAd(Context context, String adCode) {
        this.adCode = adCode;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd(Context context) {
        InterstitialAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdmobInterstitialAd.this.ad = interstitialAd;
                AdmobInterstitialAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Show failures are reported through onAdFailedToLoad with the show
                        // error's code and message.
                        adListener.onAdFailedToLoad(adError.getCode(), adError.getMessage(), adCode);
                    }
                    @Override public void onAdShowedFullScreenContent() {
                        // Cleared on show so the same ad cannot pass isLoaded twice.
                        AdmobInterstitialAd.this.ad = null;
                        adListener.onAdOpened();
                    }
                    @Override public void onAdDismissedFullScreenContent() { adListener.onAdClosed(); }
                    @Override public void onAdClicked() { adListener.onAdLeftApplication(); }
                    @Override public void onAdImpression() {}
                });
                // The listener hears of the load only after the full-screen callbacks are
                // attached.
                adListener.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                D.e("Err: #" + loadAdError.getCode() + ", " + loadAdError.getMessage());
                // Drops any ad kept from an earlier load, so isLoaded turns false after a failed
                // reload.
                AdmobInterstitialAd.this.ad = null;
                adListener.onAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage(), adCode);
            }
        });
    }

    @Override public boolean isLoaded() { return ad != null; }

    @Override public boolean isSlow() { return false; }

    @Override
    public void show(Activity activity) {
        // Call only when isLoaded() is true.
        ad.show(activity);
    }

    @Override
    public String getAnalyticsAdInfo() {
        String adStr = adCode;
        // E.g. a 40-character code becomes AIN plus its characters at index 28 and 29; codes of 32
        // or fewer characters are kept whole.
        if(adStr != null && adStr.length() > 32) {
            // keep only a short fragment of long ad codes
            adStr = adStr.substring(28, 30);
        }
        return "AIN" + adStr;
    }

    @Override
    public String getAdUnitId() {
        // Reads from the stored ad, so it works only between a successful load and the show.
        return ad.getAdUnitId();
    }
}
