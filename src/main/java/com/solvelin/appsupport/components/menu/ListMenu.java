/*
 * A menu button that opens a popup list under its toolbar item and keeps the chosen string as its
 * stored value. A ListMenuListener supplies the adapter, maps values to positions and receives
 * clicks and selection changes. ListMenu itself holds only selectedValue and the current popup.
 * Preset saving and loading use getDbValue and setDbValue, where null and the empty string stand
 * for each other.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.solvelin.appsupport.dialogs.ListPopupWindow;

public class ListMenu extends ButtonMenu {
	protected ListMenuListener listMenuListener;
	public String selectedValue;
	View anchorView;
	boolean hasDivider;
	ListPopupWindow listPopupWindow;

	public ListMenu(String dbName, String title, int iconRes_, String selectedValue, boolean hasDivider, ListMenuListener listMenuListener, OnMenuItemCreatedListener onMenuItemCreatedListener_) {
		super(title, iconRes_, null, onMenuItemCreatedListener_);
		this.dbName = dbName;
		this.selectedValue = selectedValue;
		this.hasDivider = hasDivider;
		this.listMenuListener = listMenuListener;

	}

	@Override
	public void onAddedToSubMenu(Context context, ExtMenuToolbar toolbar, int topMenuItemId_, Menu subMenu) {
		super.onAddedToSubMenu(context, toolbar, topMenuItemId_, subMenu);
		// Without a listener, no click handler is installed and tapping the item opens nothing.
		if(listMenuListener != null)
			menuItem.setOnMenuItemClickListener(item -> {
				listMenuListener.onBeforeListShown();
				// A new popup is built on every tap, so the adapter and the checked row reflect
				// the current state.
				listPopupWindow = newListPopupWindow(context);

				if(!hasDivider)
					listPopupWindow.getListView().setDividerHeight(0);

				ArrayAdapter<?> arrayAdapter = listMenuListener.getAdapter(listPopupWindow);
				listPopupWindow.getListView().setAdapter(arrayAdapter);
				// The position comes from the listener's getPosition, and that row is scrolled to
				// and checked.
				int index = getIndex(selectedValue);
				scrollToItem(index);
				setChecked(index);
				listPopupWindow.getListView().setOnItemClickListener((parent_, view_, position_, id_) -> listMenuListener.onItemClick(parent_, view_, position_, id_));

				// The popup is anchored to the view of the top-level toolbar item; an id of 0 or a
				// view missing from the toolbar throws.
				if(topMenuItemId_ == 0)
					throw new IllegalArgumentException("topMenuItemId_=" + topMenuItemId_);

				anchorView = toolbar.findViewById(topMenuItemId_);
				if(anchorView == null)
					throw new IllegalArgumentException("anchorView=" + anchorView);
				listPopupWindow.showAsDropDown(anchorView);
				// Returning false does not consume the click.
				return false;
			});

	}
	protected ListPopupWindow newListPopupWindow(Context context) {
		return new ListPopupWindow(context);
	}
	public int getIndex(String value) {
		return listMenuListener.getPosition(value);
	}
	private void scrollToItem(int index_) {
		listPopupWindow.getListView().setSelection(index_);
	}
	public void setChecked(int index_) {
		listPopupWindow.getListView().setItemChecked(index_, true);
	}

	@Override
	protected String getDbValue() {
		// A null selection is stored as an empty string, because saveOptions in PresetsSubMenu
		// throws on a null value.
		return selectedValue != null ? selectedValue : "";
	}
	@Override
	protected void setDbValue(String value) {
		// Reverses getDbValue, so an empty string loads back as null; the listener is notified
		// through setValue.
		setValue(value.isEmpty() ? null : value);
	}

	public void setValue(String value) { // for string lists
		this.selectedValue = value;
		listMenuListener.onItemSelected(value);
	}
	public interface ListMenuListener
	{
		void onBeforeListShown();
		ArrayAdapter<?> getAdapter(ListPopupWindow listPopupWindow);
		String getItem(int position);
		int getPosition(String value); // for string lists
		void onItemSelected(String value); // for string lists
		void onItemClick(AdapterView<?> parent, View view_, int position_, long id_);
	}
}
