package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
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

/**
 * Toolbar that lays out a MenuBuilder to fit its own width: submenus are inlined while they fit,
 * and the overflow goes into a trailing More submenu.
 */
public class MenuToolbar extends Toolbar {
	
	// ------------------------------------------------------------------
	// ------------------- Constructors/members ---------------------
	// ------------------------------------------------------------------
	
	public MenuToolbar(Context context) {
		super(context);
	}
	
	public MenuToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public int backIconRes = R.drawable.baseline_close_24;
	public MenuItemCompat.OnActionExpandListener onActionExpandListener;
	Runnable onViewCreatedListener;
	public Runnable onMenuShownListener;
	
	// ------------------------------------------------------------------
	// ------------------------ Menu builder --------------------------
	// ------------------------------------------------------------------
	
	// n>m>1>i
	//
	// n = displayed items
	// m = more items
	// 1 = 1 menu item to collapse m
	// i = incoming items
	public static void collapseMenu(MenuBuilder mb) {
		int menuSize = mb.size();
		// Only positions 0..maxItems-2 stay on the bar; the last slot is kept for More. Example:
		// maxItems 5 and 8 items gives minPosition 4, so items from index 4 on are moved.
		int minPosition = mb.maxItems - 1;  // minimum of mb.maxItems-1 menu items, 1 menu for more
		
		// True only when there are more items than maxItems.
		if (menuSize - 1 - minPosition > 0) {
			ButtonMenu lastMenu = mb.subitems.get(menuSize - 1);
			MoreSubMenu more;
			
			// An existing More at the end is reused, so its current children stay and the moved
			// items are placed ahead of them.
			if (lastMenu instanceof MoreSubMenu)
				more = (MoreSubMenu) lastMenu;
			else {
				more = new MoreSubMenu();
				mb.add(more);
			}
			
			// The bound size()-1 leaves out More itself, which is always last. "to" keeps the
			// moved items in their original order inside More.
			for (int to = 0, i = minPosition; i < mb.size() - 1; to++) {
				ButtonMenu btm = mb.get(i);
				if (btm == more)
					throw new Error("Invalid state: Can not move More menu into itself");
				// Hidden items stay in place on the bar and take no visible slot.
				if (!btm.isVisible) {
					i++;
					to--;  // nothing was inserted into More
					continue;
				}
				
				mb.remove(i);
				more.add(to, btm);
				// keep i where it was
			}
		}
	}
	
	
	protected static void expandMenu(MenuBuilder mb) {
		
		// Each pass inlines one level, so a submenu that becomes top-level is expanded on the next
		// pass. The loop ends when a pass changes nothing.
		while (extractSubMenus(mb))
			; // expand only 1 level deep at a time
		
		// Collapsing after expanding puts whatever still does not fit into More.
		collapseMenu(mb);
		mb.updateAfterItemsToggledVisibility();
		
	}
	
	// after changing menu return true - means to run again to expand all sub menus
	protected static boolean extractSubMenus(MenuBuilder mb) {
		boolean gestureDetected = false;
		
		int bmSize = mb.size();
		
		// The loop stops as soon as the bar is over capacity. bmSize is read again after every
		// step because inlining changes the size.
		for (int i = 0; i < mb.maxItems && i < bmSize && bmSize <= mb.maxItems; i++, bmSize = mb.size()) {
			
			ButtonMenu bm = mb.get(i);
			
			if (!(bm instanceof SubMenu))
				continue;
			
			SubMenu sm = (SubMenu) bm;
			
			if (!sm.expandable)
				continue;
			
			int smSize = sm.size();
			// The submenu's own slot is freed, so it needs one less extra slot than it has
			// children.
			int extraSpaceNeeded = smSize - 1;
			// This is checked before the submenu is removed. Example: maxItems 8, size 4, a 3-item
			// submenu needing 2 separators gives 4+2+2=8, so it fits.
			int extraSeparatorNeeded = canAddSeparator(mb, i) && !mb.isSeparator(i + 1) ? 2 : 1;  // 2 if separators will be needed on both sides
			
			if (smSize <= 0 || bmSize + extraSpaceNeeded + extraSeparatorNeeded > mb.maxItems)
				continue;
			
			// split menu items
			mb.remove(i);
			
			// add separator before
			if (addSeparator(mb, i))
				i++;
			
			// insert MenuButtons in parent
			for (int j = 0; j < smSize; j++, i++) {
				
				// Numbered icons are given only to spinner choices that have no icon. From the
				// seventh choice on, the submenu's own icon is used.
				ButtonMenu bb = sm.get(j);
				// make items show number from 1..n
				if (sm instanceof AbstractSpinnerMenu && bb instanceof CheckMenu && bb.iconRes == 0) {
					CheckMenu cm = (CheckMenu) bb;
					
					if (j == 0)
						cm.setIcon(R.drawable.baseline_counter_1_24);
					else if (j == 1)
						cm.setIcon(R.drawable.baseline_counter_2_24);
					else if (j == 2)
						cm.setIcon(R.drawable.baseline_counter_3_24);
					else if (j == 3)
						cm.setIcon(R.drawable.baseline_counter_4_24);
					else if (j == 4)
						cm.setIcon(R.drawable.baseline_counter_5_24);
					else if (j == 5)
						cm.setIcon(R.drawable.baseline_counter_6_24);
					else
						cm.setIcon(sm.iconRes);
				}
				
				mb.add(i, bb);
			}
			
			// add separator after
			if (addSeparator(mb, i))
				i++;
			
			// After the loop, i points past the inserted items and the trailing separator, so the
			// outer i++ moves on to the next original item.
			bmSize = mb.size();
			gestureDetected = true;
		}
		
		return gestureDetected;
	}
	
	// checks if possible to add the separator without breaking anything
	protected static boolean canAddSeparator(MenuBuilder mb, int position) {
		// Separators are never first, never at or after the end, and never next to another
		// separator.
		return position > 0 && position < mb.size() &&
				!mb.isSeparator(position) && !mb.isSeparator(position - 1);
	}
	
	protected static boolean addSeparator(MenuBuilder mb, int position) {
		if (canAddSeparator(mb, position)) {
			mb.add(position, new SeparatorMenu());
			return true;
		}
		return false;
	}
	
	
	// --------------------------------------------------------
	// ------------------- Populate Menu ----------------------
	// --------------------------------------------------------
	
	public void showMenu(Context context, MenuBuilder mb, boolean menuFullWidth, View.OnClickListener onBackClickListener) {
		showMenu(context, mb, menuFullWidth, true, onBackClickListener);
	}
	
	public void showMenu(Context context, MenuBuilder mb, boolean menuFullWidth, boolean autoExpand, View.OnClickListener onBackClickListener) {
		setBackIcon(onBackClickListener);
		
		int w = getWidth();
		// With a width of 0, maxItems would be 0, so the call is reported and skipped.
		if (w == 0) {
			A.sendNonFatalException(new Error("skipped showMenu because w=" + w));
			D.wc("skipped showMenu because w=" + w);
			return;
		}
		
		// Example: a 360dp-wide toolbar gives 7 slots, or 6 with a navigation icon. The result can
		// be 0 or less on narrow widths.
		mb.maxItems = w / DIM.px(context, 48.0F);  // 48dp => button ideal size
		if (getNavigationIcon() != null)
			mb.maxItems--;  // don't use the last space if the menu has the navigation icon
		
		if (autoExpand)
			if (mb.maxItems > 0)
				expandMenu(mb);
			else
				D.e("Warning: menu not expanded because mb.maxItems=" + mb.maxItems);
		if (menuFullWidth)
			AH.setWidth(this, LayoutParams.WRAP_CONTENT);  // mb.maxItems was set, now let the toolbar wrap its content
		
		showMenu(context, mb);
	}
	
	public void showMenu(Context context, MenuBuilder menuBuilder) {
		Menu menu = this.getMenu();
		// The menu is rebuilt from scratch, and onViewCreatedListener runs after every rebuild.
		menu.clear();
		menuBuilder.addToMenu(context, menu, this);
		
		if (onViewCreatedListener != null) {
			onViewCreatedListener.run();
		}
	}
	
	RelativeLayout holder;
	MenuBuilderGetter menuBuilderGetter;
	boolean wrapInCenter;
	int lastHolderWidth = -1;
	boolean reset;
	protected View.OnClickListener onBackClickListener;
	
	public void showMenuAsync(MenuBuilderGetter menuBuilderGetter, RelativeLayout holder, boolean wrapInCenter, boolean reset, View.OnClickListener onBackClickListener, Runnable onMenuShownListener) {
		if (holder == null)  // no way show without a parent
			throw new Error("invalid holder=" + holder);
		
		this.menuBuilderGetter = menuBuilderGetter;
		this.lastHolderWidth = -1;
		this.holder = holder;
		this.wrapInCenter = wrapInCenter;
		this.reset = reset;
		this.onBackClickListener = onBackClickListener;
		this.onMenuShownListener = onMenuShownListener;
		
		D.w("getWidth()=" + getWidth());
		D.w("getHeight()=" + getHeight());
		// Without a size, the menu cannot be measured; onSizeChanged carries on once the view has
		// one.
		if (getWidth() != 0 && getHeight() != 0)
			showMenuAsyncAfterSizeChanged();
		
		// else => will be called after the size is changed in onSizeChanged()
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// This runs on size changes while a holder is set, so the menu is laid out again for the
		// new width. With wrapInCenter the toolbar's own wrapping changes its size, so it rebuilds
		// only when the holder's width changed.
		if (this.holder != null && (!wrapInCenter || this.holder.getWidth() != lastHolderWidth))
			showMenuAsyncAfterSizeChanged();
	}
	
	public void showMenuAsyncAfterSizeChanged() {
		D.w();
		
		if (this.holder == null)
			throw new Error("invalid holder=" + this.holder);
		this.lastHolderWidth = this.holder.getWidth();
		
		if (wrapInCenter)
			this.holder.setGravity(Gravity.CENTER_HORIZONTAL);
		
		if (reset)
			this.holder.removeAllViews();
		if (getParent() != this.holder)
			this.holder.addView(this, 0);
		AH.setWidth(this, RelativeLayout.LayoutParams.FILL_PARENT);
		
		
		// wrapInCenter is passed as menuFullWidth, so a centered toolbar is shrunk to its content
		// after maxItems is set.
		showMenuAsync(this.menuBuilderGetter, this.wrapInCenter, this.onBackClickListener);
	}
	
	public void showMenuAsync(final MenuBuilderGetter menuBuilderGetter, final boolean menuFullWidth, final View.OnClickListener onBackClickListener) {
		// post so the view is resized first and the menu can use its width
		post(new Runnable() {
			@Override
			public void run() {
				showMenu(getContext(), menuBuilderGetter.getMenuBuilder(), menuFullWidth, onBackClickListener);
				
				// one-shot callback after the menu was updated
				if (onMenuShownListener != null) {
					// The field is cleared before the call, so the listener fires once, and a
					// listener registered from inside it is kept.
					Runnable oml = onMenuShownListener;
					onMenuShownListener = null;
					oml.run();
				}
			}
		});
	}
	
	public interface MenuBuilderGetter {
		MenuBuilder getMenuBuilder();  // must always return a proper working MenuBuilder
	}
	
	
	public void setActionBackIconVisibility(boolean visible) {
		// visible shows the back arrow. Otherwise backIconRes is shown only when a back listener
		// is set, and no icon at all when none is.
		if (!visible && onBackClickListener == null)
			setNavigationIcon(null);
		else if (!visible)
			setNavigationIcon(backIconRes);
		else
			setNavigationIcon(R.drawable.baseline_arrow_back_24);
	}
	
	BaseActivity activity;
	
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
	
	public void setOnViewCreatedListener(Runnable listener) {
		this.onViewCreatedListener = listener;
	}
	
	
	// -----------------------------------------------------------------
	// ------------------- MenuButton listeners ------------------------
	// -----------------------------------------------------------------
	
	
	// -------------------- OnClickListener ---------------------------
	
	
	public View.OnClickListener getOnBackClickListener() {
		return onBackClickListener;
	}
	
	public void setOnBackClickListener(View.OnClickListener ls) {
		this.onBackClickListener = ls;
	}
	
	public void setBackIcon(View.OnClickListener onBackClickListener) {
		this.onBackClickListener = onBackClickListener;
		
		setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A pending action expansion takes priority: the first tap collapses it and clears
				// it, and a later tap goes to the back listener.
				if (onActionExpandListener != null) {
					onActionExpandListener.onMenuItemActionCollapse(null);
					MenuToolbar.this.onActionExpandListener = null;
				}
				else
					MenuToolbar.this.onBackClickListener.onClick(v);
			}
		});
		setActionBackIconVisibility(false);  // not the arrow; the back icon only if a back listener is set
	}
	
	
	public void setOnMenuShownListener(Runnable listener) {
		this.onMenuShownListener = listener;
	}
	
	
	public void setMultilineSubtitle(CharSequence subtitle) {
		super.setSubtitle(subtitle);
		
		try {
			// This reads Toolbar's private field by reflection. Any failure is only printed, and
			// the subtitle then stays as super set it.
			TextView subtitleTextView = (TextView) RH.getField(Toolbar.class, this, "mSubtitleTextView");
			subtitleTextView.setSingleLine(false);
			AH.setHeight(this, LayoutParams.WRAP_CONTENT);
			
			int p = DIM.px(16.0F);
			subtitleTextView.setPadding(0, p, 0, p);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
}
