package com.solvelin.appsupport.adapter.item;

import com.solvelin.appsupport.activity.BaseApplication;
import com.zalvotec.helpers.Str;

import java.util.Locale;

/** A language (or a language region) offered for the interface or a translation. */
public class LanguageItem
{
    /** The language code, as BaseApplication.getLanguageCode gives it; null for a header row. */
    public String code;
    /** The name in the language itself. */
    public String title;
    /** The English name. */
    public String subtitle;
    /** The subtitle with the item's flags, shown under the title in the settings list. */
    public String fullDescription;
    public int sortPriority;
    public boolean isAppLanguage;
    private boolean userTranslated, deviceLanguage;

    public LanguageItem(String code, String title, String subtitle, boolean isAppLanguage, int sortPriority) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.isAppLanguage = isAppLanguage;
        this.sortPriority = sortPriority;
        updateFullDescription();
    }

    public LanguageItem(Locale locale) {
        this(locale, false, 0);
    }

    public LanguageItem(Locale locale, boolean isAppLanguage, int sortPriority) {
        this(BaseApplication.getLanguageCode(locale), Str.capitalize(locale.getDisplayName(locale)),
                locale.getDisplayName(Locale.ENGLISH), isAppLanguage, sortPriority);
    }

    /** A language the app ships. */
    public LanguageItem(BaseApplication app, String code) {
        this(app.getLocale(code), true, 0);
    }

    public void setUserTranslated(boolean userTranslated) {
        this.userTranslated = userTranslated;
        updateFullDescription();
    }

    public void setDeviceLanguage(boolean deviceLanguage) {
        this.deviceLanguage = deviceLanguage;
        updateFullDescription();
    }

    private void updateFullDescription() {
        fullDescription = subtitle
                + (deviceLanguage ? " (device language)" : "")
                + (userTranslated ? " (your translation)" : "");
    }

    @Override
    public String toString() {
        return "LanguageItem{" + code + ", " + title + ", " + subtitle + "}";
    }
}
