/*
 * Resolves the app's storage, shared-storage and cache locations as Uris, caches them in static
 * fields, and turns them into DocumentFiles or streams. Each getter fills all three fields through
 * _assignStorageAndCacheDirs when its own field is null, and resetStorageAndCacheDirs clears them
 * so the next get recomputes. Storage comes from the custom saved location if set, else a
 * MediaStore collection picked by the configured parent dirname, else the first candidate
 * directory whose named subfolder can be made writable. getDocumentFile then wraps a file or tree
 * Uri and throws unless the result is writable.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class StorageHelper {
	/**
	 * Shared by all callers; null means not yet resolved, so the matching getter recomputes on its
	 * next call.
	 */
	public static Uri storageDir;
	public static Uri sharedStorageDir;
	public static Uri cacheDir;

	@Deprecated
	public static void invalidateDirs() {
		resetStorageAndCacheDirs();
	}

	public static void resetStorageAndCacheDirs() {
		sharedStorageDir = null;
		storageDir = null;
		cacheDir = null;
	}

	public static DocumentFile getStorageDocumentFile(Context ctx) {
		Uri storageDirUri = getStorageUri(ctx);
		return getDocumentFile(ctx, storageDirUri);
	}

	public static DocumentFile getSharedStorageDocumentFile(Context ctx) {
		return getDocumentFile(ctx, getSharedStorageUri(ctx));
	}

	public static DocumentFile getCacheDocumentFile(Context ctx) {
		return getDocumentFile(ctx, getCacheUri(ctx));
	}

	public static Uri getStorageUri(Context ctx) {
		// One miss recomputes all three fields, not only this one.
		if (StorageHelper.storageDir == null) // if not already assigned
			_assignStorageAndCacheDirs(ctx);
		return StorageHelper.storageDir;
	}

	/**
	 * sharedStorageDir is chosen with throwOnError false and may stay null, in which case every
	 * call here recomputes all three fields again.
	 */
	public static Uri getSharedStorageUri(Context ctx) {
		if (StorageHelper.sharedStorageDir == null) // if not already assigned
			_assignStorageAndCacheDirs(ctx);
		return StorageHelper.sharedStorageDir;
	}

	public static Uri getCacheUri(Context ctx) {
		if (StorageHelper.cacheDir == null) // if not already assigned
			_assignStorageAndCacheDirs(ctx);
		return StorageHelper.cacheDir;
	}

	private static void _assignStorageAndCacheDirs(Context ctx) {
		// The null checks below must start from empty fields; without this reset a stale
		// storageDir or sharedStorageDir from an earlier run would be kept.
		StorageHelper.resetStorageAndCacheDirs();

		// initialize storageDir with custom settings if any
		String customAbsPath = SaveLocationHelper.getCustomSaveDirPath(ctx);

		// external_directory
		String externalParentDirname = ctx.getResources().getString(R.string.storage_external_parent_dirname);
		// A missing resource value is thrown as an Error, not a checked exception.
		if (externalParentDirname.isEmpty())
			throw new Error("storage_external_parent_dirname not set in sett.xml");
		D.w("externalParentDirname=" + externalParentDirname);

		// storage_dirname
		String storageDirname = ctx.getResources().getString(R.string.storage_dirname);
		if (storageDirname.isEmpty())
			throw new Error("storage_dirname not set in sett.xml");
		D.w("storageDirname=" + storageDirname);

		// try MediaStore method
		if (Str.isEmpty(customAbsPath)) {
			// From Q on the primary-volume collection is used; earlier releases use
			// EXTERNAL_CONTENT_URI. Pictures and DCIM both map to the images collection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (externalParentDirname.equals(Environment.DIRECTORY_PICTURES)) {
					// content://media/external_primary/images/media
					storageDir = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				}
				if (externalParentDirname.equals(Environment.DIRECTORY_DCIM))
					storageDir = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				if (externalParentDirname.equals(Environment.DIRECTORY_MOVIES))
					storageDir = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				if (externalParentDirname.equals(Environment.DIRECTORY_MUSIC))
					storageDir = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			} else {
				// content://media/external/images/media
				if (externalParentDirname.equals(Environment.DIRECTORY_PICTURES))
					storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if (externalParentDirname.equals(Environment.DIRECTORY_DCIM))
					storageDir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if (externalParentDirname.equals(Environment.DIRECTORY_MOVIES))
					storageDir = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				if (externalParentDirname.equals(Environment.DIRECTORY_MUSIC))
					storageDir = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
		}
		if (StorageHelper.storageDir == null) // if not already assigned, use the normal method
            storageDir = _chooseDir(ctx, customAbsPath, storageDirname, true, EH.getPossibleStorageDirs(ctx, externalParentDirname));

		// The cache ignores the custom path and uses an empty dirname, so new File(dir, "") is the
		// candidate directory itself; failing every candidate throws.
		cacheDir = _chooseDir(ctx, null, "", true, EH.getPossibleCacheDirs(ctx));

		if (StorageHelper.sharedStorageDir == null) // if not already assigned
			sharedStorageDir = _chooseDir(ctx, customAbsPath, storageDirname, false, EH.getPossibleSharedStorageDirs(ctx, externalParentDirname));

		D.w("storageDir=" + storageDir);
	}

	/**
	 * Chooses the directory: the custom location if it is set and usable, otherwise the first
	 * of the given dirs in which the dirname subfolder can be made writable.
	 */
	private static Uri _chooseDir(Context ctx, String customAbsPath, final String dirname, boolean throwOnError, File... dirs) {
		// create function to be sure only correct directories are assigned
		// it must return TRUE on success
		Function1<Boolean, File> tryCreateDir = new Function1<Boolean, File>() {
			public Boolean run(File path) {
				// Returns true only when EH.tryMakeWritableDir succeeds for the full subfolder
				// path.
				boolean created = EH.tryMakeWritableDir(path);
				if (created)
					return true;

				// no report when the path is inside the first candidate dir
				if (path != null && dirs[0] != null && (path.getAbsolutePath().startsWith(dirs[0].getAbsolutePath())))
					return false;

				// send non-fatal error
				A.sendNonFatalException(new Error("StorageHelper._chooseDir().tryCreateDir() failed path creation"
						+ D.getStandardInfo()
						+ ", path=" + path
						+ ", path.canWrite=" + path.exists()
						+ ", path.canWrite=" + path.canWrite()
						+ ", settingsValue=" + customAbsPath
						+ ", dirname=" + dirname
						+ ", dirs=" + "[" + Str.join(", ", dirs) + "]"
				));
				return false;
			}
		};

		Uri newDirUri = null;

		// first check if the custom path was set
		if (!Str.isEmpty(customAbsPath)) {
			try {
				// The custom value is parsed as a tree Uri; when it yields a DocumentFile the
				// candidate list is skipped, and writability is only checked later in
				// getDocumentFile.
				DocumentFile f = DocumentFile.fromTreeUri(ctx, Uri.parse(customAbsPath));
				if (f != null) {
					newDirUri = f.getUri();
				} else {
					// A null result only shows a message and keeps the saved value; only a thrown
					// Throwable clears it.
					AH.msg(ctx, "Error using the saved location: " + customAbsPath);
				}
			} catch (Throwable e) { // EXCEPTION handled -> continue to next possible loc
				// the path was guilty -> reset it
				AH.getSettings(ctx).edit().remove("sett_save_path").commit();
				AH.msg(ctx, ctx.getString(R.string.t_Save_location_was_reset));

				D.e("Invalid custom settingsValue=" + customAbsPath);
				A.sendNonFatalException(e);
				e.printStackTrace();
			}
		}

		// if still not found
		if (newDirUri == null) {
			// Candidates are tried in array order and the first success wins; null entries are
			// skipped, and the parent must be made writable before its subfolder is tried.
			for(File dir : dirs) {
				if (dir == null)
					continue;

				boolean exists = EH.tryMakeWritableDir(dir);
				if (!exists) {
					D.i("could not create: " + dir);
					continue;
				}

				// Example: dir /x with dirname App gives /x/App, whose Uri has the file scheme.
				File newPath = new File(dir.getAbsolutePath(), dirname);
				boolean created = tryCreateDir.run(newPath);
				if (created) {
					newDirUri = DocumentFile.fromFile(newPath).getUri();
					break;
				}
			}
		}

		// Only the storage and cache lookups pass throwOnError; the shared lookup returns null
		// here instead.
		if (newDirUri == null && throwOnError) {
			A.sendNonFatalException(new Error("TESettings._assignStorageAndCacheDirs() no path found"));
			throw new RuntimeException("Writable path could not be found");
		}

		return newDirUri;
	}

	public static DocumentFile getDocumentFile(Context ctx, Uri dirUri) {
		if (dirUri == null)
			return null;

		// DirFile
		DocumentFile dirDocumentFile;
		// File Uris are wrapped by path; every other scheme goes through fromTreeUri.
		if (isFileUri(dirUri))
			dirDocumentFile = DocumentFile.fromFile(new File(dirUri.getPath()));
		else
			dirDocumentFile = DocumentFile.fromTreeUri(ctx, dirUri);
		D.w("dirDocumentFile=" + dirDocumentFile);
		// A caller gets a writable DocumentFile, or null only when dirUri was null.
		if (dirDocumentFile == null)
			throw new Error("Invalid dirDocumentFile=" + dirDocumentFile + " for uri=" + dirUri);
		if (!dirDocumentFile.canWrite())
			throw new Error("Can not write to dirDocumentFile=" + dirDocumentFile + " for uri=" + dirUri);
		return dirDocumentFile;
	}

	public static FileDescriptor getFileDescriptor(Context ctx, Uri dirUri, String mode) throws FileNotFoundException {
		return ctx.getContentResolver().openFileDescriptor(dirUri, mode).getFileDescriptor();
	}

	public static boolean isFileUri(Uri uri) {
		// The scheme match is exact and case-sensitive, and a null Uri gives false.
		return uri != null && "file".equals(uri.getScheme());
	}

	public static boolean isContentUri(Uri uri) {
		return uri != null && "content".equals(uri.getScheme());
	}

	////////////////////////////////////////////////

	public static DocumentFile getRelativeDocumentFile(DocumentFile baseDir, String filename) {
		// Null or empty names give null, but a name of only slashes, such as "/", returns baseDir
		// itself.
		if (filename == null || filename.length() == 0)
			return null;

		String parts[] = filename.split("/");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			// Example: "a//./b" looks up a, then b inside it; ".." is not special and is looked up
			// as a name.
			if (part.length() == 0 || ".".equals(part))
				continue;
			baseDir = baseDir.findFile(part);
			// The first missing segment ends the walk and null is returned.
			if (baseDir == null)
				break;
		}
		return baseDir;
	}

	public static InputStream getInputStream(Context ctx, DocumentFile documentFile) throws IOException {
		return IS.getInputStream(ctx, documentFile.getUri());
	}

	public static OutputStream getOutputStream(Context ctx, DocumentFile documentFile) throws IOException {
		return IS.getOutputStream(ctx, documentFile.getUri());
	}

	public static String getExtension(String nm) {
		// Uses the last dot anywhere in the string: "Photo.JPG" gives jpg, "a.tar.gz" gives gz,
		// "name." gives an empty string, and no dot gives null.
		int indexDot = nm.lastIndexOf(".");
		return indexDot != -1 ? nm.substring(indexDot + 1).toLowerCase(Locale.US) : null;
	}
}
