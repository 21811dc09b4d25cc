package com.solvelin.appsupport.adapter.worker;

/**
 * A list row and the background task that works for it.
 */
public class WorkerRecycledItem {
	public WorkerTask thread;
}
