package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;

/**
 * Builder for a menu whose top-level entries are ButtonMenu items placed directly into an Android
 * Menu.
 */
public class BuilderExtMenu extends SubMenu
{
	public ExtMenuToolbar toolbar;
	public boolean isApplyingPreset;
	public int maxItems;

	public BuilderExtMenu()
	{
		super(null, 0);
	}

	@Override
	public BuilderExtMenu add(ButtonMenu item)
	{
		super.add(item);
		return this;
	}

	public BuilderExtMenu addToMenu(Context context, Menu mainMenu, ExtMenuToolbar toolbar)
	{
		this.toolbar = toolbar;

		// subitems may be null here, which adds nothing. Each button gets its own uniqueId as
		// topMenuItemId, and mainMenu serves as both parent and target menu.
		if (subitems != null)
			for (ButtonMenu button : subitems)
			{
				// Order matters: onBefore stores context and toolbar before the item is built, and
				// onAdded needs the menuItem that addToSubMenu creates.
				button.onBeforeAddToSubMenu(context, toolbar, button.uniqueId, mainMenu);
				button.addToSubMenu(context, this, mainMenu, toolbar, button.uniqueId, mainMenu);
				button.onAddedToSubMenu(context, toolbar, button.uniqueId, mainMenu);
			}
		return this;
	}

	/// Updates visibility of separators after calling items.setVisible()
	public void updateAfterItemsToggledVisibility()
	{
		// Requires subitems to be non-null.
		int topLevelItemsCount = subitems.size();
		for (int i = 0; i < topLevelItemsCount; i++)
		{
			ButtonMenu item = subitems.get(i);
			if (item instanceof SeparatorMenu)
			{
				ButtonMenu prev = getLastVisibleItemBefore(i);
				ButtonMenu next = getNextVisibleItemAfter(i);
				// A leading separator stays visible because prev is null. Separators are processed
				// in order, so once one is hidden the next one looks past it. Example: [A, sep1,
				// sep2, B] hides sep1 and shows sep2.
				boolean isVisible = !(prev instanceof SeparatorMenu)   // hide consecutive separators
					&& next != null     // hide separator as last item
					&& !(next instanceof SeparatorMenu)   // let the later separator decide
					;
				item.setVisible(isVisible);
			}
		}
	}

	protected ButtonMenu getLastVisibleItemBefore(int index)
	{
		for (int i = index - 1; i >= 0; i--)
		{
			ButtonMenu it = subitems.get(i);
			if (it.isVisible)
				return it;
		}
		return null;
	}

	protected ButtonMenu getNextVisibleItemAfter(int index)
	{
		for (int i = index + 1; i < subitems.size(); i++)
		{
			ButtonMenu it = subitems.get(i);
			if (it.isVisible)
				return it;
		}
		return null;
	}

}
