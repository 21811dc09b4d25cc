/*
 * Fits a BuilderExtMenu into the toolbar's current width and shows it in the platform Menu. The
 * two-argument showMenu clears the Menu and lets the builder fill it. The five-argument showMenu
 * first works out how many button slots fit, then can inline expandable sub-menus and move
 * overflow into a More sub-menu. The async path stores its arguments in fields and attaches the
 * toolbar to a holder. It builds once the toolbar has a size, and onSizeChanged rebuilds on later
 * resizes. Navigation clicks first close a pending action expand, otherwise they go to the back
 * listener.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class ExtMenuToolbar extends Toolbar {
	BaseActivity activity;

	/**
	 * Icon shown for the navigation button while a back listener is set; 0 shows no icon.
	 */
	public int backIconRes = R.drawable.close_24px;

	boolean wrapInCenter;
	/**
	 * -1 means no holder width is recorded yet, so the next size change always rebuilds, even with
	 * wrapInCenter.
	 */
	int lastHolderWidth = -1;
	ViewGroup holder;
	protected OnClickListener onBackClickListener;
	boolean expandMenu = true;
	boolean reset;
	public Runnable onMenuShownListener;
	Runnable onViewCreatedListener;

	public MenuItemCompat.OnActionExpandListener onActionExpandListener;

	/**
	 * Supplies a fresh builder each time the menu is rebuilt, so every resize builds from an
	 * unexpanded menu.
	 */
	MenuBuilderGetter menuBuilderGetter;

	public ExtMenuToolbar(Context context) {
		super(context);
	}

	public ExtMenuToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtMenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// moves the visible items that don't fit into maxItems into a trailing More sub-menu
	public static void collapseMenu(BuilderExtMenu menu) {
		int menuSize = menu.size();
		// One slot is kept for the More button itself.
		int remainingItemsSpace = menu.maxItems - 1;
		int moreItemsStart = menuSize - 1;
		// Example: maxItems 5 and 8 items with no More item gives 7 - 4 = 3 > 0. A More item is
		// appended at index 8, and the visible items at 4..7 move into it, leaving items 0..3 plus
		// More.
		if (moreItemsStart - remainingItemsSpace > 0) {
			MoreSubMenu moreSubMenu = null;
			ButtonMenu lastItem = menu.subitems.get(moreItemsStart);
			// An existing trailing More item is reused, and the moved items are inserted ahead of
			// its current children in their original order.
			if (lastItem instanceof MoreSubMenu)
				moreSubMenu = (MoreSubMenu) lastItem;
			else {
				moreSubMenu = new MoreSubMenu();
				menu.add(moreSubMenu);
			}

			int moreMenuIndex = 0;
			// The bound re-reads size() because each move shrinks the menu. The loop stops at the
			// More item, which stays last.
			for (int i = remainingItemsSpace; i < menu.size() - 1; i++) {
				ButtonMenu subitem = menu.get(i);
				if (subitem == moreSubMenu)
					throw new Error("Invalid state: Can not move More menu into itself");
				// Hidden items stay at the top level because they use no slot.
				if (!subitem.isVisible)
					continue;
				menu.remove(i);
				moreSubMenu.add(moreMenuIndex++, subitem);
				// Stays on the same index, since the next item has shifted into it.
				i--;
			}
		}
    }

	protected static void expandMenu(BuilderExtMenu menu) {
		while (extractSubMenus(menu)) ; // continue expanding if any extracted
		collapseMenu(menu);
		menu.updateAfterItemsToggledVisibility();
	}
	// inlines expandable sub-menus into the top level while they fit, surrounded by separators
	protected static boolean extractSubMenus(BuilderExtMenu menu) {
		boolean madeChanges = false;
		int menuSize = menu.size();
		// The loop stops once the menu holds more than maxItems items. menuSize is refreshed after
		// every step because inlining changes the size.
		for (int mit = 0; mit < menu.maxItems && mit < menuSize && menuSize <= menu.maxItems; mit++, menuSize = menu.size()) {
			ButtonMenu subitem = menu.get(mit);
			if (!(subitem instanceof SubMenu))
				continue;

			SubMenu subMenu = (SubMenu) subitem;
			if (!subMenu.expandable)
				continue;

			int subitemsCount = subMenu.size();
			// Two separators are counted when one can go before the sub-menu (mit > 0, previous
			// item not a separator) and the next item is not a separator; otherwise only one is
			// counted.
			int separatorsLength = canAddSeparator(menu, mit) && !menu.isSeparator(mit + 1) ? 2 : 1;

			// The fit test is: size minus the removed sub-menu, plus its children and separators,
			// must stay within maxItems. Example: maxItems 6, size 3, sub-menu at 1 with 2
			// children and 2 separators gives 3 + 2 - 1 + 2 = 6. It fits, giving item, separator,
			// child, child, separator, item.
			if (subitemsCount <= 0 || menuSize + subitemsCount - 1 + separatorsLength > menu.maxItems)
				continue;

			menu.remove(mit);
			if (addSeparator(menu, mit))
				mit++;

			for (int j = 0; j < subitemsCount; j++) {
				ButtonMenu b = subMenu.get(j);
				// Spinner children without their own icon get numbered counter icons for the first
				// six positions; any later child gets the spinner's icon.
				if (subMenu instanceof AbstractSpinnerMenu && b instanceof CheckMenu && b.iconRes == 0) {
					CheckMenu rb = (CheckMenu) b;
					if (j == 0)
						rb.setIcon(R.drawable.counter_1_24px);
					else if (j == 1)
						rb.setIcon(R.drawable.counter_2_24px);
					else if (j == 2)
						rb.setIcon(R.drawable.counter_3_24px);
					else if (j == 3)
						rb.setIcon(R.drawable.counter_4_24px);
					else if (j == 4)
						rb.setIcon(R.drawable.counter_5_24px);
					else if (j == 5)
						rb.setIcon(R.drawable.counter_6_24px);
					else
						rb.setIcon(subMenu.iconRes);
				}
				menu.add(mit++, b);
			}

			// canAddSeparator needs mit < size, so no separator is added when the inlined children
			// end the menu.
			if (addSeparator(menu, mit))
				mit++;

			menu.size();
			madeChanges = true;
		}
		return madeChanges;
	}
	protected static boolean canAddSeparator(BuilderExtMenu menu, int mit) {
		// A separator is allowed only between two items and never next to another separator.
		return mit > 0 && mit < menu.size() && !menu.isSeparator(mit) && !menu.isSeparator(mit - 1);
	}
	protected static boolean addSeparator(BuilderExtMenu menu, int mit) {
		if (canAddSeparator(menu, mit)) {
			menu.add(mit, new SeparatorMenu());
			return true;
		}
		return false;
	}

	public void showMenu(Context context, BuilderExtMenu mb, boolean wrapInParent, boolean expandMenu, OnClickListener onBackClickListener) {
		setBackIcon(onBackClickListener);
		// buttonW is the width of one button slot for 48.
		int buttonW = DIM.px(context, 48);
		int w = getWidth();
		// A width of 0 means the toolbar has not been laid out, so maxItems would be 0. Note that
		// the back icon and listener are already set before this early return.
		if(w == 0) {
			A.sendNonFatalException(new Error("skipped showMenu because w=" + w));
			D.w("skipped showMenu because w=" + w);
			return ;
		}
		// Example: a width of 1080 with buttonW 144 gives 7 slots, or 6 when a navigation icon
		// takes one.
		mb.maxItems = w / buttonW;
		if(getNavigationIcon() != null)
			mb.maxItems--;

		// The else belongs to the inner if, so nothing is logged when expandMenu is false.
		if(expandMenu)
			if(mb.maxItems > 0)
				expandMenu(mb);
			else
				D.e("Warning: menu not expanded because mb.maxItems=" + mb.maxItems);

		// The width is wrapped only after maxItems was computed from the full width.
		if(wrapInParent)
			AH.setWidthDp(this, ViewGroup.LayoutParams.WRAP_CONTENT);
		showMenu(context, mb);
	}
	public void showMenu(Context context, BuilderExtMenu mb) {
		Menu menu = getMenu();
		// Clearing first keeps items from an earlier build from staying in the Menu.
		menu.clear();
		mb.addToMenu(context, menu, this);
		// Runs after every build, not only the first.
		if(onViewCreatedListener != null)
			onViewCreatedListener.run();
	}

	public void showMenuAsync(MenuBuilderGetter mbg, ViewGroup holder, final boolean wrapInCenter, boolean expandMenu, boolean reset, OnClickListener onBackClickListener, Runnable onMenuShownListener) {
		if(holder == null)
			throw new Error("invalid holder=" + holder);
		// These fields are reused by onSizeChanged, so the menu is rebuilt on later size
		// changes.
		menuBuilderGetter = mbg;
		lastHolderWidth = -1;
		this.holder = holder;
		this.wrapInCenter = wrapInCenter;
		this.expandMenu = expandMenu;
		this.reset = reset;
		this.onBackClickListener = onBackClickListener;
		this.onMenuShownListener = onMenuShownListener;
		// With a size already known, the build is scheduled at once. Otherwise the toolbar is
		// added at the front of the holder with height DIM.px(48), and onSizeChanged triggers the
		// build.
		if(getWidth() != 0 && getHeight() != 0) {
			showMenuAsyncAfterSizeChanged();
		}
		else {
			// the menu is shown from onSizeChanged once the toolbar gets laid out
			if(getParent() == null)
				holder.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIM.px(48)));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// holder is only set by showMenuAsync, so size changes before that call build no menu.
		// With wrapInCenter the toolbar's own wrapping changes its size, so it rebuilds only
		// when the holder's width changed.
		if(holder != null && (!wrapInCenter || holder.getWidth() != lastHolderWidth))
			showMenuAsyncAfterSizeChanged();
	}
	public void showMenuAsyncAfterSizeChanged() {
		if(holder == null)
			throw new Error("invalid holder=" + holder);
		// Recorded before building so onSizeChanged can skip the resize caused by wrapping the
		// toolbar.
		lastHolderWidth = holder.getWidth();
		if(wrapInCenter) {
			if(holder instanceof RelativeLayout)
				((RelativeLayout)holder).setGravity(Gravity.CENTER_HORIZONTAL);
			if(holder instanceof LinearLayout)
				((LinearLayout)holder).setGravity(Gravity.CENTER_HORIZONTAL);
		}
		// This also removes the toolbar itself, and the next check re-adds it at index 0.
		if(reset)
			holder.removeAllViews();
		if(getParent() == null)
			holder.addView(this, 0);
		// The width goes back to MATCH_PARENT before each build, so a width wrapped by an earlier
		// build is undone.
		AH.setWidthDp(this, ViewGroup.LayoutParams.MATCH_PARENT);

		showMenuAsync(menuBuilderGetter, wrapInCenter, expandMenu, onBackClickListener);
	}
	public void showMenuAsync(final MenuBuilderGetter mbg, final boolean wrapInParent, final boolean expandMenu, final OnClickListener onBackClickListener) {
		// The build is posted to the view's queue rather than run inline. Every argument but
		// onMenuShownListener is captured now; that listener is read when the Runnable runs.
		post(new Runnable() {
			@Override
			public void run() {
				showMenu(getContext(), mbg.getMenuBuilder(), wrapInParent, expandMenu, onBackClickListener);
				if(onMenuShownListener != null) {
					// The listener is cleared before it runs, so it fires after one build only and
					// may set a new listener from inside run().
					Runnable m = onMenuShownListener;
					onMenuShownListener = null;
					m.run();
				}
			}
		});
	}
	public interface MenuBuilderGetter {
		public BuilderExtMenu getMenuBuilder();
	}

	public void setActionBackIconVisibility(boolean homeAsUpIndicatorVisible) {
		// Without the up indicator, the close icon appears only when a back listener exists and
		// backIconRes is nonzero; in every other case the icon is cleared.
		if(!homeAsUpIndicatorVisible) {
			if(onBackClickListener != null) {
				if(backIconRes != 0) {
					setNavigationIcon(backIconRes); // default icon
				}
				else
					setNavigationIcon(null);
			}
			else
				setNavigationIcon(null);
		}
		else
			setNavigationIcon(R.drawable.arrow_back_24px);
	}
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public void setOnViewCreatedListener(Runnable onViewCreatedListener) {
		this.onViewCreatedListener = onViewCreatedListener;
	}

	public OnClickListener getOnBackClickListener() {
		return onBackClickListener;
	}
	public void setOnBackClickListener(OnClickListener onBackClickListener) {
		this.onBackClickListener = onBackClickListener;
	}
	public void setBackIcon(OnClickListener onBackClickListener) {
		this.onBackClickListener = onBackClickListener;
		setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A pending action expand is collapsed with a null item and forgotten, so the next
				// click reaches the back listener.
				if(onActionExpandListener != null) {
					onActionExpandListener.onMenuItemActionCollapse(null);
					onActionExpandListener = null;
				}
				else
					ExtMenuToolbar.this.onBackClickListener.onClick(v);
			}
		});
		// This shows backIconRes, or no icon when the listener is null.
		setActionBackIconVisibility(false);
	}

	public void setOnMenuShownListener(Runnable onMenuShownListener) {
		this.onMenuShownListener = onMenuShownListener;
	}

	// subtitle

	/**
	 * Sets the subtitle and undoes the single-line ellipsizing of the Toolbar's subtitle view.
	 */
	public void setMultilineSubtitle(CharSequence subtitle) {
		super.setSubtitle(subtitle);
		try {
			TextView mSubtitleTextView = (TextView) RH.getField(Toolbar.class, this, "mSubtitleTextView");
			mSubtitleTextView.setSingleLine(false);
			AH.setHeightDp(this, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Adds 16 of vertical padding above and below the multi-line subtitle.
			int padding = DIM.px(16);
			mSubtitleTextView.setPadding(0, padding, 0, padding);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
