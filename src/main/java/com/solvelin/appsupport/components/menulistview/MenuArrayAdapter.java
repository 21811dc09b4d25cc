/*
 * Binds LastOpenedItem rows to a list, using a thumbnail or plain row layout chosen by
 * showThumbnail. Each row shows a shortened name and a button that opens a popup menu. A menu
 * choice is reported to OnMenuClickListener with the row position and the chosen item id.
 * Thumbnails are loaded through LastOpenedItem.genCachedThumbnail with the stored
 * OnThumbLoadingListener.
 */
package com.solvelin.appsupport.components.menulistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.asyncthumbnail.AsyncThumbnailArrayAdapter;
import com.solvelin.appsupport.helper.CH;
import com.zalvotec.helpers.Str;

import java.util.List;

public class MenuArrayAdapter extends AsyncThumbnailArrayAdapter<LastOpenedItem> {

    public interface OnMenuClickListener {
        /**
         * The returned boolean is ignored by the row's menu handler.
         */
        boolean onMenuClick(int index, int menuItemId);
    }

    OnMenuClickListener onMenuClickListener;
    LastOpenedItem.OnThumbLoadingListener onThumbLoadingListener;

    public MenuArrayAdapter(Context context, boolean showThumbnail, List<LastOpenedItem> lastOpenedItems) {
        this(context, showThumbnail, showThumbnail ? R.layout.item_last_opened_thumb : R.layout.item_last_opened, lastOpenedItems);
    }

    private MenuArrayAdapter(Context context, boolean showThumbnail, int layoutResId, List<LastOpenedItem> lastOpenedItems) {
        super(context, showThumbnail, layoutResId, lastOpenedItems);
        itemResource = layoutResId;
        this.showThumbnail = showThumbnail;
    }

    public void setOnThumbLoadingListener(LastOpenedItem.OnThumbLoadingListener onThumbLoadingListener) {
        this.onThumbLoadingListener = onThumbLoadingListener;
    }

    @Override
    protected AsyncThumbnailArrayAdapter.ViewHolder getNewViewHolder(int position, View rowView) {
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.context = getContext();
        // The listener is copied when the holder is created, so it must be set before rows are
        // built. Holders made earlier keep the old, possibly null, value.
        viewHolder.onMenuClickListener = onMenuClickListener;
        viewHolder.textView = rowView.findViewById(R.id.textView);
        viewHolder.button = rowView.findViewById(R.id.materialButton);

        return viewHolder;
    }

    public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
    }

    @Override
    public Bitmap loadThumbnail(Context context, LastOpenedItem item) {
        // On a cache miss the thumbnail listener is called, so setOnThumbLoadingListener must have
        // been called before thumbnails load.
        return LastOpenedItem.genCachedThumbnail(context, item, onThumbLoadingListener);
    }

    static private class ViewHolder extends AsyncThumbnailArrayAdapter.ViewHolder<LastOpenedItem> {
        Context context;
        TextView textView;
        Button button;

        OnMenuClickListener onMenuClickListener;

        @Override
        public void update(int position, LastOpenedItem item, AsyncThumbnailArrayAdapter.AsyncThumbnailListener<LastOpenedItem> asyncListener) {
            textView.setText(Str.shrinkFileName(item.name, 30, true));

            // The click handler is replaced on every bind, so a recycled row reports the position
            // of its latest item.
            button.setOnClickListener((View v) -> {
                CH.showMenu(button, R.menu.menu_last_opened, (MenuItem item1) -> {
                    onMenuClickListener.onMenuClick(position, item1.getItemId());
                    // The menu selection is always reported as handled.
                    return true;
                });
            });
        }
    }
}
