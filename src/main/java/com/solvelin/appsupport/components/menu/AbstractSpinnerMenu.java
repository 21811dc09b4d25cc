package com.solvelin.appsupport.components.menu;

import java.util.ArrayList;

/**
 * A radio group shown as a sub-menu: each added value is a CheckMenu, exactly one is checked.
 * Formerly SpinnerMenu.
 */
public class AbstractSpinnerMenu<T> extends SubMenu {

	public interface OnItemSelectedListener<T> {
		void onItemSelected(int index, T value);
	}

	ArrayList<CheckMenu> items = new ArrayList<>();
	ArrayList<T> values = new ArrayList<>();
	T selectedValue;
	int selectedIndex = -1;
	OnItemSelectedListener<T> onItemSelectedListener;

	public AbstractSpinnerMenu(String dbName, String label, int iconRes, T initialValue) {
		super(label, iconRes);
		this.dbName = dbName;
		this.selectedValue = initialValue;
	}

	public AbstractSpinnerMenu<T> add(String itemDbName, String itemLabel, T value, int itemIconRes) {
		final int index = items.size();
		boolean selected = value.equals(selectedValue);
		if (selected)
			selectedIndex = index;
		CheckMenu item = new CheckMenu(itemDbName, itemLabel, itemIconRes, selected, menuItem -> {
			select(index, true);
			return true;
		});
		items.add(item);
		values.add(value);
		add(item);
		return this;
	}

	public AbstractSpinnerMenu<T> setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
		return this;
	}

	/**
	 * Checks the item at index without notifying the listener.
	 */
	public void selectRadioButton(int index) {
		select(index, false);
	}

	void select(int index, boolean notify) {
		selectedIndex = index;
		selectedValue = values.get(index);
		// a radio item cannot be unchecked: the clicked one stays checked, its siblings are unchecked
		for (int i = 0; i < items.size(); i++)
			items.get(i).setChecked(i == index);
		if (notify && onItemSelectedListener != null)
			onItemSelectedListener.onItemSelected(index, selectedValue);
	}

	@Override
	protected String getDbValue() {
		return selectedIndex < 0 ? "" : items.get(selectedIndex).dbName;
	}

	@Override
	protected void setDbValue(String value) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).dbName.equals(value))
				select(i, true);
	}

	@Override
	protected boolean hasDbSubItems() {
		return false;
	}
}
