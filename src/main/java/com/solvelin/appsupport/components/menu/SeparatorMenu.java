package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

/**
 * A separator usable in menues (such as horizontal, action bar popups and vertical/side popups)
 */
public class SeparatorMenu extends ButtonMenu {

    /**
     * Has an empty label and is disabled, so it cannot be clicked.
     */
    public SeparatorMenu() {
        super("", R.drawable.separator_vertical_24px, null, null);

        isEnabled = false;
    }

}
