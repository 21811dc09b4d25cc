/*
 * Preference activity on the shared base class; its preference-creation callback adds no
 * preferences of its own.
 */
package com.solvelin.texteditor;

import android.content.SharedPreferences;
import android.support.v4.preference.PreferenceFragment;

import com.solvelin.appsupport.activity.BasicPreferenceActivity;

public class MainPreferenceActivity extends BasicPreferenceActivity {
    @Override
    public void onCreatePrefereces(PreferenceFragment frag, SharedPreferences prefs) {
    }
}
