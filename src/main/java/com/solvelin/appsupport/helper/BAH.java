/*
 * Creates a hidden, scrollable, centered TabLayout for a tabbed activity and attaches it to the
 * top app bar. In landscape the tabs go inside the toolbar. Otherwise they are appended as the
 * last child of the AppBarLayout, below its existing children. The caller gets the layout back and
 * must make it visible itself.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseTaskActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class BAH
{
	public static TabLayout insertTabLayout(@NonNull TabbedBaseTaskActivity activity)
	{
		ViewGroup topToolbarContainer = activity.findViewById(R.id.top_container);
		// instanceof is false for null too, so a missing top_container also ends in this Error.
		if (!(topToolbarContainer instanceof AppBarLayout))
		{
			String msg = "Not AppBarLayout: topToolbarContainer=" + topToolbarContainer;
			throw new Error(msg);
		}

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		TabLayout tabsLayout = new TabLayout(activity);
		tabsLayout.setId(R.id.tabsLayout);
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Height wraps content unless the activity asks for its own toolbar height, and that
		// height then applies in both orientations.
		if (activity.useCustomLandscapeToolbarHeight())
			height = activity.getToolbarHeightPx();
		if (AH.isLandscapeOrientation(activity))
			toolbar.addView(tabsLayout, FrameLayout.LayoutParams.MATCH_PARENT, height);
		else
			topToolbarContainer.addView(tabsLayout, topToolbarContainer.getChildCount(),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		tabsLayout.setVisibility(View.GONE);
		tabsLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		tabsLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabsLayout.setInlineLabel(true);
		tabsLayout.setBackgroundColor(Color.TRANSPARENT);
		return tabsLayout;
	}
}
