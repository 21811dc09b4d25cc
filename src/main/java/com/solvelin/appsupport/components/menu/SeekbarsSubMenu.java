/*
 * A toolbar menu entry that groups several SeekbarMenu items into one popup. Clicking it calls
 * show, which first asks the optional OnBeforeShownListener and then opens a SeekbarsPopupWindow
 * with every item in subitems, anchored below the toolbar view topMenuItemId. The add methods fill
 * that list, and getDbSubItems returns the same list to the base class.
 */
package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;
import android.widget.PopupWindow;

import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

/**
 * SubMenu containing a list of SeekbarMenu
 */
public class SeekbarsSubMenu extends ButtonMenu {

    public interface OnBeforeShownListener {
        boolean onBeforeShown();
    }

    public ArrayList<SeekbarMenu> subitems = new ArrayList<>();
    OnBeforeShownListener onBeforeShownListener;

    public SeekbarsSubMenu(String label, int icon, OnBeforeShownListener onBeforeShownListener) {
        super(label, icon, null, null);
        this.onBeforeShownListener = onBeforeShownListener;

        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                show();
                return true;
            }
        };
    }

    public SeekbarsSubMenu(String label, int icon) {
        this(label, icon, null);
    }


    public void show() {

        if (context == null)
            throw new Error("Invalid context=" + context);

        // A listener returning false cancels the popup; without a listener the popup always opens.
        if (onBeforeShownListener != null && !onBeforeShownListener.onBeforeShown())
            return;

        PopupWindow popupWindow = new SeekbarsPopupWindow(context, subitems);
        popupWindow.showAsDropDown(toolbar.findViewById(topMenuItemId));
    }

    public SeekbarsSubMenu add(SeekbarMenu item) {
        subitems.add(item);

        return this;
    }

    public SeekbarsSubMenu add(int index, SeekbarMenu item) {
        subitems.add(index, item);

        return this;
    }

    @Override
    ArrayList<SeekbarMenu> getDbSubItems() {
        return subitems;
    }

    @Override
    protected boolean hasDbSubItems() {
        return true;
    }
}
