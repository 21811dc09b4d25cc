/*
 * Holds the app-wide settings read from shared preferences, the lazily loaded serialized
 * application state, the language tables and the ad switches. Activities reach it through the
 * static app field or through getApplication. onCreate loads the settings and then the state,
 * discarding an unreadable state file, and creates the ad manager only when consent has been
 * stored. State is written to a temporary file that is then renamed over the state file, either on
 * one background thread or on the caller's thread. A lifecycle callback keeps a weak reference to
 * the resumed activity.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.javax.genericclasses.GenericClasses;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: settings, the persisted application state, language, ads and review prompt.
 */
public abstract class BaseApplication<S extends BaseApplicationState> extends Application
{
	/**
	 * Set in the constructor and again in onCreate, so it is available as soon as the object
	 * exists.
	 */
	public static BaseApplication app;

	public static boolean DEBUG_SAVE_WARNING = false;
	public static boolean DEBUG_THUMBNAILS = false;
	public static boolean DEBUG_CONSENT = false;
	public static boolean DEBUG_REQUEST_PERMISSIONS = false;

	private static final String STATE_FILE_NAME = "app_state.ser";
	private static final String KEY_LAST_REVIEW_PROMPT_MS = "lastReviewPromptMs";
	/**
	 * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
	 */
	private static final long REVIEW_PROMPT_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000;
	/** Google's published test ad unit id, used in debug builds */
	private static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

	public enum AdsPlatformType { Admob, Self }

	public static class LocaleLanguage
	{
		public Locale generalLocale;
		public ArrayList<Locale> countriesLocales = new ArrayList<>();
	}

	protected S state;

	/**
	 * A null settAdType means no preference is stored; loadAdType then allows every ad kind the
	 * app has.
	 */
	public String settLanguage, settTheme, settAdType;
	public boolean settDarkTheme, settHasPPConsent, settInAppPurchases, settIAPNoAds, hasLanguages;
	public int updateRemindDelayDays;

	public ArrayList<String> userTranslatedLanguageCodes = new ArrayList<>();
	public HashMap<String, LocaleLanguage> availableLocaleLanguages = new HashMap<>();
	/**
	 * Cache for getLocale, keyed by language code.
	 */
	private final HashMap<String, Locale> locales = new HashMap<>();

	public AdManager adManager;
	public boolean hasAppOpenAds, hasBannerAds, hasInstallInterstitialAds, hasLaterInterstitialAds, hasRewardedAds;
	public boolean areAppOpenAdsEnabled, areBannerAdsEnabled, areInterstitialAdsEnabled;

	/**
	 * Weak, so the application never keeps a finished activity alive.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<>(null);
	/**
	 * A single thread, so asynchronous writes run one at a time in the order they were submitted.
	 */
	private final ExecutorService persistExecutor = Executors.newSingleThreadExecutor();

	public BaseApplication()
	{
		app = this;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		app = this;
		D.activate(this);
		A.contextStart(this, new ArrayList<>(), false);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
			@Override public void onActivityStarted(Activity activity) { }
			@Override public void onActivityResumed(Activity activity) { currentActivity = new WeakReference<>(activity); }
			// Clears only when the reference still points at this activity, so an activity resumed
			// in the meantime is not dropped.
			@Override public void onActivityPaused(Activity activity) { clearCurrentActivity(activity); }
			@Override public void onActivityStopped(Activity activity) { }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
			@Override public void onActivityDestroyed(Activity activity) { clearCurrentActivity(activity); }
		});
		loadSettings();
		try
		{
			// Same recovery as in BaseActivity.initState: an unreadable state file is deleted
			// together with the auto-persist files and replaced by a fresh state.
			getState();
		}
		catch(Throwable e)
		{
			D.e(e);
			A.sendNonFatalException(e);
			getStateFile().delete();
			AutoPersistable.deleteAllPersistFiles(this);
			resetState();
		}
		// Without stored consent the ad manager stays null, and the ad methods below then do
		// nothing.
		if(settHasPPConsent)
			initAdManager();
		InAppBillingHelper.startSetup(this);
	}

	private void clearCurrentActivity(Activity activity)
	{
		if(currentActivity.get() == activity)
			currentActivity = new WeakReference<>(null);
	}

	public Activity getCurrentActivity()
	{
		return currentActivity.get();
	}

	public abstract Class<?> getMainActivityClass();

	public abstract Class<?> getPreferenceClass();

	protected boolean useDrawer()
	{
		return true;
	}

	public boolean useCustomDarkTheme()
	{
		return false;
	}

	// STATE
	@SuppressWarnings("unchecked")
	protected S newState()
	{
		try
		{
			// For MyApp extends BaseApplication<MyState>, index 0 is MyState, built with its
			// no-argument constructor.
			return (S) GenericClasses.resolveRawArguments(BaseApplication.class, this)[0].newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Loads the state from the state file on first call; a read error propagates. */
	@SuppressWarnings("unchecked")
	public synchronized S getState()
	{
		// Synchronized, so concurrent first calls read the file only once. Read errors are wrapped
		// in a RuntimeException, which onCreate and BaseActivity.initState catch and answer with
		// resetState.
		if(state == null)
		{
			File f = getStateFile();
			if(f.exists())
			{
				try(ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f))))
				{
					state = (S) in.readObject();
				}
				catch(IOException | ClassNotFoundException e)
				{
					throw new RuntimeException("Cannot read the state file " + f, e);
				}
			}
			else
				state = newState();
		}
		return state;
	}

	public S getStateIfAny()
	{
		return state;
	}

	public File getStateFile()
	{
		return new File(getFilesDir(), STATE_FILE_NAME);
	}

	public void persistState(boolean async)
	{
		// Snapshot of the current state; a null state means nothing has been loaded, so nothing is
		// written.
		final S s = state;
		if(s == null)
			return;
		Runnable write = () -> {
			try
			{
				// Writes of the same state object take turns on its monitor.
				synchronized(s)
				{
					File f = getStateFile();
					// Writing to a temporary file and renaming it means an interrupted write
					// leaves the previous state file whole.
					File tmp = new File(f.getPath() + ".tmp");
					try(ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
					{
						out.writeObject(s);
					}
					synchronized(BaseApplication.this)
					{
						// If resetState replaced the state while this snapshot was being written,
						// the snapshot is discarded instead of restoring the old data; the lock is
						// the same one that getState and resetState hold.
						if(s != state)
						{
							tmp.delete();
							return;
						}
						if(!tmp.renameTo(f))
							throw new IOException("Cannot rename " + tmp + " to " + f);
					}
				}
			}
			catch(Throwable e)
			{
				D.e(e);
				A.sendNonFatalException(e);
			}
		};
		if(async)
			persistExecutor.execute(write);
		else
			write.run();
	}

	public synchronized void resetState()
	{
		// Deleting the file keeps a later getState from reading back the state that was just
		// dropped.
		state = newState();
		getStateFile().delete();
	}

	protected int getUnsavedTabsCount()
	{
		return 0;
	}

	// SETTINGS
	public SharedPreferences getSettings()
	{
		return AH.getSettings(this);
	}

	public void loadSettings()
	{
		SharedPreferences sett = getSettings();
		// Without a stored choice the device's default language is used.
		settLanguage = sett.getString("sett_language", Locale.getDefault().getLanguage());
		AH.initializeThemeInfo(this, c -> null);
		settTheme = AH.getTheme(this, sett);
		setTheme(AH.getThemeResId(this, settTheme));
		// The dark-theme flag is stored as a string and parsed, and anything other than "true"
		// counts as false.
		settDarkTheme = Boolean.parseBoolean(sett.getString("sett_dark_theme", "false"));
		loadSettUpdateRemindDelayDays(sett);
		settHasPPConsent = sett.getBoolean("settHasPPConsent", false);
		loadAdType(sett);
		// Language switching is offered only with two or more supported languages.
		hasLanguages = getSupportedAppLanguages().size() > 1;
		updateTranslatedLanguageCodes();
	}

	public void loadSettUpdateRemindDelayDays(SharedPreferences sett)
	{
		updateRemindDelayDays = sett.getInt("updateRemindDelayDays", 7);
	}

	public void restartApp()
	{
		// Written synchronously, because exit(0) ends the process before any queued background
		// write could run.
		persistState(false);
		Intent intent = new Intent(this, getMainActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		Runtime.getRuntime().exit(0);
	}

	public void handleException(BaseActivity a, Throwable e, boolean uncaught)
	{
		D.e(e);
		A.sendNonFatalException(e);
		// The dialog is shown only for a live activity and a handled error, and on the UI thread
		// because the caller may be on any thread; otherwise AH.msg is called with the text.
		if(a != null && !a.isFinishingOrDestroyed() && !uncaught)
			a.runOnUiThread(() -> a.showExceptionDialog(e));
		else
			AH.msg(this, "Error: " + e);
	}

	// LANGUAGES
	public ArrayList<String> getAppLanguages()
	{
		ArrayList<String> ret = new ArrayList<>();
		ret.add("en");
		return ret;
	}

	public ArrayList<String> getSupportedAppLanguages()
	{
		ArrayList<String> ret = getAppLanguages();
		return ret != null ? ret : new ArrayList<>();
	}

	public static String getLanguageCode(Locale locale)
	{
		String country = locale.getCountry();
		if(country == null || country.isEmpty())
			return locale.getLanguage();
		// Locale pt_BR gives "pt-rbr"; getNewLocale reverses this, turning "pt-rbr" back into
		// language pt and country BR.
		return locale.getLanguage() + "-r" + country.toLowerCase(Locale.ROOT);
	}

	public Locale getLocale(String code)
	{
		Locale l = locales.get(code);
		if(l == null)
		{
			l = getNewLocale(code);
			locales.put(code, l);
		}
		return l;
	}

	public Locale getNewLocale(String code)
	{
		int i = code.indexOf("-r");
		if(i < 0)
			return new Locale(code);
		return new Locale(code.substring(0, i), code.substring(i + 2).toUpperCase(Locale.ROOT));
	}

	public void setLanguageAndUpdateContext(String code)
	{
		settLanguage = code;
		getSettings().edit().putString("sett_language", code).apply();
		LG.setContextLanguage(this, code);
	}

	public boolean isTranslatableResourceString(String resName, boolean addHidden)
	{
		return resName.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX);
	}

	public boolean isUserTranslatedLanguageCode(String code)
	{
		return userTranslatedLanguageCodes.contains(code);
	}

	public void updateTranslatedLanguageCodes()
	{
		ArrayList<String> codes = new ArrayList<>();
		for(String key : getSettings().getAll().keySet())
		{
			if(!key.startsWith(LG.TRANSLATION_PREFERENCE_NAME_PREFIX))
				continue;
			// For a key made of the prefix followed by "de_title", the code is "de". The i > 0
			// check skips keys with an empty code, and duplicates are added once.
			String rest = key.substring(LG.TRANSLATION_PREFERENCE_NAME_PREFIX.length());
			int i = rest.indexOf('_');
			if(i > 0 && !codes.contains(rest.substring(0, i)))
				codes.add(rest.substring(0, i));
		}
		userTranslatedLanguageCodes = codes;
		// The table of available locales is built only once, grouped by language, with the
		// country-specific locales listed under each language.
		if(availableLocaleLanguages.isEmpty())
			for(Locale l : Locale.getAvailableLocales())
			{
				LocaleLanguage ll = availableLocaleLanguages.get(l.getLanguage());
				if(ll == null)
				{
					ll = new LocaleLanguage();
					ll.generalLocale = new Locale(l.getLanguage());
					availableLocaleLanguages.put(l.getLanguage(), ll);
				}
				if(!l.getCountry().isEmpty())
					ll.countriesLocales.add(l);
			}
	}

	// REVIEW
	public boolean canPromptUserToReviewApp()
	{
		// If no prompt has ever been recorded the stored time is 0, so the first check returns
		// true.
		return System.currentTimeMillis() - getSettings().getLong(KEY_LAST_REVIEW_PROMPT_MS, 0) > REVIEW_PROMPT_INTERVAL_MS;
	}

	public void promptUserToReviewApp(Activity a)
	{
		getSettings().edit().putLong(KEY_LAST_REVIEW_PROMPT_MS, System.currentTimeMillis()).apply();
		AH.promptUserToReviewApp(a);
	}

	// ADS
	public String getAdCodeString(AdsPlatformType platform, AdType adType, boolean middle)
	{
		return null;
	}

	public AdHelper.AdInfo getNewAdInfo(AdType adType, boolean middle, boolean preloadNextAfterClosingAd)
	{
		// The unit id is chosen per platform when it is needed: the test id when useTestAdId is
		// true, otherwise getAdCodeString for Admob or Self, which returns null in this base
		// class.
		return new AdHelper.AdInfo(adType, ap -> useTestAdId() ? TEST_AD_UNIT_ID
				: getAdCodeString(ap instanceof AdmobAdsPlatform ? AdsPlatformType.Admob : AdsPlatformType.Self, adType, middle),
				preloadNextAfterClosingAd);
	}

	public boolean useTestAdId()
	{
		return (D.isDebugBuild && AdsPlatform.USE_TEST_AD_CODES_IN_DEBUG_BUILD) || (D.isDebugDevice && AdsPlatform.USE_TEST_AD_CODES_IN_DEBUG_DEVICE);
	}

	public String getAdType()
	{
		return settAdType;
	}

	public void setAdType(String adType)
	{
		settAdType = adType;
		getSettings().edit().putString("sett_ad_type", adType).apply();
		// Reloading recomputes the enabled flags from the value just stored.
		loadAdType(getSettings());
	}

	public void loadAdType(SharedPreferences sett)
	{
		settAdType = sett.getString("sett_ad_type", null);
		// For example, "banner_top" enables banners only and "fullscreen" enables interstitials
		// only, and each still requires the matching has flag; null enables both. App-open ads
		// follow the interstitial setting.
		areBannerAdsEnabled = hasBannerAds && (settAdType == null || settAdType.startsWith("banner"));
		areInterstitialAdsEnabled = (hasInstallInterstitialAds || hasLaterInterstitialAds) && (settAdType == null || settAdType.equals("fullscreen"));
		areAppOpenAdsEnabled = hasAppOpenAds && areInterstitialAdsEnabled;
	}

	public void initAdManager()
	{
		// Idempotent, so the consent path and onCreate can both call it.
		if(adManager == null)
			adManager = new AdManager(this);
	}

	public void initAdManagerAfterConsentGiven(BaseActivity a)
	{
		initAdManager();
		preloadAllFullscreenAds(a);
	}

	public void updatePPConsent(boolean consent)
	{
		settHasPPConsent = consent;
		getSettings().edit().putBoolean("settHasPPConsent", consent).apply();
	}

	public void preloadAllFullscreenAds(BaseActivity a)
	{
		// Nothing is preloaded until consent has created the ad manager.
		if(adManager == null)
			return;
		if(areInterstitialAdsEnabled)
			adManager.preloadFullscreenAdIfCanShowAdsEver(a, getNewAdInfo(AdType.Interstitial, false, true), a.interstitialAdEventsListener);
		if(hasRewardedAds)
			adManager.preloadFullscreenAdIfCanShowAdsEver(a, getNewAdInfo(AdType.Rewarded, false, true), a.interstitialAdEventsListener);
		preloadAppOpenAd(a);
	}

	public void preloadAppOpenAd(BaseActivity a)
	{
		if(adManager != null && areAppOpenAdsEnabled)
			adManager.preloadFullscreenAdIfCanShowAdsEver(a, getNewAdInfo(AdType.AppOpen, false, true), a.interstitialAdEventsListener);
	}

	/** Shows a rewarded ad when ads may be shown now and runs onContinue once it closes; otherwise runs it at once. */
	public static void showInterstitialAdIfNecessaryAndReward(BaseActivity a, String reason, Runnable onContinue)
	{
		if(AdManager.canShowFullscreenAdsNow(app) && app.adManager != null)
		{
			A.sendAdEvent("rewarded: " + reason);
			// onContinue is handed to the activity's ad listener before the ad is requested, so it
			// is already registered when the ad finishes.
			a.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(onContinue::run);
			app.adManager.showFullscreenAdWithProgressIfCanShowAdsEver(a, app.getNewAdInfo(AdType.Rewarded, false, false), a.interstitialAdEventsListener);
		}
		else
			onContinue.run();
	}
}
