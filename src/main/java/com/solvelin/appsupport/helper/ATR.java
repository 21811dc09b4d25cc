/*
 * Turns an id that may be a theme attribute into a colour, a resource id or a drawable.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/** theme ATtRibute Resolver: a plain resource id passes through unchanged */
public class ATR {

	public static int getColor(Context context, int attrId) {
		return AH.getCurrentThemeAttrColor(context, attrId);
	}

	public static Drawable getDrawable(Context context, int attrOrResId) {
		// The id goes through getResource first, so either an attribute or a plain drawable id
		// works here.
		return ContextCompat.getDrawable(context, getResource(context, attrOrResId));
	}

	public static int getResource(Context context, int attrOrResId) {
		return AH.isAttr(context, attrOrResId) ? AH.getCurrentThemeAttrRid(context, attrOrResId) : attrOrResId;
	}
}
