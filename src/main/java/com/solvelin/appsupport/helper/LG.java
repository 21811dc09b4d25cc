/*
 * Collects the app's translatable string resources in English and sets or reads the locale that
 * resources resolve with. The collector switches the resources to English, finds the R$string
 * class by reflection, keeps the fields the app accepts as translatable, reads each field's text,
 * sorts the items and restores the previous language. A separate path stores a new language
 * through the app and restarts the activity once a permission callback reports true. Preference
 * keys for translations combine a fixed prefix, the language code and the resource name with its
 * own prefix removed.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LG {

	public static final String DEFAULT_LANGUAGE = "en";

	public static final String TRANSLATION_PREFERENCE_NAME_PREFIX = "ut_";   // translation preference name prefix
	public static final String TRANSLATION_RESOURCE_NAME_PREFIX = "t_";   // translation resource name prefix

	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity) {
		return getEnglishTranslatableStrings(activity, true);
	}
	/**
	 * Returns an empty list when R$string cannot be loaded; each item pairs a prefix-free name
	 * with its resource ID and English text.
	 */
	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity, boolean addHiddenStrings) {
		ArrayList<TranslationItem> englishTranslationItems = new ArrayList<TranslationItem>();

		// Set English as current interface language
		String currentLanguageCode = getLanguage(activity);
		// The current code is saved first so that both return paths can switch back after the
		// English lookups below.
		setContextLanguage(activity, DEFAULT_LANGUAGE);

		Class<?> R_string;
		try {
			// R$string is generated under the package name, so its public static fields list every
			// string resource name.
			R_string = Class.forName(activity.getPackageName() + ".R$string");
		} catch ( ClassNotFoundException e ) {
			D.e("ERROR: R$string class could not be found. Maybe manifest > package differs from build.gradle > applicationId ?");
			e.printStackTrace();
			setContextLanguage(activity, currentLanguageCode);
			return englishTranslationItems;
		}

		Field[] fields = R_string.getFields();
		for ( Field field : fields ) {
			String currentResourceName = field.getName();   // e.g. "t_i_am_a_resource_name"
			// With the one-argument overload, hidden strings are always included.
			if ( activity.app.isTranslatableResourceString(currentResourceName, addHiddenStrings) ) {
				String name = getTranslationName(currentResourceName);
				// Resolves the numeric ID from the resource name, because the reflected field
				// gives the name but is never read for its value.
				int resourceID = activity.getResources().getIdentifier(currentResourceName, "string", activity.getPackageName());
				TranslationItem translationItem = new TranslationItem(name);
				translationItem.resourceId = resourceID;
				translationItem.englishString = BaseResources.getAppTranslatedString(activity, resourceID);
				englishTranslationItems.add(translationItem);
			}
		}

		// Sort letters before non-letters, then compareIgnoreCase
		Collections.sort(englishTranslationItems, new Comparator<TranslationItem>() {
			@Override
			public int compare(TranslationItem lhs, TranslationItem rhs) {
				String lhsString = lhs.englishString;
				String rhsString = rhs.englishString;

				// An empty string compares below any non-empty one, so untitled items sort to the
				// top.
				if ( lhsString.length() == 0 || rhsString.length() == 0 )
					return lhsString.compareTo(rhsString);

				// Only ASCII A–Z and a–z count as letters, so a string starting with "é" or a
				// digit sorts after "zebra".
				Boolean lhsIsNonLetter = ( lhsString.charAt(0) < 'A' || ( lhsString.charAt(0) < 'a' && lhsString.charAt(0) > 'Z' ) || lhsString.charAt(0) > 'z' );
				Boolean rhsIsNonLetter = ( rhsString.charAt(0) < 'A' || ( rhsString.charAt(0) < 'a' && rhsString.charAt(0) > 'Z' ) || rhsString.charAt(0) > 'z' );

				// Boolean.compareTo orders false before true, so diff < 0 means only lhs starts
				// with a letter. For example, "a" against "1" returns -1.
				int diff = lhsIsNonLetter.compareTo(rhsIsNonLetter);
				if ( diff < 0 ) return -1;   // only lhs is a letter => negative, so it goes up
				else if ( diff > 0 ) return 1;   // only rhs is a letter => positive, so it goes up
				return lhsString.compareToIgnoreCase(rhsString);
			}
		});

		// Restore the current interface language
		setContextLanguage(activity, currentLanguageCode);

		return englishTranslationItems;
	}

	public static String getTranslationName(String currentResourceName) {
		// Names without the prefix come back unchanged, e.g. "title" stays "title".
		return ( currentResourceName.startsWith(TRANSLATION_RESOURCE_NAME_PREFIX) ) ? currentResourceName.substring(TRANSLATION_RESOURCE_NAME_PREFIX.length()) : currentResourceName;   // e.g. "i_am_a_resource_name"
	}

	public static String getTranslationPreferenceKey(String languageCode, String translationName) {
		// For example, ("de", "hello") gives "ut_de_hello".
		return TRANSLATION_PREFERENCE_NAME_PREFIX + languageCode + "_" + translationName;
	}

	@SuppressWarnings("unused")
	public static String getTranslationPreferenceKeyFromResourceName(String languageCode, String resourceName) {
		return getTranslationPreferenceKey(languageCode, getTranslationName(resourceName));
	}

	public static void setLanguageAndSafelyRestartApp(final BaseActivity activity, final String newLanguageCode) {
		D.w("newLang.code=" + newLanguageCode);

		// The language is applied before the restart request, so it stays changed even if the
		// callback does not reload.
		setLanguage(activity, newLanguageCode, false);
		activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
			@Override
			public void run(Boolean state) {
				if ( state )
					activity.reload();
			}
		});
	}

	private static void setLanguage(BaseActivity activity, String newLanguageCode, boolean isInteractive) {
		// Read before the change so that the event text reports the move, e.g. "fr to de".
		String previouslySelectedLanguageCode = getLanguage(activity);
		activity.app.setLanguageAndUpdateContext(newLanguageCode);
		A.sendBehaviorEvent("language change " + ( isInteractive ? "with confirmation" : "without confirmation" ));
		A.sendEvent("language code changes", previouslySelectedLanguageCode + " to " + newLanguageCode);
	}

	// This method changes the language code the entire application uses
	public static void setContextLanguage(Context context, String languageISOCode) {
		setContextLanguage(context.getResources(), languageISOCode);
	}

	public static void setContextLanguage(Resources resources, String languageISOCode) {
		// Both the configuration's locale and, for BaseResources, the locale of its
		// mSuperResources are replaced, so lookups through either one use the new language.
		resources.getConfiguration().locale = new Locale(languageISOCode);

		if ( resources instanceof BaseResources )
			( (BaseResources) resources ).mSuperResources.getConfiguration().locale = new Locale(languageISOCode);

		// Pushes the edited configuration back into the Resources so that later string lookups
		// resolve with the new locale.
		resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
	}

	// This method returns the current language in use
	public static String getLanguage(Context context) {
		return getLanguage(context.getResources());
	}

	// This method returns the current language in use
	public static String getLanguage(Resources resources) {
		// Returns only the language part, e.g. "en" for an en-US locale.
		return resources.getConfiguration().locale.getLanguage();
	}
}
