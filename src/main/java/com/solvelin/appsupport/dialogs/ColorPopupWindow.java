/*
 * Popup window that shows a ColorPickerView with a title, an initial colour and a colour-change
 * listener, at a fixed size.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.graphics.Bitmap;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.zalvotec.debug.DIM;

/**
 * Focusable popup holding a ColorPickerView.
 */
public class ColorPopupWindow extends android.widget.PopupWindow {

	ColorPickerView colorPickerView;

	public ColorPopupWindow(Context context, String title, int color, boolean hasImagePanel, boolean hasCanvasPicker, boolean useNumpadPopup, ColorPickerView.OnColorChangedListener onColorChangedListener) {
		super(context, null, R.attr.listPopupWindowStyle);
		// The window size is set once here, before the content view is attached.
		setWidth(DIM.px(context, 300));
		setHeight(DIM.px(context, 420));
		// the hex tab has an edit field
		setFocusable(true);

		// The picker is kept in a field so setPickerBitmap can reach it after construction.
		colorPickerView = new ColorPickerView(context, hasImagePanel, hasCanvasPicker, true);
		colorPickerView.setTitle(title);
		colorPickerView.setColor(color);
		colorPickerView.setOnColorChangedListener(onColorChangedListener);
		setContentView(colorPickerView);
	}

	public void setPickerBitmap(Bitmap bitmap) {
		colorPickerView.setPickerBitmap(bitmap);
	}
}
