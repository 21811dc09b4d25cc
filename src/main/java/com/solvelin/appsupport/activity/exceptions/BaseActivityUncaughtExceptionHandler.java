/*
 * Acts as a thread's uncaught-exception handler for a BaseActivity: it emits extra diagnostics
 * when the root cause is a NotSerializableException, lets the activity handle the throwable, then
 * passes it on to the previously installed default handler. The activity is held only weakly, so a
 * collected activity is skipped. A failure while the activity handles the throwable is caught, so
 * the chained default handler still runs.
 */
package com.solvelin.appsupport.activity.exceptions;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.SerializableListener;

import java.io.NotSerializableException;
import java.lang.ref.WeakReference;

public class BaseActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Weak so this handler, once installed on a thread, does not keep a finished activity from
	 * being collected; get() then returns null and the activity step is skipped.
	 */
	private final WeakReference<BaseActivity> activityRef;
	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/** @see #BaseActivityUncaughtExceptionHandler(BaseActivity, Thread.UncaughtExceptionHandler) */
	public BaseActivityUncaughtExceptionHandler(BaseActivity chidlActivity)
	{
		// Captures whatever default handler is installed at construction time, so build this
		// handler before installing it as the default; otherwise the captured handler would be
		// this one, which the check in uncaughtException skips.
		this(chidlActivity, Thread.getDefaultUncaughtExceptionHandler());
	}

	public BaseActivityUncaughtExceptionHandler(BaseActivity chidlActivity, Thread.UncaughtExceptionHandler defaultExceptionHandler)
	{
		this.activityRef = new WeakReference<>(chidlActivity);
		this.defaultExceptionHandler = defaultExceptionHandler;
	}

	public Thread.UncaughtExceptionHandler getDefaultExceptionHandler()
	{
		return defaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable ex)
	{
		// The diagnostics include SerializableListener.lastWrittenSerializableListener, alongside
		// the throwable, so a serialization failure can be traced to that listener.
		if(AH.getRootError(ex) instanceof NotSerializableException)
		{
			D.e("lastWrtSerLis=" + SerializableListener.lastWrittenSerializableListener);
			A.log("lastWrtSerLis=" + SerializableListener.lastWrittenSerializableListener);
			A.sendNonFatalException(new Error("lastWrtSerLis=" + SerializableListener.lastWrittenSerializableListener, ex));
			AH.msg(TabbedBaseApplication.getApp(), "lastWrtSerLis=" + SerializableListener.lastWrittenSerializableListener + ", e=" + ex);
		}
		// Any throwable from handleException is caught here so the chaining step below is always
		// reached.
		try
		{
			final BaseActivity activity = activityRef.get();
			if(activity != null)
				activity.handleException(ex, true);
		}
		catch(Throwable e)
		{
			A.sendNonFatalException(new Error("Unhandled exception handling error", e));
		}
		// Skipping this handler itself avoids endless recursion when it was captured as its own
		// default; with no default handler the throwable goes no further.
		if(defaultExceptionHandler != null && defaultExceptionHandler != this)
			defaultExceptionHandler.uncaughtException(t, ex);
	}
}
