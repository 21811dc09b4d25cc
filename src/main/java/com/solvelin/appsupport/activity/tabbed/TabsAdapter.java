/*
 * Keeps a TabLayout strip matching a list of items: notifyDataSetChanged trims or appends strip
 * tabs to match the item count, then rewrites each tab's text, icon and selection. Taps reach the
 * OnSelectListener through tabsOnClickOnly unless dontRunOnTabClicked is set. Programmatic
 * selections, additions and removals set that flag around the TabLayout call and clear it
 * afterwards, so they do not call back into the activity. The strip's visibility follows
 * hideSingleTab, and the activity is asked to update its title on each refresh.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.google.android.material.tabs.TabLayout;
import com.zalvotec.debug.D;

import java.util.List;

public class TabsAdapter<T extends ThumbItem> implements TabbedBaseAdapter<T> {

	public interface OnSelectListener {
		public void onSelect(int position);
	}

	public TabLayout tabLayout;
	protected List<? extends T> items;
	/**
	 * While true, tabsOnClickOnly skips the listener; set and cleared around programmatic tab
	 * changes.
	 */
	public boolean dontRunOnTabClicked;

	protected boolean hasIcons;
	protected OnSelectListener onSelectFunc;
	BaseActivity activity;
	protected boolean hideSingleTab;

	public TabsAdapter(TabLayout tabLayout, List<T> list, boolean hideSingleTab, TabbedBaseActivity activity, TabsAdapter.OnSelectListener onSelect) {
		items = list;
		hasIcons = true;
		onSelectFunc = onSelect;
		this.activity = activity;
		this.tabLayout = tabLayout;
		this.hideSingleTab = hideSingleTab;
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index = getTabIndex(TabsAdapter.this.tabLayout, tab);

				tabsOnClickOnly(index);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	/**
	 * Finds the tab by identity and throws an Error if it is not in the layout.
	 */
	public static int getTabIndex(TabLayout tabLayout, TabLayout.Tab reference) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab == reference)
				return i;
		}
		throw new Error("tab not found");
	}

	public void dontRunOnTabClicked() {
		dontRunOnTabClicked = true;
	}


	@Override
	public void notifyDataSetChanged() {
		int itemsSize = items.size();
		int tabsSize = tabLayout.getTabCount();

		// visibility
		int boundaryCount = hideSingleTab ? 1 : 0; // for hiding single tab
		if (itemsSize > boundaryCount)
			tabLayout.setVisibility(View.VISIBLE);
		else
			tabLayout.setVisibility(View.GONE);
		activity.updateTitle();

		// remove redundrant tabs
		if (itemsSize < tabsSize) {
			// Removes tabs from the end backwards so earlier indices stay valid: with 3 items and
			// 5 tabs, index 4 and then index 3 are removed.
			for (int i = tabsSize - 1; i >= itemsSize; i--)
				tabsRemove(i);
		}
		// add missing tabs
		if (tabsSize < itemsSize) {
			for (int i = tabsSize; i < itemsSize; i++)
				tabsAdd(items.get(i));
		}

		// update tabs
		for (int i = 0; i < items.size(); i++) {
			// After the counts match, item i drives tab i.
			ThumbItem item = items.get(i);
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setText(shrinkName(items.get(i).name));
			if (hasIcons) {
				// A Drawable is used as is, an Integer is resolved through ATR.getResource, and
				// anything else clears the icon; if resolving fails, the error icon is shown.
				Object icon = item.getIcon(activity);

				if (icon instanceof Drawable) {
					Drawable dr = (Drawable) icon;
					tab.setIcon(dr);
				} else if (icon instanceof Integer) {
					try {
						Integer iconResId = (Integer) icon;
						tab.setIcon(ATR.getResource(activity, iconResId));
					} catch (Throwable e) {
						D.w("ERROR setting icon for item=" + item + ", item.iconAttrId=" + AH.getResourceInfo(activity, item.iconResId));
						e.printStackTrace();
						tab.setIcon(R.drawable.baseline_error_24);
					}
				} else
					tab.setIcon(null);
			}
			// Plain setSelected does not raise the flag, so a selected item here also reaches the
			// OnSelectListener.
			if (item.selected) {
				setSelected(i);
			}
		}
	}

	public void runOnTabClicked() {
		dontRunOnTabClicked = false;
	}

	public void setSelected(int position) {
		tabLayout.getTabAt(position).select();
	}

	/**
	 * Selects without notifying the listener.
	 */
	public void setSelectedOnly(int position) {
		dontRunOnTabClicked();
		setSelected(position);
		runOnTabClicked();
	}

	protected String shrinkName(String name) {
		return AH.shrink(name, 20);
	}

	public void tabsAdd(ThumbItem item) {
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(shrinkName(item.name));
		// The tag is the count before adding, which is the new tab's index.
		tab.setTag(tabLayout.getTabCount());

		boolean do_selection = false;
		// TabLayout selects the first tab added to an empty strip, so the flag keeps that
		// automatic selection from reaching the listener.
		if (tabLayout.getTabCount() == 0)
			do_selection = true;
		if (do_selection)
			dontRunOnTabClicked(); // this is necessary because addTab() may trigger onTabSelected() which may not be desired

		tabLayout.addTab(tab);

		if (do_selection)
			runOnTabClicked();
	}

	public void tabsOnClickOnly(int position) {
		if (!dontRunOnTabClicked) { // for tabs refresh
			if (onSelectFunc != null)
				onSelectFunc.onSelect(position);
		} else {
			D.i("skipped: tabsOnClickOnly");
		}
	}

	public void tabsRemove(int position) {
		// An out-of-range position removes nothing, but the tags are still renumbered.
		boolean isValidItem = position > -1 && position < tabLayout.getTabCount();
		if (isValidItem) {
			dontRunOnTabClicked();

			// removal errors are only logged
			try {
				tabLayout.removeTabAt(position);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			runOnTabClicked();
		}
		// Renumbers every tag to its current index after the shift.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			tab.setTag(i);
		}
	}
}
