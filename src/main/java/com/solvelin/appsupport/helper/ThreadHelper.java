package com.solvelin.appsupport.helper;

import android.content.Context;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/** Runs code so that a Throwable is logged and reported instead of stopping the caller */
public class ThreadHelper {

	public static Thread runOnNewThreadHandled(final Context context, String threadName, final Runnable runnable) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runHandled(context, runnable);
			}
		}, threadName);
		thread.start();
		return thread;
	}

	public static void runHandled(Context context, Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable e) {
			D.e(e);
			A.sendNonFatalException(e);
		}
	}
}
