/*
 * Builds the list of languages offered to the user and keeps it sorted for display. The
 * constructor fills languageItems in a fixed order. The app's supported languages and any custom
 * items come first, then the settings language, the startup language and the languages the user
 * helps translate. Each of these last three is added only when its code is not yet listed, and the
 * list is sorted last. Lookup by code is case-insensitive and returns the first match, and the
 * title, subtitle and code arrays follow list order, so one index names the same language in each.
 */
package com.solvelin.appsupport.adapter;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LG;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Languages {
    /**
     * Lower values sort first. With these numbers the current settings language gets -300, English
     * -200, the device language -100, and settings and user-translated entries -1; items from
     * other sources keep their own sortPriority.
     */
    private static int SORT_PRIORITY_ENGLISH_LANG = -200;
    public static int SORT_PRIORITY_CURRENT_LANG = SORT_PRIORITY_ENGLISH_LANG - 100;
    private static int SORT_PRIORITY_DEVICE_LANG = SORT_PRIORITY_CURRENT_LANG + 200;
    private static int SORT_PRIORITY_USER_LANG = SORT_PRIORITY_DEVICE_LANG + 99;
    /**
     * Captured from the default locale by the first instance that adds the startup language and
     * reused by all later ones, so a later change to the default locale does not change which
     * language is marked as the device language.
     */
    public static String STARTUP_LANG_CODE;


    public ArrayList<LanguageItem> languageItems = new ArrayList<LanguageItem>();

    public Languages() {
    }

    public Languages(BaseApplication app) {
        this(app, null);
    }

    public Languages(BaseApplication app, Collection<LanguageItem> customLanguages) {
        this();

        // App languages go in first so the later if-not-exists checks see them; custom items are
        // appended with no duplicate check.
        addAppLanguages(app);

        addCustomLanguages(customLanguages);

        addSettingsLanguage(app);

        addStartupLanguage(app);

        addTranslatedLanguages(app);

        sort(app);
    }


    /**
     * Add languages that user can help with to translate
     */
    private void addTranslatedLanguages(BaseApplication app) {
        ArrayList<String> strings = app.userTranslatedLanguageCodes;
        if (strings != null)
            for (String languageCode : strings) {
                // A language that is already listed is still flagged as user-translated; only
                // newly created entries get the user priority.
                addLanguageIfNotExists(app, languageCode, SORT_PRIORITY_USER_LANG).setUserTranslated(true);
            }
    }


    private void addAppLanguages(BaseApplication app) {
        ArrayList<String> appLanguages = app.getSupportedAppLanguages();
        for (String languageCode : appLanguages) {
            LanguageItem item = new LanguageItem(app, languageCode);
            languageItems.add(item);
        }
    }


    private void addCustomLanguages(Collection<LanguageItem> customLanguages) {
        if (customLanguages != null)
            languageItems.addAll(customLanguages);
    }


    private void addSettingsLanguage(BaseApplication app) {
        addLanguageIfNotExists(app, app.settLanguage, SORT_PRIORITY_USER_LANG);
    }

    private LanguageItem addLanguageIfNotExists(BaseApplication app, String languageCode, int sortPriority) {
        LanguageItem languageItem = getLanguage(languageCode);
        if (languageItem == null) {
            languageItem = new LanguageItem(app.getLocale(languageCode), false, sortPriority);
            languageItems.add(languageItem);
        }
        return languageItem;
    }


    /**
     * Include device language, if not already available
     */
    void addStartupLanguage(BaseApplication app) {
        Locale locale;
        if (STARTUP_LANG_CODE == null) {
            locale = Locale.getDefault();
            STARTUP_LANG_CODE = BaseApplication.getLanguageCode(locale);
        } else {
            locale = app.getNewLocale(STARTUP_LANG_CODE);
        }
        LanguageItem languageItem = getLanguage(STARTUP_LANG_CODE);
        if (languageItem == null) {
            languageItem = new LanguageItem(locale, false, SORT_PRIORITY_DEVICE_LANG);
            languageItems.add(languageItem);
            // Only a newly added item is marked as the device language; if the code was already
            // listed, that item is left unchanged.
            languageItem.setDeviceLanguage(true);

        }
    }


    public void sort(final BaseApplication app) {
        Comparator<LanguageItem> languageItemComparator = new Comparator<LanguageItem>() {
            @Override
            public int compare(LanguageItem lhs, LanguageItem rhs) {
                Integer lhsBoost = getBoostScore(lhs);
                Integer rhsBoost = getBoostScore(rhs);
                int res = lhsBoost.compareTo(rhsBoost);
                // Items with equal priority appear in subtitle order.
                if (res == 0)
                    res = lhs.subtitle.compareTo(rhs.subtitle);
                return res;
            }

            // The current settings language wins even over English: with settLanguage "en", an
            // "en" item scores -300, not -200. This match is case-sensitive, unlike getLanguage.
            Integer getBoostScore(LanguageItem lhs) {
                if (lhs.code.equals(app.settLanguage))
                    return SORT_PRIORITY_CURRENT_LANG;
                if (lhs.code.equals("en"))
                    return SORT_PRIORITY_ENGLISH_LANG;
                return lhs.sortPriority;
            }
        };
        // Sorts in place; items added afterwards stay out of order until sort runs again.
        Collections.sort(languageItems, languageItemComparator);
    }


    public String getCurrentLanguageSubtitle(BaseActivity activity) {
        String language = LG.getLanguage(activity);

        LanguageItem languageItem = getLanguage(language);
        // Falls back to the raw code when the language is not listed.
        return languageItem != null ? languageItem.subtitle : language;
    }


    public String[] getLanguagesTitles() {
        String[] titles = new String[languageItems.size()];
        for (int i = 0; i < languageItems.size(); i++) {
            titles[i] = languageItems.get(i).title;
        }
        return titles;
    }


    public String[] getLanguagesSubtitles() {
        String[] subtitles = new String[languageItems.size()];
        for (int i = 0; i < languageItems.size(); i++) {
            LanguageItem languageItem = languageItems.get(i);
            // Takes fullDescription, not the subtitle field that sorting and
            // getCurrentLanguageSubtitle use.
            subtitles[i] = languageItem.fullDescription;
        }
        return subtitles;
    }


    public String[] getLanguagesCodes() {
        String[] languagesCodes = new String[languageItems.size()];
        for (int i = 0; i < languageItems.size(); i++) {
            languagesCodes[i] = languageItems.get(i).code;
        }
        return languagesCodes;
    }


    public String getLanguageTitle(String languageCode) {
        LanguageItem languageItem = getLanguage(languageCode);
        return languageItem != null ? languageItem.title : languageCode;
    }


    /**
     * Linear scan; a null code matches nothing and yields null, since equalsIgnoreCase returns
     * false for null.
     */
    public LanguageItem getLanguage(String languageCode) {
        for (LanguageItem languageItem : languageItems) {
            if (languageItem.code.equalsIgnoreCase(languageCode)) {
                return languageItem;
            }
        }
        return null;
    }

}
