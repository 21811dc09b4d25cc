package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;

/** Android resources helper */
public class ARH {

	/** the configuration's screen size bucket: small, normal, large, xlarge or undefined */
	public static String getConfigurationScreenSizeName(Context context) {
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
			default: return "undefined";
		}
	}
}
