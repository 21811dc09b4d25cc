/*
 * Runs queued Runnables one at a time, oldest first, on this thread. The list is guarded by its
 * own monitor, so addTask and removeTask may be called from other threads.
 */
package com.solvelin.appsupport.adapter.worker;

import java.util.ArrayList;

/**
 * basic background worker
 */
public class WorkerThread extends Thread {
	private final ArrayList<Runnable> tasks = new ArrayList<>();
	private volatile boolean shutdown;

	public WorkerThread() {
	}

	public WorkerThread(String name) {
		super(name);
	}

    // region tasks

	public void addTask(Runnable task) {
		if (task == null)
			throw new Error("invalid task=" + task);
		synchronized (tasks) {
			tasks.add(task);
			tasks.notify();
		}
	}

	public void removeTask(Runnable task) {
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	public void cancelTask(WorkerRecycledItem recycledView) {
		synchronized (tasks) {
			tasks.remove(recycledView.thread);
		}
		recycledView.thread.cancel();
		recycledView.thread = null;
	}

    // endregion tasks

    public void shutdown() {
		// The flag is checked only between tasks. A thread blocked in wait on an empty queue
		// leaves only through an interrupt.
		this.shutdown = true;
	}

	@Override
	public void run() {
		try {
            while (!shutdown) {
	            Runnable task;
	            synchronized (tasks) {
		            while (tasks.size() == 0) {
			            tasks.wait();
		            }
		            task = tasks.remove(0);
	            }
	            try {
	                task.run();
                } catch (Throwable ex) {
	                ex.printStackTrace();
                }
            }
		} catch (InterruptedException ex) {
            // shutting down
		}
	}
}
