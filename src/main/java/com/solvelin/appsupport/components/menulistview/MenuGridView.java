/*
 * Shows a list of last-opened items as a grid of menu entries. setItems builds a MenuArrayAdapter
 * over the items, installs it, and wires the item-click and menu-click listeners.
 * notifyDataSetChanged and setOnThumbLoadingListener forward to that adapter, so setItems must run
 * first.
 */
package com.solvelin.appsupport.components.menulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalvotec.debug.DIM;

import java.util.ArrayList;

/**
 * GridView with support for application menus
 */
public class MenuGridView extends GridView {

    /**
     * Stays null until setItems runs; each setItems call replaces it.
     */
    MenuArrayAdapter lastOpenedAdapter;

    public MenuGridView(Context context) {
        super(context);
        init();
    }

    public MenuGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenuGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

    }

    // Getters/Setters

    public void notifyDataSetChanged() {
        // Throws NullPointerException if setItems has not been called yet.
        lastOpenedAdapter.notifyDataSetChanged();
    }

    public void setItems(
            ArrayList<LastOpenedItem> items, boolean showThumbnail,
            AdapterView.OnItemClickListener onItemClickListener,
            MenuArrayAdapter.OnMenuClickListener onMenuClickListener) {
        // Every call builds a fresh adapter, so any thumb-loading listener set on the previous one
        // is lost.
        lastOpenedAdapter = new MenuArrayAdapter(getContext(), showThumbnail, items);
        lastOpenedAdapter.setOnMenuClickListener(onMenuClickListener);
        this.setAdapter(lastOpenedAdapter);
        this.setOnItemClickListener(onItemClickListener);
    }

    public void setItemWidth(int x) {
        // Zero or negative gives one full-width column; a positive width fixes the column size and
        // fits as many columns as the view allows.
        if(x <= 0) {
            setColumnWidth(0); // auto
            setNumColumns(1);
        }
        else {
            setColumnWidth(DIM.px(x));
            setNumColumns(GridView.AUTO_FIT);
        }
    }

    public void setSpacing(int x) {
        int spacingPx = DIM.px(x);
        setHorizontalSpacing(spacingPx);
        setVerticalSpacing(spacingPx);
    }

    // Thumb loading

    public void setOnThumbLoadingListener(LastOpenedItem.OnThumbLoadingListener listener) {
        // Attaches only to the current adapter, so call this again after each setItems.
        this.lastOpenedAdapter.setOnThumbLoadingListener(listener);
    }
}
