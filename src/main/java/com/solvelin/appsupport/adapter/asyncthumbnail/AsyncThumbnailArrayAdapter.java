/*
 * Base ArrayAdapter for rows with a lazily loaded thumbnail. getView binds a row through a
 * subclass ViewHolder and shows the item's bitmap or a placeholder. The first time an item is
 * displayed, it passes AH.runOnWT a lambda that calls loadThumbnail, stores the result in the item
 * and posts notifyDataSetChanged via AH.runOnUI, so rows are bound again with the bitmap.
 */
package com.solvelin.appsupport.adapter.asyncthumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

import java.util.List;

public abstract class AsyncThumbnailArrayAdapter<T extends AsyncThumbnailItem> extends ArrayAdapter<T> {

	AsyncThumbnailListener listener;
	protected int itemResource;
	protected boolean showThumbnail;
	
	public static final int THUMBNAIL_HEIGHT_AUTO = -1;
	/**
	 * Zero keeps the layout's own height. A positive value fixes the image height once per
	 * inflated row, and THUMBNAIL_HEIGHT_AUTO recomputes it from each bound bitmap.
	 */
	public int thumbnailHeightPx;
	float thumbWidthPx = DIM.px(256f);

	// region abstracts
	
	public abstract Bitmap loadThumbnail(Context context, T item);

	protected abstract ViewHolder getNewViewHolder(int position, View view);

	public abstract static class ViewHolder<T extends AsyncThumbnailItem> {
		public ImageView imageView;

		protected ViewHolder() {
		}

		public abstract void update(final int position, T item, final AsyncThumbnailListener<T> listener);
	}

	// endregion  abstracts


	// region constructors
	
	public AsyncThumbnailArrayAdapter(Context context, boolean showThumbnail, int itemResource, List<T> itemList) {
		super(context, itemResource, 0, itemList);
		this.itemResource = itemResource;

		this.showThumbnail = showThumbnail;
	}
	
	// endregion  constructors


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final T item = getItem(position);
		ViewHolder viewHolder;
		// A recycled row already carries its holder in its tag, so inflation and view lookup
		// happen only for new rows.
		if(view == null) {
			view = LayoutInflater.from(getContext()).inflate(itemResource, parent, false);
			viewHolder = getNewViewHolder(position, view);
			viewHolder.imageView = view.findViewById(R.id.imageView);
			if (thumbnailHeightPx > 0)
			    AH.setHeightPx(viewHolder.imageView, thumbnailHeightPx);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.update(position, item, listener);

		if (viewHolder.imageView != null) {
			viewHolder.imageView.setContentDescription(item.name);

			// load thumbnail if existing
			// show schedule or error icon if not yet loaded
			Bitmap bitmap = item.getLoadedThumbnail();
			if (bitmap == null) {
				// A missing bitmap with DONE status means the load finished empty, so the error
				// icon shows. Otherwise the load is pending and the schedule icon shows.
				boolean isDone = item.thumbnailStatus == AsyncThumbnailItem.Status.DONE;
				viewHolder.imageView.setImageResource(isDone ? R.drawable.error_24px : R.drawable.schedule_24px);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				viewHolder.imageView.setImageBitmap(bitmap);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			if (thumbnailHeightPx == THUMBNAIL_HEIGHT_AUTO) {
			    int thumbSyzeYPx = 0;
			    if (bitmap != null) {
                    // The bitmap's height is scaled by the ratio that brings its width to
                    // thumbWidthPx. For example, with thumbWidthPx 256, a 512x300 bitmap gives
                    // ratio 0.5 and height 150. Without a bitmap the height stays 0 and the image
                    // is hidden.
                    float ratio = thumbWidthPx / (float) bitmap.getWidth();
                    thumbSyzeYPx = Math.round((float)bitmap.getHeight() * ratio);
                }
                viewHolder.imageView.setVisibility(thumbSyzeYPx > 0 ? View.VISIBLE : View.GONE);
			    AH.setHeightPx(viewHolder.imageView, thumbSyzeYPx);
            }

			// async load missing thumb
			loadThumbnailAsyncIfNecessary(item);
		}

		return view;
	}

	public void setOnItemSelectedListener(AsyncThumbnailListener<T> listener) {
		this.listener = listener;
	}

	// region async thumb

	private void loadThumbnailAsyncIfNecessary(final T item) {
		// Any non-null status means a load was already started or finished. Repeated getView calls
		// therefore start at most one load per item, and a DONE item with no bitmap is not
		// retried.
		if (item.thumbnailStatus != null)
			return;
		item.thumbnailStatus = AsyncThumbnailItem.Status.LOADING;

        AH.runOnWT(() -> {
            Bitmap bitmap = loadThumbnail(getContext(), item);
            item.setThumbnail(bitmap);
            AH.runOnUI(this::notifyDataSetChanged);
        });
	}

	// endregion  async thumb

	// region listener
	
	public interface AsyncThumbnailListener<T extends AsyncThumbnailItem> {
		void onItemClicked(T item, int position);
		void onItemLongClicked(T item, int position, View view);
	}
	
	// endregion  listener

}
