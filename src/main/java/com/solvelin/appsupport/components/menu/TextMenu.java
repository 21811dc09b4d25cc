/*
 * A toolbar menu entry that opens a popup holding a text editor (LabelEdit). The editor is created
 * in the constructor, so every getter and setter forwards to it directly, with no lazy creation. A
 * click can first refresh the text from the OnOpenListener, then shows this entry in a
 * SeekbarsPopupWindow below the toolbar view topMenuItemId. getDbValue and setDbValue exchange the
 * text, with null read as "".
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.components.LabelEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

public class TextMenu extends ButtonMenu {

	public interface OnOpenListener {
		String onOpen();
	}
	public interface OnChangedListener extends LabelEdit.OnChangedListener {
	}

	public LabelEdit labelEdit;
	protected PopupWindow.OnDismissListener onPopupDismissListener;

	public TextMenu(String dbName, String label, String title, int iconRes, Activity activity, String initialValue, int initialCursorPosition, OnOpenListener onOpenListener, OnChangedListener onChangedListener) {
		this(dbName, label, title, iconRes, 0, activity, initialValue, initialCursorPosition, onOpenListener, onChangedListener);
	}

	public TextMenu(String dbName, String label, String title, int iconRes, int tint, Activity activity, String initialValue, int initialCursorPosition, OnOpenListener onOpenListener, OnChangedListener onChangedListener) {
		super(label, iconRes, null, null);
		this.dbName = dbName;
		this.tint = tint;

		// Built here from the activity, so labelEdit is non-null from now on; a subclass can
		// override getNewSeekEdit to supply its own editor.
		labelEdit = getNewSeekEdit(activity);
		setOnChangedListener(onChangedListener);
		labelEdit.setData(title, iconRes, initialValue, initialCursorPosition);

		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// When a listener is set, its result replaces the text each time the popup opens.
				if (onOpenListener != null)
					setValue(onOpenListener.onOpen());

				ArrayList<ButtonMenu> items = new ArrayList<>();
				items.add(TextMenu.this);
				PopupWindow popupWindow = new SeekbarsPopupWindow(context, items);

				popupWindow.showAsDropDown(toolbar.findViewById(topMenuItemId));

				// The dismiss listener is attached after showing; a null field leaves the popup
				// without one.
				if (onPopupDismissListener != null)
					popupWindow.setOnDismissListener(onPopupDismissListener);

				return true;
			}
		};
	}

	@Override
	protected String getDbValue() {
		String val = getValue();
		// A null value is stored as the empty string.
		if (val == null)
			val = "";

		return val;
	}

	@Override
	protected void setDbValue(String value) {
		setValue(value);

		// After loading, the editor's listener is called directly with true as the second
		// argument, if one is set.
		if (labelEdit.onChangedListener != null)
			labelEdit.onChangedListener.onChanged(value, true);
	}

	public LabelEdit getNewSeekEdit(Activity activity) {

		return new LabelEdit(activity);
	}

	@Override
	public void addToSubMenu(final Context context, BuilderExtMenu mb, Menu menu, ExtMenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
		addMenuItem(context, subMenu, iconRes);

	}

	public String getValue() {
		return labelEdit.getValue();
	}

	public void setValue(String value) {
		labelEdit.setValue(value);
	}

	public void setOnChangedListener(LabelEdit.OnChangedListener onChangedListener) {
		labelEdit.setOnChangedListener(onChangedListener);
	}

	public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener) {
		this.onPopupDismissListener = onPopupDismissListener;
	}


	@Override
	public View getView() {
		// Returns the editor created in the constructor.
		return labelEdit;
	}

}
