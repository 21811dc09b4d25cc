/*
 * Base row item with a name and a thumbnail whose state is null before any load, LOADING once
 * requested and DONE after setThumbnail runs.
 */
package com.solvelin.appsupport.adapter.asyncthumbnail;

import android.graphics.Bitmap;

public abstract class AsyncThumbnailItem {

	public enum Status {
		LOADING,
		DONE
	}

	public AsyncThumbnailItem() {
	}

	public AsyncThumbnailItem(String name) {
		this.name = name;
	}

	public String name;
	public Status thumbnailStatus;

	public Bitmap thumbnailBitmap;
	public void setThumbnail(Bitmap thumbnailBitmap) {
		this.thumbnailBitmap = thumbnailBitmap;
		// DONE is set even for a null bitmap, which marks a failed load.
		this.thumbnailStatus = Status.DONE;
	}
	public Bitmap getLoadedThumbnail() {
		return thumbnailBitmap;
	}

	@Override
	public String toString() {
		return "AsyncThumbnailItem{" +
				"name='" + name + '\'' +
				", cachedThumbnailWeakReference=" + thumbnailBitmap +
				'}';
	}
}
