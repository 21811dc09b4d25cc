package com.solvelin.appsupport.adapter.worker;

/**
 * A task run by a WorkerThread for one recycled row; a canceled task skips its work.
 */
public abstract class WorkerTask implements Runnable {
	protected volatile boolean canceled;

	public void cancel() {
		canceled = true;
	}
}
