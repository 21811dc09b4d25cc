package com.solvelin.appsupport.adapter.worker;

import android.app.Activity;

/**
 * A task run by a WorkerThread for one recycled row; completedRunnable runs on the UI thread when the result changed.
 */
public abstract class WorkerTask<T, RI extends WorkerRecycledItem<T>> implements Runnable {
	protected Activity activity;
	protected RI recycledView;
	protected Runnable completedRunnable;
	protected volatile boolean canceled;

	public WorkerTask(Activity activity, RI recycledView, Runnable completedRunnable) {
		this.activity = activity;
		this.recycledView = recycledView;
		this.completedRunnable = completedRunnable;
	}

	/**
	 * @return true if the result changed
	 */
	public abstract boolean runTask();

	public void cancel() {
		canceled = true;
	}

	@Override
	public void run() {
		if (!canceled && runTask() && !canceled)
			activity.runOnUiThread(completedRunnable);
	}
}
