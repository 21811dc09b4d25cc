/*
 * Describes one font from one of three sources (a device family name, an app asset or a user file)
 * and turns that description into a Typeface, raw font bytes or size-scale factors. getTypeface
 * and getBytes branch on isDeviceFont first, then isAssetFont, and otherwise load from filepath
 * through TypefaceHelper. The two scale getters measure sample text with the font's normal
 * typeface and keep the result in public fields, using zero to mean "not computed yet". The class
 * is Serializable, but the AssetManager and typeface fields are transient and so are not part of
 * the serialized form.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import com.solvelin.appsupport.helper.MH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.Serializable;

public class FontInfo implements Serializable {

	public static final String DEFAULT_DOT_EXTENSION = ".ttf";
	private static final long serialVersionUID = 5961037876114724430L;

	public String name;
	public String displayName;
	public String filepath;
	public String aliases;

	/**
	 * With neither isDeviceFont nor isAssetFont set, the font is loaded from filepath as a user
	 * file.
	 */
	public boolean isAssetFont = false;
	public boolean isDeviceFont = false;
	public boolean isUserFont = false;

	public float fontScaleNC; // Normal Case scale
	public float fontScaleUC; // UC 'o & O' comparison scale
	private transient AssetManager am;
	private transient Typeface typefaceNormal = null; // Cache the NORMAL style typeface
	public boolean showDivider;
	public String debugInfo;

	///////////////////////////////////////////////////////////

	// Device or user font
	public FontInfo(String name, String filepath, boolean is_device_font, boolean is_user_font) {
		this.name = name;
		this.displayName = getDisplayName(name);
		this.filepath = filepath;
		this.isDeviceFont = is_device_font;
		this.isUserFont = is_user_font;
	}

	// Assets font
	public FontInfo(AssetManager am, String name, String filepath) {
		this(name, filepath, false, false);
		this.am = am;
		this.isAssetFont = true;
	}

	///////////////////////////////////////////////////////////

	private static String getDisplayName(String name) {
		// Underscores and hyphens both become spaces before Str.capitalize is applied, so
		// "open_sans-bold" is passed on as "open sans bold".
		return Str.capitalize(name.replaceAll("_", " ").replaceAll("-", " "));
	}

	///////////////////////////////////////////////////////////

	public Typeface getNormalStyleTypeface() {
		return getTypeface(Typeface.NORMAL);
	}

	public Typeface getTypeface(int style) {
		// Only device fonts honour the style argument; asset and file fonts are loaded from
		// filepath whatever the style.
		if (style == Typeface.NORMAL && typefaceNormal != null)
			return typefaceNormal;

		Typeface typeface = null;
		try {
			if (isDeviceFont)
				typeface = Typeface.create(name, style);
			else if (isAssetFont)
				typeface = TypefaceHelper.getAssetTypeface(am, filepath);
			else
				typeface = TypefaceHelper.getFileTypeface(filepath);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}

		// A result equal to Typeface.DEFAULT is treated as not found, unless the name is the
		// default family's, so callers get null instead of a silent fallback.
		if (typeface == Typeface.DEFAULT && !FontListHelper.TYPEFACE_DEFAULT_FONT_FAMILY.equals(name)) {
			D.w("SILENT ERROR: using default font for name=" + name);
			return null;
		}

		return typeface;
	}

	/**
	 * A device font with no filepath yields null, and so does any Throwable thrown while reading.
	 */
	public byte[] getBytes(Context context) {
		try {
			if (isDeviceFont) {
				if (filepath == null)
					return null;

				return TypefaceHelper.getFileFontData(filepath);
			} else if (isAssetFont)
				return TypefaceHelper.getAssetsFontData(context, filepath);
			else
				return TypefaceHelper.getFileFontData(filepath);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * With name "Roboto" and aliases "serif" this gives "'Roboto', serif"; without aliases it is
	 * the bare name.
	 */
	public String getNameCompat() {
		if (aliases != null)
			return "'" + name + "', " + aliases;
		else
			return name;
	}

	/**
	 * Always appends .ttf to name, independent of the actual filepath.
	 */
	public String getFileName() {
		return name + DEFAULT_DOT_EXTENSION;
	}

	public boolean isDeviceFont() {
		return this.isDeviceFont;
	}

	@Override
	public String toString() {
		return name;
	}

	///////////////////////////////////////////////////////////

	public static String getSystemFontFamilyName(Typeface systemFontTypeface) {
		// From SDK 34 the typeface's own family name is returned as is; older versions only
		// recognise the three built-in typefaces by identity and return a fixed placeholder for
		// anything else.
		if (android.os.Build.VERSION.SDK_INT >= 34) {
			String s = null;
			s = systemFontTypeface.getSystemFontFamilyName();
			return s;
		} else if (systemFontTypeface == Typeface.SANS_SERIF)
			return "sans-serif";
		else if (systemFontTypeface == Typeface.SERIF)
			return "serif";
		else if (systemFontTypeface == Typeface.MONOSPACE)
			return "monospace";
		else
			return "unknown on A33-";
	}

	///////////////////////////////////////////////////////////

	public float getFontScaleNC() {
		// Measures "o o" at size 20, weighting width (over 27) twice and height (over 12) once.
		// Bounds of 27 by 12 give (2 + 1) / 3 = 1; a width of 40.5 with height 12 gives (3 + 1) /
		// 3 ≈ 1.33. The result is then passed through MH.cap with 0.5 and 2.
		if (fontScaleNC == 0f) {
			Typeface typeface = getNormalStyleTypeface();

			String initial_text = "o o";
			float textSize = 20f;

			Rect bounds = getTextBounds(typeface, textSize, initial_text);

			fontScaleNC = bounds.width() / 27f * 2f;
			fontScaleNC += bounds.height() / 12f;
			fontScaleNC /= 3f; // Two for width, one for height

			fontScaleNC = MH.cap(0.5f, fontScaleNC, 2f);
		}
		return fontScaleNC;
	}

	public float getFontScaleUC() {
		if (fontScaleUC == 0f) {
			Typeface typeface = getNormalStyleTypeface();
			float textSize = 50f;

			Rect lowercase_bounds = getTextBounds(typeface, textSize, "o");
			Rect uppercase_bounds = getTextBounds(typeface, textSize, "O");

			// At most one penalty applies, because bounds heights are never negative. For example,
			// "o" at 36 against "O" at 36 counts as too tall, giving ×0.85; 25 against 36 is
			// neither, since 25 ≥ 21.6.
			boolean compacted_too_tall = lowercase_bounds.height() >= uppercase_bounds.height();
			boolean compacted_too_small = lowercase_bounds.height() < uppercase_bounds.height() * .6;
			Rect uppercase_double_bounds = getTextBounds(typeface, 20f, "O O");

			fontScaleUC = uppercase_double_bounds.width() / 27f * 2f;
			fontScaleUC += uppercase_double_bounds.height() / 12f;
			fontScaleUC /= 3f;

			if (compacted_too_tall)
				fontScaleUC *= .85f;
			if (compacted_too_small)
				fontScaleUC *= .85f;

			fontScaleUC = MH.cap(0.5f, fontScaleUC, 2f);
		}
		return fontScaleUC;
	}

	///////////////////////////////////////////////////////////

	private static Rect getTextBounds(Typeface typeface, float textSize, String initial_text) {
		// A new Paint is built on each call, so measurements share no state.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTypeface(typeface);
		p.setTextSize(textSize);

		Rect bounds = new Rect();

		p.getTextBounds(initial_text, 0, initial_text.length(), bounds);

		return bounds;
	}

	///////////////////////////////////////////////////////////

	public static Typeface getNormalStyleTypefaceOrSystemDefault(FontInfo user_font_info, String user_font_name) {
		// A missing FontInfo is reported as a non-fatal exception and logged before the default
		// typeface is returned; a present FontInfo can still return null from getTypeface.
		if (user_font_info != null)
			return user_font_info.getNormalStyleTypeface();
		else {
			Error e = new Error("Font not found: name=" + user_font_name);
			A.sendNonFatalException(e);
			D.w(e.getMessage());
			return Typeface.DEFAULT;
		}
	}

	///////////////////////////////////////////////////////////

}
