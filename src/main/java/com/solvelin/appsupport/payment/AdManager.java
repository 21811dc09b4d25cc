/*
 * Builds the list of ad platforms named in a string-array resource and passes fullscreen ad
 * requests and activity start and stop calls to them through AdHelper. The constructor runs first:
 * it reads the admob reshow flag, creates one platform per recognised name and keeps only those
 * whose initialize returns true, so the list follows the resource order. The static can-show
 * checks gate the preload and gated show methods; because canShowAds returns false, those methods
 * report result code -6 to the listener instead of loading an ad. getDebugInfo builds a text
 * report of platform state, app flags and saved show records.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.MainThread;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.ads.R;
import com.zalvotec.analytics.A;

import java.util.ArrayList;

public class AdManager
{
	/**
	 * Application passed to the constructor; used for the can-show checks and for error toasts.
	 */
	private BaseApplication app;

	/**
	 * Holds the platforms whose initialize succeeded, in resource order; index 0 is the default
	 * platform used for preloading and for onStart and onStop.
	 */
	public ArrayList<AdsPlatform> adsPlatforms = new ArrayList<>();


	// Ads are never shown
	public static boolean canShowAds(BaseApplication app, boolean onlyFullscreen, boolean considerPurchase) {
		return false;
	}


	public static boolean canShowAdsNow(BaseApplication<?> app) {
		// The three wrappers only pass fixed flags to canShowAds, so each yields false.
		return canShowAds(app, false, true);
	}


	public static boolean canShowFullscreenAdsNow(BaseApplication<?> app) {
		return canShowAds(app, true, true);
	}


	/**
	 * Like canShowAdsNow, but without considering purchases
	 */
	public static boolean canShowAdsEverIfNotPaid(BaseApplication<?> app) {
		return canShowAds(app, false, false);
	}


	public AdManager(BaseApplication baseApplication) {
		if (baseApplication == null) {
			// A null application stops construction with an Error instead of leaving app unset.
			throw new Error("Invalid activity=" + baseApplication);
		}

		AdHelper.RESHOW_INTERVAL_ADMOB_CONTROLLED = baseApplication.getResources().getBoolean(R.bool.reshow_interval_admob_controlled);

		this.app = baseApplication;

		// Each entry names a platform module, either "admob" or "self"; any other name throws an
		// Error, so the resource may only list modules the build includes.
		String[] adCodesAdPrivValues = baseApplication.getResources().getStringArray(com.solvelin.ads_admob.R.array.ads_platforms);
		ArrayList<AdsPlatform> list = new ArrayList<>();
		for (String adCodesAdPriv : adCodesAdPrivValues) {
			if (adCodesAdPriv.equals("admob")) {
				list.add(new AdmobAdsPlatform());
			} else if (adCodesAdPriv.equals("self")) {
				list.add(new SelfAdsPlatform());
			} else {
				throw new Error("module ads_" + adCodesAdPriv + " not imported in settings.gradle, adshelper.gradle and above");
			}
		}

		for (AdsPlatform ap : list) {
			// Platforms that fail to initialize are dropped; if all of them fail, the list stays
			// empty and getDefaultAdPlatform throws on get(0).
			boolean valid = ap.initialize(baseApplication);
			if (!valid) {
				continue;
			}
			adsPlatforms.add(ap);
		}

	}


	@MainThread
	public void showFullscreenAdWithProgressIfCanShowAdsEver(Activity activity, AdHelper.AdInfo aai, final FullscreenAd.FullscreenAdListener listener) {
		try {
			if (canShowAdsEverIfNotPaid(app)) {
				AdHelper.showInterstitialAdWithProgress(activity, adsPlatforms, aai, false, listener);
			} else {
				// Cannot show ads
				listener.onInterstitialAdFinished(-6);
			}
		} catch (Throwable e) {
			// Only errors whose message starts with "Invalid adCode=" reach the caller; every
			// other failure is reported and becomes result code -9, so the listener still gets a
			// finish call.
			if (e.getMessage() != null && e.getMessage().startsWith("Invalid adCode=")) {
				// Invalid ad codes are rethrown
				throw e;
			} else {
				AH.msg(app, "Error: " + e.getMessage());
				e.printStackTrace();
				A.sendNonFatalException(e);

				// Call listener ad finished with negative result code
				listener.onInterstitialAdFinished(-9);
			}
		}
	}


	@MainThread
	public void preloadFullscreenAdIfCanShowAdsEver(final Activity activity, AdHelper.AdInfo baseAdInfo, final FullscreenAd.FullscreenAdListener listener) {
		AH.runOnWT(() -> {
			try {
				if (canShowAdsEverIfNotPaid(app)) {

					// Preloading uses only the default platform, and updateAdCode adjusts the
					// shared AdInfo for that platform before the request.
					AdsPlatform ap = getDefaultAdPlatform();

					baseAdInfo.updateAdCode(ap);

					AdHelper.preloadFullscreenAd(activity, ap, baseAdInfo, listener);
				} else {
					// Cannot show ads
					listener.onInterstitialAdFinished(-6);
				}
			} catch (Throwable e) {
				if (e.getMessage() != null && e.getMessage().startsWith("Invalid adCode=")) {
					// Invalid ad codes are rethrown
					throw e;
				} else {
					AH.msg(app, "Error: " + e.getMessage());
					e.printStackTrace();
					A.sendNonFatalException(e);

					// Call listener ad finished with negative result code
					listener.onInterstitialAdFinished(-9);
				}
			}
		});
	}


	@MainThread
	public boolean showFullscreenAdIfPreloadedAndCanShowAdsNow(Activity activity, Context appCtx, AdHelper.AdInfo baseAdInfo, final FullscreenAd.FullscreenAdListener listener) {
		// Uses the fullscreen check with purchases considered, unlike the show-with-progress path,
		// which ignores purchases.
		if (canShowFullscreenAdsNow(app)) {
			boolean shown = showFullscreenAdIfPreloaded(activity, appCtx, baseAdInfo, listener);

			return shown;
		} else {
			// Cannot show ads
			listener.onInterstitialAdFinished(-6);
			return false;
		}
	}


	@MainThread
	public boolean showFullscreenAdIfPreloaded(Activity activity, Context appCtx, AdHelper.AdInfo baseAdInfo, final FullscreenAd.FullscreenAdListener listener) {
		// This method has no can-show check and hands every platform to AdHelper.
		boolean shown = AdHelper.showFullscreenAdIfPreloaded(activity, appCtx, adsPlatforms, baseAdInfo, listener);
		return shown;
	}


	public void onStart(Activity activity) {
		// The guard keeps an empty list from reaching getDefaultAdPlatform.
		if (adsPlatforms != null && !adsPlatforms.isEmpty()) {
			AdsPlatform ap = getDefaultAdPlatform();
			ap.onStart(activity);
		}
	}


	public void onStop(Activity activity) {
		if (adsPlatforms != null && !adsPlatforms.isEmpty()) {
			AdsPlatform ap = getDefaultAdPlatform();
			ap.onStop(activity);
		}
	}


	public AdsPlatform getDefaultAdPlatform() {
		return adsPlatforms.get(0);
	}


	public static String getDebugInfo(BaseApplication app) {
		SharedPreferences settings = AH.getSettings(app);
		String ads = "";
		// Appends the platform lines for each AdType from the instance getDebugInfo; if adManager
		// is missing, a note is written instead.
		if (app.adManager != null) {
			for (AdType type : AdType.values()) {
				ads += app.adManager.getDebugInfo(app, type);
			}
		} else {
			ads += "app.adManager not initialized";
		}

		String prop = ads;
		prop += "\n";
		prop += "\n";
		prop += "\nVars: ";

		prop += "\n";

		if (app.settInAppPurchases) {
			prop += "\nIAP canShowAds: " + InAppBillingHelper.canShowAds(app);
		}
		prop += "\nr.int. admob ctr.: " + AdHelper.RESHOW_INTERVAL_ADMOB_CONTROLLED;

		prop += "\n";

		prop += "\nhasAds: " + false;
		prop += "\nhasAppOpenAds: " + app.hasAppOpenAds;
		prop += "\nhasBannerAds: " + app.hasBannerAds;
		prop += "\nhasInstallInterstitialAds: " + app.hasInstallInterstitialAds;
		prop += "\nhasLaterInterstitialAds: " + app.hasLaterInterstitialAds;
		prop += "\nhasRewardedAds: " + app.hasRewardedAds;

		prop += "\n";

		prop += "\nareAppOpenAdsEnabled: " + app.areAppOpenAdsEnabled;
		prop += "\nareBannerAdsEnabled: " + app.areBannerAdsEnabled;
		prop += "\nareInterstitialAdsEnabled: " + app.areInterstitialAdsEnabled;

		prop += "\n";

		prop += "\ncanShowAdsEverIfNotPaid: " + canShowAdsEverIfNotPaid(app);
		prop += "\ncanShowAdsNow: " + canShowAdsNow(app);
		prop += "\ncanShowFullscreenAdsNow: " + canShowFullscreenAdsNow(app);

		prop += "\n";

		prop += "\nuseTestAdId: " + app.useTestAdId();
		prop += AdHelper.getDebugVarsInfo(app, app.areBannerAdsEnabled);

		prop += "\n";

		prop += "\n";

		prop += "\nShown: ";
		// Lists each stored setting whose key starts with "__ad_show_", reading its value as a
		// string.
		for (String key : settings.getAll().keySet()) {
			if (key.startsWith("__ad_show_")) {
				prop += "\n\n" + key + ": " + settings.getString(key, null);
			}
		}

		return prop;
	}


	public String getDebugInfo(Context ctx, AdType type) {
		String s = "";
		if (adsPlatforms != null)
			for (AdsPlatform ap : adsPlatforms) {
				// Only platforms that declare the type add a line, one line per platform.
				if (ap.hasAdType(type)) {
					s += "\n" + AdHelper.getDebugPlatformInfo(ctx, ap, type);
				}
			}
		return s;
	}
}
