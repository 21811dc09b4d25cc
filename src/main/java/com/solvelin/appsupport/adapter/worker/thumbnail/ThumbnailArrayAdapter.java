/*
 * Adds thumbnail loading to WorkerArrayAdapter. Each row gets a ThumbnailTask sized by lazily
 * resolved thumbnail dimensions. The task takes its path from getThumbnailPathForItem, and its
 * completion calls onLoadFinished. When a recycled view now shows a different item, its cached
 * bitmap is cleared before reuse.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.view.View;

import com.solvelin.appsupport.adapter.worker.WorkerArrayAdapter;
import com.solvelin.appsupport.adapter.worker.WorkerThread;

import java.util.List;

/**
 * Read item thumbnail
 *
 * @param <T>
 */
public abstract class ThumbnailArrayAdapter<T, TRI extends ThumbnailRecycledItem<T>> extends WorkerArrayAdapter<T, TRI> {
    /**
     * Zero means not yet set, and the getters then take the subclass default and store it, so a
     * subclass can preset a nonzero size to override the default. A default of 0 is fetched again
     * on every call.
     */
    protected int thumbSizeX = 0;
    protected int thumbSizeY = 0;


    public ThumbnailArrayAdapter(Activity activity, int itemLayout, WorkerThread worker, List<T> items) {
        super(activity, itemLayout, worker, items);
    }


    protected int getThumbSizeX() {
        int size = thumbSizeX;
        if (size == 0)
            thumbSizeX = size = getDefaultThumbSizeX();
        return size;
    }


    protected int getThumbSizeY() {
        int size = thumbSizeY;
        if (size == 0)
            thumbSizeY = size = getDefaultThumbSizeY();
        return size;
    }


    protected abstract int getDefaultThumbSizeX();


    protected abstract int getDefaultThumbSizeY();


    @Override
    protected TRI getRecycledItemView(View view, int position) {
        TRI recycledItem = super.getRecycledItemView(view, position);
        // Drop the previous item's bitmap so a view reused for another item does not keep the old
        // thumbnail.
        if (recycledItem.itemHasChanged) {
            recycledItem.thumbnailBitmap = null;
        }
        return recycledItem;
    }


    @Override
    protected void runTask(final TRI recycledView) {
        // The task receives the configured sizes from thumbSizeX and thumbSizeY, resolved from the defaults when unset.
        ThumbnailTask task = new ThumbnailTask<T>(activity, recycledView, getThumbSizeX(), getThumbSizeY(), new Runnable() {
            @Override
            public void run() {
                ThumbnailArrayAdapter.this.onLoadFinished(recycledView);
            }
        }) {
            @Override
            public String getThumbnailPath() {
                // Reads the path for the view the task holds, through a hook that returns null
                // unless a subclass overrides it.
                return ThumbnailArrayAdapter.this.getThumbnailPathForItem((TRI) this.recycledView);
            }
        };
        super.runTask(recycledView, task);
    }


    protected void onLoadFinished(TRI recycledItem) {
    }


    protected String getThumbnailPathForItem(TRI recycledItem) {
        return null;
    }


    @Override
    public TRI getNewRecycledItem() {
        // The cast is unchecked, so a subclass whose TRI extends ThumbnailRecycledItem needs to
        // supply its own instance here.
        return (TRI) new ThumbnailRecycledItem<T>();
    }
}
