/*
 * Coordinates fullscreen ads across several ad platforms. It keeps one cached FullscreenAd per
 * platform class, ad type and screen orientation in a shared map, reusing or creating them on
 * demand. When one platform finishes with an eligible state, it falls back to the next platform
 * that supports the ad type. A single static progress dialog covers the load and is dismissed by a
 * wrapping listener when the ad finishes. Show counts, click-outs, preload skips and last-show
 * timestamps live in default SharedPreferences; the reshow gate and the debug and analytics
 * strings read them.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class AdHelper {
    /**
     * Every stored timestamp is parsed with this pattern by getLastShowTime and getDateSafe, so
     * stored strings must include the zone offset or they come back as null.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
    public static final String SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY = "interstitial_ad_last_show_time";
    public static final String SETT_REWARDED_AD_LAST_SHOW_TIME_KEY = "rewarded_ad_last_show_time";
    public static final String SETT_AD_LAST_SHOW_TIME_KEY = "ad_last_show_time";
    /**
     * When true, isInterstitialAdReshowIntervalPassed ignores all stored times and reports the
     * interval as passed.
     */
    public static boolean RESHOW_INTERVAL_ADMOB_CONTROLLED;
    /**
     * Intervals are in minutes; getNextAdShowDate multiplies by 60 and truncates to whole seconds,
     * so 7.5 becomes 450 s and 0.75 becomes 45 s.
     */
    private static final double RESHOW_INTERVAL_MINS_FULLSCREEN_ONLY_SLOW = 7.5;
    private static final double RESHOW_INTERVAL_MINS_FULLSCREEN_ONLY_FAST = 0.75;
    private static final double RESHOW_INTERVAL_MINS_WITH_BANNER_FAST = 0.75;
    /**
     * With a value of 2, platforms marked onlyShowWhenForced are skipped while the stored skip
     * count is 0 or 1, and are tried from the third consecutive miss onward.
     */
    private static final double RESHOW_INTERVAL_PRELOAD_MAX_SKIPS = 2;

    /**
     * Fallback click-through rate returned by getUserCTRMid while no interstitial has been counted
     * as shown.
     */
    private static final double INTERSTITIAL_AVG_CTR = 0.0205;
    /**
     * The shown and left-app counters are kept separately for Rewarded and for every other ad
     * type.
     */
    private static final String SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY = "interstitial_ads_preload_skips";
    static final String SETT_INTERSTITIAL_ADS_SHOWN_KEY = "interstitial_ads_shown";
    static final String SETT_REWARDED_ADS_SHOWN_KEY = "rewarded_ads_shown";
    private static final String SETT_INTERSTITIAL_ADS_LEFT_APP_KEY = "interstitial_ads_opened";
    private static final String SETT_REWARDED_ADS_LEFT_APP_KEY = "rewarded_ads_opened";
    static final String SETT_LAST_AD_CLICKS_KEY = "last_ad_clicks";
    public static final String SETT_LAST_AD_CLASS = "last_ad_class";
    public static final String SETT_LAST_AD_IS_SLOW = "last_ad_is_slow";
    public static final String SETT_REWARDED_AD_NO_ADS_END_TIME_KEY = "rewarded_ad_no_ads_end_time";
    static final String SETT_REWARDED_ADS_REWARDS_KEY = "rewarded_ads_rewards";
    public static final String SETT_APPOPEN_AD_LAST_SHOW_TIME_KEY = "appopen_ad_last_show_time";
    public static final int REWARD_NO_ADS_DAYS = 3;
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int.
     */
    public static final int REWARD_NO_ADS_MS = REWARD_NO_ADS_DAYS * 24 * 60 * 60 * 1000;
    public static final boolean DEBUG = false;
    static final boolean DEBUG_ALWAYS_INTERVAL_PASSED = false;
    /**
     * The single loading dialog shared by all requests; while it is non-null, _startProgressDialog
     * refuses to open another one.
     */
    private static LoadingDialog progressDialog;
    /**
     * The progress dialog stays up at least this long before tryToShow is called, even if the ad
     * is ready sooner.
     */
    private static long MIN_AD_PROGRESS_VISIBLE_MS = 1000;

    /**
     * Keyed by getInterstitialAdsKey; this class adds entries but never removes them, so the same
     * FullscreenAd is reused across calls and activities.
     */
    private static final ConcurrentHashMap<String, FullscreenAd> fullscreenAds = new ConcurrentHashMap<>();

    /**
     * Passes "null" instead of a type prefix when adInfo is null, so the event is still sent.
     */
    public static void sendAdInfoEvent(AdInfo adInfo, String action) {
        A.sendAdEvent("ty=" + (adInfo != null ? A.getPrefix(adInfo.adType, 1) : "null"), action);
    }

    static void sendAdEvent(Ad ad, String action) {
        A.sendAdEvent(ad != null ? ad.getAnalyticsAdInfo() : "null", action);
    }

    static void sendAdEventOnce(Ad ad, String action) {
        A.sendAdEventOnce(ad != null ? ad.getAnalyticsAdInfo() : "null", action);
    }

    /**
     * Shows a progress dialog while the ad is loading, then shows the ad, trying the given
     * platforms one after another.
     *
     * @param canCancelProgressDialogWithBack passed to the progress dialog as its "can close" flag
     */
    public static void showInterstitialAdWithProgress(final Activity activity, final ArrayList<AdsPlatform> adsPlatforms,
                                                      final AdInfo adInfo, boolean canCancelProgressDialogWithBack,
                                                      final FullscreenAd.FullscreenAdListener fullscreenAdListener) {
        sendAdInfoEvent(adInfo, "siawp");

        // If a dialog is already open, the activity is finishing, or the dialog cannot be shown,
        // no platform is tried and the listener receives -7 immediately.
        final boolean progressDialogShown = _startProgressDialog(activity, canCancelProgressDialogWithBack);
        if (!progressDialogShown) {
            fullscreenAdListener.onInterstitialAdFinished(-7);
            return;
        }

        // Platform work runs on the main looper; when the caller is already on it, the runnable
        // executes inline rather than being posted.
        _runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // This callback runs for the first platform and again for each fallback platform
                // chosen by the chaining listener.
                tryForEachPlatform(activity, adsPlatforms, adInfo.adType, fullscreenAdListener, new OnTryPlatformListener() {
                    @Override
                    public void onTryPlatform(Activity activity, AdsPlatform ap, ContextExtFullscreenAdListener contextExtFullscreenAdListener) {
                        final int timeoutMs = _getInterstitialLoadProgressTimeoutMs(activity);
                        // Fetches a fresh adCode for the platform being tried, so each fallback
                        // gets its own code before its FullscreenAd is looked up or created.
                        adInfo.updateAdCode(ap);

                        // Passing createIfMissing=true means null is returned only when a cached
                        // ad is showing for another listener. In that case -7 goes through the
                        // chaining listener, which does not fall back on -7, so the dialog closes
                        // and the caller is told.
                        final FullscreenAd fullscreenAd = generateFullscreenAd(activity, ap, adInfo, true, contextExtFullscreenAdListener);

                        if (fullscreenAd != null) {
                            // The preload starts right away and runs alongside the
                            // minimum-visibility wait below.
                            fullscreenAd.preloadIfListenerNotFinished(activity);
                            // keep the progress visible for a minimum time before trying to show the ad
                            runInNewThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(MIN_AD_PROGRESS_VISIBLE_MS);

                                        _runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                fullscreenAd.tryToShow(activity, timeoutMs);
                                            }
                                        });
                                    } catch (Throwable t) {
                                        // If the sleep is interrupted or fails, only the stack
                                        // trace is printed and tryToShow is not called for this
                                        // attempt.
                                        t.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows an ad from the first platform that already has one preloaded.
     *
     * @return true if an ad was shown
     */
    public static boolean showFullscreenAdIfPreloaded(Activity activity, Context context, ArrayList<AdsPlatform> adsPlatforms,
                                                      final AdInfo adInfo, final FullscreenAd.FullscreenAdListener fullscreenAdListener) {
        sendAdInfoEvent(adInfo, "siaip");

        // One wrapper serves every platform in the loop; its finish callback dismisses the
        // progress dialog only if it is visible.
        ContextExtFullscreenAdListener fullscreenAdListener2 = new ContextExtFullscreenAdListener(context, fullscreenAdListener);
        for (AdsPlatform ap : adsPlatforms) {
            // A forced-only platform reaches the show attempt only after enough misses, and its A
            // events are sent before that attempt, even if nothing then shows.
            if (ap.onlyShowWhenForced()) {
                if (getAdsPreloadSkips(context) < RESHOW_INTERVAL_PRELOAD_MAX_SKIPS) {
                    continue;
                }
                A.sendAdEvent("self_ad shown");
                A.sendAdEvent("self-ad shown", getAnalyticsInfo(context, true));
                A.sendAdEventOnce("sas_unq", A.getRegion() + "," + A.getDevice());
            }

            // Passing createIfMissing=false means a platform without a cached FullscreenAd yields
            // null and is passed over.
            final FullscreenAd fullscreenAd = generateFullscreenAd(activity, ap, adInfo, false, fullscreenAdListener2);
            if (fullscreenAd != null
                    && fullscreenAd.showIfPreloadedAndAllowedToShow_and_preloadAnother(activity)) {
                // A successful show resets the miss counter, so forced-only platforms are skipped
                // again on the next call.
                setAdsPreloadSkips(context, 0);
                return true;
            }
        }
        // No platform showed an ad; after two misses in a row (0 to 1 to 2), forced-only platforms
        // become eligible on the next call.
        setAdsPreloadSkips(context, getAdsPreloadSkips(context) + 1);
        return false;
    }

    public static void preloadFullscreenAd(Activity activity, AdsPlatform adsPlatform, final AdInfo adInfo,
                                           final FullscreenAd.FullscreenAdListener preloadListener) {
        sendAdInfoEvent(adInfo, "pia");

        // If another listener owns the cached ad, it is finished with -3 first; if that ad is on
        // screen, preloadListener gets -7 and nothing is preloaded.
        FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, true, preloadListener);
        if (fullscreenAd != null) {
            fullscreenAd.preloadIfListenerNotFinished(activity);
        }
    }

    /**
     * Called once per platform attempt with the listener to hand to generateFullscreenAd, so that
     * ad's finish state returns to the fallback chain.
     */
    interface OnTryPlatformListener {
        void onTryPlatform(Activity activity, AdsPlatform ap, ContextExtFullscreenAdListener contextExtFullscreenAdListener);
    }

    /**
     * Works on a copy, so removals never touch the caller's list. The first platform is tried
     * without a hasAdType check; later ones are tried only if they support adType. Expects at
     * least one platform, since remove(0) on an empty list throws IndexOutOfBoundsException.
     */
    private static void tryForEachPlatform(final Activity activity, ArrayList<AdsPlatform> adsPlatforms,
                                           final AdType adType,
                                           final FullscreenAd.FullscreenAdListener fullscreenAdListener,
                                           final OnTryPlatformListener showBkupPlatformAdListener) {
        final ArrayList<AdsPlatform> bkupAdsPlatforms = new ArrayList<>(adsPlatforms);
        ContextExtFullscreenAdListener listener2 = new ContextExtFullscreenAdListener(activity, fullscreenAdListener) {
            @Override
            public void onInterstitialAdFinished(int state) {
                AdsPlatform ap = null;
                // States -1, -7, -3, -4, -6 and -8 end the chain at once. Example with [P1, P2,
                // P3], where P2 lacks the type: P1 finishes with -2, P2 is removed and discarded,
                // P3 is tried. If P3 also finishes with -2, the list is empty and -2 is forwarded.
                if (state != -1
                        && state != -7
                        && state != -3
                        && state != -4
                        && state != -6
                        && state != -8) {
                    // take the next remaining platform that supports this ad type
                    while (bkupAdsPlatforms.size() > 0 && ap == null) {
                        ap = bkupAdsPlatforms.remove(0);
                        if (!ap.hasAdType(adType)) {
                            ap = null;
                        }
                    }
                }
                if (ap != null) {
                    D.w("failed to show ad from previous platform; trying adsPlatform=" + ap);
                    // Passing this means the next platform's finish re-enters this method,
                    // continuing the chain until a terminal state or an empty list.
                    showBkupPlatformAdListener.onTryPlatform(activity, ap, this);
                } else {
                    // The parent override dismisses the progress dialog before the caller's
                    // listener receives the state.
                    super.onInterstitialAdFinished(state);
                }
            }
        };
        AdsPlatform ap = bkupAdsPlatforms.remove(0);

        showBkupPlatformAdListener.onTryPlatform(activity, ap, listener2);
    }

    public static FullscreenAd generateFullscreenAd(Activity activity, AdsPlatform adsPlatform, AdInfo adInfo,
                                                    boolean createIfMissing,
                                                    FullscreenAd.FullscreenAdListener fullscreenAdListener) {
        // Because the key includes orientation, rotating the device leads to a different cached
        // FullscreenAd for the same platform and type.
        String key = getInterstitialAdsKey(activity, adsPlatform, adInfo.adType);
        FullscreenAd fullscreenAd = fullscreenAds.get(key);
        if (fullscreenAd != null) {
            // Another listener still owns the cached ad. If the ad is on screen, the newcomer gets
            // -7 and null; otherwise the old owner is finished with -3 before the ad changes
            // hands.
            if (fullscreenAd.fullscreenAdListener != null
                    && fullscreenAd.fullscreenAdListener != fullscreenAdListener) {
                if (fullscreenAd.isAdShowing()) {
                    fullscreenAdListener.onInterstitialAdFinished(-7);
                    return null;
                }

                fullscreenAd.triggerOnFinish(-3);
            }
            // The reset runs before the new listener is attached, and the application reference is
            // refreshed from the current activity.
            fullscreenAd.resetForReuse();
            fullscreenAd.fullscreenAdListener = fullscreenAdListener;
            fullscreenAd.appContextWeakReference = new WeakReference<>(activity.getApplication());
            return fullscreenAd;
        } else if (createIfMissing) {
            fullscreenAd = new FullscreenAd(
                    activity, activity.getApplication(),
                    adsPlatform, adInfo, fullscreenAdListener);
            // Stored so that later calls with the same platform class, type and orientation find
            // and reuse this instance.
            fullscreenAds.put(key, fullscreenAd);
            return fullscreenAd;
        }
        return null;
    }

    public static boolean isAnyAdShowing() {
        // Scans every cached ad across all platforms, types and orientations.
        for (FullscreenAd fullscreenAd : fullscreenAds.values()) {
            if (fullscreenAd.isAdShowing()) {
                return true;
            }
        }
        return false;
    }

    static int _getInterstitialLoadProgressTimeoutMs(Context context) {
        return context.getResources().getInteger(R.integer.ads_interstitial_load_progress_timeout_ms);
    }

    static void _runOnMainThread(Runnable runnable) {
        final Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            runnable.run();
        } else {
            // Posting means the runnable runs later, after the caller returns, whereas on the main
            // thread it has already finished before _runOnMainThread returns.
            new Handler(mainLooper).post(runnable);
        }
    }

    public static int getAdsShown(Context context, AdType adType) {
        // Any type other than Rewarded reads the interstitial counter; a missing key reads as 0.
        return getSettings(context).getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_SHOWN_KEY : SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);
    }

    static int getAdsLeftApp(Context context, AdType adType) {
        return getSettings(context).getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, 0);
    }

    private static int getAdsPreloadSkips(Context context) {
        return getSettings(context).getInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, 0);
    }

    private static void setAdsPreloadSkips(Context context, int skips) {
        final SharedPreferences settings = getSettings(context);
        // commit() writes synchronously, so the next getAdsPreloadSkips already sees the new
        // value.
        settings.edit().putInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, skips).commit();
    }

    public static String getInterstitialAdStats(Context context) {
        // Formats as left/shown, e.g. "3/120".
        return getAdsLeftApp(context, AdType.Interstitial) + "/" + getAdsShown(context, AdType.Interstitial);
    }

    private static void runInNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static boolean isInterstitialAdReshowIntervalPassed(Context context, boolean isBannerShowing) {
        if (RESHOW_INTERVAL_ADMOB_CONTROLLED) {
            return true;
        } else {
            Boolean reshowIntervalPassed = isTimeSinceLastInterstitialShown(context, isBannerShowing);
            // A null result means no last show time is stored, so the very first ad is allowed.
            return reshowIntervalPassed == null || reshowIntervalPassed;
        }
    }

    /**
     * Get next ad reshow interval in minutes.
     */
    private static double getInterstitialAdReshowInterval(Context context, boolean isBannerShowing) {
        // Picks minutes from the banner flag and the stored slow flag: no banner and slow gives
        // 7.5, no banner and fast gives 0.75, and a banner gives 0.75.
        final SharedPreferences sett = getSettings(context);
        boolean isSlowConnection = sett.getBoolean(SETT_LAST_AD_IS_SLOW, false);

        if (!isBannerShowing) {
            return isSlowConnection ? RESHOW_INTERVAL_MINS_FULLSCREEN_ONLY_SLOW :
                    RESHOW_INTERVAL_MINS_FULLSCREEN_ONLY_FAST;
        } else {
            return isSlowConnection ? RESHOW_INTERVAL_MINS_WITH_BANNER_FAST :
                    RESHOW_INTERVAL_MINS_WITH_BANNER_FAST;
        }
    }

    /**
     * Get ad reshow interval depending on the user's CTR.
     */
    private static double getInterstitialAdReshowInterval(Context context, double maxAt0, double atAvgCtr,
                                                          double minAt1) {
        double userCTRMid = getUserCTRMid(context);

        // The result is: itt(0) = maxAt0; itt(1) = minAt1; itt(INTERSTITIAL_AVG_CTR) = atAvgCtr

        double range = minAt1 - maxAt0;
        if (range == 0) {
            return atAvgCtr;
        }
        double t1 = Math.log((atAvgCtr - maxAt0) / range);
        double t2 = -3.8873303928377747; // Math.log(INTERSTITIAL_AVG_CTR)
        double itt = range * Math.pow(userCTRMid, t1 / t2) + maxAt0;

        if (itt < minAt1 || itt > maxAt0) {
            A.sendNonFatalException(new Error("ittAdReshowInterval error iari=" + itt +
                    ", AId=" + D.getAndroidId(context)));
        }

        return limit(minAt1, itt, maxAt0);
    }

    /**
     * Get date when the next ad can be shown, or null if no last show time is stored.
     *
     * @param timeUnit a {@link Calendar} field
     */
    public static Date getNextShowDate(Context context, String settName, int timeValue, int timeUnit) {
        // A missing key, null value or unparseable string all yield null here, which callers treat
        // as "no previous show".
        final Date lastShowDate = getLastShowTime(getSettings(context), settName);
        if (lastShowDate == null) {
            return null;
        }

        // Example: last show at 10:00:00 plus timeValue 45 with Calendar.SECOND gives 10:00:45.
        return AdHelper.addTime(lastShowDate, timeValue, timeUnit);
    }

    /**
     * Get date when next fullscreen ad can be shown.
     */
    public static Date getNextAdShowDate(Context context, boolean isBannerShowing) {
        // Minutes are converted to seconds and truncated to an int, so 0.75 becomes 45 seconds.
        return AdHelper.getNextShowDate(context, SETT_AD_LAST_SHOW_TIME_KEY,
                (int) (getInterstitialAdReshowInterval(context, isBannerShowing) * 60),
                Calendar.SECOND);
    }

    public static Date getLastShowTime(SharedPreferences prefs, String settTimeName) {
        try {
            // Checking contains first returns null for a missing key; a non-string value or parse
            // error is caught and passed to A.sendNonFatalException, and null is returned.
            if (prefs.contains(settTimeName)) {
                String dateString = prefs.getString(settTimeName, null);
                if (dateString == null) {
                    return null;
                }
                return DATE_FORMAT.parse(dateString);
            }
        } catch (Throwable t) {
            A.sendNonFatalException(t);
        }

        return null;
    }

    private static Boolean isTimeSinceLastInterstitialShown(Context context, boolean isBannerShowing) {
        final Date nextShowDate = getNextAdShowDate(context, isBannerShowing);
        if (nextShowDate == null) {
            return null;
        }
        // True only when now is strictly after the next allowed date; equal times count as not yet
        // passed.
        return new Date().after(nextShowDate);
    }

    /**
     * Returns three states: null when no time is stored, otherwise whether now is strictly after
     * the last time plus the given amount.
     */
    public static Boolean isTimeSinceLastShown(Context context, String settName, int timeValue, int timeUnit) {
        final Date nextShowDate = getNextShowDate(context, settName, timeValue, timeUnit);
        if (nextShowDate == null) {
            return null;
        }
        return new Date().after(nextShowDate);
    }

    private static double getUserCTRMid(Context context) {
        double itemsShown = getAdsShown(context, AdType.Interstitial);
        double itemsOpened = getAdsLeftApp(context, AdType.Interstitial);

        // Example: 50 shown and 2 opened gives 0.04. With 0 shown, 0/0 is NaN and every comparison
        // below is false, unless opened > 0, where Infinity trips the check.
        double ctrMid = (itemsOpened / itemsShown);

        if (ctrMid < 0
                || ctrMid > 1
                || itemsOpened > itemsShown) {
            A.sendNonFatalException(new Error("userCTRMid error shown=" + itemsShown + ", opened=" + itemsOpened +
                    ", AId=" + D.getAndroidId(context)));
        }

        double ctrMidLimited = limit(0, ctrMid, 1);

        // Checked after the division, so a zero shown count still returns INTERSTITIAL_AVG_CTR
        // whatever ctrMid became.
        if (itemsShown == 0) {
            return INTERSTITIAL_AVG_CTR;
        }

        return ctrMidLimited;
    }

    static SharedPreferences getSettings(Context context) {
        // Every counter and timestamp in this class goes through this one preference file for the
        // context's package.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @see Calendar
     */
    public static Date addTime(Date date, int timeValue, int timeUnit) {
        // Uses the default time zone, and Calendar carries overflow, e.g. 23:59:30 plus 45 seconds
        // becomes 00:00:15 the next day.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(timeUnit, timeValue);
        return calendar.getTime();
    }

    public static Date getDateSafe(String date) {
        // A null input returns null without going to A; only a parse failure is passed on with the
        // offending string.
        if (date == null) {
            return null;
        }

        try {
            return DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            D.e("e=" + e);
            A.sendNonFatalException(new Error("getDateSafe error parsing " + date));
            return null;
        }
    }

    /**
     * @return remaining milliseconds of the rewarded no-ads period, or 0
     */
    public static long getRemainingRewardedNoAdsTime(SharedPreferences sett) {
        // A missing key gives null, which getDateSafe turns into null, so the method returns 0.
        String noAdsEndTime = sett.getString(SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, null);

        Date dateEnd = getDateSafe(noAdsEndTime);
        if (dateEnd != null) {
            long elapsedTime = dateEnd.getTime();
            Date now = new Date();
            // Example: end at 12:00 and now at 11:00 leaves 3,600,000 ms; an end time at or before
            // now returns 0.
            elapsedTime -= now.getTime();

            if (elapsedTime > 0) {
                return elapsedTime;
            }
        }

        return 0;
    }

    private static boolean _startProgressDialog(final Activity activity, boolean canClose) {
        try {
            if (progressDialog != null) {
                D.e("ERROR: Ad progress dialog already shown!!");
                Toast.makeText(activity, "Progress dialog already shown", Toast.LENGTH_LONG).show();
                return false;
            }
            if (activity.isFinishing()) {
                return false;
            }

            // The close runnable calls _dismissProgressDialog(false), so closing the dialog clears
            // the shared field whether or not it is still visible.
            progressDialog = new LoadingDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen, true, canClose, new Runnable() {
                @Override
                public void run() {
                    AdHelper._dismissProgressDialog(false);
                }
            });

            progressDialog.show();

            // true is returned only after show() completes; any exception in between returns
            // false, so the caller reports -7 and tries no platform.
            return true;
        } catch (Throwable t) {
            A.sendNonFatalException(new Error("AdHelper._startProgressDialog() error e=" + D.getExceptionInfo(t)));
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Used by the finish callback: the dialog is dismissed, and the field cleared, only while the
     * dialog is visible.
     */
    private static void dismissProgressDialogIfIsShowingOnly() {
        _dismissProgressDialog(true);
    }

    /**
     * @param onlyIfIsShowing true if dialog should be destroyed only if it's visible
     */
    private static void _dismissProgressDialog(boolean onlyIfIsShowing) {
        // A local copy keeps the check and the dismiss working on the same instance even if the
        // field changes in between.
        final Dialog _progressDialog = progressDialog;
        if (_progressDialog != null
                && (!onlyIfIsShowing || _progressDialog.isShowing())) {
            try {
                _progressDialog.dismiss();
            } catch (Throwable t) {
                // An IllegalArgumentException whose message says the view is not attached to the
                // window manager is not passed to A; every other failure is. The field is cleared
                // in both cases.
                if (!(t instanceof IllegalArgumentException) || t.getMessage() == null
                        || !t.getMessage().contains("not attached to window manager")) {
                    A.sendNonFatalException(t);
                }
                t.printStackTrace();
            }
            progressDialog = null;
        }
    }

    static void logAdLeftApp(Context context, AdType adType, Ad ad, int clicks) {
        final String adInfo = ad.getAnalyticsAdInfo();
        // A clicks value of 0 marks a first leave: the per-type counter is incremented, e.g. 4
        // becomes 5, and stored. Otherwise only the stored last-click count is set, and values
        // above 5 add an event carrying the device id.
        if (clicks == 0) {
            int val = getAdsLeftApp(context, adType) + 1;
            getSettings(context).edit()
                    .putInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY
                            : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, val)
                    .commit();
            A.setUserPropertyFlooredExponentially(adType == AdType.Rewarded ? "rw_ads_opened" : "itt_ads_opened", val);
            A.setUserProperty("country", A.getCountry());
            sendAdEvent(ad, "left");
        } else {
            A.setUserPropertyFlooredExponentially(adType == AdType.Rewarded ? "rw_last_ad_clicks" : "itt_last_ad_clicks", getSettings(context).getInt(SETT_LAST_AD_CLICKS_KEY, 0));
            if (clicks > 5) {
                A.sendAdEvent("sameAdClicks", adInfo + "," + getDeviceUniqueId_T(context));
            }
        }
    }

    public static String getDeviceUniqueId_T(Context context) {
        // Joins the Android id, region and device with commas.
        return D.getAndroidId(context) + "," + A.getRegion() + "," + A.getDevice();
    }

    private static String getInterstitialAdsKey(Context context, AdsPlatform adsPlatform, AdType adType) {
        // Example: a platform class named XPlatform, the Interstitial type, and portrait
        // (Configuration orientation 1) give "XPlatform_Interstitial_1".
        return adsPlatform.getClass().getSimpleName() + "_" + adType + "_" + context.getResources().getConfiguration().orientation;
    }

    public static String getDebugPlatformInfo(Context context,
                                              AdsPlatform adsPlatform,
                                              AdType adType) {
        final String key = getInterstitialAdsKey(context, adsPlatform, adType);
        D.i("key=" + key);
        FullscreenAd fullscreenAd = fullscreenAds.get(key);
        String info = "\n" + key;
        if (fullscreenAd != null) {
            info += "\nState: " + fullscreenAd.getState();
            // Integer.MIN_VALUE means no error has been recorded, so it prints as "-".
            info += "\nlastErrorCode: " + (fullscreenAd.lastErrorCode != Integer.MIN_VALUE ? fullscreenAd.lastErrorCode : "-");
            info += "\nlastErrorMessage: " + (fullscreenAd.lastErrorMessage != null ? fullscreenAd.lastErrorMessage : "-");
            info += "\nPreload attempts: " + fullscreenAd.preloadAttempts;
            info += "\nConsecutive failed loads: " + fullscreenAd.consecutiveFailedLoads;
            Ad ad = fullscreenAd.getAd();
            if (ad != null) {
                info += "\nAd is loaded: " + ad.isLoaded();
            } else {
                info += "\nAd: Not initialised";
            }
            info += "\nActivity: " + fullscreenAd.getContext();
        } else {
            info += "\nNot initialised";
        }
        return info;
    }

    private static String getAnalyticsPlatformInfo(FullscreenAd fullscreenAd) {
        // "n" means no cached ad exists for the key.
        String info = "n";
        if (fullscreenAd != null) {
            info = "st=" + FullscreenAd.State.abr(fullscreenAd.getState());
            info += ",pa=" + fullscreenAd.preloadAttempts;
            info += ",fl=" + fullscreenAd.consecutiveFailedLoads;
            Ad ad = fullscreenAd.getAd();
            if (ad != null) {
                info += ",al=" + A.yn(ad.isLoaded());
            } else {
                info += ",ad=n";
            }
        }
        return info;
    }

    public static String getDebugVarsInfo(Context context, boolean isBannerShowing) {
        SharedPreferences sett = getSettings(context);
        String lastAdClass = sett.getString(SETT_LAST_AD_CLASS, null);
        boolean lastAdIsSlow = sett.getBoolean(SETT_LAST_AD_IS_SLOW, false);
        Date nextAdShowDate = getNextAdShowDate(context, isBannerShowing);
        final double interstitialAdReshowInterval = getInterstitialAdReshowInterval(context, isBannerShowing);

        String info = "\nUser CTR: " + getUserCTRMid(context);
        info += "\nLast ad: " + lastAdClass;
        info += "\nLast ad was slow: " + lastAdIsSlow;
        // The second figure divides minutes by 60, giving hours, e.g. 7.5m prints as 0.125h.
        info += "\nNext delay: " + interstitialAdReshowInterval + "m=" + (interstitialAdReshowInterval / 60) + "h";
        info += "\nNext time: " + (nextAdShowDate != null ? nextAdShowDate.toString() : "null");
        info += "\nPreload skips: " + getAdsPreloadSkips(context);
        info += "\nt.s.: " + getAdsShown(context, AdType.Interstitial);
        info += "\nt.c.: " + getAdsLeftApp(context, AdType.Interstitial);
        return info;
    }

    /**
     * Joins the interstitial shown/left counts with the reshow flag and the skip count.
     */
    private static String getAnalyticsVarsInfo(Context context, boolean isBannerShowing) {
        String info = "";
        info += getAdsShown(context, AdType.Interstitial);
        info += "/" + getAdsLeftApp(context, AdType.Interstitial);
        info += ",ip=" + A.yn(isInterstitialAdReshowIntervalPassed(context, isBannerShowing));
        info += ",sk=" + getAdsPreloadSkips(context);
        return info;
    }

    static String getAnalyticsInfo(Context context, boolean isBannerShowing) {
        String info = "";
        info += getAnalyticsVarsInfo(context, isBannerShowing);
        // Both lookups use the same platform class and Interstitial type, differing only in
        // orientation: 1 for portrait, 2 for landscape.
        info += ";i1=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_1"));
        info += ";i2=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_2"));
        return info;
    }

    private static double limit(double min, double value, double max) {
        // A NaN value fails both comparisons and is returned unchanged.
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Keeps the shared progress dialog in step with the ad: when the ad opens, the dialog becomes
     * closable, and when the ad finishes, a visible dialog is dismissed before the wrapped
     * listener hears.
     */
    private static class ContextExtFullscreenAdListener extends FullscreenAd.ExtFullscreenAdListener {
        ContextExtFullscreenAdListener(Context context, FullscreenAd.FullscreenAdListener originalListener) {
            super(originalListener);
        }

        @Override
        public void onInterstitialAdOpened() {
            if (progressDialog != null) {
                progressDialog.setCanClose();
            }
            super.onInterstitialAdOpened();
        }

        @Override
        public void onInterstitialAdLeftApplication(String adInfo, int mAdClickRetries) {
            super.onInterstitialAdLeftApplication(adInfo, mAdClickRetries);
        }

        @Override
        public void onInterstitialAdFinished(int state) {
            dismissProgressDialogIfIsShowingOnly();
            super.onInterstitialAdFinished(state);
        }
    }

    /**
     * Supplies the ad code for a given platform; AdInfo.updateAdCode calls it.
     */
    public interface GetAdCodeListener {
        String getAdCode(AdsPlatform ap);
    }

    /**
     * Within this class, only showInterstitialAdWithProgress refreshes adCode, once for each
     * platform it tries; until then, adCode is null.
     */
    public static class AdInfo {
        public AdType adType;
        String adCode;
        GetAdCodeListener getAdCodeListener;
        boolean preloadNextAfterClosingAd;

        public AdInfo(AdType adType, GetAdCodeListener getAdCodeListener, boolean preloadNextAfterClosingAd) {
            this.adType = adType;
            this.getAdCodeListener = getAdCodeListener;
            this.preloadNextAfterClosingAd = preloadNextAfterClosingAd;
        }

        public void updateAdCode(AdsPlatform ap) {
            this.adCode = this.getAdCodeListener.getAdCode(ap);
        }

        @Override
        public String toString() {
            return "AdInfo{" +
                    "adType=" + adType +
                    ", adCode='" + adCode + '\'' +
                    ", getAdCodeListener=" + getAdCodeListener +
                    '}';
        }
    }
}
