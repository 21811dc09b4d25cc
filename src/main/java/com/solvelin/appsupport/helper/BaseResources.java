package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources;

/** The app's resources with the user's translations (saved under LG.getTranslationPreferenceKey) over its t_* strings */
public class BaseResources extends Resources {

	/** the wrapped resources: the app's built-in strings */
	public Resources mSuperResources;
	private final Context context;

	public BaseResources(Context context, Resources superResources) {
		super(superResources.getAssets(), superResources.getDisplayMetrics(), superResources.getConfiguration());
		this.context = context;
		this.mSuperResources = superResources;
	}

	/** the user's translation of a t_* string in the current language, else the built-in string */
	@Override
	public CharSequence getText(int id) throws NotFoundException {
		String name = getResourceEntryName(id);
		if (name.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX)) {
			String key = LG.getTranslationPreferenceKeyFromResourceName(getConfiguration().locale.getLanguage(), name);
			String translation = AH.getSettings(context).getString(key, null);
			if (translation != null)
				return translation;
		}
		return super.getText(id);
	}

	/** the app's built-in string, ignoring the user's translations */
	public static String getAppTranslatedString(Context ctx, int resId) {
		Resources resources = ctx.getResources();
		if (resources instanceof BaseResources)
			return ((BaseResources) resources).mSuperResources.getString(resId);
		return resources.getString(resId);
	}
}
