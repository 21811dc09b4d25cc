/*
 * In-memory SubMenu that keeps its items in a list in insertion order and does not sort by the
 * order argument. Each instance owns a header BaseMenuItem that points back at it. addSubMenu
 * appends a new child's header to this list, so the child is reached through that item's
 * getSubMenu, and the header setters change that item. Group-wide settings, shortcuts, intent
 * options and actions do nothing.
 */
package com.solvelin.appsupport.components.menu.base;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * In-memory SubMenu: an ordered list of BaseMenuItem. A nested sub-menu is appended to its parent
 * as its header item, whose getSubMenu() returns it.
 */
public class BaseSubMenu implements SubMenu {

	final ArrayList<BaseMenuItem> items = new ArrayList<>();
	/**
	 * Created in the constructor with ids 0 and the given title; for a nested menu, addSubMenu
	 * then copies group, id and order onto it.
	 */
	final BaseMenuItem headerItem;

	public BaseSubMenu() {
		// A top-level menu has a null header title.
		this(null);
	}

	BaseSubMenu(CharSequence title) {
		headerItem = new BaseMenuItem(0, 0, 0, title);
		headerItem.subMenu = this;
	}

	@Override public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }
	/**
	 * Resource-id titles are not resolved: the item is added with a null title.
	 */
	@Override public MenuItem add(int titleRes) { return add(0, 0, 0, null); }
	@Override public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		BaseMenuItem item = new BaseMenuItem(groupId, itemId, order, title);
		items.add(item);
		return item;
	}
	@Override public MenuItem add(int groupId, int itemId, int order, int titleRes) { return add(groupId, itemId, order, null); }
	@Override public SubMenu addSubMenu(CharSequence title) { return addSubMenu(0, 0, 0, title); }
	@Override public SubMenu addSubMenu(int titleRes) { return addSubMenu(0, 0, 0, null); }
	@Override public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		BaseSubMenu subMenu = new BaseSubMenu(title);
		subMenu.headerItem.groupId = groupId;
		subMenu.headerItem.itemId = itemId;
		subMenu.headerItem.order = order;
		// This list holds the child's header item, not the child menu itself.
		items.add(subMenu.headerItem);
		return subMenu;
	}
	@Override public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { return addSubMenu(groupId, itemId, order, null); }
	@Override public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) { return 0; }
	/**
	 * Removes the first item whose id matches. With no match, findItem returns null and
	 * remove(null) leaves the list unchanged.
	 */
	@Override public void removeItem(int id) { items.remove(findItem(id)); }
	/**
	 * Removes every item of the group, including the headers of nested sub-menus.
	 */
	@Override public void removeGroup(int groupId) { items.removeIf(item -> item.groupId == groupId); }
	@Override public void clear() { items.clear(); }
	@Override public void setGroupCheckable(int group, boolean checkable, boolean exclusive) { }
	@Override public void setGroupVisible(int group, boolean visible) { }
	@Override public void setGroupEnabled(int group, boolean enabled) { }
	/**
	 * Counts hidden items too: any item, visible or not, makes this true.
	 */
	@Override public boolean hasVisibleItems() { return !items.isEmpty(); }
	/**
	 * Linear search in insertion order, so with duplicate ids the first match wins; items inside
	 * nested sub-menus are not searched.
	 */
	@Override public MenuItem findItem(int id) {
		for (BaseMenuItem item : items)
			if (item.itemId == id)
				return item;
		return null;
	}
	@Override public int size() { return items.size(); }
	/**
	 * The index is into insertion order; an index out of range throws IndexOutOfBoundsException.
	 */
	@Override public MenuItem getItem(int index) { return items.get(index); }
	@Override public void close() { }
	@Override public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }
	@Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }
	@Override public boolean performIdentifierAction(int id, int flags) { return false; }
	@Override public void setQwertyMode(boolean isQwerty) { }

	@Override public SubMenu setHeaderTitle(int titleRes) { return this; }
	@Override public SubMenu setHeaderTitle(CharSequence title) { headerItem.title = title; return this; }
	@Override public SubMenu setHeaderIcon(int iconRes) { headerItem.iconRes = iconRes; return this; }
	@Override public SubMenu setHeaderIcon(Drawable icon) { return this; }
	@Override public SubMenu setHeaderView(View view) { return this; }
	@Override public void clearHeader() { }
	@Override public SubMenu setIcon(int iconRes) { headerItem.iconRes = iconRes; return this; }
	@Override public SubMenu setIcon(Drawable icon) { return this; }
	/**
	 * Returns the header item, the same object the parent's list holds.
	 */
	@Override public MenuItem getItem() { return headerItem; }
}
