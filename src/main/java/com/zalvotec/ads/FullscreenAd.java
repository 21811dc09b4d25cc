/*
 * Wraps one full-screen ad (rewarded, app-open or interstitial) from an AdsPlatform and drives it
 * through loading, showing and closing, handing one finish status to a FullscreenAdListener.
 * Callers either call tryToShow, which loads when needed and shows once loaded, or rely on
 * background preloading, which the constructor starts and which re-schedules itself on the main
 * looper with delays that grow with consecutive failures. Ad SDK callbacks, an optional timeout
 * thread and main-thread runnables all move the shared State while holding this object's lock.
 * Delivering the finish status nulls the listener, and most entry points treat that null as the
 * signal to stop. Show counts, last show times, click counts and the rewarded no-ads end time are
 * kept in AdHelper's SharedPreferences.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FullscreenAd {
    private static final boolean DEBUG_ADMOB_INTERSTITIAL_TIMEOUT = false;
    private static final boolean DEBUG_PRELOADING = false;

    /**
     * Status codes are negative. onInterstitialAdFinished receives them as well as the platform
     * error codes that onAdFailedToLoad passes through.
     */
    public final static int STATUS_CODE_ERROR_INTERSTITIALS_DISABLED = -6;
    static final int STATUS_CODE_ERROR_ALREADY_SHOWING = -7;
    public final static int STATUS_CODE_ERROR_ACTIVITY_IS_FINISHING = -8;
    public final static int STATUS_CODE_ERROR_UNKNOWN = -9;
    public final static int STATUS_CODE_NOT_LOADED = -10;
    static final int STATUS_CODE_ERROR_OVERWRITTEN = -3;
    static final int STATUS_CODE_ERROR_TOO_SOON = -4;
    public final static int STATUS_CODE_SHOWN_AND_CLOSED = -1;
    private final static int STATUS_CODE_ERROR_TIMEOUT = -2;

    enum State {
        PENDING, LOADING, LOADED, ERROR, SHOWING, CLOSED;

        /**
         * One-letter codes for a state, used inside the short analytics event strings; null gives
         * "n".
         */
        public static String abr(State state) {
            if (state == null)
                return "n";
            if (state == PENDING)
                return "P";
            if (state == LOADING)
                return "L";
            if (state == LOADED)
                return "D";
            if (state == ERROR)
                return "E";
            if (state == SHOWING)
                return "S";
            if (state == CLOSED)
                return "C";
            return "_";
        }
    }

    /**
     * Volatile so that getState can read it without the lock; every write happens inside a
     * synchronized block or a callback running under this lock.
     */
    private volatile State state = State.PENDING;

    /**
     * Both references are weak so this object does not keep the application or the last activity
     * alive. The activity reference is replaced each time a listener is installed, and SDK
     * callbacks reach it through getActivity.
     */
    WeakReference<Application> appContextWeakReference;
    WeakReference<Activity> activityWeakReference;

    private Ad ad;
    private AdsPlatform adsPlatform;

    private AdType adType;

    private Thread timeoutMonitorThread;

    FullscreenAdListener fullscreenAdListener;

    /**
     * Stays Integer.MIN_VALUE until the first onAdFailedToLoad. After that it holds the raw SDK
     * code, not the mapped platform code.
     */
    public int lastErrorCode = Integer.MIN_VALUE;
    public String lastErrorMessage;

    /**
     * Reset to 0 by onAdLoaded and incremented by every onAdFailedToLoad. It sets the retry delay
     * in retryPreload and decides whether a failure counts as recoverable.
     */
    int consecutiveFailedLoads = 0;
    int preloadAttempts = 0;
    private static final int MAX_CONSECUTIVE_FAILED_LOADS = 1000;

    /**
     * Tells onAdLoaded whether to show the ad immediately. The last load request wins: a preload
     * that runs while a show request is loading overwrites the flag with false.
     */
    private boolean showOnAdLoaded = false;

    boolean preloadNextAfterClosingAd = true;

    /**
     * Called with the object lock held so that every field is set before the constructor's preload
     * can run. An unsupported ad type or a null ad from the platform throws Error. An ad that the
     * platform already reports as loaded starts in LOADED instead of PENDING.
     */
    FullscreenAd(Activity activity, Application app, AdsPlatform adsPlatform, AdHelper.AdInfo adInfo, FullscreenAdListener fullscreenAdListener) {
        super();
        synchronized (this) {
            this.appContextWeakReference = new WeakReference<>(app);
            this.adsPlatform = adsPlatform;

            this.adType = adInfo.adType;
            this.preloadNextAfterClosingAd = adInfo.preloadNextAfterClosingAd;

            this.fullscreenAdListener = fullscreenAdListener;

            if (this.adType == AdType.Rewarded)
                ad = adsPlatform.getNewRewardedAd(app, adInfo.adCode);
            else if (this.adType == AdType.AppOpen)
                ad = adsPlatform.getNewAppOpenAd(app, adInfo.adCode);
            else if (this.adType == AdType.Interstitial)
                ad = adsPlatform.getNewInterstitialAd(app, adInfo.adCode);
            else
                throw new Error("Unsupported adType=" + adType);

            if (this.ad == null) {
                throw new Error("Invalid ad=" + this.ad + " for adType=" + adType);
            } else {
                if (this.ad.isLoaded()) state = State.LOADED;
            }
        }
        // This runs outside the synchronized block. retryPreload takes the lock itself, and this
        // call starts the first preload and its retry chain.
        preloadIfListenerNotFinished(activity);
    }

    public Context getContext() {
        if (appContextWeakReference != null) return appContextWeakReference.get();
        else return null;
    }

    public Activity getActivity() {
        if (activityWeakReference != null) return activityWeakReference.get();
        else return null;
    }

    /**
     * Returns the per-instance flag from AdInfo. The adType argument does not affect the result.
     */
    private boolean preloadNextAfterClosingAd(AdType adType) {
        boolean preloadNextWhenTypeWasShown;
        preloadNextWhenTypeWasShown = preloadNextAfterClosingAd;
        return preloadNextWhenTypeWasShown;
    }

    public Ad getAd() {
        return this.ad;
    }

    public State getState() {
        return this.state;
    }

    /* Shows this ad if it is already loaded, otherwise starts preloading it. */
    public boolean showIfPreloadedAndAllowedToShow_and_preloadAnother(Activity activity) {
        synchronized (this) {
            // The listener becomes null once a finish status has been delivered, so this object
            // cannot show or report a second time.
            if (wasOnFinishAlreadyCalledOnListener()) {
                D.w("onFinish has already been called for this listener, do nothing");
                return false;
            }
            if (this.state == State.LOADED) {
                // already loaded: show it
                setAdListener(activity, null);
                if (triggerOnFinishIfAdNotAllowedToShow(activity))
                    return false;
                showAd(activity);
                AdHelper.sendAdEvent(ad, "showIfPreloaded_st=LOADED shown");
                return true;
            } else {
                // When the ad is not ready, nothing is shown now. A preload starts only if no
                // retry chain is running yet.
                preloadIfListenerNotFinished(activity);
                return false;
            }
        }
    }

    private boolean wasOnFinishAlreadyCalledOnListener() {
        return fullscreenAdListener == null;
    }

    /**
     * A timeoutMs below zero starts no timeout thread, so such a call waits for SDK callbacks
     * alone.
     */
    public void tryToShow(final Activity activity, final int timeoutMs) {
        synchronized (this) {
            if (wasOnFinishAlreadyCalledOnListener()) {
                D.w("onFinish has already been called for this listener, do nothing");
                return;
            }
            // Any state other than LOADING or LOADED (ERROR, CLOSED, SHOWING, PENDING) becomes
            // PENDING, so loadAndMaybeShow begins a new load instead of returning early.
            if (state != State.LOADING && state != State.LOADED)
                state = State.PENDING;
            loadAndMaybeShow(activity, true, timeoutMs);
        }
    }

    /**
     * preloadAttempts is 0 only before the first preload or after a reset, so this starts a chain
     * at most once while a chain is pending. The scheduled retries take care of the rest.
     */
    public void preloadIfListenerNotFinished(Activity activity) {
        if (preloadAttempts == 0)
            retryPreload(activity, true);
    }

    /**
     * Used after an ad closes. By then triggerOnFinish has nulled the listener, so this passes
     * false to skip the listener check that would otherwise block the preload.
     */
    public void preloadAgain(Activity activity) {
        preloadAttempts = 0;
        retryPreload(activity, false);
    }

    public void retryPreload(Activity activity, boolean performCheckWasOnFinishCalledOnListener) {
        synchronized (this) {
            if (performCheckWasOnFinishCalledOnListener && wasOnFinishAlreadyCalledOnListener()) {
                D.w("skip: onFinish has already been called for this listener, do nothing");
                return;
            }
            // A load that is already running or finished is left alone. This also ends the retry
            // chain, because no further retry is posted.
            if (state != State.LOADING && state != State.LOADED) {
                int pa = ++preloadAttempts;
                // Below 1000 consecutive failures every attempt loads. At or above that, an
                // attempt loads only once preloadAttempts reaches consecutiveFailedLoads^1.5.
                if (consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS || pa >= Math.pow(consecutiveFailedLoads, 1.5)) {
                    loadAndMaybeShow(activity, false, AdHelper._getInterstitialLoadProgressTimeoutMs(getContext()));
                    // The retry delay in minutes is round(consecutiveFailedLoads^1.5) + 1. With 0
                    // failures it is 1 minute; with 4 failures it is round(8) + 1 = 9 minutes.
                    long mOff = Math.round(Math.pow(consecutiveFailedLoads, 1.5)) + 1; // minutes
                    WeakReference<Activity> retryActivityRef = new WeakReference<>(activity);
                    // The retry holds only a weak reference to the activity. If the activity has
                    // been collected, preloadAttempts returns to 0 so that a later
                    // preloadIfListenerNotFinished can start a new chain.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Activity retryActivity = retryActivityRef.get();
                        if (retryActivity != null)
                            retryPreload(retryActivity, performCheckWasOnFinishCalledOnListener);
                        else
                            preloadAttempts = 0;
                    }, mOff * 60 * 1000);
                }
            }
        }
    }

    /**
     * show true means display the ad as soon as it is loaded; false means load only. timeoutMs is
     * handed to the timeout thread when one is started.
     */
    private void loadAndMaybeShow(final Activity activity, final boolean show, final int timeoutMs) {
        synchronized (this) {
            // Resynchronises the state when the SDK already holds a loaded ad that this object has
            // not recorded, and reports the mismatch. Platforms whose onlyShowWhenForced returns
            // true are skipped.
            if (!adsPlatform.onlyShowWhenForced() && state != State.LOADED && ad.isLoaded()) {
                D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded() + ", but state=" + state + ", t=" + ad.getAnalyticsAdInfo());
                AdHelper.sendAdEvent(ad, "ERR_isL=y,st=" + State.abr(state));
                AdHelper.sendAdEvent(ad, "ERR_isL=y,st=" + State.abr(state) + "," + AdHelper.getAnalyticsInfo(getContext(), true));
                state = State.LOADED;
            }
            if (state == State.LOADED) {
                if (show) {
                    // show and done
                    AdHelper._runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showOnAdLoaded = false;
                            setAdListener(activity, null);
                            if (triggerOnFinishIfAdNotAllowedToShow(activity))
                                return;
                            showAd(activity);
                            AdHelper.sendAdEvent(ad, "load_st=LOADED_shown");
                        }
                    });
                }
                return;
            }
            if (state == State.SHOWING) {
                // should not happen, ignore
                A.sendNonFatalException(new Error("load_st=SHOWING_s=" + show));
                return;
            }
            if (state == State.LOADING) {
                // already loading, only remember whether to show when loaded
                showOnAdLoaded = show;
                return;
            }
            // start loading!
            state = State.LOADING;
            // Once a timeout thread exists, later loads start no new one until resetForReuse
            // clears the field, so only the first load of each cycle gets its own timeout.
            if (timeoutMonitorThread == null && timeoutMs >= 0)
                startNewTimeoutThread(timeoutMs);

            AdHelper._runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    showOnAdLoaded = show;
                    // Reads the timeoutMonitorThread field on the main thread. The listener keeps
                    // that thread so it can interrupt it when a load result arrives.
                    setAdListener(activity, timeoutMonitorThread);
                    try {
                        debugPreloading("[interstitial preload STARTED for {SO}: {AC}]");
                        if (!adsPlatform.onlyShowWhenForced() && ad.isLoaded()) {
                            D.w("Invalid state: ad.isLoaded()=" + ad.isLoaded());
                            AdHelper.sendAdEvent(ad, "load called when ad isLoaded");
                        }
                        ad.loadAd(getContext());
                        A.log("loadAd: preloadAttempts=" + preloadAttempts);
                        AdHelper.sendAdEvent(ad, "load_pa=" + A.getBase2ExponentialFloor(preloadAttempts));
                    } catch (Throwable e) {
                        D.e("e=" + e);
                        e.printStackTrace();
                        A.sendNonFatalException(e);
                        // Any throwable from loadAd is reported and shown as a toast. Without a
                        // running timeout monitor the state becomes ERROR so later loads can start;
                        // otherwise the monitor or a later callback moves it on.
                        synchronized (FullscreenAd.this) {
                            // A live timeout thread will still end the load: it moves LOADING to
                            // ERROR and delivers the timeout status. When there is none, ERROR is
                            // set here so that retryPreload and tryToShow can start another load.
                            if (state == State.LOADING && (timeoutMonitorThread == null || !timeoutMonitorThread.isAlive()))
                                state = State.ERROR;
                        }
                        Toast.makeText(getContext(), "Google Play Services is outdated. Please update it from the Play Store.", Toast.LENGTH_LONG).show();
                        debugPreloading("[interstitial load error: " + e.getMessage() + "]");
                    }
                }
            });
        }
    }

    /**
     * The thread sleeps for timeoutMs and then checks the state under the lock. onAdLoaded and
     * onAdFailedToLoad interrupt it to end it early, and the interrupt is swallowed.
     */
    private void startNewTimeoutThread(final int timeoutMs) {
        timeoutMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMs);
                    synchronized (FullscreenAd.this) {
                        // Only a load that is still running times out. It moves to ERROR and
                        // receives STATUS_CODE_ERROR_TIMEOUT; any other state is only reported.
                        if (state == State.LOADING) {
                            // timed out
                            D.w("ad loading timed out! triggerOnFinish with STATUS_CODE_ERROR_TIMEOUT");
                            AdHelper.sendAdEvent(ad, "loadTimeOut_adInfo");
                            AdType adType = AdType.Interstitial;
                            AdHelper.sendAdEvent(ad, "loadTimeOut_adsShown_" + (AdHelper.getAdsShown(getContext(), adType) == 0 ? "first" : "later"));
                            AdHelper.sendAdEvent(ad, "loadTimeOut_adInfo_unq," + AdHelper.getDeviceUniqueId_T(getContext()));
                            AdHelper.sendAdEventOnce(ad, "lto_unq," + A.getRegion() + "," + A.getDevice());
                            state = State.ERROR;
                            triggerOnFinish(STATUS_CODE_ERROR_TIMEOUT);
                        } else {
                            // stopped loading for other reason
                            // log warning in case it's not good
                            AdHelper.sendAdEvent(ad, "ERR_loadTimeOut_st=" + state);
                        }
                    }
                } catch (InterruptedException e) {
                    // interrupted when loading finished before the timeout
                }
            }
        });
        timeoutMonitorThread.start();
    }

    /**
     * Returns true after delivering STATUS_CODE_ERROR_ACTIVITY_IS_FINISHING, and callers then skip
     * the show. Once the listener is null it always returns false.
     */
    private boolean triggerOnFinishIfAdNotAllowedToShow(Activity activity) {
        if (fullscreenAdListener != null && activity.isFinishing()) {
            triggerOnFinish(STATUS_CODE_ERROR_ACTIVITY_IS_FINISHING);
            return true;
        } else
            return false;
    }

    private void setAdListener(Activity activity, Thread timeoutMonitorThread) {
        activityWeakReference = new WeakReference<>(activity);
        setAdListener(timeoutMonitorThread);
    }

    private void setAdListener(Thread timeoutMonitorThread) {
        // Every call replaces the SDK listener, so only the callbacks of the most recent install
        // are active. The timeoutMonitorThread it captures is the one passed in, not the current
        // field.
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                A.log("onAdLoaded: preloadAttempts=" + preloadAttempts);
                synchronized (FullscreenAd.this) {
                    // A successful load clears the failure backoff and the stored click count that
                    // onAdLeftApplication builds up.
                    consecutiveFailedLoads = 0;
                    SharedPreferences settings = AdHelper.getSettings(getContext());
                    settings.edit().putInt("last_ad_clicks", 0).commit();
                    A.sendAdEvent("onAdLoaded", "t=" + ad.getAnalyticsAdInfo());
                    sendLoadTimeEvent("success");
                    debugPreloading("[interstitial preload SUCCESS for {SO}: {AC}]");
                    if (state == State.LOADING || state == State.LOADED) {
                        state = State.LOADED;
                        // Stops the timeout thread so that it does not later report a timeout for
                        // a load that succeeded.
                        if (timeoutMonitorThread != null) timeoutMonitorThread.interrupt();
                        if (triggerOnFinishIfAdNotAllowedToShow(getActivity()))
                            return;
                        if (showOnAdLoaded)
                            showAd(getActivity());
                    } else if (state == State.ERROR) { // may receive load fail, then load success
                        state = State.LOADED;
                    } else {
                        A.sendAdEvent("invalid_state_onAdLoaded", "state=" + state);
                        state = State.LOADED; // unexpected state
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCodeAdSdk, String errorCodeName, String errorCodeExplicitName) {
                A.log("onAdFailedToLoad: errorCode=" + errorCodeAdSdk + ", preloadAttempts=" + preloadAttempts);
                FullscreenAd.this.lastErrorCode = errorCodeAdSdk;
                FullscreenAd.this.lastErrorMessage = errorCodeName;
                // The listener hears about every failure here, even when no finish status follows.
                if (fullscreenAdListener != null)
                    fullscreenAdListener.onAdError(errorCodeAdSdk, errorCodeName, errorCodeExplicitName);

                int errorCode = AdmobAdsPlatform.getAdsPlatformErrorCode(errorCodeAdSdk);
                synchronized (FullscreenAd.this) {
                    consecutiveFailedLoads++;
                    // Only mapped error code 2 counts as recoverable, and only below 1000
                    // consecutive failures. For example, the first failure with code 2 is
                    // recoverable, so a preload-only request stays open without a finish status.
                    boolean recoverable = consecutiveFailedLoads < MAX_CONSECUTIVE_FAILED_LOADS && errorCode == 2;
                    sendLoadTimeEvent("fail");
                    sendLoadTimeEvent("fail code " + errorCode);
                    A.sendAdEvent("fail", "rec=" + A.yn(recoverable) + ",code=" + errorCode + ",t=" + ad.getAnalyticsAdInfo() + ",st=" + State.abr(state) + ",cfl=" + A.getBase2ExponentialFloor(consecutiveFailedLoads));
                    debugPreloading("[interstitial preload FAILED for {SO}: {AC}, cons-fails=" + consecutiveFailedLoads + "]");
                    if (state == State.LOADING || state == State.LOADED) {
                        state = State.ERROR;
                        // A waiting show request, or a failure that cannot be recovered, ends this
                        // object with the mapped error code. A recoverable preload failure only
                        // sets ERROR.
                        if (!recoverable || showOnAdLoaded) {
                            if (timeoutMonitorThread != null)
                                timeoutMonitorThread.interrupt();
                            triggerOnFinish(errorCode);
                        }
                    }
                    // Starts a new chain only when preloadAttempts is 0. Otherwise the retry
                    // already scheduled by retryPreload loads again later.
                    if (recoverable)
                        preloadIfListenerNotFinished(getActivity());
                }
            }

            @Override
            public void onAdOpened() {
                A.log("onAdOpened: preloadAttempts=" + preloadAttempts);
                updateAndLogAdLastShowTime(getContext(), adType, ad);
                if (fullscreenAdListener != null)
                    fullscreenAdListener.onInterstitialAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                A.log("onAdLeftApplication: preloadAttempts=" + preloadAttempts);
                SharedPreferences settings = AdHelper.getSettings(getContext());
                // The stored count is read before it is incremented, so the value passed on is the
                // count before this click: a stored 2 is saved as 3 and reported as 2.
                int clicks = settings.getInt("last_ad_clicks", 0);
                settings.edit().putInt("last_ad_clicks", clicks + 1).commit();
                AdHelper.logAdLeftApp(getContext(), adType, ad, clicks);
                if (fullscreenAdListener != null)
                    fullscreenAdListener.onInterstitialAdLeftApplication(ad.getAdUnitId(), clicks);
            }

            @Override
            public void onAdClosed() {
                A.log("onAdClosed: preloadAttempts=" + preloadAttempts);
                synchronized (FullscreenAd.this) {
                    // The finish status is delivered first, which nulls the listener. Then the
                    // state moves to CLOSED so that preloadAgain is not blocked by a LOADING or
                    // LOADED state.
                    triggerOnFinish(STATUS_CODE_SHOWN_AND_CLOSED);
                    state = State.CLOSED;
                    if (preloadNextAfterClosingAd(adType))
                        preloadAgain(getActivity());
                    AdHelper.sendAdEvent(ad, "closed");
                }
            }

            @Override
            public void onRewarded() {
                A.log("onRewarded: preloadAttempts=" + preloadAttempts);
                AdHelper.sendAdEvent(ad, "rewarded");

                if (fullscreenAdListener != null)
                    fullscreenAdListener.onInterstitialAdRewarded();
            }
        });
    }

    /**
     * User has watched enough video from calling this method - give user an award
     */
    public static void rewardNoAdsTrial(Context context) {
        // The new end time is the earlier of two dates. One is the existing end time (or now, if
        // it has passed) extended by addTime(..., 3, 5). The other is addTime(now, 6, 5). Repeated
        // rewards therefore accumulate only up to the cap measured from now.
        D.i();
        SharedPreferences settings = AdHelper.getSettings(context);
        int rewards = AdHelper.getSettings(context).getInt("rewarded_ads_rewards", 0);
        rewards++;

        // no_ads_end_time
        Date endTimeExisting = AdHelper.getDateSafe(settings.getString("rewarded_ad_no_ads_end_time", null));
        Date now = new Date();
        // An end time that is missing, cannot be parsed or lies in the past is replaced with now,
        // so an expired trial is not extended from an old date.
        if (endTimeExisting == null || endTimeExisting.compareTo(now) < 0)
            endTimeExisting = now;

        Date endTimeLimit = AdHelper.addTime(now, 6, 5);
        Date endTimeExtended = AdHelper.addTime(endTimeExisting, 3, 5);
        // the earlier of the two
        Date endTime = endTimeLimit.compareTo(endTimeExtended) >= 0 ? endTimeExtended : endTimeLimit;

        String endTimeStr = AdHelper.DATE_FORMAT.format(endTime);

        settings.edit()
                .putInt("rewarded_ads_rewards", rewards)
                .putString("rewarded_ad_no_ads_end_time", endTimeStr)
                .commit();

        A.sendPaymentEvent("rewarded NoAdsTrial 3 days");
        A.sendEvent("payment rewarded NoAdsTrial", "3 days");
    }

    /**
     * Records the show when the SDK reports the ad as opened. The new shown count is the stored
     * count plus 1. Rewarded ads use their own keys; app-open and interstitial ads share
     * interstitial_ads_shown but keep separate last-show-time keys.
     */
    private static void updateAndLogAdLastShowTime(Context context, AdType adType, Ad ad) {
        AdHelper.sendAdEvent(ad, "opened");

        int shown = AdHelper.getAdsShown(context, adType) + 1;

        if (adType == AdType.Rewarded) {
            AdHelper.getSettings(context).edit()
                    .putString("rewarded_ad_last_show_time", AdHelper.DATE_FORMAT.format(new Date()))
                    .putInt("rewarded_ads_shown", shown)
                    .commit();
            AdHelper.sendAdEvent(ad, "opened rw");
            A.setUserPropertyFlooredExponentially("rw_ads_shown", shown);
        } else {
            String at = (adType == AdType.AppOpen ? "appopen_ad_last_show_time" : "interstitial_ad_last_show_time");
            String dateString = AdHelper.DATE_FORMAT.format(new Date());
            String clazz = ad.getClass().getSimpleName();
            AdHelper.getSettings(context).edit()
                    .putString("ad_last_show_time", dateString)
                    .putString(at, dateString)
                    .putString("last_ad_class", clazz)
                    .putInt("interstitial_ads_shown", shown)
                    .putBoolean("last_ad_is_slow", ad.isSlow())
                    .commit();
            A.setUserPropertyFlooredExponentially("itt_ads_shown", shown);
            if (shown == 1)
                AdHelper.sendAdEvent(ad, "opened as=1");
        }
        A.setUserProperty("country", A.getCountry());
    }

    /**
     * Callers implement this to receive ad events. onInterstitialAdFinished is called at most once
     * per FullscreenAd, because triggerOnFinish drops the listener.
     */
    public static abstract class FullscreenAdListener {
        public abstract void onInterstitialAdOpened();

        public abstract void onInterstitialAdLeftApplication(String adUnitId, int clicks);

        /**
         * @param statusCode result of the ad, see the STATUS_CODE_* codes in {@link FullscreenAd}
         */
        abstract public void onInterstitialAdFinished(int statusCode);

        abstract public void onInterstitialAdRewarded();

        abstract public void onAdError(int errorCode, String errorCodeName, String errorCodeReason);
    }

    /**
     * Forwards every callback to the wrapped listener, so a subclass can override only the events
     * it needs to change.
     */
    public static class ExtFullscreenAdListener extends FullscreenAdListener {
        FullscreenAdListener fullscreenAdListener;

        public ExtFullscreenAdListener(FullscreenAdListener fullscreenAdListener) {
            super();
            this.fullscreenAdListener = fullscreenAdListener;
        }

        @Override
        public void onInterstitialAdOpened() {
            fullscreenAdListener.onInterstitialAdOpened();
        }

        @Override
        public void onInterstitialAdLeftApplication(String adUnitId, int clicks) {
            fullscreenAdListener.onInterstitialAdLeftApplication(adUnitId, clicks);
        }

        @Override
        public void onInterstitialAdFinished(int statusCode) {
            fullscreenAdListener.onInterstitialAdFinished(statusCode);
        }

        @Override
        public void onInterstitialAdRewarded() {
            fullscreenAdListener.onInterstitialAdRewarded();
        }

        @Override
        public void onAdError(int errorCode, String errorCodeName, String errorCodeReason) {
            fullscreenAdListener.onAdError(errorCode, errorCodeName, errorCodeReason);
        }
    }

    /**
     * Nulls the field before calling, so callbacks and checks reached during or after the call see
     * this object as finished. A call that arrives after the listener is gone is logged and
     * reported as a non-fatal exception.
     */
    void triggerOnFinish(int statusCode) {
        if (fullscreenAdListener != null) {
            FullscreenAdListener fal = fullscreenAdListener;
            fullscreenAdListener = null;
            fal.onInterstitialAdFinished(statusCode);
        } else {
            D.printCallers();
            String msg = "INVALID STATE: fullscreenAdListener is null when triggerOnFinish called with statusCode=" + statusCode;
            D.e(msg);
            A.sendNonFatalException(new Error(
                    "Invalid fullscreenAdListener=" + fullscreenAdListener + ", statusCode=" + statusCode + " (if Admob code: " + AdmobAdsPlatform.getAdsPlatformErrorCode(statusCode) + ")"));
        }
    }

    private Toast _lastToast;

    /**
     * Sets SHOWING before calling ad.show, so isAdShowing and loadAndMaybeShow see the ad as on
     * screen while the SDK displays it.
     */
    private void showAd(Activity activity) {
        synchronized (this) {
            // On debug devices, a diagnostic line is stored for each show under AD_SHOW_KEY_PREFIX
            // plus a per-second timestamp. Two shows within the same second share one key.
            if (D.isDebugDevice(getContext())) {
                SharedPreferences settings = AdHelper.getSettings(getContext());
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
                String msg = new StringBuilder()
                        .append("s=").append(state)
                        .append(", or=").append(getContext().getResources().getConfiguration().orientation)
                        .append(", lstk=").append(settings.getString("interstitial_ad_last_show_time", "?"))
                        .append(", daip=").append(false)
                        .append(", as=").append(AdHelper.getAdsShown(getContext(), this.adType))
                        .append(", ac=").append(AdHelper.getAdsLeftApp(getContext(), this.adType))
                        .append(", lis=").append(fullscreenAdListener != null)
                        .append(", t=").append(ad.getAnalyticsAdInfo())
                        .toString();
                settings.edit().putString(AD_SHOW_KEY_PREFIX + now, msg).commit();
            }

            state = State.SHOWING;
            ad.show(activity);
            AdHelper.sendAdEvent(ad, "show");
        }
    }

    public static final String AD_SHOW_KEY_PREFIX = "__ad_show_";

    private void sendLoadTimeEvent(String action) {
    }

    boolean isAdShowing() {
        synchronized (this) {
            return state == State.SHOWING;
        }
    }

    private void debugPreloading(String msg) {
    }

    /**
     * Drops the finished timeout thread so the next load can start a new one. While a load is
     * running, its thread is kept so that the timeout still applies.
     */
    void resetForReuse() {
        synchronized (this) {
            if (state != State.LOADING && timeoutMonitorThread != null) {
                if (!timeoutMonitorThread.isInterrupted()) timeoutMonitorThread.interrupt();
                timeoutMonitorThread = null;
            }
        }
    }

    @Override
    public String toString() {
        return ad.getAnalyticsAdInfo();
    }
}
