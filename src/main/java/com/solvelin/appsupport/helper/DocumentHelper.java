/*
 * Resolves content and file uris to filesystem paths, display names and other MediaStore columns,
 * and renames, deletes and shares the documents they point to. Most column lookups go through
 * getContentResolverUriColumn, which queries a single column and returns the first row's string or
 * null. Rename and delete take the DocumentsContract route when the uri is a document uri and
 * otherwise update or delete the row through the ContentResolver. The prompting variants first
 * show a dialog, then run the work through AH.runAndHandleRecoverableSecurityException and report
 * the outcome through listener callbacks. Photo picker uris can be mapped back to a MediaStore uri
 * when both entries describe the same file.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseTaskActivity;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.subclasses.Wrapper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DocumentHelper {

	public static final String 	AUTHORITY_EXTERNAL_STORAGE 	= "com.android.externalstorage.documents",
								AUTHORITY_DOWNLOADS 		= "com.android.providers.downloads.documents",
								AUTHORITY_MEDIA 			= "com.android.providers.media.documents";
	/**
	 * getMediaUri accepts a picker uri only when its third path segment equals this authority.
	 */
	private static final String LOCAL_PICKER_AUTHORITY = "com.android.providers.media.photopicker";


	/**
	 * Long.valueOf throws NumberFormatException for both null and non-numeric text, so either case
	 * returns null instead of throwing.
	 */
	private static Long getLong(String s) {
		try {
			return Long.valueOf(s);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Tries three sources in order and returns the first that works: a file-scheme uri's own path,
	 * the MediaStore DATA column, then the uri path rewritten toward a real file, which is kept
	 * only if that file exists. Otherwise it returns null.
	 */
	public static String getDocumentPath(Context ctx, Uri uri)
	{
		if(uri == null)
			return null;

		String scheme = uri.getScheme();
		D.w("scheme="+scheme);

		// Calling equalsIgnoreCase on the literal means a null scheme simply fails the test and
		// falls through to the content resolver.
		if( "file".equalsIgnoreCase(scheme) )
			return uri.getPath();

		String path;

		// check content resolver query
		path = getContentResolverUriPath(ctx, uri, false);
		if(path != null)
			return path;
		// try uri path
		path = uri.getPath();
		if(path != null)
		{
			D.w("possiblePath="+path);
			// try to fix content://com.android.externalstorage.documents/document/primary:"/root/..." to /storage/emulated...
			if(path.startsWith("/document/primary:"))
			{
				// Example: the path /document/primary:Download/a.txt becomes the external storage
				// directory followed by /Download/a.txt.
				String primary = String.valueOf(Environment.getExternalStorageDirectory()),
						internalPath = path.substring("/document/primary:".length());
				path = primary + "/" + internalPath;
			}
			path = Str.cutPrefix("/root", path);
			D.w("possiblePath="+path);
			// check if uri path really points to an existing file
			File f = new File(path);
			D.w("file="+f);
			D.w("file.exists()="+f.exists());
			// The rewritten path is a guess, so it is returned only when a file really exists
			// there.
			if(f.exists())
				return path;
		}

		return null;
	}

	private static String getDataColumnUsingContentResolver(Context ctx, Uri uri, String selection, String[] selectionArgs)
	{ return getContentResolverUriColumn(ctx, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs); }

	/**
	 * Same lookup with sendException set to true, so query failures are reported.
	 */
	private static String getContentResolverUriColumn(Context ctx, Uri uri, String column, String selection, String[] selectionArgs)
	{ return getContentResolverUriColumn(ctx, uri, column, selection, selectionArgs, true); }

	/**
	 *
	 * @return The value of the given column for the first row of the uri, or null if there is none or on error
	 */
	private static String getContentResolverUriColumn(Context ctx, Uri uri, String column, String selection, String[] selectionArgs,
													  boolean sendException)
	{
		// A null uri returns null before any query and is reported whatever sendException says.
		if(uri == null) {
			A.sendNonFatalException(new Error("Invalid uri="+uri));
			return null;
		}

		Cursor cursor = null;
		// Only the requested column is projected, so the cursor holds just that value per row.
		String[] projection = { column };

		try {
			cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);

			if(cursor == null) {
				D.w("Warning: returned cursor=" + cursor + " for uri=" + uri);
				return null;  // error
			}

			// An empty cursor makes moveToFirst false, which returns null. Only the first row is
			// read, and no sort order is given.
			if (cursor.moveToFirst()) {
				// If the provider omits the column, getColumnIndexOrThrow throws
				// IllegalArgumentException; the catch below turns that into a null result.
				int columnIndex = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(columnIndex);
			}

			return null;  // no result
		} catch (Throwable e) {
			e.printStackTrace();
			// Every failure, such as a SecurityException from the provider, ends in null. The
			// sendException flag only decides whether the error is also reported.
			if(sendException)
				A.sendNonFatalException(new Error("Err querying uri="+uri+": "+e.getMessage(), e));
		} finally {
			// The finally block closes the cursor on every path, including the early returns
			// inside the try.
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	public static String getUriDisplayName(Context ctx, Uri uri)
	{
		// A null context throws an Error, but a null uri just returns null.
		if(ctx == null)
			throw new Error("Invalid context="+ctx);
		if(uri == null)
			return null;

		// content resolver
		return getContentResolverUriDisplayName(ctx, uri, false);
	}

	public static String getContentResolverUriDisplayName(Context ctx, Uri uri)
	{ return getContentResolverUriDisplayName(ctx, uri, false); }

	public static String getContentResolverUriDisplayName(Context ctx, Uri uri, boolean sendException)
	{ return getContentResolverUriColumn(ctx, uri, MediaStore.MediaColumns.DISPLAY_NAME, null, null, sendException); }

	/**
	 * Reads the DATA column. Many providers do not expose it, in which case the result is null.
	 */
	public static String getContentResolverUriPath(Context ctx, Uri uri, boolean sendException)
	{ return getContentResolverUriColumn(ctx, uri, MediaStore.MediaColumns.DATA, null, null, sendException); }

	/**
	 * The size comes back as the column's string form, not as a number.
	 */
	public static String getContentResolverUriSizeBytes(Context ctx, Uri uri)
	{ return getContentResolverUriColumn(ctx, uri, MediaStore.MediaColumns.SIZE, null, null); }

	public static String getContentResolverUriMimetype(Context ctx, Uri uri)
	{ return getContentResolverUriColumn(ctx, uri, MediaStore.MediaColumns.MIME_TYPE, null, null); }


	public static long getContentResolverUriId(Context ctx, Uri uri)
	{
		String idString = getContentResolverUriColumn(ctx, uri, MediaStore.Files.FileColumns._ID, null, null);
		// When the query finds no row, idString is null and Long.parseLong throws
		// NumberFormatException, so callers must expect that.
		return Long.parseLong(idString);
	}

	/**
	 * Example: a directory uri ending in /files with fileId 42 gives the same uri ending in
	 * /files/42.
	 */
	public static Uri getContentResolverUri(Uri dirUri, long fileId)
	{ return ContentUris.withAppendedId(dirUri, fileId); }


	public static boolean hasPermission(Context ctx, Uri uri, int flags) {
		// Checks the pid and uid of the current Binder caller. Outside an incoming IPC call, these
		// are this process's own ids.
		return ctx.checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), flags) == PackageManager.PERMISSION_GRANTED;
	}

	/** Check if current process has permission for provided URI */
	public static int getUriPermission(Context ctx, Uri uri, int flags) {
		// Picks the running process whose name equals the package name and whose uid is this
		// app's. It returns that process's permission check. It returns PERMISSION_DENIED when the
		// process list is null or nothing matches.
		final String thisPackageName = ctx.getPackageName();

		List<ActivityManager.RunningAppProcessInfo> procs;
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		procs = am.getRunningAppProcesses();
		int thisUid = android.os.Process.myUid();
		if(procs != null) {
			for(ActivityManager.RunningAppProcessInfo p : procs)
				if(p.processName.equals(thisPackageName) && p.uid == thisUid)
					return ctx.checkUriPermission(uri, p.pid, p.uid, flags);
		}

		return PackageManager.PERMISSION_DENIED;
	}

	/** Check if PROCESSES have permission for provided URI */
	public static List<String> checkGrantedPermissionProcesses(Context ctx, Uri uri, int flags) {
		// Collects the names of every running process under this app's uid that holds the
		// permission. The list is empty when none qualify or the system returns no process list.
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();

		List<String> names = new ArrayList<>();
		final int thisUid = android.os.Process.myUid();
		if(procs != null) {
			for(ActivityManager.RunningAppProcessInfo p : procs)
				if(p.uid == thisUid) {
					final int granted = ctx.checkUriPermission(uri, p.pid, p.uid, flags);
					if (granted == PackageManager.PERMISSION_GRANTED)
						names.add(p.processName);
				}
		}
		return names;
	}

	public static String getMimeType(Context ctx, Uri uri) {
    	// ContentResolver.getType returns null when the provider reports no type.
    	return ctx.getContentResolver().getType(uri);
	}

	public static boolean isContentUri(String p) {
    	// This is a plain prefix test; null input yields false.
    	return p != null && p.startsWith("content:");
	}

	////////////////////////
	////////////////////////  --USER INTERACTIONS--
	////////////////////////


	public static void releaseReadWritePersistableUriPermission(ContentResolver cr, Uri suUri) {
		// Both the read and the write flag are released together.
		cr.releasePersistableUriPermission(suUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		D.w("releasePersistableUriPermission succeeded");
	}

	public interface RenameListener {
		/**
		 * u is the uri the rename produced and t is the error, if any.
		 */
		void run(Uri u, Throwable t);
	}

	/**
	 * The prompt is prefilled with the old display name. When
	 * TabbedBaseApplication.removeFilenameExtension is set and oldExtension is known, the value
	 * goes through Str.addSuffixIfMissing with "." plus that extension before the rename runs.
	 */
	public static void promptAndRenameDocument(final BaseActivity a, String oldDisplayName, String oldExtension, Uri uri, RenameListener listener) {
		DialogPrompt.show(a, "Rename file", oldDisplayName, new DialogPrompt.OnConfirmListener() {
			@Override
			public boolean onConfirm(String newValue) {
				D.i("newValue="+newValue);
				D.v("TabbedBaseApplication.removeFilenameExtension="+TabbedBaseApplication.removeFilenameExtension);
				if(TabbedBaseApplication.removeFilenameExtension) {
					D.v("extension="+oldExtension);
					if(oldExtension != null)
						newValue = Str.addSuffixIfMissing(newValue, "." + oldExtension);
				}
				DocumentHelper.renameAndPromptUserForPermissionIfNecessary(a, uri, newValue, listener);
				return true;
			}
		});
	}

	/**
	 * The listener runs with false when the user declines. After a delete attempt, a
	 * TabbedBaseTaskActivity runs the listener only when the user taps Close on the action
	 * message. Any other activity shows the message and runs the listener right away.
	 */
	public static void confirmAndDeleteDocument(final BaseActivity a, String oldDisplayName, Uri uri, final LIS.OnFinishedListener listener) {
		DialogConfirm.show(a, null, "File "+oldDisplayName+" will be deleted permanently from storage and its content will be forever lost!", "Delete", "Close",
				confirmed -> {
					if(confirmed) {
						A.sendBehaviorEvent("delete confirmed");
						deleteAndPromptUserForPermissionIfNecessary(a, uri, (deleted, error) -> {
							D.w("deleted=" + deleted);
							// A SecurityException gets its own permission-denied message; any
							// other failure gets the generic one.
							String message = deleted ? "File was deleted" : (error instanceof SecurityException ? "Not deleted: permission denied" : "File could not be deleted");

							if (a instanceof TabbedBaseTaskActivity)
								a.showActionMessage(message, "Close", v1 -> LIS.run(listener, deleted));
							else {
								a.showMessage(message);
								LIS.run(listener, deleted);
							}
						});
					}
					else
						LIS.run(listener, false);
				}
		);
	}

	////////////////////////
	////////////////////////  --BASIC OPERATIONS--
	////////////////////////

	public static void renameAndPromptUserForPermissionIfNecessary(final Activity a, Uri uri, final String newDisplayName, final RenameListener listener) {
		// This wrapper holds the uri produced inside the action so that the completion callback
		// can pass it to the listener.
		final Wrapper<Uri> originalOrNewUri = new Wrapper<>();

		AH.runAndHandleRecoverableSecurityException(a,
			() -> {
				Uri newUri = renameUri(a, uri, newDisplayName);
				D.v("newUri=" + newUri);
				originalOrNewUri.set(newUri);
				// The action counts as successful only when renameUri returned a non-null uri.
				return newUri != null;
			},
			(result, e) -> {
				D.v("success=" + result + ", error=" + e);
				listener.run(originalOrNewUri.get(), e);
			}
		);
	}

	public static void deleteAndPromptUserForPermissionIfNecessary(final Activity a, Uri contentUri, final LIS.OnFinishedOrErrorListener listener) {
		D.i("uri="+contentUri);

		// The caller's listener is used directly as the completion callback, receiving success and
		// error.
		AH.runAndHandleRecoverableSecurityException(a,
				() -> deleteUri(a, contentUri),
				listener
		);
	}

	/**
	 * A document uri is deleted through DocumentsContract. For any other uri, the content row is
	 * deleted, and then the file named by its DATA path is deleted too if it still exists. In that
	 * case, the result becomes the file deletion's result.
	 */
	public static boolean deleteUri(Activity a, Uri contentUri) throws FileNotFoundException {
		if(contentUri == null)
		{
			A.sendNonFatalException(new Error("deleteDocumentOrContentUri: uri="+contentUri));
			return false;
		}

		ContentResolver resolver = a.getContentResolver();
		boolean result,
				isDocumentUri = DocumentsContract.isDocumentUri(a, contentUri);
		D.w("isDocumentUri="+isDocumentUri);
		if(isDocumentUri)
		{
			result = DocumentsContract.deleteDocument(resolver, contentUri);
			D.w("deleted="+result);
		}
		else
		{
			// The DATA path must be read before the delete, because once the row is gone the
			// column can no longer be queried.
			String contentUriPath = getContentResolverUriPath(a, contentUri, false);
			int deletedCount = a.getContentResolver().delete(contentUri, null, null);
			D.w("deletedCount="+deletedCount);
			result = deletedCount > 0;
			// The file step runs only when at least one row was deleted and a non-empty path was
			// found.
			if(result && contentUriPath != null && !contentUriPath.isEmpty()) {
				File f = new File(contentUriPath);
				D.w("file="+f);
				boolean fExists = f.exists();
				D.w("fileExists="+fExists);
				if(fExists) {
					result = f.delete();
					D.w("Physical file deleted="+result);
				}
			}
		}

		return result;
	}

	public static boolean deleteUriSafe(Activity a, Uri uri)
	{
		try {
			// Any Throwable, including FileNotFoundException, is reported and turned into false.
			return deleteUri(a, uri);
		} catch (Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
		}

		return false;
	}


	public static Uri renameUriSafe(Context a, Uri uri, String newDisplayName)
	{
		try {
			// Any Throwable is reported and turned into a null uri.
			return renameUri(a, uri, newDisplayName);
		} catch (Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
		}

		return null;
	}


	/**
	 * For a document uri, returns the uri DocumentsContract gives back, but only if that uri
	 * reports the new display name. For other uris, returns the same uri once its DISPLAY_NAME row
	 * update succeeds. Returns null on failure.
	 */
	public static Uri renameUri(Context ctx, Uri oldUri, String newDisplayName) throws FileNotFoundException {

		D.i("old uri="+oldUri+", newName="+newDisplayName);

		if(oldUri == null)
		{
			A.sendNonFatalException(new Error("renameDocumentOrContentUri: uri="+oldUri));
			return null;
		}

		ContentResolver cr = ctx.getContentResolver();

		boolean isDocumentUri = DocumentsContract.isDocumentUri(ctx, oldUri);
		D.v("isDocumentUri="+isDocumentUri);
		if(isDocumentUri)
		{
			// The provider may return a different uri after renaming, so everything below works on
			// newUri rather than oldUri.
			Uri newUri = DocumentsContract.renameDocument(cr, oldUri, newDisplayName);
			D.v("newUri="+newUri);
			// A failure to take the persistable grant is ignored inside the helper and does not
			// fail the rename.
			takePersistableUriPermission(ctx, newUri);
			// the rename counts as successful only if the new uri reports the new display name
			String probablyNewDisplayName = DocumentHelper.getContentResolverUriDisplayName(ctx, newUri);
			D.v("newDisplayName="+probablyNewDisplayName);
			if(!newDisplayName.equals(probablyNewDisplayName)) {
				D.v("#DocumentsContract rename failed");
				return null;
			}
			D.v("#rename success");
			return newUri;
		}

		boolean result = renameContentUri(cr, oldUri, newDisplayName);
		// A MediaStore row keeps its uri when renamed, so oldUri is returned on success.
		return result ? oldUri : null;
	}


	public static boolean renameContentUri(ContentResolver cr, Uri uri, String newDisplayName)
	{
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.MediaColumns.DISPLAY_NAME, newDisplayName);
		int updateCount = cr.update(uri, cv, null, null);
		D.w("updateCount="+updateCount);
		// Success means the provider reported at least one updated row.
		boolean result = updateCount > 0;
		return result;
	}


	public static boolean updateContentUri(ContentResolver cr, Uri uri, String columnName, String newValue)
	{
		D.w("column="+columnName+", newValue="+newValue);
		ContentValues cv = new ContentValues();
		// Writes one column as a string and reports success when at least one row changed.
		cv.put(columnName, newValue);
		int updateCount = cr.update(uri, cv, null, null);
		D.w("updateCount="+updateCount);
		boolean result = updateCount > 0;
		return result;
	}


	public static void takePersistableUriPermission(Context ctx, Uri newUri) {
		ContentResolver ctr = ctx.getContentResolver();
		try
		{
			// Requests the read and write grants together. Any Throwable is caught, for example
			// the SecurityException thrown when no persistable grant was offered for the uri.
			ctr.takePersistableUriPermission(newUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			D.v("takePersistableUriPermission succeeded");
		}
		catch (Throwable e) { D.w("WARNING takePersistableUriPermission: e="+e); }
	}

	////////////////////////
	////////////////////////  --MEDIA--
	////////////////////////

	public static boolean isPhotoPickerUri(@NonNull Uri uri) {
		List<String> segments = uri.getPathSegments();
		return "media".equals(uri.getAuthority()) && !segments.isEmpty() && segments.get(0).startsWith(
				"picker");
	}

	// get real uri for data manipulation if possible
	@Nullable
	public static Uri getMediaUriIfPhotoPickerUri(Context ctx, @NonNull Uri uri) {
		D.i("uri="+uri);
		final var isPicker = isPhotoPickerUri(uri);
		D.i("isPhotoPickerUri="+isPicker);
		// The input uri is returned unchanged when it is not a picker uri or no MediaStore uri
		// could be found.
		if (isPicker) {
			var mediaUri = getMediaUri(ctx, uri);
			D.i("mediaUri="+mediaUri);
			if (mediaUri != null) {
				D.i(">uri="+mediaUri);
				return mediaUri;
			}
		}
		return uri;
	}

	/**
	 * Returns a MediaStore uri for a document uri or a local photo picker uri, or null when no
	 * mapping is possible.
	 */
	@Nullable
	static Uri getMediaUri(Context ctx, @NonNull Uri uri) {
		var cr = ctx.getContentResolver();
		// On Android Q and later, a document uri is mapped directly by MediaStore.getMediaUri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DocumentsContract.isDocumentUri(ctx, uri)) {
			// e.g., "content://com.android.providers.media.documents/document/image%3A3788"
			return MediaStore.getMediaUri(ctx, uri);
		}
		var segments = uri.getPathSegments();
		// Exactly five segments are required. Example: picker, 0,
		// com.android.providers.media.photopicker, media, 1000; the last segment is the numeric
		// id.
		if ("media".equals(uri.getAuthority()) && segments.size() == 5 && segments.get(0).startsWith(
				"picker") && "media".equals(segments.get(3))) {
			String authority = segments.get(2);
			// A picker uri from any other authority cannot be mapped, so it returns null.
			if (!LOCAL_PICKER_AUTHORITY.equals(authority)) {
				return null;
			}
			long fileId;
			try {
				fileId = Long.parseLong(segments.get(4));
			} catch (NumberFormatException e) {
				return null;
			}
			Uri localUri =
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							fileId);
			long size;
			String mimeType;
			// Reads the size and MIME type from the picker entry. An empty cursor or any
			// RuntimeException yields null.
			try (Cursor cursor = cr.query(uri, new String[]{OpenableColumns.SIZE,
					MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					size = cursor.getLong(0);
					mimeType = cursor.getString(1);
				} else {
					return null;
				}
			} catch (RuntimeException e) {
				return null;
			}
			// the picker entry and the media store entry must describe the same file
			try (Cursor cursor = cr.query(localUri, new String[]{OpenableColumns.SIZE,
					MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
				// Unlike the first query, this one has no catch, so a RuntimeException from it
				// reaches the caller.
				if (cursor != null && cursor.moveToFirst()) {
					// A differing size or MIME type means the id refers to another file, so no uri
					// is returned.
					if (cursor.getLong(0) != size ||
							!TextUtils.equals(cursor.getString(1), mimeType)) {
						return null;
					}
				} else {
					return null;
				}
			}
			return localUri;
		}
		return null;
	}



	////////////////////////
	////////////////////////  --SHARE--
	////////////////////////

	public static void shareFile(Activity a, Uri uri, String fullExtension) {
		D.w("uri="+uri);
		// When the uri's path names an existing file, the uri is replaced by AH.getIntentFileUri
		// for that file before sharing.
		String path = uri.getPath();
		if(path != null) {
			File f = new File(path);
			if(f.exists()) {
				uri = AH.getIntentFileUri(a, f);
				D.w(">uri="+uri);
			}
		}

		ShareCompat.IntentBuilder b = new ShareCompat.IntentBuilder(a);
		b.setSubject("Shared file");
		b.addStream(uri);
		b.setChooserTitle("Shared image");
		if(!Str.isEmpty(fullExtension)) {
			// MimeTypeMap expects the extension without a dot, for example pdf. An unknown
			// extension leaves the type unset.
			final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fullExtension);
			if (!Str.isEmpty(mimeType))
				b.setType(mimeType);
		}
		// The subject, stream and chooser title are set above before startChooser opens the share
		// sheet.
		b.startChooser();
	}



}
