package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.content.res.Resources;

import com.solvelin.appsupport.R;

import java.util.ArrayList;

/**
 * The app's themes: the registry (filled by updateThemesInfo from the string arrays
 * themes_resource_ids and themes_names) and one instance per theme.
 */
public class ThemeInfo
{
    /** Null until updateThemesInfo runs. */
    public static ArrayList<ThemeInfo> themes;
    public static boolean isDarkTheme;
    public static String defaultThemeResourceId;
    /** Style names, the values of the setting sett_theme. */
    public static String[] themesResourceIds;
    /** Display names, parallel to themesResourceIds. */
    public static String[] themesNames;
    public static ThemeInfo[] themesInfos;

    /** The style name, as AH.getThemeResId resolves it. */
    public String resourceName;
    public String name;

    public ThemeInfo(String resourceName, String name) {
        this.resourceName = resourceName;
        this.name = name;
    }

    public static void updateThemesInfo(Context context) {
        Resources res = context.getResources();
        String[] ids = res.getStringArray(R.array.themes_resource_ids);
        String[] names = res.getStringArray(R.array.themes_names);
        ArrayList<ThemeInfo> list = new ArrayList<>();
        for (int i = 0; i < ids.length; i++)
            list.add(new ThemeInfo(ids[i], names[i]));
        themesResourceIds = ids;
        themesNames = names;
        themesInfos = list.toArray(new ThemeInfo[0]);
        themes = list;
    }
}
