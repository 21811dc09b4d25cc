/*
 * Wraps one AdMob app-open ad: loadAd fetches it asynchronously, stores it with its load time,
 * attaches full-screen callbacks and then notifies the listener. isLoaded treats a stored ad older
 * than four hours as unavailable. Once the ad starts showing, the stored reference is cleared, so
 * each load supports one show. setAdListener must be called before loadAd, because every callback
 * calls the listener directly.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AdmobAppOpenAd implements Ad {
    String adCode;
    private AdListener adListener;
    private AppOpenAd ad = null;
    /**
     * Epoch milliseconds of the last successful load; 0 before any load.
     */
    private long loadTime = 0;

    AdmobAppOpenAd(Context context, String adCode) {
        this.adCode = adCode;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd(Context context) {
        // Fails fast with an Error for a missing code rather than passing null to the SDK.
        if (adCode == null)
            throw new Error("Invalid adCode=" + adCode);

        AppOpenAd.load(context, adCode, AdmobAdsPlatform.getNewRequest(context), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // Recorded before the listener is notified, so isLoaded already sees a fresh
                // timestamp.
                loadTime = (new Date()).getTime();
                AdmobAppOpenAd.this.ad = ad;
                // Attached before onAdLoaded is reported, so an immediate show still delivers its
                // events.
                AdmobAppOpenAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Show failures reach the listener through its load-failure method,
                        // carrying the show error's code and message.
                        adListener.onAdFailedToLoad(adError.getCode(), adError.getMessage(), adCode);
                    }
                    @Override public void onAdShowedFullScreenContent() {
                        // Clearing here makes isLoaded false while the ad is on screen, so a new
                        // load is needed before the next show.
                        AdmobAppOpenAd.this.ad = null;
                        adListener.onAdOpened();
                    }
                    @Override public void onAdDismissedFullScreenContent() { adListener.onAdClosed(); }
                    @Override public void onAdClicked() { adListener.onAdLeftApplication(); }
                    @Override public void onAdImpression() {}
                });
                adListener.onAdLoaded();
            }
            @Override public void onAdFailedToLoad(LoadAdError loadAdError) {
                adListener.onAdFailedToLoad(loadAdError.getCode(), loadAdError.getMessage(), adCode);
            }
        });
    }

    @Override
    public boolean isLoaded() {
        // Needs both a stored ad and an age under four hours; e.g. an ad loaded 5 hours ago gives
        // false though it is still stored.
        return ad != null && wasLoadTimeLessThanNHoursAgo(4L);
    }

    @Override
    public boolean isSlow() { return false; }

    @Override
    public void show(Activity activity) {
        // Requires isLoaded() to be true; ad is null before a load and after showing.
        ad.show(activity);
    }

    @Override
    public String getAnalyticsAdInfo() {
        String adStr = adCode;
        // E.g. a 40-character code keeps only its characters at index 28 and 29, giving AAO plus
        // two characters; codes of 32 or fewer characters are kept whole, and a null code yields
        // AAOnull.
        if(adStr != null && adStr.length() > 32) {
            // keep only a short fragment of long ad codes
            adStr = adStr.substring(28, 30);
        }
        return "AAO" + adStr;
    }

    @Override
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // With loadTime still 0, the difference is the whole current epoch time, far above any
        // hour limit, so the age check fails.
        long dateDifference = (new Date()).getTime() - loadTime;
        // 3,600,000 ms is one hour; for 4 hours the limit is 14,400,000 ms.
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
}
