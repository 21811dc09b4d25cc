/*
 * Describes one font the editor can use, either a device font looked up by family name or an asset
 * font file, and turns it into a Typeface on demand. A preloaded normal Typeface is returned
 * directly when the NORMAL style is requested. Otherwise, asset fonts are loaded from filePath and
 * device fonts are created by name with the requested style.
 */
package com.solvelin.texteditor.helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.solvelin.appsupport.components.helper.Typefaces;
import com.zalvotec.helpers.Str;

public class FontInfo {
	/**
	 * Each flag is a distinct bit, so they combine: BOLD|ITALIC is 3, STRIKETHRU is 4 and
	 * UNDERLINE is 8.
	 */
	public static final int BOLD = 1;
	public static final int ITALIC = 1 << 1;
	public static final int UNDERLINE = 1 << 3;
	public static final int STRIKETHRU = 1 << 2;
	AssetManager assetManager;
	public String name = "";
	public String filePath = "";
	public boolean deviceFont = false;
	public Typeface typefaceNormal = null;

	public FontInfo(AssetManager assetManager, String name, Typeface typefaceNormal, boolean deviceFont) {
		this.assetManager = assetManager;
		this.name = name;
		this.typefaceNormal = typefaceNormal;
		this.deviceFont = deviceFont;
	}

	public FontInfo(AssetManager assetManager, String fontFamily, String filepath) {
		this.assetManager = assetManager;
		name = fontFamily;
		filePath = filepath;
		// An empty path marks the font as a device font, so tryGetTypeface resolves it by name.
		deviceFont = Str.isEmpty(filepath);
	}

	public Typeface tryGetTypeface() {
		return tryGetTypeface(Typeface.NORMAL);
	}

	public @Nullable Typeface tryGetTypeface(int style) {
		Typeface tf = null;
		// The cached typeface is used only for NORMAL; any other style falls through, even when a
		// cached typeface exists.
		if (style == Typeface.NORMAL && typefaceNormal != null)
			return typefaceNormal;
		// Asset fonts ignore style and load the file as it is; a RuntimeException is logged and
		// yields null.
		if (!deviceFont)
			try {
				tf = Typefaces.get(assetManager, filePath);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		else
			tf = Typeface.create(name, style);

		return tf;
	}

}
