/*
 * Builds a focusable popup that stacks the views of the given menu items in a vertical list. The
 * size is fixed before any view is added: each SeekbarMenu flagged big counts 84 height units and
 * every other item counts 55, all converted by DIM.px.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public class SeekbarsPopupWindow extends PopupWindow
{
    LinearLayout content;

    public SeekbarsPopupWindow(Context context, ArrayList<? extends ButtonMenu> buttonMenus)
    {
        super(context, null, R.attr.listPopupWindowStyle);

        int heightUnpx = 0, contentWidthUnpx = 284;

        // For example, one big seek bar plus two ordinary items gives 84 + 55 + 55 = 194 units.
        for(ButtonMenu bm : buttonMenus)
            heightUnpx += (bm instanceof SeekbarMenu && ((SeekbarMenu)bm).big) ? 84 : 55;

        setWidth(DIM.px(context, contentWidthUnpx + 8));
        setHeight(DIM.px(context, heightUnpx));
        setFocusable(true);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, 0);

        for(ButtonMenu menu: buttonMenus) {
            menu.setActivity(context);
            View view = menu.getView();
            // A view can have only one parent, so it is detached from any earlier container before
            // being added here.
            ViewParent vparent = view.getParent();
            if(vparent != null)
                ((ViewGroup)vparent).removeView(view);
            view.setPadding(DIM.px(context, 8.0F), 0, 0, 0);
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        setContentView(content);
    }
}
