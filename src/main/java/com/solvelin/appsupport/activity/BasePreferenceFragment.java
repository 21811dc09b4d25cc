/*
 * Builds the settings screen from R.xml.settings and attaches an action to each known preference
 * key. When the app has languages, onCreate inflates the screen twice: first after
 * LG.setContextLanguage(activity, "en"), matching each title and summary to a string resource id
 * through findStringId, then after restoring the saved language. The two passes are paired by
 * position so that setUserTranslatedPreferences can rewrite the live nodes' texts from resources.
 * The theme, dark theme, language and pack controls hand changes to the application and activity,
 * then show the resulting state. The ads category keeps its preferences in fields, and
 * updateAdsPreferencesNow shows or hides them from purchase and reward state; the host activity
 * receives shared preference changes only between onResume and onPause.
 */
package com.solvelin.appsupport.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.Purchase;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.components.ThemesListPreference;
import com.solvelin.appsupport.components.helper.PackManager;
import com.solvelin.appsupport.dialogs.DialogAdType;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogPayment;
import com.solvelin.appsupport.dialogs.DialogWebview;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.GgUmpConsent;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.payment.util.IabHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

/**
 * Fragment for the settings screen; the host Activity must be a PreferenceBaseActivity, since
 * onAttach casts to it and later code reads its app and helper views.
 */
public class BasePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Default shared preferences, assigned in onCreate before initAdsAndPaymentCategory runs,
     * because getRewardRemainingTime reads the rewarded no-ads time from it.
     */
    public SharedPreferences sPrefs;
    /**
     * Host activity, set in onAttach, which runs before onCreate, so every callback below can use
     * it.
     */
    public PreferenceBaseActivity activity;
    /**
     * Looked up by key in initAdsAndPaymentCategory; each is null when the settings XML has no
     * such key, so the update code checks for null before touching them.
     */
    private Preference iapNoAdsSubManagePreference;
    private Preference iapNoAdsManagePreference;
    private Preference adTypePreference;
    private Preference hideAdsPreference;
    private Preference adsConsentPreference;
    private PreferenceGroup adsCategPreference;
    /**
     * Created in code only when app.useCustomDarkTheme() is true and the theme preference has a
     * parent category; otherwise it stays null.
     */
    private ListPreference darkThemeListPreference;
    /**
     * One entry per node of the first, English pass, holding the matched title and summary
     * resource ids; after the pairing loop in onCreate, each entry's pref points at the matching
     * node of the second pass.
     */
    ArrayList<PreferenceParameters> prefArrEN = new ArrayList<>();
    /**
     * Nodes of the second pass in the same depth-first order as prefArrEN, with both resource ids
     * set to -1.
     */
    ArrayList<PreferenceParameters> prefArrNewLang = new ArrayList<>();
    /**
     * Assigned only when app.hasLanguages is true, which is the only path that calls findStringId.
     */
    ArrayList<TranslationItem> translationItems;


    /**
     * The cast throws ClassCastException if the fragment is attached to any other kind of Context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PreferenceBaseActivity) context;
    }

    /**
     * Left empty: the screen is built in onCreate after super.onCreate instead, so that it can be
     * inflated twice under different languages.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication app = activity.app;

        // Two-pass inflation: the English texts identify which string resource each title and
        // summary came from, and the second pass supplies the nodes the user actually sees.
        if (app.hasLanguages) {
            // Loaded before the first populatePreferencesPointers call, because findStringId walks
            // this list for every title and summary.
            translationItems = LG.getEnglishTranslatableStrings(activity, false);
            // Saved so the language can be restored after the English pass.
            String lang = LG.getLanguage(activity);
            LG.setContextLanguage(activity, "en");
            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // Passing false makes each entry look up its title and summary ids against the English
            // strings.
            populatePreferencesPointers(preferenceScreen, prefArrEN, false);
            LG.setContextLanguage(activity, lang);
            // Clears the English nodes so that the second walk of the same screen object lists
            // only the newly inflated ones.
            preferenceScreen.removeAll();
            addPreferencesFromResource(R.xml.settings);
            // Passing true skips the id lookup; these nodes are already in the user's language.
            populatePreferencesPointers(preferenceScreen, prefArrNewLang, true);
            // Pairs the passes by index, which holds only if both inflations give the same node
            // count and order; for example, entry 3 in both lists is the same XML element, so its
            // English ids now apply to the visible node.
            for (int i = 0; i < prefArrEN.size(); i++) {
                prefArrEN.get(i).pref = prefArrNewLang.get(i).pref;
            }
            setUserTranslatedPreferences();
        } else {
            addPreferencesFromResource(R.xml.settings);
        }
        // Must come before initAdsAndPaymentCategory, whose updateAdsPreferencesNow reads sPrefs
        // through getRewardRemainingTime.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Hook for the activity to add its own preferences; it runs after inflation and before the
        // shared categories below are set up.
        activity.onCreatePreferences(this, sPrefs);

        initPacksCategory();

        initAdsAndPaymentCategory();


        ThemesListPreference themePr = (ThemesListPreference) findPreference("sett_theme");
        if (themePr != null) {
            // When the resource flag is false, the theme list is hidden rather than removed, so
            // its key still resolves.
            if (getResources().getBoolean(R.bool.canChangeDefaultTheme)) {
                themePr.setEntries(ThemeInfo.themesNames);
                themePr.setEntryValues(ThemeInfo.themesResourceIds);
                themePr.setValue(app.settTheme);
                themePr.setEntriesThemesInfos(ThemeInfo.themesInfos);
                // The summary lookup indexes the names array with the position found for
                // app.settTheme; any Throwable, such as an out-of-range index, is reported and the
                // summary is left unset.
                try {
                    themePr.setSummary(ThemeInfo.themesNames[AR.indexOf(ThemeInfo.themesResourceIds, app.settTheme)]);
                } catch (Throwable t) {
                    A.sendNonFatalException(t);
                }
                // Writes the setting and reapplies settings only when the choice differs from
                // app.settTheme; returning true lets the ListPreference keep the selected value as
                // well.
                themePr.setOnPreferenceChangeListener((preference, o) -> {
                    String newSettValue = (String) o;
                    D.i("THEME SELECTED: newSettValue=" + newSettValue);
                    if (!newSettValue.equals(app.settTheme)) {
                        D.i("THEME CHANGED: newSettValue=" + newSettValue);
                        AH.setSetting(activity, "sett_theme", newSettValue);
                        activity.loadAndApplySettings();
                    }
                    return true;
                });

                if (app.useCustomDarkTheme()) {
                    // The dark theme entry goes into the same category as the theme list, so it
                    // shows next to it.
                    PreferenceCategory preferenceCategory = (PreferenceCategory) themePr.getParent();
                    D.w("preferenceCategory=" + preferenceCategory);
                    D.w("activity.app.settDarkTheme=" + app.settDarkTheme);
                    if (preferenceCategory != null) {
                        darkThemeListPreference = new ListPreference(activity);
                        darkThemeListPreference.setKey("sett_dark_theme");
                        darkThemeListPreference.setTitle("Dark theme");
                        // Called before the entries are set; the summary is derived from
                        // app.settDarkTheme, not from the list value.
                        updateDarkThemeListPreferenceSummary();
                        darkThemeListPreference.setEntries(new CharSequence[]{"On", "Off"});
                        // The values are the strings "true" and "false", matching String.valueOf
                        // on the boolean, so setValue below selects the current state.
                        darkThemeListPreference.setEntryValues(new CharSequence[]{"true", "false"});
                        darkThemeListPreference.setValue(String.valueOf(app.settDarkTheme));
                        // Stores the chosen string under sett_dark_theme and reapplies settings on
                        // every selection, even if it did not change.
                        darkThemeListPreference.setOnPreferenceChangeListener((preference, o) -> {
                            String newSettValue = (String) o;
                            D.w("newSettValue=" + newSettValue);
                            AH.setSetting(activity, "sett_dark_theme", newSettValue);
                            activity.loadAndApplySettings();
                            return true;
                        });

                        preferenceCategory.addPreference(darkThemeListPreference);
                    }
                }
            } else {
                themePr.setVisible(false);
            }
        }

        if (app.hasLanguages) {
            ExtListPreference langPr = (ExtListPreference) findPreference("sett_language");
            if (langPr != null) {
                // Titles, subtitles and codes come from the same Languages object, so their
                // positions line up entry for entry.
                Languages languages = new Languages(app);
                String currentLangCode = LG.getLanguage(activity);
                langPr.setSummary(languages.getCurrentLanguageSubtitle(activity));
                langPr.setEntries(languages.getLanguagesTitles());
                langPr.setEntrySubtitles(languages.getLanguagesSubtitles());
                langPr.setEntryValues(languages.getLanguagesCodes());
                langPr.setValue(currentLangCode);
                // Compares the pick with app.settLanguage; only a different code updates the app
                // language and context and reapplies settings.
                langPr.setOnPreferenceChangeListener((preference, o) -> {
                    String newSettValue = (String) o;
                    D.i("LANGUAGE SELECTED: newSettValue=" + newSettValue);
                    if (!newSettValue.equals(app.settLanguage)) {
                        D.i("LANGUAGE CHANGED: newSettValue=" + newSettValue);
                        app.setLanguageAndUpdateContext(newSettValue);
                        activity.loadAndApplySettings();
                    }
                    return true;
                });
            }
        } else {
            // Without languages, the whole language category is hidden instead of being
            // configured.
            Preference languageCategoryPref = findPreference("language_category");
            if (languageCategoryPref != null)
                languageCategoryPref.setVisible(false);
        }


        {
            // Has no null check, so the settings XML must define app_store_page or the listener
            // call throws NullPointerException.
            Preference pr = findPreference("app_store_page");
            //noinspection ConstantConditions
            pr.setOnPreferenceClickListener(preference -> {
                try {
                    AH.launchMarketUrl(activity, "Preferences AppStorePage");
                } catch (Throwable e) {
                    // Any failure to open the store page is shown to the user as a long toast with
                    // the exception message.
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            });
        }

        {
            // This block and the six after it each wire an optional link: nothing happens when the
            // key is absent, and a click sends a settings event named after the target before
            // opening it through AH.
            Preference pr = findPreference("appFilesManager");
            if (pr != null)
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Files");
                    AH.openFileManagerApp(getActivity());
                    return true;
                });
        }

        {
            Preference pr = findPreference("appImageViewer");
            if (pr != null)
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Image Viewer");
                    AH.openImageViewerApp(getActivity());
                    return true;
                });
        }

        {
            Preference pr = findPreference("appPhotoEditor");
            if (pr != null)
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Photo Editor");
                    AH.openPhotoEditorApp(getActivity());
                    return true;
                });
        }

        {
            Preference pr = findPreference("appCodeEditor");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Code Editor");
                    AH.openCodeEditorApp(getActivity(), null);
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("appDocumentEditor");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Text Editor");
                    AH.openDocumentEditorApp(getActivity(), null);
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("appWeatherOutfit");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Weather Outfit");
                    AH.openWeatherOutfitApp(getActivity());
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("appDocs");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    sendSettingsEvent("open app Docs");
                    AH.openDocsApp(getActivity());
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("more_apps");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    try {
                        // Opens the store listing for the developer name held in
                        // R.string.market_developers_name_escaped; failures become a long toast.
                        AH.launchDeveloperMarketUrl(activity, activity.t(R.string.market_developers_name_escaped), "Preferences MoreApps");
                    } catch (Throwable e) {
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("report");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    DialogBugReportFragment.show(activity);
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("privacy_policy");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    DialogWebview.showPrivacyPolicy(activity, null);
                    return true;
                });
            }
        }

        {
            Preference pr = findPreference("terms_of_service");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    DialogWebview.showTermsOfService(activity, null);
                    return true;
                });
            }
        }

        {
            // The credits view is fetched from the activity on each click, and the Close button
            // cancels the dialog.
            Preference pr = findPreference("credits");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(R.string.t_Credits);
                    builder.setView(activity.getCreditsDialogView());
                    builder.setPositiveButton(R.string.t_Close, (dialog, which) -> dialog.cancel());
                    builder.create().show();
                    return true;
                });
            }
        }

        {
            // Also has no null check: a click opens showAboutAppDialog, and the summary becomes
            // the capitalized version word followed by the package versionName.
            Preference versionPr = findPreference("version");
            //noinspection ConstantConditions
            versionPr.setOnPreferenceClickListener(preference -> {
                showAboutAppDialog();
                return true;
            });
            // A failure to read the package info leaves the summary unchanged, with the stack
            // trace printed.
            try {
                PackageInfo pInfo = AH.getPackageInfo(activity);
                versionPr.setSummary(Str.capitalize(getResources().getString(R.string.t_version)) + " " + pInfo.versionName);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        {
            // Clearing data is delegated to AH.promptUserToClearAppData.
            Preference pr = findPreference("sett_clear_data");
            if (pr != null) {
                pr.setOnPreferenceClickListener(preference -> {
                    AH.promptUserToClearAppData(activity);
                    return true;
                });
            }
        }
    }

    /**
     * Binds two switches: key fontsPack to pack pack_fonts, shown as "Fonts", and key samplesPack
     * to pack_samples, shown as "Templates".
     */
    private void initPacksCategory() {
        PackManager packManager = TabbedBaseApplication.getApp().packManager;
        initPackPreference(this, packManager, "fontsPack", "pack_fonts", "Fonts");
        initPackPreference(this, packManager, "samplesPack", "pack_samples", "Templates");
    }
    /**
     * Does nothing when the key is missing; otherwise it syncs the switch with the pack state
     * before listening, so the first render is correct.
     */
    private void initPackPreference(BasePreferenceFragment bpf, PackManager packManager, String key, String packName, String displayName) {
        SwitchPreferenceCompat switchPreferenceCompat = bpf.findPreference(key);
        if (switchPreferenceCompat != null) {
            updatePackPreference(switchPreferenceCompat, packManager, packName);
            switchPreferenceCompat.setOnPreferenceChangeListener(new PackOnPreferenceChangeListener(
                    activity, packManager, packName, displayName));
        }
    }
    /**
     * The switch shows packManager.isReady, not the stored preference value; for example, a pack
     * that is not ready shows unchecked with "Not installed".
     */
    private void updatePackPreference(SwitchPreferenceCompat switchPreferenceCompat, PackManager packManager, String packName) {
        boolean ready = packManager.isReady(packName);
        switchPreferenceCompat.setChecked(ready);
        switchPreferenceCompat.setSummary(ready ? "Installed" : "Not installed");
    }
    /**
     * Handles toggles of one pack switch and drives the install or uninstall, refreshing the
     * switch from the pack state when the work finishes.
     */
    private class PackOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        PackManager packManager;
        String packName;
        String displayName;
        private final BaseActivity context;

        public PackOnPreferenceChangeListener(BaseActivity context, PackManager packManager, String packName, String displayName) {
            this.context = context;
            this.packManager = packManager;
            this.packName = packName;
            this.displayName = displayName;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            D.i("newValue=" + newValue);
            SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat)preference;
            // SwitchPreferenceCompat passes its new state as a Boolean, which is unboxed here.
            boolean on = (boolean)newValue;
            D.i("on=" + on);
            if (on) {
                // Turning on asks the application to make the pack ready, prompting to install if
                // needed, then refreshes the switch in the completion callback.
                TabbedBaseApplication.getApp().ensurePackReadyAndPromptToInstallIfNecessary(context, packName, displayName, () -> {
                    BasePreferenceFragment.this.updatePackPreference(switchPreferenceCompat, packManager, packName);
                });
            } else {
                // Turning off uninstalls the pack, then refreshes the switch; for pack_fonts, the
                // app also drops the pack's fonts from its list.
                A.sendPremiumEvent("Disabled sett packName=" + packName);
                packManager.uninstall(packName, () -> {
                    BasePreferenceFragment.this.updatePackPreference(switchPreferenceCompat, packManager, packName);

                    if ("pack_fonts".equals(packName)) {
                        TabbedBaseApplication.getApp().removePackFontsFromList();
                    }
                });
            }
            // Returning false stops the framework from flipping the switch itself, so the checked
            // state changes only through updatePackPreference after the install or uninstall
            // callback.
            return false;
        }
    }

    /**
     * Every settings-page event shares the "settings page" category, with the given name as the
     * action.
     */
    protected void sendSettingsEvent(String eventName) {
        A.sendEvent("settings page", eventName);
    }

    /**
     * Opens the Play Store subscription page for one product, passing the product id and this
     * app's package name as query parameters.
     */
    public void openManageSubscription(Context context, String productId) {
        D.i("productId=" + productId);
        String url = "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // To be sure that the browser will not be launched
        intent.setPackage("com.android.vending");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If there is no Google Play app in the device, it
            // falls here
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // The fallback intent has no package set, so any app that handles the URL can open it.
            context.startActivity(intent);
        }
    }
    /**
     * Posts through runOnUiThread so that callbacks such as the inventory refresh in fixPurchase
     * can update views; on the UI thread it runs at once.
     */
    public void updateAdsPreferencesAsync() {
        activity.runOnUiThread(this::updateAdsPreferencesNow);
    }
    /**
     * Recomputes the visibility and texts of the ads preferences from the current ad permission,
     * rewarded time and purchase state.
     */
    public void updateAdsPreferencesNow() {
        Boolean canShowAds = AdManager.canShowAdsNow(TabbedBaseApplication.getApp());

        if (adsCategPreference != null) {
            String rewardedRemainingTime = getRewardRemainingTime();
            // With 90 minutes of reward left and ads not allowed, the title reads "Rewarded: no
            // regular ads - " plus the readable duration and " left"; with no reward time it reads
            // "No ads"; when ads can show, it is simply "Ads".
            String rewardedRemainingTimeTitle = rewardedRemainingTime != null ? "Rewarded: no regular ads - " + rewardedRemainingTime + " left" : "No ads";
            adsCategPreference.setTitle(true == canShowAds ? "Ads" : rewardedRemainingTimeTitle);

            String subtitle = null;
            // Later assignments win, so the priority is one-time purchase, then subscription, then
            // rewarded time, then no subtitle.
            subtitle = rewardedRemainingTime != null ? "You can still view ads to use Premium content" : subtitle;
            subtitle = InAppBillingHelper.noAdsSubPurchased() ? "Subscribed" : subtitle;
            subtitle = InAppBillingHelper.noAdsPurchased() ? "Purchased" : subtitle;
            adsCategPreference.setSummary(subtitle);
        }

        if (hideAdsPreference != null) {
            // The hide-ads entry is shown only when neither the one-time purchase nor the
            // subscription is owned.
            boolean visible = !InAppBillingHelper.noAdsPurchased();
            visible = InAppBillingHelper.noAdsSubPurchased() ? false : visible;
            hideAdsPreference.setVisible(visible);
        }

        if (adTypePreference != null) {
            // Ad type and consent entries are visible exactly when ads can currently be shown.
            adTypePreference.setVisible(false != canShowAds);
        }

        if (adsConsentPreference != null) {
            adsConsentPreference.setVisible(false != canShowAds);
        }

        if (iapNoAdsSubManagePreference != null)
            iapNoAdsSubManagePreference.setVisible(InAppBillingHelper.noAdsSubPurchased());
        // The consume entry for the one-time purchase needs all of these: the purchase owned, the
        // test-consume flag on, a debug device and a debug build.
        if (iapNoAdsManagePreference != null)
            iapNoAdsManagePreference.setVisible(InAppBillingHelper.noAdsPurchased() && IabHelper.ENABLE_CONSUME_BTN_ON_TEST_DEVICES && D.isDebugDevice(activity) && D.isDebugBuild());
    }
    /**
     * Returns null when no rewarded time remains (zero or negative), which callers use to choose
     * between reward and plain texts.
     */
    public String getRewardRemainingTime() {
        long noAdsLeftMillis = AdHelper.getRemainingRewardedNoAdsTime(sPrefs);
        return noAdsLeftMillis > 0 ? TH.getReadableTimeDuration(activity, noAdsLeftMillis) : null;
    }

    /**
     * Resolves the ads preferences by key, then either wires and refreshes them or removes the
     * whole category.
     */
    private void initAdsAndPaymentCategory() {
        adsCategPreference = (PreferenceGroup) findPreference("adsCategory");
        adTypePreference = findPreference("adType");
        adsConsentPreference = findPreference("ads_consent");
        iapNoAdsSubManagePreference = findPreference("iap_no_ads_sub_manage");
        iapNoAdsManagePreference = findPreference("iap_no_ads_manage");
        hideAdsPreference = findPreference("hideAdsPreference");

        BaseApplication app = activity.app;
        final boolean isSupported = false;

        if (isSupported) {
            if (adTypePreference != null) {
                // If ads can never show for a non-paying user, the ad type entry is removed rather
                // than hidden.
                if (!AdManager.canShowAdsEverIfNotPaid(activity.app)) {
                    removePreference(adTypePreference);
                } else {
                    updateAdTypePreference();
                    adTypePreference.setOnPreferenceClickListener((pref) -> {
                        A.sendAdEvent("sett adType open dialog");
                        (new DialogAdType()).show(activity, BaseApplication.app.settAdType, (String newValue) -> {
                            if (IabHelper.DEBUG_PURCHASES) D.i("newValue=" + newValue);
                            // A null newValue leaves everything unchanged; otherwise the type is
                            // saved, reloaded from settings, fullscreen ads are preloaded, and
                            // then the summary and settings are refreshed in that order.
                            if (newValue != null) {
                                A.sendEvent("adType", newValue);
                                BaseApplication.app.setAdType(newValue);
                                BaseApplication.app.loadAdType(BaseApplication.app.getSettings());
                                BaseApplication.app.preloadAllFullscreenAds(activity);
                                updateAdTypePreference();
                                activity.loadAndApplySettings();
                            }
                        });
                        // Returning false leaves the click unhandled by the preference, since the
                        // dialog does the work.
                        return false;
                    });
                }
            }

            if (adsConsentPreference != null) {
                if (!AdManager.canShowAdsEverIfNotPaid(activity.app)) {
                    removePreference(adsConsentPreference);
                } else {
                    // The first check passes forceEdit false, so no edit-consent event is sent
                    // when the screen opens.
                    updateConsentPreference(false);
                    adsConsentPreference.setOnPreferenceClickListener(preference -> {
                        // After the privacy options form closes, successfully or with an error,
                        // the consent summary is re-checked with forceEdit true so the user's edit
                        // is recorded.
                        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
                            if (formError != null) {
                                A.sendNonFatalException(new Error("Error " + formError.getErrorCode() + ": " + formError.getMessage()));
                                D.w(formError.getErrorCode() + ": " + formError.getMessage());
                                // Only this exact error message gets the internet hint; other
                                // errors show their code.
                                if (formError.getMessage().equals("No valid response received yet.")) {
                                    activity.showMessage("Enable internet access to personalize and show ads");
                                } else {
                                    activity.showMessage("Error " + formError.getErrorCode());
                                }
                            }
                            updateConsentPreference(true);
                        });
                        return true;
                    });
                }
            }

            if (iapNoAdsSubManagePreference != null) {
                iapNoAdsSubManagePreference.setOnPreferenceClickListener(preference -> {
                    D.i();
                    if (InAppBillingHelper.noAdsSubPurchased()) {
                        // Opens the store page for the no_ads_sub product only when that
                        // subscription is owned.
                        openManageSubscription(getContext(), "no_ads_sub");
                    } else {
                        activity.showMessage("No subscription");
                    }
                    return true;
                });
            }

            if (iapNoAdsManagePreference != null) {
                iapNoAdsManagePreference.setOnPreferenceClickListener(preference -> {
                    D.i();
                    if (InAppBillingHelper.noAdsPurchased()) {
                        // Consumes the owned no_ads purchase, which is reachable only through this
                        // entry.
                        fixPurchase("no_ads");
                    } else {
                        activity.showMessage("No purchase");
                    }
                    return true;
                });
                // Starts hidden; updateAdsPreferencesNow decides whether it shows.
                iapNoAdsManagePreference.setVisible(false);
            }

            if (hideAdsPreference != null) {
                // The summary mentions purchase and subscribe only when in-app purchases are
                // enabled in the application settings.
                hideAdsPreference.setSummary(TabbedBaseApplication.getApp().settInAppPurchases
                        ? "Purchase, subscribe or hide ads for free"
                        : "Hide ads for free");

                hideAdsPreference.setOnPreferenceClickListener(pref -> {
                    // The payment dialog gets the title, item texts, the one-time and subscription
                    // product ids, the activity, and this fragment.
                    A.sendPaymentEvent("sett open Hide ads dialog");
                    (new DialogPayment())
                            .show("Hide ads", "No ads", "no_ads", "no_ads_sub", activity, this);
                    return true;
                });
            }

            // Applies the initial visibility once all listeners are set.
            updateAdsPreferencesNow();
        } else {
            // When isSupported is false, the whole ads category leaves its parent;
            // removePreference handles a null category.
            removePreference(adsCategPreference);
        }
    }
    /**
     * Shows the title paired by position with the current ad type value in the two string arrays,
     * or "Unknown".
     */
    private void updateAdTypePreference() {
        String[] adTypeTitles = getResources().getStringArray(R.array.ad_type_names);
        String[] adTypeValues = getResources().getStringArray(R.array.ad_type_values);
        String adType = TabbedBaseApplication.getApp().getAdType();
        int idx = AR.indexOf(adTypeValues, adType);
        String summary = null;
        // Any idx outside the title array's range leaves summary null, which is reported and shown
        // as "Unknown".
        if (idx >= 0 && idx < adTypeTitles.length)
            summary = adTypeTitles[idx];
        if (summary == null) {
            D.w("Invalid adType=" + adType);
            A.sendNonFatalException(new Error("Invalid adType=" + adType));
        }
        adTypePreference.setSummary(summary != null ? summary : "Unknown");
    }
    /**
     * Finds the first valid purchase whose product list contains sku, consumes it, refreshes the
     * inventory, and on success refreshes the ads preferences.
     */
    private void fixPurchase(String sku) {
        D.i();
        for (Purchase purr : InAppBillingHelper.mInventory.purchaseList) {
            for (String sk : purr.getSkus()) {
                if (sk.equals(sku)) {
                    // Invalid matches are skipped, so a later valid purchase of the same product
                    // can still be consumed.
                    if (InAppBillingHelper.isValidPurchase(purr)) {
                        InAppBillingHelper.consumeAsync(purr.getPurchaseToken(), () -> {
                            D.i();
                            InAppBillingHelper.updateInventoryProductsSafe(activity, (success1, message) -> {
                                if (success1) {
                                    updateAdsPreferencesAsync();
                                }
                            });
                        });
                        // Returns after starting one consume, so at most one purchase is consumed
                        // per call.
                        return;
                    } else {
                        D.w("Purchase found but not valid");
                    }
                }
            }
        }
        // Reached only when no valid purchase with this product id exists.
        D.w("Purchase not found");
    }
    /**
     * The about dialog cannot be dismissed by back or outside taps; only its buttons close it.
     */
    private void showAboutAppDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.t_settings_about_app_title);
        builder.setView(activity.getAboutAppDialogView());
        builder.setPositiveButton("Free memory", (dialog, which) -> {
            AH.showMessage(getActivity(), "Cleaning up memory. This might take a while...");
            // The memory work runs through AH.runOnWT, and the dialog is shown again through
            // AH.runOnUI once it returns, with a freshly built about view.
            AH.runOnWT(()-> {
                AH.freeMemory_mightTakeManySeconds();
                AH.runOnUI(() -> showAboutAppDialog());
            });
        });
        builder.setNegativeButton(R.string.t_Close, (dialog, id) -> dialog.cancel());
        builder.setCancelable(false).create().show();
    }
    /**
     * Refreshes consent state and shows the consent form if required, then sets the consent
     * summary; forceEdit only decides whether the outcome is also sent as an edit-consent event.
     */
    private void updateConsentPreference(boolean forceEdit) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Set tag for under age of consent. false means users are not under age
        // of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    if (BaseApplication.DEBUG_CONSENT) D.w();
                    A.sendEvent("consent dialog", "shown");
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity, formError -> {
                                if (formError != null)
                                    D.w(formError.getErrorCode() + ": " + formError.getMessage());
                                // When ads may be requested, GgUmpConsent.canShowAds with true
                                // selects the personalized or non-personalized summary.
                                if (consentInformation.canRequestAds()) {
                                    boolean personalized = GgUmpConsent.canShowAds(activity, true);
                                    if (personalized) {
                                        adsConsentPreference.setSummary("Ads are personalized");
                                        if (forceEdit) A.sendAdEvent("edit consent", "personalized");
                                    } else {
                                        adsConsentPreference.setSummary("Ads are not personalized");
                                        if (forceEdit) A.sendAdEvent("edit consent", "non-personalized");
                                    }
                                } else {
                                    // Appends the form error code and message when there is one;
                                    // for example, code 3 with message "x" gives "Cannot show ads:
                                    // error 3: x".
                                    adsConsentPreference.setSummary("Cannot show ads" +
                                            (formError != null ? ": error " + formError.getErrorCode() + ": " + formError.getMessage() : ""));
                                    if (forceEdit) A.sendAdEvent("edit consent", "no ads");
                                }
                            });
                },
                formError -> {
                    A.sendNonFatalException(new Error("Error " + formError.getErrorCode() + ": " + formError.getMessage()));
                    D.w(formError.getErrorCode() + ": " + formError.getMessage());
                    // Consent gathering failed; error code 2 means no internet access.
                    if (formError.getErrorCode() == 2) {
                        adsConsentPreference.setSummary("No internet access to check consent");
                    } else {
                        adsConsentPreference.setSummary("Error " + formError.getErrorCode());
                    }
                });
    }
    /**
     * Text follows app.settDarkTheme at call time: "On" for true, "Off" for false.
     */
    private void updateDarkThemeListPreferenceSummary() {
        darkThemeListPreference.setSummary(activity.app.settDarkTheme ? "On" : "Off");
    }
    /**
     * Removes a preference from its parent group; a null preference or one without a parent is
     * left alone.
     */
    void removePreference(Preference preference) {
        if (preference != null) {
            PreferenceGroup preferenceGroup = preference.getParent();
            if (preferenceGroup != null)
                preferenceGroup.removePreference(preference);
        }
    }

    /**
     * Request extra keys, each equal to its own name.
     */
    public class RequestExtra {
        public final static String THEME_CHANGED = "THEME_CHANGED";
        public final static String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
    }

    /**
     * Registration here and removal in onPause keep the activity receiving preference changes only
     * while the screen is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity);
    }

    /**
     * @param addToPrefArr If true, the preference is already localized and its string resource ids are not looked up.
     */
    private void populatePreferencesPointers(Preference root, ArrayList<PreferenceParameters> to, boolean addToPrefArr) {
        // Titles are matched against the English strings only in the first pass; a title with no
        // match gets -1.
        int title = !addToPrefArr ? findStringId((String) root.getTitle()) : -1;
        // A missing summary, or any summary in the second pass, gets -1.
        int summary = !addToPrefArr && root.getSummary() != null ? findStringId((String) root.getSummary()) : -1;

        // Adds the node before its children, giving depth-first pre-order; a screen with one
        // category holding two preferences yields screen, category, first, second.
        to.add(new PreferenceParameters(root, title, summary));
        // Descends only into categories and screens; other groups are recorded but their children
        // are not.
        if (root instanceof PreferenceCategory || root instanceof PreferenceScreen) {
            PreferenceGroup group = (PreferenceGroup) root;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference child = group.getPreference(i);
                populatePreferencesPointers(child, to, addToPrefArr);
            }
        }
    }
    /**
     * Links one preference node to the string resource ids of its English title and summary, with
     * -1 where none was found.
     */
    class PreferenceParameters {
        Preference pref;
        int title_resource_id;
        int summary_resource_id;

        PreferenceParameters(Preference pref, int title_resource_id, int summary_resource_id) {
            this.pref = pref;
            this.title_resource_id = title_resource_id;
            this.summary_resource_id = summary_resource_id;
        }
    }
    /**
     * Rewrites titles and summaries of the visible nodes from their resource ids, using the
     * resources of the restored language.
     */
    public void setUserTranslatedPreferences() {
        for (PreferenceParameters elem : prefArrEN) {
            try {
                // A title whose id is -1 makes getString throw NotFoundException; the catch below
                // handles it, and that entry's summary is then skipped.
                if (elem.pref.getTitle() != null) {
                    String translation = activity.getResources().getString(elem.title_resource_id);
                    elem.pref.setTitle(translation);
                }
                // Only summaries with a positive id are rewritten, so unmatched summaries keep
                // their inflated text.
                if (elem.summary_resource_id > 0) {
                    String translation = activity.getResources().getString(elem.summary_resource_id);
                    elem.pref.setSummary(translation);
                }
            } catch (Resources.NotFoundException e) {
                // A failed lookup affects only this entry; the loop goes on with the rest.
                D.e("Not found exception: e=" + e + ", elem.pref.getTitle()=" + elem.pref.getTitle() +
                        ", elem.title_resource_id=" + elem.title_resource_id + ", elem.summary_resource_id=" + elem.summary_resource_id + ", elem.pref.getKey()=" + elem.pref.getKey());
            }
        }
    }
    /**
     * Linear, case-insensitive search returning the first matching item's resource id; a null
     * string or no match returns -1.
     */
    public int findStringId(String s) {
        for (int i = 0; i < translationItems.size(); i++)
            if (s != null && s.equalsIgnoreCase(translationItems.get(i).englishString))
                return translationItems.get(i).resourceId;
        return -1;
    }
}
