/*
 * Menu item with an on/off state kept in checked and mirrored onto a checkable MenuItem, with its
 * icon switched between an on and an off resource. A click toggles the state, refreshes the icon,
 * optionally shows a message and then calls the caller's listener; setDbValue takes the same path
 * from a stored "true"/"false" string. Before the item is built, the setters only update fields,
 * and addToSubMenu and onAddedToSubMenu apply them later.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;

public class CheckMenu extends ButtonMenu
{

	boolean checked;
	int iconOnRes;
	int iconOffRes;
	boolean showNotification;

	/**
	 * Uses dbName as the label too.
	 */
	public CheckMenu(String dbName, int iconRes, boolean initialValue, MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		this(dbName, dbName, iconRes, initialValue, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	public CheckMenu(String dbName, String label, int iconRes, boolean initialValue, MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		this(dbName, label, iconRes, iconRes, initialValue, onMenuItemClickListener, onMenuItemCreatedListener);
	}


	public CheckMenu(String dbName, String label, int iconRes, boolean initialValue, final MenuItem.OnMenuItemClickListener onMenuItemClickListener)
	{
		this(dbName, label, iconRes, iconRes, initialValue, onMenuItemClickListener, null);
	}

	public CheckMenu(String dbName, String label, int iconOnRes, int iconOffRes, boolean initialValue, MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		this(dbName, label, iconOnRes, iconOffRes, initialValue, false, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	public CheckMenu(String dbName, String label, int iconOnRes, int iconOffRes, boolean initialValue, boolean showNotification, MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		// The base iconRes starts as the icon for the initial state; for example, initialValue
		// false gives iconOffRes.
		super(label, initialValue ? iconOnRes : iconOffRes, onMenuItemClickListener, onMenuItemCreatedListener);
		this.dbName = dbName;
		this.label = label;
		this.iconOnRes = iconOnRes;
		this.iconOffRes = iconOffRes;
		this.checked = initialValue;
		this.showNotification = showNotification;
	}

	@Override
	protected String getDbValue()
	{
		return String.valueOf(checked);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true", ignoring case, so any other value,
	 * including null, unchecks. The listener is then called as if the item had been clicked.
	 */
	@Override
	protected void setDbValue(String value)
	{
		setChecked(Boolean.parseBoolean(value));
		onChanged();
	}

	/**
	 * Passes menuItem, which is null when the item has not been added yet.
	 */
	private void onChanged()
	{
		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(menuItem);
	}

	@Override
	public void addToSubMenu(Context context, BuilderExtMenu subMenu, Menu mainMenu, ExtMenuToolbar toolbar, int nextMenuItemLabel, Menu topMenuItem)
	{
		// This step makes the item checkable and applies the stored state. The icon set here is
		// replaced by updateIcon in onAddedToSubMenu.
		addMenuItem(context, topMenuItem, 0);
		menuItem.setCheckable(true);
		menuItem.setChecked(checked);
	}

	@Override
	public void onAddedToSubMenu(final Context context, ExtMenuToolbar toolbar, final int nextMenuItemLabel, final Menu topMenuItem)
	{
		super.onAddedToSubMenu(context, toolbar, nextMenuItemLabel, topMenuItem);
		updateIcon(context);
	}

	/**
	 * Replaces the base behavior: the caller's listener is not attached directly but is called
	 * from this wrapper after the state flips. The new state comes from the MenuItem, not the
	 * field. With showNotification on and a label of "Grid", the message is "Grid " followed by
	 * the enabled or disabled string. Returns true, consuming the click.
	 */
	@Override
	protected void setOnMenuItemClickListener(final Context context, final int nextMenuItemLabel)
	{
		menuItem.setOnMenuItemClickListener(
			new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem i)
				{
					setChecked(context, !i.isChecked());
					if (showNotification)
						AH.showMessage(CheckMenu.this.toolbar, label + " " + context.getString(checked ? R.string.t_enabled : R.string.t_disabled), true);
					onChanged();
					return true;
				}
			});
	}

	@Deprecated // use setChecked
	public void setChecked(Context context, boolean checked)
	{
		this.checked = checked;
		if (menuItem != null)
		{
			menuItem.setChecked(checked);
			updateIcon(context);
		}
	}

	/**
	 * Uses one resource for both states, so the icon no longer changes with checked, apart from
	 * the selected variant in updateIcon.
	 */
	public void setIcon(int iconOnRes)
	{
		this.iconRes = iconOnRes;
		this.iconOnRes = iconOnRes;
		this.iconOffRes = iconOnRes;
		updateIcon(context);
	}

	/**
	 * Does nothing until both menuItem and context exist, and a non-positive iconOnRes clears the
	 * icon. When checked and topMenuItemId equals uniqueId, which holds for items added by
	 * BuilderExtMenu, it uses the selected drawable from DH. Otherwise it uses the plain on or off
	 * resource.
	 */
	protected void updateIcon(Context context)
	{
		if (menuItem == null || context == null)
			return;
		if (iconOnRes > 0)
			if (checked)
				if (topMenuItemId == uniqueId)
					menuItem.setIcon(DH.getSelectedDrawable(context, iconOnRes));
				else
					menuItem.setIcon(iconOnRes);
			else
				menuItem.setIcon(iconOffRes);
		else
			menuItem.setIcon(null);
	}

	public boolean getChecked()
	{
		return checked;
	}

	/**
	 * Same as the deprecated overload, but uses the context stored by onBeforeAddToSubMenu, so the
	 * icon refreshes only after that has run.
	 */
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		if (menuItem != null)
		{
			menuItem.setChecked(checked);
			updateIcon(context);
		}
	}

	public void setShowNotification(boolean showNotification)
	{
		this.showNotification = showNotification;
	}

	/**
	 * Reads the live item when present, which can differ from getChecked if the MenuItem was
	 * changed directly.
	 */
	public boolean isChecked()
	{
		if (menuItem != null)
			return menuItem.isChecked();
		else
			return checked;
	}

}
