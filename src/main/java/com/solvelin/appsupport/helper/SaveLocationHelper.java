/*
 * Manages where the app saves files and creates new, uniquely named files there. On the settings
 * side, it asks for read/write permission, shows the current location as a preference summary, and
 * on click starts a folder browse whose result is stored under sett_save_path or removed, after
 * which the sett_choose_save_path summary is refreshed. Creation takes one of three routes:
 * MediaStore inserts through createUri for media-authority folders and the Downloads, Documents
 * and image collections; a DocumentFile walk over numbered " (n)" names for other folder Uris; or
 * a plain java.io.File walk. The DocumentFile walk stores its last number under new_file_id so
 * later calls resume there. Failures surface as FileCreateFailedError, which
 * createNextNonExistentUri catches once to retry under a time-stamped name.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class SaveLocationHelper
{
	/**
	 * Settings key for the suffix number last reached by createNextNonExistentDocumentFile, read
	 * with a default of 2.
	 */
	private static String KEY_newFileId = "new_file_id";

	/**
	 * The permission result decides the path. When granted, the preference is wired through
	 * updateSaveLocationHavingPermission inside runHandled. When denied, clicking the preference
	 * repeats this whole request, and a confirm dialog offers a "Give permission" action.
	 */
	public static void updateSaveLocation(final PreferenceBaseActivity activity, final Preference savePathPreference)
	{
		activity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener()
		{
			@Override
			public void onPermissionsGranted(boolean granted, int[] grantResults)
			{
				if (granted)
				{
					activity.runHandled(new Runnable()
					{
						@Override
						public void run()
						{
							updateSaveLocationHavingPermission(activity, savePathPreference);
						}
					});
				}
				else
				{
					savePathPreference.setOnPreferenceClickListener(
						new SaveLocationHelper.SerializableOnPreferenceClickListener()
						{
							private static final long serialVersionUID = 7298983956553024515L;

							@Override
							public boolean onPreferenceClick(Preference preference)
							{
								updateSaveLocation(activity, savePathPreference);
								return true;
							}
						});

					DialogConfirm.showActionAndCancel(activity,
						"Permission denied to save location. To save to Documents, you must give permissions to your files.",
						"Give permission", new Runnable()
						{
							@Override
							public void run()
							{
								AH.showCurrentAppInfo(activity);
							}
						});
				}
			}
		});
	}

	public static void updateSaveLocationHavingPermission(final PreferenceBaseActivity activity, final Preference savePathPreference)
	{
		String summary = getDefaultSaveDirSummary(activity);
		savePathPreference.setSummary(summary);

	    savePathPreference.setOnPreferenceClickListener(new SaveLocationHelper.SerializableOnPreferenceClickListener()
		{
			private static final long serialVersionUID = -3906870276636307895L;

			@Override
		    public boolean onPreferenceClick(final Preference p)
		    {
			    String path = getCustomSaveDirPath(activity);
			    if (path != null) path = Str.cutPrefix("file://", path);
			    AH.browseWritableFolder(activity,
				    path, true,
				    getNewOnBrowseWritableFolderFinishedListener());
		        return true;
		    }
	    });
	}

	/**
	 * Null when sett_save_path was never set or was removed after an empty browse result.
	 */
	public static String getCustomSaveDirPath(Context context)
	{
		return AH.getSettings(context).getString("sett_save_path", null);
	}

	/**
	 * With a custom path the summary is only the last path segment of the shared storage Uri;
	 * without one it is the Uri's whole path. Any Throwable, including a NullPointerException from
	 * a null Uri, yields "Not set".
	 */
	public static String getDefaultSaveDirSummary(Context context)
	{
		try
		{
			Uri uri = StorageHelper.getSharedStorageUri(context);
			D.w("uri=" + uri);
			if (getCustomSaveDirPath(context) != null)
				return uri.getLastPathSegment();
			else
			{
				String path = uri.getPath();
				D.w("path=" + path);
				return path;
			}
		}
		catch (Throwable e)
		{
			return "Not set";
		}
	}


	/**
	 * A non-empty newValue is stored as sett_save_path. A null or empty one removes the key and
	 * shows the reset message, so getCustomSaveDirPath returns null again. commit writes
	 * synchronously before StorageHelper.resetStorageAndCacheDirs runs and before the summary is
	 * recomputed from the new setting.
	 */
	private static AH.OnBrowseWritableFolderFinishedListener
	getNewOnBrowseWritableFolderFinishedListener()
	{
		return new AH.OnBrowseWritableFolderFinishedListener()
		{
			private static final long serialVersionUID = 6872830971002063828L;

			@Override
			public void onBrowseWritableFolderFinished(BaseActivity activity, Uri fileUri,
			                                           String newValue)
			{
				D.i("newValue=" + newValue);
				if (newValue != null && newValue.length() > 0)
				{
					AH.getSettings(activity).edit().putString("sett_save_path", newValue)
						.commit();
				}
				else
				{
					AH.getSettings(activity).edit().remove("sett_save_path")
						.commit();
					activity.showMessage(activity.getString(R.string.t_Save_location_was_reset));
				}
				StorageHelper.resetStorageAndCacheDirs();
				// The summary is updated in the fragment tagged "frag", and a missing fragment
				// throws an Error. That fragment must contain the key sett_choose_save_path, since
				// p is used directly.
				PreferenceFragmentCompat f = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
					.findFragmentByTag("frag");
				if (f == null)
					throw new Error("Invalid frag=" + f);
				Preference p = f.findPreference("sett_choose_save_path");
				p.setSummary(getDefaultSaveDirSummary(activity));
			}
		};
	}


	/**
	 * Matches a child by its exact display name, so the extension must already be part of name.
	 */
	private static boolean documentExists(DocumentFile storageDocumentFile, String name)
	{
		return storageDocumentFile.findFile(name) != null;
	}

	/**
	 * Delegates to the five-argument overload with the folder from StorageHelper.getStorageUri, so
	 * that Uri's authority picks the route.
	 */
	public static Uri createNextNonExistentFile(Context context,
	                                            String nameBase,
	                                            FileFormat saveFormat,
	                                            FileFormat[] existingNamesSaveFormats)
	{
		return createNextNonExistentFile(context, StorageHelper.getStorageUri(context), nameBase,
			saveFormat, existingNamesSaveFormats);
	}

	/**
	 * Inserts one image row, using the primary external volume Uri on Android 10+ and
	 * EXTERNAL_CONTENT_URI before that. filename goes in unchanged as the display name; no
	 * numbering or fixFilenameIfAlreadyExists step follows.
	 */
	public static Uri createNextNonExistentImageFile(Context context,
	                                                 String filename,
	                                                 FileFormat saveFormat)
	{
		Uri imageCollectionUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			imageCollectionUri = MediaStore.Images.Media
				.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else { // Before Android 10
			imageCollectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		return createUri(context, imageCollectionUri, filename, saveFormat);
	}

	public static Uri createNextNonExistentDownloadsFile(Context context,
	                                                     String filename,
	                                                     FileFormat format)
	{
		return createNextNonExistentLibraryFile(context, Environment.DIRECTORY_DOWNLOADS, filename, format);
	}

	public static Uri createNextNonExistentDocumentFile(Context context,
	                                                    String filename,
	                                                    FileFormat format)
	{
		return createNextNonExistentLibraryFile(context, Environment.DIRECTORY_DOCUMENTS, filename, format);
	}

	/**
	 * Creates a file in a public library directory through the MediaStore Files collection, then
	 * repairs its name. The requested name is split into baseName and extension first, because
	 * fixFilenameIfAlreadyExists compares the stored display name against baseName plus extension.
	 */
	public static Uri createNextNonExistentLibraryFile(Context context,
	                                                   String libraryDirectory,
	                                                   String filename,
	                                                   FileFormat saveFormat)
	{
		D.w("publicDir=" + libraryDirectory + ", baseName=" + filename + ", saveFormat=" + saveFormat);
		Uri collection =
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
				MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
				MediaStore.Files.getContentUri("external");

		// The last dot splits the name: "a.b.txt" gives baseName "a.b" and extension "txt". The
		// extension text is passed through getBeforeFirst with "(" and trimmed before being
		// rejoined.
		int indexOfDot = filename.lastIndexOf(".");
		String baseName;
		String extension;

		if (indexOfDot > -1)
		{
			String preExtension = filename.substring(indexOfDot + 1);
			D.v("extension=" + preExtension);
			preExtension = TabbedBaseApplication.getBeforeFirst(preExtension, "(");
			preExtension = preExtension.trim();
			String postExtension = preExtension;
			D.v("extension=" + postExtension);

			baseName = filename.substring(0, indexOfDot);
			D.v("baseName=" + baseName);
			// the given format is not used when the filename has its own extension
			saveFormat = null;
			D.v("saveFormat=" + null);
			// With saveFormat now null, createUri stores the MIME type application/octet-stream
			// for this file.
			filename = baseName + '.' + postExtension;
			D.w("firstCandidateFileName=" + filename);
			extension = postExtension;
		}
		else if (saveFormat != null)
		{
			// Without a dot in filename, the format's default extension becomes the extension and
			// is appended after the baseName returned by Str.cutSuffix.
			String ext = saveFormat.getDefaultExtension();
			D.w("extension=" + ext);
			String dotExt = '.' + ext;
			baseName = Str.cutSuffix(filename, dotExt);
			D.w("baseName=" + baseName);
			filename = baseName + dotExt;
			extension = ext;
		}
		else
		{
			// With neither an extension nor a format, the name is used as is and the MIME type
			// falls back to application/octet-stream.
			extension = null;
			baseName = filename;
		}
		// Passing libraryDirectory as publicDir makes createUri set RELATIVE_PATH on Android 10+,
		// or a DATA path under the public directory before that.
		Uri uri1 = createUri(context, collection, libraryDirectory, filename, saveFormat);
		return fixFilenameIfAlreadyExists(context, uri1, baseName, extension);
	}

	/**
	 * Reads back the display name the provider actually stored. If isProperFilename rejects it,
	 * the row is renamed to "notes (1).txt", "notes (2).txt" and so on up to 999 (for baseName
	 * "notes", extension "txt"). Each rename is checked by reading the name back from the Uri
	 * renameUriSafe returns. A null name, or using up all 999, throws FileCreateFailedError; a
	 * proper name returns newUri untouched.
	 */
	public static Uri fixFilenameIfAlreadyExists(Context context, Uri newUri, String baseName, String extension)
	{
		D.w("baseName=" + baseName + ", extension=" + extension + ", newUri=" + newUri);
		String newFilename = DocumentHelper.getContentResolverUriDisplayName(context, newUri);
		D.w("newFilename=" + newFilename);
		// A null extension adds nothing, so the expected name is the bare baseName.
		String dotExt = extension != null ? '.' + extension : "";
		boolean isProperFilename = isProperFilename(newFilename, baseName + dotExt);
		D.v("isProperFilename=" + isProperFilename);
		if (!isProperFilename)
		{
			D.w("created=" + IS.createUri(newUri, context));
			for (int n = 1; n <= 999; n++)
			{
				D.w("n=" + n);
				String candidateFilename = baseName + ' ' + '(' + n + ')' + dotExt;
				D.w("candidateFilename=" + candidateFilename);
				newUri = DocumentHelper.renameUriSafe(context, newUri, candidateFilename);
				D.w("renamed newUri=" + newUri);
				String candidateDisplayName = DocumentHelper.getContentResolverUriDisplayName(context, newUri);
				D.w("candidateDisplayName=" + candidateDisplayName);
				if (candidateDisplayName == null)
					throw new FileCreateFailedError("Wrong filename: " + newFilename + " could not be fixed: candidateFilename=" + candidateFilename + " resulted in candidateDisplayName=" + candidateDisplayName);
				if (candidateDisplayName.equals(candidateFilename))
				{
					D.w("candidateCreated=" + IS.createUri(newUri, context));
					return newUri;
				}
				else
					D.w("Wrong updated filename, trying next suffix..");
			}
			throw new FileCreateFailedError("Wrong filename: " + newFilename);
		}
		else
			return newUri;
	}

	/**
	 * For an expected "notes", the stored name "notes (1)" is rejected, while "notes.txt" is
	 * accepted because it does not end with ")".
	 */
	private static boolean isProperFilename(String displayName, String newFilename)
	{
		if (displayName.equals(newFilename))
			return true;
		// a differing name that carries a " (n)" suffix is not proper
		boolean ends = displayName.endsWith(")");
		boolean contains = displayName.contains(" (");
		return !ends || !contains;
	}

	public static Uri createNextNonExistentFile(Context context,
	                                            Uri dirUri,
	                                            String nameBase,
	                                            FileFormat saveFormat,
	                                            FileFormat[] existingNamesSaveFormats)
	{
		return createNextNonExistentFile(context, dirUri, nameBase, null, saveFormat,
			existingNamesSaveFormats);
	}

	/**
	 * saveFormat and its mimeType are both required, and a null in either throws an Error before
	 * any file is made. A Uri with authority "media" takes the MediaStore insert route. Any other
	 * authority is passed to A.sendNonFatalException and then goes to the DocumentFile route, the
	 * only route that uses tabs and existingNamesSaveFormats.
	 */
	public static Uri createNextNonExistentFile(Context context,
	                                            Uri dirUri,
	                                            String nameBase,
	                                            ArrayList<? extends TabbedBaseApplicationTab> tabs,
	                                            FileFormat saveFormat,
	                                            FileFormat[] existingNamesSaveFormats)
	{
		if (saveFormat == null)
			throw new Error("Invalid saveFormat=" + saveFormat);
		if (saveFormat.mimeType == null)
			throw new Error("Invalid mimeType=" + saveFormat.mimeType + " for ext=" + saveFormat.getDefaultExtension());
		String authority = dirUri.getAuthority();
		D.w("authority=" + authority);
		if ("media".equals(authority))
			return createNextNonExistentUri(context, dirUri, nameBase, saveFormat);
		else
		{
			A.sendNonFatalException(
				new Error("Invalid new file creation method: non-media authority for dirUri=" + dirUri));
			return createNextNonExistentDocumentFile(context, dirUri, nameBase, tabs, saveFormat,
				existingNamesSaveFormats);
		}
	}

	/**
	 * Retries once. If the first insert throws FileCreateFailedError, nameBase "scan" becomes
	 * "scan_" followed by the current millisecond count. A second failure propagates to the
	 * caller.
	 */
	private static Uri createNextNonExistentUri(Context context,
	                                            Uri dirUri,
	                                            String nameBase,
	                                            FileFormat saveFormat)
	{
		try
		{
			return createUri(context, dirUri, nameBase, saveFormat);
		}
		catch (FileCreateFailedError e)
		{
			return createUri(context, dirUri, nameBase + '_' + System.currentTimeMillis(), saveFormat);
		}
	}

	private static Uri createUri(Context context, Uri dirUri, String nameBase,
	                             FileFormat saveFormat)
	{
		return createUri(context, dirUri, null, nameBase, saveFormat);
	}

	/**
	 * DISPLAY_NAME is nameBase exactly as given. With a publicDir, Android 10+ places the row by
	 * RELATIVE_PATH, while older versions need an absolute DATA path, so the public directory is
	 * created first when missing.
	 */
	private static Uri createUri(Context context,
	                             Uri dirUri,
	                             String publicDir,
	                             String nameBase,
	                             FileFormat saveFormat)
	{
		D.w("saving w ContentResolver, dirUri=" + dirUri + ", nameBase=" + nameBase + ", saveFormat=" + saveFormat);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, nameBase);
		String mimeType = saveFormat != null ? saveFormat.mimeType : "application/octet-stream";
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		if (publicDir != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicDir);
			else
			{
				File root = Environment.getExternalStoragePublicDirectory(publicDir);
				if (!root.exists())
					root.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(root, nameBase).getAbsolutePath());
			}
		}

		// The throw for a null insert result sits inside the try, so it too is caught below. Every
		// failure leaves as a fresh FileCreateFailedError after being passed to
		// A.sendNonFatalException.
		try
		{
			Uri newUri = context.getApplicationContext().getContentResolver().insert(
				dirUri, values);

			D.w("new newUri=" + newUri);
			if (newUri == null)
				throw new FileCreateFailedError("Could not create file " + nameBase + " in " + dirUri);
			else
				return newUri;
		}
		catch (Throwable e)
		{
			D.w("Error e="+e);
			e.printStackTrace();
			A.sendNonFatalException(e);
			throw new FileCreateFailedError("Could not create file " + nameBase + " in " + dirUri);
		}
	}

	/**
	 * Walks numbered names until one is free across every extension of existingNamesSaveFormats
	 * and all tab names. It then creates that file with saveFormat's MIME type under the name
	 * candidateName + extensionPrefix.
	 */
	private static Uri createNextNonExistentDocumentFile(Context context,
	                                                     Uri dirUri,
	                                                     String nameBase,
	                                                     ArrayList<? extends TabbedBaseApplicationTab> tabs,
	                                                     FileFormat saveFormat,
	                                                     FileFormat[] existingNamesSaveFormats)
	{
		D.w("saving w DocumentFile");
		String extensionPrefix = saveFormat.getExtensionPrefix();

		// Cuts nameBase so that nameBase plus extensionPrefix stays within 121 characters: a
		// 130-character name with a 4-character prefix is cut to 117.
		int maxFileNameLength = 121;

		maxFileNameLength -= extensionPrefix.length();
		if (nameBase.length() > maxFileNameLength)
			nameBase = nameBase.substring(0, maxFileNameLength);


		DocumentFile storageDocumentFile = StorageHelper.getDocumentFile(context, dirUri);

		String candidateName = nameBase;

		SharedPreferences prefs = AH.getSettings(context);
		// The first pass always tests the bare nameBase, and later passes test "nameBase (i)"
		// counting from the stored number. With the default 2, the order is "x", "x (2)", "x (3)",
		// and so on.
		int savedIndex = prefs.getInt(KEY_newFileId, 2);

		// try 1000 index-based filenames, starting from the index that was saved last time
		for (int i = savedIndex; i < savedIndex + 1000; i++)
		{
			// check if similar name has already been created; if so, continue to next suffix number
			boolean similarExists = false;
			// A candidate counts as taken if a file with that name plus any listed format's
			// default or secondary extension exists. A null extension skips its check, and an
			// empty array skips all of them.
			for (FileFormat fileFormat : existingNamesSaveFormats)
			{
				String ext = fileFormat.getDefaultExtension();
				if (ext != null)
				{
					if (documentExists(storageDocumentFile, candidateName + '.' + ext))
						similarExists = true;
				}
				ext = fileFormat.getSecondaryExtension();
				if (ext != null)
				{
					if (documentExists(storageDocumentFile, candidateName + '.' + ext))
						similarExists = true;
				}
			}

			// check tab names too
			if (tabs != null && SaveLocationHelper.tabNameExists(tabs, candidateName))
				similarExists = true;

			// everything is OK, no similar names exist
			if (!similarExists)
			{
				// first save to a new empty file filling in the nameBase
				String nm = candidateName + extensionPrefix;
				DocumentFile newDocumentFile = storageDocumentFile.createFile(
					saveFormat.mimeType, nm);
				// A null from createFile throws FileCreateFailedError at once instead of moving on
				// to another number.
				if (newDocumentFile == null)
					throw new FileCreateFailedError(
						"Invalid newDocumentFile=" + newDocumentFile + ", canWrite()=" + storageDocumentFile.canWrite() + ", dirUri=" + dirUri + ", mimeType=" + saveFormat.mimeType + ", nm=" + nm);
				Uri newFileUri = newDocumentFile.getUri();

				try
				{
					// Opening and closing an output stream checks that the new file can be
					// written. An IOException is not fatal; the loop moves on to the next number.
					IS.getOutputStream(context, newFileUri).close();
					return newFileUri;
				}
				catch (IOException e)
				{
					D.w("cannot write to fileName=" + nm + " (usually because it already exists). Trying next number..");
				}
			}
			candidateName = nameBase + " (" + i + ")";
			// The number is stored after every pass, so the next call resumes from the last number
			// tried instead of 2.
			prefs.edit().putInt(KEY_newFileId, i).commit();
		}

		throw new Error("Could not create next non-existent file");
	}

	/**
	 * Same numbered-name walk for java.io.File, with no stored counter. It tests nameBase +
	 * dotExt, then "nameBase (2)" through "nameBase (1000)" with dotExt. The 121-character cut
	 * applies to nameBase only, not dotExt. If createNewFile returns false, FileCreateFailedError
	 * is thrown instead of trying the next number; running out of numbers throws Error.
	 */
	public static File createNextNonExistentFile(File dirFile,
	                                             String nameBase, String dotExt)
		throws IOException
	{
		int maxFileNameLength = 121;

		if (nameBase.length() > maxFileNameLength)
			nameBase = nameBase.substring(0, maxFileNameLength);

		String candidateName = nameBase;

		// try 1000 index-based filenames
		for (int i = 2; i < 1002; i++)
		{
			// check if the name is already taken; if so, continue to next suffix number
			File newFile = new File(dirFile + "/" + candidateName + dotExt);
			if (!newFile.exists())
			{
				if (newFile.createNewFile())
					// everything is OK, no similar names exist
					return newFile;
				else
					throw new FileCreateFailedError(
						"Invalid newFile=" + newFile + ", canWrite()=" + dirFile.canWrite() + ", dirFile=" + dirFile + ", name=" + candidateName + ", dotExtension=" + dotExt);
			}
			candidateName = nameBase + " (" + i + ")";
		}

		throw new Error("Could not create next non-existent file");
	}

	public static boolean tabNameExists(ArrayList<? extends TabbedBaseApplicationTab> tabs, String name)
	{
		TabbedBaseApplicationTab t = getTabByName(tabs, name);
		return t != null;
	}

	/**
	 * Returns the first tab whose name equals name exactly (case-sensitive), or null when tabs is
	 * null or nothing matches.
	 */
	public static <T extends TabbedBaseApplicationTab> T getTabByName(ArrayList<T> tabs, String name)
	{
		if (tabs == null)
			return null;

		for (T t : tabs)
		{
			if (t.name.equals(name))
				return t;
		}

		return null;
	}

	/**
	 * Combines the preference click listener with Serializable. Each anonymous listener above
	 * declares its own serialVersionUID.
	 */
	interface SerializableOnPreferenceClickListener extends Preference.OnPreferenceClickListener, Serializable
	{
	}

	/**
	 * mimeType is required by the five-argument createNextNonExistentFile and passed to
	 * createFile. The default and secondary extensions drive the taken-name checks, and
	 * getExtensionPrefix is appended to the created document name. Subclasses supply
	 * getDefaultExtension; the secondary extension defaults to null (none) and the prefix to
	 * empty.
	 */
	public static abstract class FileFormat implements Serializable
	{
		private static final long serialVersionUID = -4121054551402502924L;
		public boolean androidDocumentFormat;
		public boolean androidImageFormat;
		public String name;

		public String mimeType;

		public abstract String getDefaultExtension();

		public String getSecondaryExtension()
		{
			return null;
		}

		public String getExtensionPrefix()
		{
			return "";
		}

		@Override
		public String toString()
		{
			return "FileFormat{" +
				"mimeType='" + mimeType + '\'' +
				'}';
		}
	}

	/**
	 * An Error rather than a checked exception, so it passes through callers without throws
	 * clauses. createNextNonExistentUri catches it for its single retry.
	 */
	public static class FileCreateFailedError extends Error
	{
		public FileCreateFailedError(String msg)
		{
			super(msg);
		}
	}
}
