/*
 * Loads typefaces from app assets or file paths and caches them in one static table shared by both
 * sources, keyed by the string the caller passes. It also reads raw font bytes from the same two
 * sources, with asset names normalized by getAssetsPath first.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.solvelin.appsupport.helper.IS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class TypefaceHelper {

	/**
	 * The asset and file loaders share this table, so an asset name and a file path spelled the
	 * same would return the same cached typeface.
	 */
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

	/**
	 * Synchronized, so concurrent callers cannot both miss the cache and create the same typeface
	 * twice.
	 */
	public static synchronized Typeface getAssetTypeface(AssetManager assets, String tfPath) {
		if (!typefaceCache.containsKey(tfPath))
			typefaceCache.put(tfPath, Typeface.createFromAsset(assets, getAssetsPath(tfPath)));
		return typefaceCache.get(tfPath);
	}

	public static synchronized Typeface getFileTypeface(String filepath) {
		if (!typefaceCache.containsKey(filepath))
			typefaceCache.put(filepath, Typeface.createFromFile(filepath));
		return typefaceCache.get(filepath);
	}

	public static synchronized byte[] getAssetsFontData(Context context, String fi) throws IOException {
		InputStream is = context.getAssets().open(getAssetsPath(fi));
		byte[] data;
		try {
			data = IS.getBytes(is);
		} finally {
			// Runs even when reading throws, so the stream is always closed.
			is.close();
		}
		return data;
	}

	public static synchronized byte[] getFileFontData(String filepath) throws IOException {
		FileInputStream fis = new FileInputStream(filepath);
		byte[] data;
		try {
			data = IS.getBytes(fis);
		} finally {
			fis.close();
		}
		return data;
	}

	public static String getAssetsPath(String fontFilename) {
		// asset fonts live under assets/fonts/
		String fileTypedPath = fontFilename;
		if (!fileTypedPath.startsWith("fonts/"))
			fileTypedPath = "fonts/" + fileTypedPath;
		// For example, "Bold" becomes "fonts/Bold.ttf", while "x.OTF" keeps its extension because
		// the match ignores case.
		if (!fileTypedPath.matches("(?i).*\\.(otf|ttf)"))// may be .ttf or .otf
			fileTypedPath += ".ttf";// default
		return fileTypedPath;
	}
}
