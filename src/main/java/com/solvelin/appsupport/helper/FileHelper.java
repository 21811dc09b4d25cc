package com.solvelin.appsupport.helper;

import java.io.File;

public class FileHelper {

	/** deletes the directory with all it holds; true if it is gone */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectory(child);
				else
					child.delete();
			}
		dir.delete();
		return !dir.exists();
	}
}
