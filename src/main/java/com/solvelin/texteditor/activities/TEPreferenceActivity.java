/*
 * Sets up the editor's preference screen when its fragment creates preferences. It hands the
 * save-location entry to SaveLocationHelper and fills the default-charset list with the entries,
 * subtitles and values CHR reports before initializing that list. It also writes the large-file
 * summary from the size TEApplication computes, and hides the selection-fix option when it cannot
 * be used. Subclasses supply the editor activity class.
 */
package com.solvelin.texteditor.activities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.helpers.CHR;

public abstract class TEPreferenceActivity extends PreferenceBaseActivity {
	public static String defaultValue_default_charset = "AUTO";
	public static String KEY_default_charset = "default_charset";
	public static String KEY_selection_lost_A4_5_fix = "selection_lost_A4_5_fix";
	
	@Override
	public void onCreatePreferences(BasePreferenceFragment baseFragment, SharedPreferences prefs) {
		Preference r = baseFragment.findPreference("sett_choose_save_path");
		if (r != null)
			SaveLocationHelper.updateSaveLocationHavingPermission(this, r);
		
		ExtListPreference listPref = (ExtListPreference) baseFragment.findPreference(KEY_default_charset);
		if (listPref != null) {
			// "Auto" is the label shown for the stored value AUTO, the same default that
			// initListPreference receives just below.
			CHR.AvailableCharsets availableCharSets = CHR.getAvailableCharsets("Auto", defaultValue_default_charset);
			listPref.setEntries(availableCharSets.entries);
			listPref.setEntrySubtitles(availableCharSets.entrySubtitles);
			listPref.setEntryValues(availableCharSets.entryValues);
		}
		
		initListPreference(baseFragment, prefs, KEY_default_charset, defaultValue_default_charset);
		
		Preference p = baseFragment.findPreference("openLargeFiles");
		p.setSummary(
			"Allow files above " + IS.fileSize(TEApplication.getApp().getMinLargeFileLength()) +
			" if screen is not touched or closed while loading"
		);
			
		if ( ! canUseCompatSelectionActionMode())
			baseFragment.findPreference(KEY_selection_lost_A4_5_fix).setVisible(false);
	}
	
	public static boolean canUseCompatSelectionActionMode() {
		return false;
	}
	
	/**
	 * Because canUseCompatSelectionActionMode returns false, this returns false without reading
	 * the stored setting.
	 */
	public static boolean useCompatSelectionActionMode(Context c) {
		if (canUseCompatSelectionActionMode())
			return AH.getSettings(c).getBoolean(KEY_selection_lost_A4_5_fix, false);
		else
			return false;
	}
	
	
	public abstract Class<?> getEditorActivityClass();
	
}
