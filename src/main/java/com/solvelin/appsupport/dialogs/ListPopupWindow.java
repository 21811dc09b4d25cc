/*
 * A focusable popup of fixed height holding a single-choice ListView, which getNewContentView
 * creates during construction. A subclass overriding that method supplies other content, and
 * listView then stays null unless the subclass sets it itself.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

public class ListPopupWindow extends PopupWindow {

	ListView listView;

	public ListPopupWindow(Context ctx) {
		super(ctx, null, R.attr.listPopupWindowStyle);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(DIM.px(ctx, 230));
		setFocusable(true);
		View contentView = getNewContentView(ctx);
		setContentView(contentView);
	}

	protected View getNewContentView(Context ctx) {
		listView = new ListView(ctx);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return listView;
	}

	public ListView getListView() {
		return listView;
	}

	public void resetList() {
		if (listView != null) {
			listView.clearChoices();
			scrollToTop();
		}
	}

	public void scrollToTop() {
		// Posted to the list's message queue, so it runs after work already queued there, such as
		// the relayout following clearChoices.
		listView.post(() -> {
			if (listView != null)
				listView.setSelectionFromTop(0, 0);
		});
	}

}
