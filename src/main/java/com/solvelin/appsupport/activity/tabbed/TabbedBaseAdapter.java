/*
 * The one operation the tabbed activity needs from any adapter that shows its tabs.
 */
package com.solvelin.appsupport.activity.tabbed;

public interface TabbedBaseAdapter<T> {
	void notifyDataSetChanged();
}
