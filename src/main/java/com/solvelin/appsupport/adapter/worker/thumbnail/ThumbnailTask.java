/*
 * Loads a thumbnail bitmap for a recycled list item and keeps the current bitmap when the path is
 * unchanged. Subclasses supply the path. runTask swaps the item's bitmap, recycling the old one,
 * and reports whether a new bitmap is ready.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solvelin.appsupport.adapter.worker.WorkerRecycledItem;
import com.solvelin.appsupport.adapter.worker.WorkerTask;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.debug.D;

import java.io.IOException;

public abstract class ThumbnailTask<T> extends WorkerTask<T, ThumbnailRecycledItem<T>> {
	protected int thumbSizeX;
	protected int thumbSizeY;

	public ThumbnailTask(Activity a, ThumbnailRecycledItem<T> item, int sizeX, int sizeY, Runnable completedRunnable) {
		super(a, item, completedRunnable);
		this.thumbSizeX = sizeX;
		this.thumbSizeY = sizeY;
	}

	/**
	 * @return true when successfully loaded thumb
	 */
	@Override
	public boolean runTask() {
		String newPath;
		boolean loadedThumbnail = false;
		try {
			if (canceled)
				return false;

			newPath = getThumbnailPath();
			// Cancellation is checked again after getThumbnailPath. A null path clears the item's
			// path and bitmap.
			if (canceled) return false;
			if(newPath == null) {
				// cleanup
				recycledView.thumbnailPath = "";
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
				return false;
			}

			// The same path with a bitmap already in place means there is nothing to do. The
			// item's thumbnailPath must be non-null here.
			if (recycledView.thumbnailPath.equals(newPath) && recycledView.thumbnailBitmap != null) {
				D.w("thumb already set");
				return false;
			}
			// The path is recorded and the old bitmap recycled before loading. A failed load
			// therefore leaves a null bitmap, and the next run loads again.
			recycledView.thumbnailPath = newPath;
			if (recycledView.thumbnailBitmap != null)
				recycledView.thumbnailBitmap.recycle();
			recycledView.thumbnailBitmap = null;

			Bitmap bitmap = null;
			try {
				bitmap = loadThumbnail(newPath);
			} catch(Throwable ignored) {
				ignored.printStackTrace();
				return false;
			}
			recycledView.thumbnailBitmap = bitmap;
			loadedThumbnail = true;
		} catch (Throwable ex) {
			if (ex instanceof InterruptedException) {
				D.w("interupted for item=" + recycledView.item);
				return false;
			}
			D.w("error loading thumb for item=" + recycledView.item);
			ex.printStackTrace();
			recycledView.thumbnailPath = "";
			if (recycledView.thumbnailBitmap != null)
				recycledView.thumbnailBitmap.recycle();
			recycledView.thumbnailBitmap = null;
		}
		// Returns true only if the task was not canceled and a non-null bitmap was stored. On
		// interrupt, the item is not cleared.
		return !canceled && (loadedThumbnail && recycledView.thumbnailBitmap != null);
	}

	public Bitmap loadThumbnail(String imagePath) throws IOException {
		Bitmap result;
		Rect dst = new Rect(0, 0, thumbSizeX, thumbSizeY);
		if (imagePath.startsWith("http://") || imagePath.startsWith("https://"))
			result = BitmapLoader.getNativeBitmapFromUrl(imagePath, dst);
		else
			result = BitmapLoader.getNativeBitmapFromFile(imagePath, dst);
		return result;
	}

	/**
	 * @return null to stop thumb loading
	 */
	public abstract String getThumbnailPath();
}
