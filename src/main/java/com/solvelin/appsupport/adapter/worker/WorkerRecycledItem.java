package com.solvelin.appsupport.adapter.worker;

import android.view.View;

/**
 * A list row and the background task that works for it.
 */
public class WorkerRecycledItem<T> {
	public View view;
	public T item;
	public int position;
	public boolean itemHasChanged;
	public WorkerTask<T, ?> thread;
}
