/*
 * Overflow sub-menu, with a fixed title and icon, that collapseMenu fills.
 */
package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

public class MoreSubMenu extends SubMenu {
	public MoreSubMenu() {
		super(R.string.t_Options, R.drawable.more_vert_24px);
	}
}
