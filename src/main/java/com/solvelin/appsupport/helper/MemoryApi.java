package com.solvelin.appsupport.helper;

import android.app.ActivityManager;

/** Memory info fields newer than the compile SDK, read reflectively */
public class MemoryApi {

	/** MemoryInfo.freeMem (API 37), or 0 where the field is missing */
	public static long getFreeMemory(ActivityManager.MemoryInfo memoryInfo) {
		try {
			return ActivityManager.MemoryInfo.class.getField("freeMem").getLong(memoryInfo);
		} catch (Throwable e) {
			return 0;
		}
	}
}
