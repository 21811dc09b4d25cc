/*
 * Wraps the system ClipboardManager for reading and writing the primary clip: MIME-type checks,
 * text and HTML reads, image and URI reads, and plain-text, HTML and URI writes. Every method
 * fetches the clipboard service afresh from the given Context, so nothing is cached between calls.
 * Text reads use only the primary clip's first item, while getClipboardUri scans its items in
 * order. Each of the three writes shows a "Copied" message through AH.showMessage on SDK levels up
 * to S_V2. The deb overloads log a clip's description, extras and items for inspection.
 */
package com.solvelin.appsupport.helper;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;

public class CB
{
	public static final String MIMETYPE_IMAGE_JPEG   = "image/jpeg";
	public static final String MIMETYPE_IMAGE_PNG    = "image/png";
	public static final String MIMETYPE_IMAGE_WEBP   = "image/webp";
	public static final String MIMETYPE_IMAGE_BMP    = "image/bmp";
	public static boolean hasMimeType(Context context, String requiredMimeType)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (! clipboard.hasPrimaryClip())
			return false;
		ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
		return (clipDescription != null && clipDescription.hasMimeType(requiredMimeType));
		// todo also check for format - JPG/PNG etc.
	}
	/**
	 * True if the primary clip declares any of the four image types. Each check fetches the
	 * clipboard again, so up to four lookups run before a false result.
	 */
	public static boolean hasImage(Context context) {
		return hasMimeType(context, MIMETYPE_IMAGE_JPEG) ||
				hasMimeType(context, MIMETYPE_IMAGE_PNG) ||
				hasMimeType(context, MIMETYPE_IMAGE_WEBP) ||
				hasMimeType(context, MIMETYPE_IMAGE_BMP);
	}
	/**
	 * Returns the first item's text, falling back to its HTML text when the item has no plain
	 * text, or null when there is no clip or neither form is present.
	 */
	@Nullable public static CharSequence getClipboardContent(@NonNull Context context)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (! clipboard.hasPrimaryClip())
			return null;

		ClipData clip = clipboard.getPrimaryClip();
		ClipData.Item clipItem = clip.getItemAt(0);
		CharSequence item = clipItem.getText();
		if (item != null)
			return item;
		// try html
		String htmlItem = clipItem.getHtmlText();
		if (htmlItem != null)
			return htmlItem;
		return null;
	}
	/**
	 * Unlike getClipboardContent, returns null unless the clip's description declares text/html,
	 * and never falls back to plain text.
	 */
	@Nullable public static String getClipboardHtmlContent(@NonNull Context context)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (! clipboard.hasPrimaryClip())
			return null;

        ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
		if (! clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
			return null;

		// get clip HTML content
		ClipData clip = clipboard.getPrimaryClip();
		ClipData.Item clipItem = clip.getItemAt(0);
		String htmlItem = clipItem.getHtmlText();
		if (htmlItem != null)
			return htmlItem;
		return null;
	}
	/**
	 * Decodes the first URI found on the clipboard into a Bitmap through IS.getInputStream, and
	 * try-with-resources closes the stream. An IOException is passed to AH.showMessage and yields
	 * null. BitmapFactory.decodeStream itself returns null when the data cannot be decoded as an
	 * image.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	@Nullable public static Bitmap getClipboardBitmap(@NonNull Context context)
	{
		try
		{
			Uri uri = getClipboardUri(context);
			try (InputStream inputStream = IS.getInputStream(context, uri))
			{
				return BitmapFactory.decodeStream(inputStream);
			}
		}
		catch(IOException e)
		{
			AH.showMessage(context, "No clipboard data: " + e);
			return null;
		}
	}

	/**
	 * Returns the first non-null item URI of the primary clip. A clip whose first item is text and
	 * whose second is a URI still yields that URI. Returns null when no item has one.
	 */
	@Nullable public static Uri getClipboardUri(@NonNull Context context)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());
		if (clipboard.hasPrimaryClip())
		{
			ClipData clip = clipboard.getPrimaryClip();
			// return the uri of the first valid item
			for(int i = 0; i < clip.getItemCount(); i++)
				{
				Uri uri = clip.getItemAt(i).getUri();
				D.w("uri=" + uri);
				if (uri != null)
					return uri;
			}
		}
		if (D.isGoogleEmulator(false))
			AH.showMessage(context, "GG emulator replaces clipboard URI!");
		return null;
	}

	public static void setClipboardPlainText(@NonNull Context context, String text)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
		clipboard.setPrimaryClip(clip);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
			AH.showMessage(context, "Copied");
	}
	public static void setClipboardHtmlText(@NonNull Context context, CharSequence text,  String htmlText)
	{
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newHtmlText(null, text, htmlText);
		clipboard.setPrimaryClip(clip);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
			AH.showMessage(context, "Copied");
	}
	/**
	 * Writes a URI clip, letting ClipData.newUri use the ContentResolver to look up the MIME type
	 * for the URI.
	 */
	public static void setClipboardUri(@NonNull Context context, Uri uri)
	{
		D.w("uri=" + uri);
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		try
		{
			ClipData clip = ClipData.newUri(context.getContentResolver(), null, uri);
			clipboard.setPrimaryClip(clip);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
				AH.showMessage(context, "Copied");
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			if (e instanceof FileUriExposedException)
			{
				Uri uri2 = AH.getShareableUri(context, uri);
				D.w(">uri=" + uri2);
				setClipboardUri(context, uri2);
			}
			else
				throw e;
		}
	}

	@SuppressWarnings("unused")
	private static void deb(Context context)
	{
		ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		deb(clipboardManager);
	}
	/**
	 * Logs the primary clip and its description separately, skipping either one when it is null.
	 */
	private static void deb(@NonNull ClipboardManager clipboard)
	{
		D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());
		ClipData clipData = clipboard.getPrimaryClip();
		if (clipData != null)
			deb(clipData);
		ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
		if (clipDescription != null)
			deb(clipDescription);
	}

	private static void deb(ClipData clipData)
	{
		D.c(1, "clipData=" + clipData);
		if (clipData == null)
			return;
		deb(clipData.getDescription());
		D.w("clipData.getItemCount()=" + clipData.getItemCount());
		for(int i = 0; i < clipData.getItemCount(); i++)
			deb(clipData.getItemAt(i));
	}

	/**
	 * Logs the label, every MIME type by index, and every extras key with its value. It stops
	 * after the bundle line when there are no extras.
	 */
	private static void deb(@NonNull ClipDescription clipDescription)
	{
		D.c(1, "clipDescription=" + clipDescription);
		D.w("clipDescription.getLabel()=" + clipDescription.getLabel());
		D.w("clipDescription.getMimeTypeCount()=" + clipDescription.getMimeTypeCount());
		for(int i = 0; i < clipDescription.getMimeTypeCount(); i++)
			D.w("clipDescription.getMimeType(" + i + ")=" + clipDescription.getMimeType(i));
		PersistableBundle persistableBundle = clipDescription.getExtras();
		D.w("persistableBundle=" + persistableBundle);
		if (persistableBundle == null)
			return;
		D.w("persistableBundle.size()=" + persistableBundle.size());
		for(String key : persistableBundle.keySet())
			D.w(key + "=" + persistableBundle.get(key));
	}
	public static void deb(ClipData.Item item)
	{
		D.c(1, "item=" + item);
		D.w("item.getText()=" + item.getText());
		D.w("item.getHtmlText()=" + item.getHtmlText());
		D.w("item.getUri()=" + item.getUri());
		D.w("item.getIntent()=" + item.getIntent());
	}
}
