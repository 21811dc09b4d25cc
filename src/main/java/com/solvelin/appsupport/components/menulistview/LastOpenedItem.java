/*
 * Represents a recently opened document identified by a Uri. Its name, base name and extension
 * come from a file path or from the Uri's display name, split by a Pattern. It also keeps a PNG
 * thumbnail for the document in the app cache directory, named by the MD5 hex digest of the Uri
 * string, so each Uri maps to one file under cache/thumbnails. genCachedThumbnail first decodes
 * that file with subsampling. Only on a miss does it ask the listener for a fresh bitmap, which
 * setThumbnailCache shrinks, writes and stores on the item.
 */
package com.solvelin.appsupport.components.menulistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseMainActivity;
import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class LastOpenedItem extends UriItem implements Serializable {
	private static final long serialVersionUID = -6181753930185411048L;
	/**
	 * Handed to FilepathParts on every name split; it is not transient, so it is serialized with
	 * the item.
	 */
	Pattern pattern;

	public static boolean isValidUri(Uri uri) {
		return uri != null && !uri.toString().isEmpty();
	}

	public static boolean isValidFilepathOrUriString(String uriOrFilepathStr) {
		return uriOrFilepathStr != null && !uriOrFilepathStr.isEmpty();
	}

	/**
	 * Throws for a null or empty path before any field is set; the name parts are derived before
	 * the Uri is built from the same path.
	 */
	public LastOpenedItem(Pattern pattern, String filepath) {
		super();
		if (!isValidFilepathOrUriString(filepath))
			throw new IllegalArgumentException("Invalid filepath=" + filepath);
		this.pattern = pattern;
		updateFromFilePath(filepath);
		uri = IS.getPathUri(filepath);
	}

	/**
	 * Here the name parts come from the Uri's display name, not from a path, so they depend on
	 * what DocumentHelper reports for that Uri.
	 */
	public LastOpenedItem(Pattern pattern, Uri uri, Context context) {
		super();

		if (!isValidUri(uri))
			throw new IllegalArgumentException("uri");

		this.pattern = pattern;
		this.uri = uri;

		String uriDisplayName = DocumentHelper.getUriDisplayName(context, uri);
		updateFromFilePath(uriDisplayName);
	}

	/**
	 * Each part falls back separately: name and baseName to the whole input, extension to null,
	 * when FilepathParts returns null or leaves that part empty. For example, with no match
	 * "report.pdf" gives name and baseName "report.pdf" and no extension.
	 */
	public void updateFromFilePath(String filepath) {
		String tmp_name = filepath, tmp_base_name = filepath, tmp_extension = null;
		FilepathParts fp = FilepathParts.getFilepathParts(pattern, tmp_name);
		if (fp != null) {
			tmp_name = !Str.isEmpty(fp.filename) ? fp.filename : tmp_name;
			tmp_base_name = !Str.isEmpty(fp.baseName) ? fp.baseName : tmp_base_name;
			tmp_extension = !Str.isEmpty(fp.extension) ? fp.extension : tmp_extension;
		}
		this.name = tmp_name;
		this.baseName = tmp_base_name;
		this.extension = tmp_extension;
	}

	@Override
	public String toString() {
		return "LastOpenedItem{" +
				", uri=" + uri +
				", baseName='" + baseName + '\'' +
				", extension='" + extension + '\'' +
				", pattern=" + pattern +
				'}';
	}

	@Override
	public void set(Context context, Uri uri, boolean updateUri) {
		// The super call may replace name with the Uri's display name and split it at the last
		// dot; re-splitting afterwards makes baseName and extension follow the pattern rule
		// instead.
		super.set(context, uri, updateUri);
		updateFromFilePath(name);
	}

	/**
	 * Removes only the cached file; any bitmap already stored on the item stays.
	 */
	public void deleteThumbCache(Context context) {
		File thumbFile = getThumbnailFile(context, uri);
		if(thumbFile.exists()) {
			thumbFile.delete();
		}
	}

	/**
	 * A null bitmap is ignored. Errors are printed and swallowed, so a failed write leaves the
	 * item's thumbnail unchanged.
	 */
	public void setThumbnailCache(Context context, Bitmap bmp) {
		if (bmp != null) {
			try {
				final File thumbFile = getThumbnailFile(context, uri);

				try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
					bmp = getResizedBitmap(bmp, TabbedBaseMainActivity.LAST_OPENED_THUMB_MAX_WH, TabbedBaseMainActivity.LAST_OPENED_THUMB_MAX_WH);
					D.w("resized bitmap=" + bmp);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

					// The item keeps the resized bitmap, so the in-memory thumbnail matches what
					// was written to the cache.
					setThumbnail(bmp);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the aspect ratio by applying the smaller of the two ratios. For example, 400x200 with
	 * max 100x100 gives ratios 0.25 and 0.5, so the result is 100x50. A bitmap that already fits
	 * is returned as the same instance.
	 */
	public Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (null ==bitmap)
			return null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// scale only when the bitmap is bigger than the max size
		if (width > maxWidth || height > maxHeight) {
			float widthRatio = (float) maxWidth / width;
			float heightRatio = (float) maxHeight / height;

			float finalRatio = Math.min(widthRatio, heightRatio);

			int newWidth = Math.round(width * finalRatio);
			int newHeight = Math.round(height * finalRatio);

			return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}

		return bitmap;
	}

	public interface OnThumbLoadingListener {
		Bitmap onThumbLoading(LastOpenedItem item);
	}

	/**
	 * The listener is only called on a cache miss, so it must be non-null whenever no cached file
	 * can be loaded. A null fresh bitmap is returned as is and not cached.
	 */
	public static Bitmap genCachedThumbnail(Context context, LastOpenedItem item, OnThumbLoadingListener listener) {
		Bitmap bitmap = item.getCachedThumbnail(context);
		if(BaseApplication.DEBUG_THUMBNAILS)D.w("cached bitmap=" + DH.info(bitmap));

		if (bitmap == null) {
			bitmap = listener.onThumbLoading(item);
			if(BaseApplication.DEBUG_THUMBNAILS)D.w("fresh bitmap=" + DH.info(bitmap));
			item.setThumbnailCache(context, bitmap);
		}

		return bitmap;
	}

	public Bitmap getCachedThumbnail(Context context) {
		return getCachedThumbnail(context, uri);
	}

	/**
	 * Returns null when the file is absent, undecodable or unreadable; errors are printed, not
	 * thrown.
	 */
	private static Bitmap getCachedThumbnail(Context context, Uri uri) {
		File thumbFile = getThumbnailFile(context, uri);
		if(BaseApplication.DEBUG_THUMBNAILS)D.w("thumbnailFile=" + thumbFile);

		boolean fileExists = thumbFile.exists();
		if(BaseApplication.DEBUG_THUMBNAILS)D.w("fileExists=" + fileExists);

		Bitmap bitmap = null;
		if (fileExists) {
			try {
				String filePath = thumbFile.getCanonicalPath();
				if(BaseApplication.DEBUG_THUMBNAILS)D.w("filePath=" + filePath);

				if(BaseApplication.DEBUG_THUMBNAILS)D.v("filePath=" + filePath);

				if(BaseApplication.DEBUG_THUMBNAILS)D.v("LAST_OPENED_THUMB_MAX_WH=" + TabbedBaseMainActivity.LAST_OPENED_THUMB_MAX_WH);
				bitmap = loadResizeBitmap(filePath, TabbedBaseMainActivity.LAST_OPENED_THUMB_MAX_WH, TabbedBaseMainActivity.LAST_OPENED_THUMB_MAX_WH);
				if(BaseApplication.DEBUG_THUMBNAILS)D.w("cache bitmap=" + DH.info(bitmap));
			} catch(Throwable th) {
				th.printStackTrace();
			}
		}

		return bitmap;
	}

	public static Bitmap loadResizeBitmap(String filePath, int maxW, int maxH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int origW = options.outWidth;
		int origH = options.outHeight;

		// No valid size means the file could not be decoded as an image.
		if (origW <= 0 || origH <= 0) return null;

		// Find the maximum inSampleSize that keeps both dimensions >= target
		int inSampleSize = 1;
		// Doubles the sample size while one more halving still leaves both sides at or above the
		// target. For example, 1000x800 with max 100x100 stops at 8, since 16 would give 62x50.
		while ((origW / (inSampleSize << 1)) >= maxW
				&& (origH / (inSampleSize << 1)) >= maxH) {
			inSampleSize <<= 1;
		}

		if(BaseApplication.DEBUG_THUMBNAILS)D.v("inSampleSize=" + inSampleSize);

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if(BaseApplication.DEBUG_THUMBNAILS)D.v("loaded bitmap=" + DH.info(bitmap));

		if (bitmap == null) return null;

		// Final exact scale to fit within maxW x maxH
		if (bitmap.getWidth() > maxW || bitmap.getHeight() > maxH) {
			final float ratio = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
			// createScaledBitmap may return its input, so the source is recycled only when a new
			// bitmap was made.
			if (scaled != bitmap) bitmap.recycle();
			return scaled;
		}
		return bitmap;
	}

	public static File getThumbnailsCacheDir(Context context) {
		// Called on every thumbnail lookup, so the directory is recreated if the cache was
		// cleared.
		File thumbsDir = new File(context.getCacheDir(), "thumbnails");
		if (!thumbsDir.exists()) {
			thumbsDir.mkdirs();
		}
		return thumbsDir;
	}
	
	public static File getThumbnailFile(Context context, Uri uri) {
		File thumbsDir = getThumbnailsCacheDir(context);
		
		String hash = getHashFromUri(uri);
		
		String thumbName = hash + ".png";
		
		File file = new File(thumbsDir, thumbName);
		
		return file;
	}
	
	/**
	 * The uri must be non-null. Each digest byte is formatted as two lowercase hex digits, giving
	 * 32 characters. If MD5 is unavailable, the decimal String.hashCode of the Uri string is used
	 * instead.
	 */
	public static String getHashFromUri(Uri uri) {
		try {
			final String uriString = uri.toString();
			
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        byte[] digestBytes = digest.digest(uriString.getBytes(StandardCharsets.UTF_8));

	        StringBuilder sb = new StringBuilder();
	        for (byte b : digestBytes) {
	            sb.append(String.format("%02x", b));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {}
		
		String hashCode = String.valueOf(uri.toString().hashCode());

		return hashCode;
	}
}
