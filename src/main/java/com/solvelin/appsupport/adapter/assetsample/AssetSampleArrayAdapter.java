/*
 * Lists asset samples as checkable rows with thumbnails read from the app's assets. The base
 * adapter inflates each row, gets a holder from getNewViewHolder, calls update on it and requests
 * loadThumbnail through its async loader. Each row's checked state comes from the owning ListView.
 */
package com.solvelin.appsupport.adapter.assetsample;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.asyncthumbnail.AsyncThumbnailArrayAdapter;

import java.io.InputStream;
import java.util.List;

public class AssetSampleArrayAdapter extends AsyncThumbnailArrayAdapter<AssetFile> {

	/**
	 * Must be assigned before the first row is bound, because update reads each row's checked
	 * state from it.
	 */
	public ListView listView;

	private class ViewHolder extends AsyncThumbnailArrayAdapter.ViewHolder<AssetFile> {
		CheckedTextView checkedTextView;

		@Override
		public void update(int position, AssetFile item, AsyncThumbnailListener<AssetFile> listener) {
			checkedTextView.setText(item.name);

			boolean isChecked = listView.isItemChecked(position);
			checkedTextView.setChecked(isChecked);
		}

	}

	@Override
	protected AsyncThumbnailArrayAdapter.ViewHolder getNewViewHolder(final int position, View view) {
		ViewHolder holder = new ViewHolder();
		holder.checkedTextView = view.findViewById(R.id.checkedTextView);
		return holder;
	}


	public AssetSampleArrayAdapter(Context context, boolean showThumbnail, List<AssetFile> itemList) {
		super(context, showThumbnail, R.layout.item_sample_thumb, itemList);
	}

	@Override
	public Bitmap loadThumbnail(Context context, AssetFile item) {
        try {
            AssetManager manager = context.getAssets();
            try (InputStream is = manager.open(item.thumbnailPath)) {
                return BitmapFactory.decodeStream(is);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any failure, including a missing asset or a null thumbnailPath, yields null. The
            // base item then records DONE with no bitmap, and the row shows the error icon.
            return null;
        }
    }

}
