/*
 * Reports device RAM in bytes: total and available memory read from a freshly filled
 * ActivityManager.MemoryInfo on each call. A deprecated variant instead parses the first line of
 * /proc/meminfo.
 */
package com.solvelin.appsupport.helper;

import android.app.ActivityManager;
import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Hardware {


	// memory
	public static ActivityManager.MemoryInfo getMemoryInfo(Context ctx)
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

	public static long getFreeMemoryBytes(Context ctx)
	{ return getMemoryInfo(ctx).availMem; }

    public static long getTotalMemoryBytes(Context ctx)
    { return getMemoryInfo(ctx).totalMem; }

	@Deprecated  //use "getMemoryInfo(ctx).totalMem" instead
    public static long getTotalMemoryBytes(){
        // Finds the first positive number on the first line of /proc/meminfo and converts it from
        // kilobytes to bytes. It returns 0 when the file cannot be read.
        String memInfoPath = "/proc/meminfo";// info about RAM of this device
        String firstLine;
        String[] parts;

        long result = 0;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(memInfoPath, "r");
            firstLine = reader.readLine();// read the first line - only total memory
        }
        catch (IOException e) {
            e.printStackTrace();
            firstLine = "";
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        // Splitting on single spaces leaves empty tokens between runs of spaces. These are
        // skipped, MemTotal: fails to parse, and the loop stops at the first positive value.
        parts = firstLine.split(" ");
        for(int i = 0 ; i < parts.length ; i++)
        {
            try{
                if(parts[i].length() > 0)
                    result = Integer.parseInt(parts[i]);  // get the numbers
            }
            catch (NumberFormatException e) {}
            if(result > 0)
                break;
        }
        // Shifting by 10 multiplies by 1024. Example: 3882000 kB gives 3975168000 bytes.
        return result << 10; // KB to Byte
    }
}
