/*
 * Returns the freeMem field of an ActivityManager.MemoryInfo, with the deprecation warning
 * suppressed.
 */
package com.solvelin.appsupport.helper;

import android.app.ActivityManager;

public final class AD$$ExternalSyntheticApiModelOutline0
{
    @SuppressWarnings("deprecation")
    public static long m$1(ActivityManager.MemoryInfo memoryInfo)
    {
        return memoryInfo.freeMem;
    }
}
