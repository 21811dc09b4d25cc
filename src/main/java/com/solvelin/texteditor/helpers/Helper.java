/*
 * Static helpers for the editor. Titles and extensions come from splitting a path with the
 * application's file-item pattern. Tab lookup scans the open tabs for a URI that matches a path,
 * SearchView suggestions are switched through password input-type bits, and screen size is judged
 * from the device's dp dimensions.
 */
package com.solvelin.texteditor.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;

import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.Iterator;
import java.util.List;

public class Helper
{

	public static final boolean HIDE_KB_IF_SMALL_SCREEN_HEIGHT = false;

	public static String extractFileTitle(String path)
	{
		FilepathParts fp = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), path);
		// Falls back to the whole path when parsing fails or gives an empty base name.
		return fp != null && !Str.isEmpty(fp.baseName) ? fp.baseName : path;
	}

	public static String extractExtension(String path)
	{
		if (path == null)
			return null;
		FilepathParts fp = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), path);
		// Returns null rather than an empty string when there is no extension.
		return fp != null && !Str.isEmpty(fp.extension) ? fp.extension : null;
	}

	/**
	 * Search through the given tabs and find the one whose URI path or URI string equals the given file path
	 */
	public static TEApplicationTab getTabByFilePath(Context ctx, List<TEApplicationTab> tabs, Uri filePath)
	{
		// Matches against the URI's full string form, so filePath must be non-null here.
		return getTabByFilePath(ctx, tabs, filePath.toString());
	}

	public static TEApplicationTab getTabByFilePath(Context ctx, List<TEApplicationTab> tabs, String filePath)
	{
		if (tabs == null || filePath == null)
			return null;

		// Holds the list's monitor while iterating, so code synchronizing on the same list cannot
		// change it mid-scan.
		synchronized (tabs)
		{
			for (TEApplicationTab tab : tabs)
				if (_uriMatches(ctx, tab.getUri(), filePath))
					return tab;
			return null;
		}
	}

	private static boolean _uriMatches(Context ctx, Uri uri1, String uri2)
	{
		if (uri1 != null)
		{
			if (uri2 != null)
				return uri2.equals(uri1.getPath()) || uri2.equals(uri1.toString());
		}
		else
		{
			if (uri2 == null)
				return true;
		}
		return false;
	}

	public static void setInputType(SearchView searchView, boolean textSuggestions)
	{
		int type = searchView.getInputType();
		int newType;
		if (textSuggestions)
		{
			// Clearing both password variation bits lets keyboards offer suggestions again, while
			// setting them makes input password-like, which suppresses suggestions.
			newType = type & ~(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{
			newType = type | (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		searchView.setInputType(newType);
	}

	/*
	 * Whether a debug build runs on a device sized like a 1/2 split screen
	 */
	public static boolean isHalfSplitScreenSimulator(Context ctx)
	{
		Size s = AH.getDeviceDPSize(ctx);
		// True only in debug builds at exactly 315 by 360 dp.
		return D.DEBUG && s.width == 315 && s.height == 360;
	}


	public static boolean isSmallScreenHeight(Context ctx)
	{
		// The threshold is 530 dp in portrait and 482 dp in landscape, so a height of 500 dp
		// counts as small in portrait but not in landscape.
		int height = 530;
		boolean isLandscape = AH.isLandscapeOrientation(ctx);

		if (isLandscape)
			height = 482;

		Size deviceSize = AH.getDeviceDPSize(ctx);
		if (deviceSize.height < height)
			return true;
		return false;
	}

	public static void hideKeyboardIfSmallScreenHeight(Activity act)
	{
		// intentionally does nothing
	}
}
