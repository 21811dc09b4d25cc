package com.solvelin.appsupport.adapter.item;

import java.util.Locale;

/** One translatable string: its English text, the saved translation and the one being edited. */
public class TranslationItem
{
    public String name;
    public int resourceId;
    public String englishString = "";
    public String foreignString = "";
    public String savedForeignString = "";
    public String appForeignString;
    /** The edited translation differs from the saved one. */
    public boolean modified;
    /** A translation is saved in the preferences. */
    public boolean translated;

    public TranslationItem(String name) {
        this.name = name;
    }

    public void setSavedString(String s) {
        savedForeignString = foreignString = s != null ? s : "";
        modified = false;
    }

    public void setForeignString(String s) {
        foreignString = s;
        modified = !s.equals(savedForeignString);
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    /** Case-insensitive match on the name, the English text or the translation. */
    public boolean contains(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        return name.toLowerCase(Locale.ROOT).contains(q)
                || englishString.toLowerCase(Locale.ROOT).contains(q)
                || foreignString.toLowerCase(Locale.ROOT).contains(q);
    }

    public void validateForeignString() {
        setForeignString(foreignString != null ? foreignString : "");
    }

    /** A saved or edited translation that is now empty is to be removed. */
    public boolean isDeleted() {
        return (translated || modified) && foreignString.length() == 0;
    }
}
