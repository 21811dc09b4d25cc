/*
 * Fits a MenuBuilder's items into the toolbar's width and fills the toolbar's Menu from it.
 * expandMenu divides the width by a 48dp slot to get mb.maxItems. It then flattens sub-menus into
 * the top level while they still fit, with separators around them. Finally, collapseMenu moves the
 * visible items that do not fit into a trailing MoreSubMenu, and showMenu clears the Menu and lets
 * the MenuBuilder add its items. The async variants post this work to the view.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

public class ToolbarMenu extends Toolbar {

	ContentBaseActivity<?,?,?,?> activity;

	/**
	 * While non-null, the next navigation click calls its onMenuItemActionCollapse(null) and then
	 * clears it, so that click closes the expanded view instead of running the back listener.
	 */
	public MenuItemCompat.OnActionExpandListener onActionExpandListener;

	public ToolbarMenu(Context context) {
		super(context);
	}

	public ToolbarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolbarMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * With dark set, the toolbar is built on the action bar context, uses the light AppCompat
	 * popup overlay and takes the theme's shade300 background.
	 */
	public ToolbarMenu(ContentBaseActivity<?, ?, ?, ?> activity, boolean dark) {
		super(dark ? activity.getActionbarContext() : activity);
		this.activity = activity;
		if (dark) {
			setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
			setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.shade300));
		}
	}

	/**
	 * The back icon is set before measuring because expandMenu gives up one slot when a navigation
	 * icon is present. The wrap width is applied only after expandMenu, so maxItems is counted
	 * from the unwrapped width.
	 */
	public static void showMenu(ContentBaseActivity<?,?,?,?> activity, ToolbarMenu tm, MenuBuilder mb, Runnable onViewCreatedListener, boolean wrapMenu, OnClickListener onBackClickListener) {
		tm.setBackIcon(onBackClickListener);

		expandMenu(activity, tm, mb);

		if (wrapMenu)
			AH.setWidth(tm, LayoutParams.WRAP_CONTENT);

		showMenu(activity, tm, tm.getMenu(), mb, onViewCreatedListener);

	}

	public static void expandMenu(ContentBaseActivity<?,?,?,?> activity, ToolbarMenu tm, MenuBuilder mb) {
		// For example, a 480px toolbar with a 96px slot gives maxItems 5, or 4 once the navigation
		// icon takes its slot.
		int itemW = AH.px(activity, 48.0F);
		mb.maxItems = tm.getWidth() / itemW;

		if(tm.getNavigationIcon() != null)
			mb.maxItems --; // subtract home/up item from toolbar

		if(mb.maxItems > 0)
			expandMenu(mb);
		else
			D.e("Error: menu not expanded because mb.maxItems=" + mb.maxItems); // this can happen for example if wrapInCenter=true because the tm.getWidth() = wrap_content
	}

	public static void showMenu(ContentBaseActivity<?,?,?,?> activity, ToolbarMenu menuToolbar, Menu menu, MenuBuilder mb, Runnable onViewCreatedListener) {
		// Clearing first lets the same toolbar be shown again without its items being added twice.
		menu.clear();
		mb.addToMenu(activity, menu, menuToolbar);

		if (onViewCreatedListener != null)
			onViewCreatedListener.run();
	}

	/**
	 * A flattening pass can bring nested sub-menus up to the top level, so passes repeat until one
	 * expands nothing. The overflow collapse runs only after that, once the top level has its
	 * final size.
	 */
	protected static void expandMenu(MenuBuilder mb) {
		while (extractSubMenus(mb));
		collapseMenu(mb);
		mb.updateAfterItemsToggledVisibility();
	}
	public static void collapseMenu(MenuBuilder mb) { // group removed elements into the More sub-menu
		// Keeps maxItems - 1 items in place and leaves the last slot for More. With maxItems 4 and
		// 6 items, analysedPos is 3 and itemsToMoveCount is 3, so More is appended and the items
		// at 3, 4 and 5 move into it. When itemsToMoveCount is 1, the items exactly fill maxItems
		// and nothing moves.
		int count = mb.size();
		final int analysedPos = mb.maxItems - 1;
		int itemsToMoveCount = count - analysedPos;
		if(itemsToMoveCount > 1) { // if item count greater than maxItems

			// 1) find/add more sub-menu
			ButtonMenu lastMnu = mb.subitems.get(count - 1);
			MoreSubMenu moreSubMnu;
			if(lastMnu instanceof MoreSubMenu)
				moreSubMnu = (MoreSubMenu) lastMnu;
			else {
				moreSubMnu = new MoreSubMenu();
				mb.add(moreSubMnu);
			}

			// 2) move items before more menu into it
			int movedPos = 0;
			// A removed item lets the next one slide into pos, so pos advances only past hidden
			// items, which stay at the top level ahead of More. movedPos keeps the moved items in
			// their order at the front of More.
			for(int pos=analysedPos; pos < mb.size() - 1; ) { // cannot use variables count and mb.size() because they change with mb.remove ... also exclude the last menu and the value here refers to moreSubMnu index
				ButtonMenu mib = mb.get(pos);
				if(mib == moreSubMnu)
					throw new Error("Invalid state: Can not move More menu into itself");
				if ( ! mib.isVisible) { // dont move hidden menuItems
					pos ++;
					continue;
				}
				mb.remove(pos);
				moreSubMnu.add(movedPos ++, mib);
			}
		}
	}

	/** @return true if it expanded a sub-menu */
	protected static boolean extractSubMenus(MenuBuilder mb) {
		boolean expanded = false;
		int count = mb.size();
		// Flattening is tried only while the whole top level already fits in maxItems, and count
		// is reread each step because flattening changes the size.
		for (int i = 0; i < mb.maxItems && i < count && count <= mb.maxItems; i++, count = mb.size()) {
			ButtonMenu mnu = mb.get(i);

			if (mnu instanceof SubMenu) {
				SubMenu sub = (SubMenu) mnu;
				int sc = sub.size();
				int sepCount = 1;
				if (canAddSeparator(mb, i) && ! mb.isSeparator(i + 1)) // check for separator after sub-menu
					sepCount++;
				// The sum is the top-level size once the sub-menu is replaced by its sc items and
				// separators. Example: maxItems 6, three items, and a two-item sub-menu at index 1
				// with no separators near it give sepCount 2 and 3 + 2 - 1 + 2 = 6. The result is
				// item, separator, a, b, separator, item. Empty sub-menus are never flattened.
				if (sc > 0 && (count + sc -1 + sepCount <= mb.maxItems)) {
					mb.remove(i); // remove top menu

					// skip the separator inserted at position i
					if (addSeparator(mb, i))
						i++;

					for (int j = 0; j < sc; j++) {
						ButtonMenu item = sub.get(j);

						// change low-level spinner icons
						if(sub instanceof SpinnerMenu && item instanceof CheckMenu && item.iconRes == 0) {
							CheckMenu boolMnu = (CheckMenu) item;
							if (j == 0)
								boolMnu.setIcon(R.drawable.ic_no_1_black_24dp);
							else if (j == 1)
								boolMnu.setIcon(R.drawable.ic_no_2_black_24dp);
							else if (j == 2)
								boolMnu.setIcon(R.drawable.ic_no_3_black_24dp);
							else if (j == 3)
								boolMnu.setIcon(R.drawable.ic_no_4_black_24dp);
							else if (j == 4)
								boolMnu.setIcon(R.drawable.ic_no_5_black_24dp);
							else if (j == 5)
								boolMnu.setIcon(R.drawable.ic_no_6_black_24dp);
							else
								boolMnu.setIcon(sub.iconRes); // general icon
						}
						mb.add(i++, item); // put low-level menu at parent menu pos
					}

					// add separator after sub menu if there is none
					if (addSeparator(mb, i))
						i++;

					count = mb.size();
					expanded = true;

				}
			}
		}
		return expanded;
	}

	/**
	 * Separators may only go between two existing items that are not separators, so they never
	 * lead, trail or come in pairs.
	 */
	protected static boolean canAddSeparator(MenuBuilder mb, int i) {
		return i > 0 && i < mb.size() && ! mb.isSeparator(i) && ! mb.isSeparator(i - 1);
	}

	protected static boolean addSeparator(MenuBuilder mb, int i) {
		if (canAddSeparator(mb, i)) {
			mb.add(i, new SeparatorMenu());
			return true;
		}
		return false;
	}

	/**
	 * Passing null removes the navigation icon. The click handler reads mOnBackClickListener at
	 * click time, so the latest listener is used.
	 */
	public void setBackIcon(final OnClickListener onBackClickListener/*useNullToRemoveBackIcon*/) {
		mOnBackClickListener = onBackClickListener;
		setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onActionExpandListener != null) {
					// collapse the expanded action view instead of going back
					onActionExpandListener.onMenuItemActionCollapse(null);
					onActionExpandListener = null;
				} else
					mOnBackClickListener.onClick(v); // when back app is requested
			}
		});
		if (onBackClickListener != null)
			setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		else
			setNavigationIcon(null);
	}

	protected OnClickListener mOnBackClickListener;
	/**
	 * Because showMenu is posted, it runs after the toolbar has been put at index 0 of holder with
	 * MATCH_PARENT width. Without reset, holder's other children stay after it.
	 */
	public void showMenuAsync(MenuBuilder mb, RelativeLayout holder, boolean wrapInCenter, boolean reset, OnClickListener onBackClickListener) {
		showMenuAsync(mb, wrapInCenter, null, onBackClickListener);

		if (wrapInCenter) // center in container
			holder.setGravity(Gravity.CENTER_HORIZONTAL);

		if (reset)
			holder.removeAllViews();
		holder.addView(this, 0);
		AH.setWidth(this, LayoutParams.MATCH_PARENT);
	}

	public void showMenuAsync(final MenuBuilder mb, final boolean wrapMenu, final Runnable onViewCreatedListener, final OnClickListener onBackClickListener) {
		post(new Runnable() {
			@Override public void run() {
				showMenu(activity, ToolbarMenu.this, mb, onViewCreatedListener, wrapMenu, onBackClickListener);
			}
		});
	}

	/**
	 * The back arrow is hidden only when flag is false and no back listener is set.
	 */
	public void setActionBackIconVisibility(boolean flag) {
		if ( ! flag && mOnBackClickListener == null)
			setNavigationIcon(null);
		else
			setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	}
}
