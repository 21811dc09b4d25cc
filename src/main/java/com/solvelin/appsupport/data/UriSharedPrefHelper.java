package com.solvelin.appsupport.data;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Expose shared prefs variable of type array of Uri's
 */

public class UriSharedPrefHelper {
    /**
     * Save/read an array of Uri's to/from shared prefs variable
     *
     * @param pref
     * @param key
     * @param array
     */

    // save to shared prefs
    public static void saveUriList(SharedPreferences pref, String key, ArrayList<Uri> array) {
        SharedPreferences.Editor edit = pref.edit();

        // A null list is saved as "[]", so it reads back empty rather than missing.
        ArrayList<String> strList = new ArrayList<>();
        if (array != null)
            for (Uri uri : array)
                strList.add(uri.toString());

        String json = new Gson().toJson(strList);
        edit.putString(key, json);
        edit.apply();

    }

    // read from shared prefs
    public static ArrayList<Uri> readUriList(SharedPreferences prefs, String key, ArrayList<Uri> array) {
        String json = prefs.getString(key, null);
        // The passed list is cleared, refilled and returned; a missing key leaves it empty.
        array.clear();
        if (json != null) {
            ArrayList<String> strList = new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
            // Gson returns null for an empty stored string, which also leaves the list empty.
            if (strList != null)
                for (String uriStr : strList)
                    array.add(Uri.parse(uriStr));
        }

        return array;
    }

}
