/*
 * A menu entry that holds child ButtonMenu items in subitems and places them in an Android
 * sub-menu under its own item. addToSubMenu picks one of two paths by SDK level. Below 26 it adds
 * a plain item whose click copies the children into a new BaseSubMenu and shows it through
 * ColorPickerView. From 26 on it creates a real android.view.SubMenu and fills it through
 * updateSubMenuItem, which calls each child's onBeforeAddToSubMenu, addToSubMenu and
 * onAddedToSubMenu in that order. The add, remove and clear methods change only subitems, so a
 * sub-menu already built shows their effect only after updateSubMenuItem runs again.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class SubMenu extends ButtonMenu {

	/**
	 * Stored by addToSubMenu and handed to every child in updateSubMenuItem.
	 */
	BuilderExtMenu mb;
	Menu menu;
	/**
	 * Set by addToSubMenu on SDK 26 and later, or replaced by a fresh BaseSubMenu on each click
	 * below 26.
	 */
	android.view.SubMenu subMenu;
	public boolean expandable = true;

	
	public SubMenu(String label, int icon) {
        super(label, icon, null, null);
	}

	public SubMenu(int labelRes, int iconRes) {
        super(labelRes, iconRes, null, null);
	}

	@Override
    public void addToSubMenu(final Context context, BuilderExtMenu mb, Menu menu, ExtMenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
        this.mb = mb;
        this.menu = menu;

        // special handling for lower versions
        if (Build.VERSION.SDK_INT < 26) {
            addMenuItem(context, subMenu, iconRes);
            onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    D.i();

                    // Below SDK 26 the copy is rebuilt on every click, so it reflects the
                    // children's state at that moment.
                    SubMenu.this.subMenu = new BaseSubMenu();
                    copyMenu(SubMenu.this, SubMenu.this.subMenu);

                    ColorPickerView.showPopupMenuOverPopupMenuCompat(context, (BaseSubMenu) SubMenu.this.subMenu);

                    // Returns false, leaving the click not consumed by this listener.
                    return false;
                }

            };

            return;
        }

		// The item is created with SHOW_AS_ACTION_ALWAYS, and menuItem then points at the
		// sub-menu's own item.
		this.subMenu = addSubMenuToSubMenu(context, subMenu);
		menuItem = this.subMenu.getItem();

		// The disabled title row is added only when the parent is a plain Menu; inside another
		// sub-menu no title row is added.
		updateSubMenuItem(!(subMenu instanceof android.view.SubMenu));
	}

    /**
     * Recursively copies the subitems of src_menu into dest_menu
     */
    private static void copyMenu(SubMenu src_menu, android.view.SubMenu dest_menu) {

        // Nested SubMenus recurse into a new Android sub-menu; CheckMenus get a box mark in front
        // of the label, so a checked "Grid" shows as "☑ Grid"; every other item shares the
        // source's click listener.
        for (int resId = 0; resId < src_menu.size(); ++resId) {

            ButtonMenu src_sub_menu = src_menu.subitems.get(resId);

            if (src_sub_menu instanceof SubMenu) {
                SubMenu src_subMenu_cast = (SubMenu) src_sub_menu;

                android.view.SubMenu dest_sub_menu = dest_menu.addSubMenu(src_sub_menu.getLabel());
                dest_sub_menu.setIcon(src_sub_menu.iconRes);

                copyMenu(src_subMenu_cast, dest_sub_menu);
            } else if (src_sub_menu instanceof CheckMenu) {
                final CheckMenu src_checkMenu_cast = (CheckMenu) src_sub_menu;

                String label = src_sub_menu.getLabel();
                String checkStr = src_checkMenu_cast.checked ? "☑" : "☐";
                label = checkStr + " " + label;

                MenuItem mi = dest_menu.add(label);
                mi.setIcon(src_sub_menu.iconRes);

                mi.setCheckable(true);
                mi.setChecked(src_checkMenu_cast.checked);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Toggles the source CheckMenu, then runs its own listener with the copied
                        // item; returning true consumes the click.
                        src_checkMenu_cast.setChecked(!src_checkMenu_cast.isChecked());
                        src_sub_menu.onMenuItemClickListener.onMenuItemClick(item);
                        return true;
                    }
                });
            } else {
                MenuItem mi = dest_menu.add(src_sub_menu.getLabel());
                mi.setIcon(src_sub_menu.iconRes);

                mi.setOnMenuItemClickListener(src_sub_menu.onMenuItemClickListener);
            }
        }
    }


    /**
	 * This is a stupid but working way of updating the menu itself anytime we change its subitems
	 * */
	public void updateSubMenuItem(boolean add_label) {
		
		// Clearing first keeps repeated calls from adding the children twice.
		subMenu.clear();
		MenuItem mi;


		if (add_label) {
			// Calls the base class's buildMenuItem rather than this class's override, which would
			// create a nested sub-menu; the row is disabled so it acts as a title.
			mi = super.buildMenuItem(subMenu);
            mi.setEnabled(false);
		}

		if (subitems != null) {
			for (int resId = 0; resId < subitems.size(); ++resId) {
				ButtonMenu mb2 = subitems.get(resId);

				// For each child, in list order: the before hook, the add itself, then the after
				// hook.
				mb2.onBeforeAddToSubMenu(context, toolbar, topMenuItemId, subMenu);
				mb2.addToSubMenu(context, mb, menu, toolbar, topMenuItemId, subMenu);
				mb2.onAddedToSubMenu(context, toolbar, topMenuItemId, subMenu);
			}
		}
	}

    public SubMenu  clear() {
        subitems.clear();

        return this;
    }

    public SubMenu add(ButtonMenu subitem) {
        subitems.add(subitem);

        return this;
    }

    public SubMenu add(int index, ButtonMenu subitem) {
        subitems.add(index, subitem);

        return this;
    }

    public int      size() {
        return subitems.size();
    }

    public ButtonMenu get(int idx) {
        return subitems.get(idx);
    }

    public ButtonMenu remove(int idx) {
        return subitems.remove(idx);
    }

    public boolean remove(ButtonMenu btn) {
        return subitems.remove(btn);
    }

    /**
     * Out-of-range indexes such as -1 or size() give false instead of throwing.
     */
    public boolean isSeparator(int idx) {
        if (idx < 0 || idx >= subitems.size())
            return false;

        return subitems.get(idx) instanceof SeparatorMenu;
    }

    public android.view.SubMenu addSubMenuToSubMenu(Context activity, Menu menu) {
		MenuItem mi = buildMenuItem(menu);

		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The icon is set only for a positive resource id.
		if (iconRes > 0)
			mi.setIcon(iconRes);

		return mi.getSubMenu();
    }

    @Override
    protected MenuItem buildMenuItem(Menu menu) {
        // Uses the label text when set, otherwise labelRes, with uniqueId as the item id.
        android.view.SubMenu sub = label != null
                ? menu.addSubMenu(0, uniqueId, 0, label)
                : menu.addSubMenu(0, uniqueId, 0, labelRes);

        return sub.getItem();
	}

    @Override
    ArrayList<ButtonMenu> getDbSubItems() {
		return subitems;
	}

    @Override
    protected boolean hasDbSubItems() {
		return true;
	}

	@Override
	public ButtonMenu setVisible(boolean value) {
		super.setVisible(value);

		// Each child gets the same visibility; nested SubMenus pass it further down through this
		// same override.
		for (ButtonMenu menu : subitems)
			menu.setVisible(value);

		return this;
	}
	
	protected Drawable getSuperMenuItemIcon(Context context, int resId) {
		return ButtonMenu.getMenuItemIcon(context, resId, tint, getTintAttr());
	}
	
	protected Drawable getMenuItemIcon(Context context, int resId) {
		// Ids of 0 or below give no icon; otherwise the icon is tinted with tint and getTintAttr.
		if (resId > 0)
			return getSuperMenuItemIcon(context, resId);
		return null;
	}

	/**
	 * Children in display order, read by updateSubMenuItem, copyMenu and getDbSubItems.
	 */
	public ArrayList<ButtonMenu> subitems = new ArrayList<>();

}
