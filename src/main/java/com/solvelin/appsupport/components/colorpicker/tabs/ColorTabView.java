package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.widget.LinearLayout;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;

/**
 * A vertical panel of the color picker. setColor shows a color without notifying; a change made by
 * the user is reported with the new color (alpha included).
 */
public abstract class ColorTabView extends LinearLayout implements ColorPickerView.ColorSelector {

	public interface OnColorChangedListener {
		void onColorChanged(int color, boolean fromUser);
	}

	protected int color = 0xFF000000;
	OnColorChangedListener onColorChangedListener;

	public ColorTabView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
		this.onColorChangedListener = onColorChangedListener;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public void setColor(int color) {
		this.color = color;
		updateViews();
	}

	/**
	 * Shows the current color in the panel's views.
	 */
	protected abstract void updateViews();

	protected void onUserChangedColor(int color) {
		this.color = color;
		if (onColorChangedListener != null)
			onColorChangedListener.onColorChanged(color, true);
	}
}
