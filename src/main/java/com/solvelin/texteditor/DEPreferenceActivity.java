/*
 * Extends the preference screen with a list preference for the default new-file format and points
 * the editor class to DEEditorActivity. It also holds the RTD recovery advice that the save dialog
 * and the lost-file instructions reuse.
 */
package com.solvelin.texteditor;

import android.content.SharedPreferences;

import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.app.TEApplicationTab;

@SuppressWarnings("rawtypes")
public class DEPreferenceActivity extends TEPreferenceActivity {

    public static String KEY_default_format = "default_format";
    /**
     * The default is stored as the format's settValue string, the same form the main activity logs
     * for a chosen format.
     */
    public static String defaultValue_default_format = DEApplication.DEFAULT_NEW_FILE_FORMAT.settValue;

    public static String RTD_RECOVER_INFO = "In case you can not open the RTD file, you can rename it to *.zip and extract its contents to a folder. Use the " + TEApplicationTab.SAVE_FORMAT_RTD_DOC + " and the *.png images to reconstruct your project in our app or other document editor.";

    @Override
    public Class<?> getEditorActivityClass() { return DEEditorActivity.class; }

    @Override
    public void onCreatePreferences(BasePreferenceFragment pf, SharedPreferences prefs) {
        super.onCreatePreferences(pf, prefs);

        // Added after the base preferences, keyed "default_format".
        initListPreference(pf, prefs, KEY_default_format, defaultValue_default_format);

    }
}
