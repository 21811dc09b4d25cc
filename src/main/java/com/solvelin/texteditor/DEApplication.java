/*
 * Configures the shared text-editor application for this variant. onCreate sets the default font,
 * text wrapping, font size and new-file format, and loadSettings then replaces the new-file format
 * with the one stored in preferences. It plugs in this variant's main, editor and preference
 * activities and its tab type, and maps ad requests to unit strings. The two static helpers
 * convert between a SaveFormat and its stored preference string, and both fall back to HTML.
 */
package com.solvelin.texteditor;

import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.AdManagerHelper;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.file.SaveFormat;

/**
 * Custom for Text Editor
 */
public class DEApplication extends TEApplication {
	
	/**
	 * Fallback format used whenever a stored preference or a requested format cannot be resolved.
	 */
	public final static SaveFormat DEFAULT_NEW_FILE_FORMAT = SaveFormat.HTML;

	@Override
	public void onCreate() {
		// Runs first, so the values assigned below replace whatever the base class set for these
		// fields.
		super.onCreate();
		FontListHelper.DEFAULT_TYPEFACE = Typeface.SANS_SERIF;
		FontListHelper.DEFAULT_FONT_FAMILY = "sans-serif";
		NEW_FILE_FORMAT = DEFAULT_NEW_FILE_FORMAT; // the default format to use when opening a new edit window
		textWrapped = true;
		kbNumbers = false;
		DEFAULT_FONT_SIZE = 18;
		removeFilenameExtension = true;
	}


	@Override
	public String getAdCodeString(BaseApplication.AdsPlatformType platform, AdType adType, boolean middle) {
		// Only Admob gets a unit string: the Admob prefix from preferences plus a suffix for each
		// ad type. Other platforms get null, and unlisted ad types throw.
		if(platform == BaseApplication.AdsPlatformType.Admob) {
			String ret = AdManagerHelper.getAdmobCodePref(this);
			if(adType == AdType.Rewarded)
				return ret + "REWARDED_AD_UNIT_ID";
			if(adType == AdType.AppOpen)
				return ret + "APP_OPEN_AD_UNIT_ID";
			if(adType == AdType.Interstitial)
				return ret + (middle ? "INTERSTITIAL_MIDDLE_AD_UNIT_ID" : "INTERSTITIAL_AD_UNIT_ID");
			if(adType == AdType.Banner)
				return ret + "BANNER_AD_UNIT_ID";
			else
				throw new Error("Unsupported adType=" + adType);
		}
		return null;
	}



	@Override
	public void loadSettings() {
		super.loadSettings();
		SharedPreferences sett = AH.getSettings(this);
		// A missing or unknown preference value resolves to DEFAULT_NEW_FILE_FORMAT through the
		// lookup below.
		NEW_FILE_FORMAT = getDefaultFileFormatSaveFormat(sett.getString(DEPreferenceActivity.KEY_default_format, DEPreferenceActivity.defaultValue_default_format));
	}


	@Override
	public Class<?> getMainActivityClass() {
		return DEMainActivity.class;
	}

	@Override
	public Class<?> getTaskActivityClass() {
		return DEEditorActivity.class;
	}
	
	@Override
	public Class<?> getPreferenceClass() {
		return DEPreferenceActivity.class;
	}

	@Override
	public TEApplicationTab createTab(String fullPathToExternalFile) {
		return new DEApplicationTab(fullPathToExternalFile);
	}


	public static SaveFormat getDefaultFileFormatSaveFormat(String settValue) {
		// Linear scan for the format whose settValue equals the stored string; when nothing
		// matches, the result is HTML.
		for(SaveFormat sf : SaveFormat.values())
			if(sf.settValue.equals(settValue))
				return sf;
		return DEFAULT_NEW_FILE_FORMAT;
	}

	public static String getDefaultFileFormatSettingsValue(SaveFormat saveFormat) {
		// Null maps to HTML's settings value, so callers get a stored-string form in either case.
		if(saveFormat != null)
			return saveFormat.settValue;
		else
			return DEFAULT_NEW_FILE_FORMAT.settValue;
	}

}
