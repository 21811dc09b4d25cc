/*
 * In-memory MenuItem that stores ids, order, title, icon resource id, check, visibility and
 * enabled flags, intent, click listener and the sub-menu it heads. Every setter returns the item
 * for chaining. Calls with no matching field are accepted and ignored, and their getters return
 * null, 0 or false, so a Drawable icon, shortcuts, action views and providers are never kept.
 */
package com.solvelin.appsupport.components.menu.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * In-memory MenuItem of a BaseSubMenu; it holds the icon as a resource id.
 */
public class BaseMenuItem implements MenuItem {

	/**
	 * setIcon(int) fills this, but getIcon still returns null, so readers must use this field.
	 */
	public int iconRes;
	public MenuItem.OnMenuItemClickListener menuItemClickListener;
	CharSequence title;
	/**
	 * BaseSubMenu sets this on its header item; a non-null value makes hasSubMenu return true.
	 */
	BaseSubMenu subMenu;
	/**
	 * New items start visible and enabled, unchecked and not checkable.
	 */
	boolean checkable, checked, visible = true, enabled = true;
	int itemId, groupId, order;
	Intent intent;

	public BaseMenuItem(int groupId, int itemId, int order, CharSequence title) {
		this.groupId = groupId;
		this.itemId = itemId;
		this.order = order;
		this.title = title;
	}

	@Override public int getItemId() { return itemId; }
	@Override public int getGroupId() { return groupId; }
	@Override public int getOrder() { return order; }
	@Override public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
	/**
	 * The resource-id overload leaves the title unchanged.
	 */
	@Override public MenuItem setTitle(int title) { return this; }
	@Override public CharSequence getTitle() { return title; }
	@Override public MenuItem setTitleCondensed(CharSequence title) { return this; }
	/**
	 * Falls back to the full title because no condensed title is stored.
	 */
	@Override public CharSequence getTitleCondensed() { return title; }
	@Override public MenuItem setIcon(Drawable icon) { return this; }
	@Override public MenuItem setIcon(int iconRes) { this.iconRes = iconRes; return this; }
	/**
	 * Always null, even after setIcon(int); read iconRes instead.
	 */
	@Override public Drawable getIcon() { return null; }
	@Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
	@Override public Intent getIntent() { return intent; }
	@Override public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
	@Override public MenuItem setNumericShortcut(char numericChar) { return this; }
	@Override public char getNumericShortcut() { return 0; }
	@Override public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
	@Override public char getAlphabeticShortcut() { return 0; }
	@Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
	@Override public boolean isCheckable() { return checkable; }
	/**
	 * Sets checked regardless of checkable and does nothing to sibling items.
	 */
	@Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
	@Override public boolean isChecked() { return checked; }
	@Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
	@Override public boolean isVisible() { return visible; }
	@Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
	@Override public boolean isEnabled() { return enabled; }
	@Override public boolean hasSubMenu() { return subMenu != null; }
	@Override public SubMenu getSubMenu() { return subMenu; }
	/**
	 * Only stored; nothing in this class or in BaseSubMenu calls the listener.
	 */
	@Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) { this.menuItemClickListener = menuItemClickListener; return this; }
	@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	/**
	 * Show-as-action flags are dropped.
	 */
	@Override public void setShowAsAction(int actionEnum) { }
	@Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
	@Override public MenuItem setActionView(View view) { return this; }
	@Override public MenuItem setActionView(int resId) { return this; }
	@Override public View getActionView() { return null; }
	@Override public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
	@Override public ActionProvider getActionProvider() { return null; }
	/**
	 * No action view exists, so expanding and collapsing both report false.
	 */
	@Override public boolean expandActionView() { return false; }
	@Override public boolean collapseActionView() { return false; }
	@Override public boolean isActionViewExpanded() { return false; }
	@Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
