/*
 * Wraps one Android MenuItem, keeping its label, icon, visibility, enabled flag and listeners in
 * fields so they can be set before the item exists and applied once it does. Adding runs in a
 * fixed order: onBeforeAddToSubMenu stores the context, toolbar, top item id and parent menu;
 * addToSubMenu builds the MenuItem with the instance's unique id and sets its icon;
 * onAddedToSubMenu copies the stored visibility and enabled state onto it and attaches the
 * listeners. Subclasses override those steps, the icon setters and the db value hooks to add
 * checkable, color or action-view behavior.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class ButtonMenu
{

	public static final int AUTO_TINT = 0;
	/**
	 * Shared counter for item ids. Each constructor call takes the current value and increments
	 * it, so the first instance gets 1, the next 2, and so on.
	 */
	protected static int UNIQUE_ID = 1;
	public interface OnMenuItemCreatedListener
	{
		void onMenuItemCreated(MenuItem menuItem, View actionView);
	}

	public int labelRes;
	public String label;
	protected int iconRes;
	protected boolean isVisible = true;
	protected boolean isEnabled = true;
	protected MenuItem menuItem;
	protected View actionView; // if it's action menu
	boolean expanded = false;
	String dbName;

	protected int uniqueId;

	protected MenuItem.OnMenuItemClickListener onMenuItemClickListener;
	protected OnMenuItemCreatedListener onMenuItemCreatedListener;
	/**
	 * Zero equals AUTO_TINT, so an unset tint falls back to the attribute from getTintAttr, and an
	 * explicit tint of 0 cannot be requested.
	 */
	protected int tint; // color; AUTO_TINT -> use attribute tint

	protected ExtMenuToolbar toolbar;
	/**
	 * Compared with uniqueId by subclasses. BuilderExtMenu.addToMenu passes each button's own
	 * uniqueId here.
	 */
	protected int topMenuItemId;
	protected Context context;
	protected Menu parent;

	public ButtonMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener)
	{
		this(label, iconRes, onMenuItemClickListener, null);
	}

	public ButtonMenu(String label, int iconRes,
		MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		this(0, label, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);
	}

	public ButtonMenu(int labelRes, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener)
	{
		this(labelRes, iconRes, onMenuItemClickListener, null);
	}

	public ButtonMenu(int labelRes, int iconRes,
		MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		this(labelRes, null, iconRes, onMenuItemClickListener, onMenuItemCreatedListener);

	}

	/**
	 * All public constructors end here. Each instance draws the next UNIQUE_ID value, and a
	 * non-null label takes precedence over labelRes in getLabel and buildMenuItem.
	 */
	private ButtonMenu(int labelRes, String label, int iconRes,
		MenuItem.OnMenuItemClickListener onMenuItemClickListener,
		OnMenuItemCreatedListener onMenuItemCreatedListener)
	{
		this.uniqueId = UNIQUE_ID++;
		this.labelRes = labelRes;
		this.label = label;
		this.iconRes = iconRes;

		this.onMenuItemClickListener = onMenuItemClickListener;
		this.onMenuItemCreatedListener = onMenuItemCreatedListener;
	}

	public View getView()
	{
		return null;
	}

	/**
	 * Returns null when iconRes is zero or negative. A tint other than AUTO_TINT is applied as a
	 * color; otherwise the icon is tinted from the theme attribute attrTint.
	 */
	static public Drawable getMenuItemIcon(Context context, int iconRes, int tint, int attrTint)
	{
		Drawable icon = null;
		if (iconRes > 0)
		{
			if (tint != AUTO_TINT)
				icon = DH.getTintedDrawable(context, iconRes, tint);
			else
				icon = DH.getAttrTintedDrawable(context, iconRes, attrTint);
		}
		return icon;
	}

	protected int getTintAttr()
	{
		return R.attr.drawableTintMenuDropdown;
	}

	/**
	 * The default adds a single item straight into topMenuItem, which BuilderExtMenu sets to the
	 * main menu. The other arguments are there for subclasses.
	 */
	public void addToSubMenu(Context context, BuilderExtMenu subMenu, Menu mainMenu, ExtMenuToolbar toolbar, int nextMenuItemLabel, Menu topMenuItem)
	{
		addMenuItem(context, topMenuItem, iconRes);
	}

	public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener onMenuItemClickListener)
	{
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	/**
	 * Must run before addToSubMenu and onAddedToSubMenu, because later steps and click handlers
	 * read the stored context, toolbar and ids. A null context is rejected with an Error rather
	 * than stored.
	 */
	public void onBeforeAddToSubMenu(Context context, ExtMenuToolbar toolbar, int topMenuItemId, Menu parent)
	{
		if (context == null)
			throw new Error("Invalid context=" + context);
		this.context = context;
		this.toolbar = toolbar;
		this.topMenuItemId = topMenuItemId;
		this.parent = parent;
	}

	/**
	 * Requires menuItem from addToSubMenu; calling this first throws a NullPointerException. It
	 * reapplies flags changed through setVisible or setEnabled before the item existed, then
	 * attaches the click listener. It reports actionView, which stays null unless
	 * setMenuActionView ran.
	 */
	public void onAddedToSubMenu(final Context context, ExtMenuToolbar toolbar, final int nextMenuItemLabel, final Menu topMenuItem)
	{
		menuItem.setVisible(isVisible);
		menuItem.setEnabled(isEnabled);
		setOnMenuItemClickListener(context, nextMenuItemLabel);
		if (onMenuItemCreatedListener != null)
			onMenuItemCreatedListener.onMenuItemCreated(menuItem, actionView);
	}

	/**
	 * The base version attaches the caller's listener unchanged and does nothing when it is null.
	 * Subclasses replace this to wrap the click.
	 */
	protected void setOnMenuItemClickListener(final Context context, final int nextMenuItemLabel)
	{
		if (onMenuItemClickListener != null)
			menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
	}

	/**
	 * Falls back from the literal label to the stored context, then to the application, so it
	 * works before onBeforeAddToSubMenu has stored a context.
	 */
	public String getLabel()
	{
		if (label != null)
			return label;
		if (context != null)
			return context.getString(labelRes);
		return BaseApplication.app.getString(labelRes);
	}

	/// Called from addToSubMenu()
	protected void addMenuItem(Context context, Menu topMenuItem, int iconRes)
	{
		menuItem = buildMenuItem(topMenuItem);
		// Every item is forced to show as an action in the bar rather than in the overflow. The
		// icon then comes from the iconRes field.
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		setMenuItemIcon(context);
	}

	protected Drawable getMenuItemIcon(Context context)
	{
		return getMenuItemIcon(context, iconRes, tint, getTintAttr());
	}

	/**
	 * The base version sets the raw resource without tint. getMenuItemIcon(Context) is the tinted
	 * alternative available to subclasses.
	 */
	protected void setMenuItemIcon(Context context)
	{
		setMenuItemIcon(iconRes);
	}

	protected void setMenuItemIcon(Drawable icon)
	{
		if (icon != null)
			menuItem.setIcon(icon);
	}

	/**
	 * A zero resource leaves the current icon unchanged.
	 */
	protected void setMenuItemIcon(int icon_res)
	{
		if (icon_res != 0)
			menuItem.setIcon(icon_res);
	}

	/**
	 * Uses uniqueId as the item id, with no group and no explicit order. The title is the literal
	 * label when present, otherwise labelRes.
	 */
	protected MenuItem buildMenuItem(Menu topMenuItem)
	{
		if (label != null)
			return topMenuItem.add(Menu.NONE, uniqueId, Menu.NONE, label);   // SubMenu.add
		else
			return topMenuItem.add(Menu.NONE, uniqueId, Menu.NONE, labelRes);   // SubMenu.add
	}

	public String getLabel(Context c)
	{
		if (label != null)
			return label;
		return c.getString(labelRes);
	}

	/**
	 * Inflates layout_res with no parent and wires it up as this item's action view.
	 */
	protected void setMenuActionView(Context context, final BuilderExtMenu xmenu, final Menu topMenuItem, final MenuItem menuItem, int layout_res)
	{
		setMenuActionView(xmenu, menuItem, LayoutInflater.from(context).inflate(layout_res, null));
	}

	/**
	 * The expand callback hides every sibling item in xmenu, adds actionView to the toolbar and
	 * shows the back icon. Collapse restores each sibling to its stored isVisible and removes the
	 * view. Every sibling needs a built menuItem. actionView is read when the callbacks run, so
	 * assigning it at the end of this method is enough.
	 */
	protected void setMenuActionView(final BuilderExtMenu xmenu, final MenuItem menuItem, View action_view)
	{
		onActionExpandListener = new MenuItemCompat.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				D.w();
				for (ButtonMenu button : xmenu.subitems)
					button.menuItem.setVisible(false);
				xmenu.toolbar.addView(actionView); // Add the custom view to the action bar
				xmenu.toolbar.setActionBackIconVisibility(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				D.w();
				for (ButtonMenu button : xmenu.subitems)
					button.menuItem.setVisible(button.isVisible);
				xmenu.toolbar.removeView(actionView);
				xmenu.toolbar.setActionBackIconVisibility(false);
				return true;
			}
		};
		// A click marks the item expanded and runs the expand step at once. It then stores the
		// listener in the toolbar's onActionExpandListener field.
		this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				D.i("item=" + item);
				expanded = true;
				onActionExpandListener.onMenuItemActionExpand(ButtonMenu.this.menuItem);
				xmenu.toolbar.onActionExpandListener = onActionExpandListener;
				return true;
			}
		});
		// The inflated layout must contain R.id.menu_action_text, which shows the title of the
		// menuItem argument.
		TextView tv_label = action_view.findViewById(R.id.menu_action_text);
		tv_label.setText(menuItem.getTitle());

		this.actionView = action_view;
	}

	MenuItemCompat.OnActionExpandListener onActionExpandListener;

	ArrayList<? extends ButtonMenu> getDbSubItems()
	{
		return null;
	}

	/**
	 * Stores the flag for later reapplication and updates the live item if one exists. Separators
	 * are not recomputed here; BuilderExtMenu.updateAfterItemsToggledVisibility does that.
	 */
	public ButtonMenu setVisible(boolean isVisible)
	{
		this.isVisible = isVisible;
		if (menuItem != null)
			menuItem.setVisible(isVisible);
		return this;
	}

	public void setActivity(Context context)
	{
		this.context = context;
	}

	public ButtonMenu setEnabled(boolean enabled)
	{
		isEnabled = enabled;
		if (menuItem != null)
			menuItem.setEnabled(enabled);
		return this;
	}

	protected MenuItem getMenuItem()
	{
		return menuItem;
	}

	/**
	 * The stored context must be a BaseActivity, or the cast throws.
	 */
	void showMessage(String msg)
	{
		BaseActivity a = (BaseActivity) getContext();
		a.showMessage(msg, true);
	}

	protected Context getContext()
	{
		return context;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "{" +
			"label='" + getLabel() + '\'' +
			'}';
	}

	protected boolean hasDbSubItems()
	{
		return false;
	}

	/**
	 * The default db hooks have no value to read and nothing to store. CheckMenu and ColorMenu
	 * override both.
	 */
	protected String getDbValue()
	{
		return null;
	}

	protected void setDbValue(String value)
	{
	}


}
