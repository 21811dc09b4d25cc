package com.solvelin.appsupport.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Environment / external storage helper: candidate parent dirs in order of preference (null entries are skipped) */
public class EH {

	public static final String DIRECTORY_DOCUMENTS = Environment.DIRECTORY_DOCUMENTS;

	public static File[] getPossibleStorageDirs(Context ctx, String externalParentDirname) {
		return new File[] { Environment.getExternalStoragePublicDirectory(externalParentDirname), ctx.getExternalFilesDir(null), ctx.getFilesDir() };
	}

	public static File[] getPossibleCacheDirs(Context ctx) {
		return new File[] { ctx.getExternalCacheDir(), ctx.getCacheDir() };
	}

	public static File[] getPossibleSharedStorageDirs(Context ctx, String externalParentDirname) {
		return new File[] { Environment.getExternalStoragePublicDirectory(externalParentDirname) };
	}

	/** makes the dir if missing; true if it is then a writable directory */
	public static boolean tryMakeWritableDir(File dir) {
		if (dir == null)
			return false;
		if (!dir.exists())
			dir.mkdirs();
		return dir.exists() && dir.isDirectory() && dir.canWrite();
	}
}
