/*
 * Alpha bar built on GradientSelectorView. colorAt draws the stored opaque color at alpha x over
 * checker cells, and the selection x maps to alpha 0-255 in both directions. A drag reports the
 * alpha through the listener, while setAlphaValue and setColor only redraw.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

/**
 * Bar from transparent to the opaque color, over a checkerboard.
 */
public class AlphaSelectorView extends GradientSelectorView {

	public interface OnAlphaChangedListener {
		void alphaChanged(AlphaSelectorView view, int alpha, boolean fromUser);
	}

	int color = Color.BLACK;
	OnAlphaChangedListener onAlphaChangedListener;

	public AlphaSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
		// Starts the marker at the right end, which getAlphaValue reads as 255.
		selX = 1;
	}

	@Override
	protected int colorAt(float x, float y) {
		// Cells are 4 samples wide. Because the bar bitmap has 8 rows, y * BITMAP_SIZE / 8 spans
		// 0-8, and dividing by 4 gives two cell rows.
		boolean light = ((int) (x * BITMAP_SIZE) / 4 + (int) (y * BITMAP_SIZE / 8) / 4) % 2 == 0;
		return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, Math.round(x * 255)), light ? Color.WHITE : Color.LTGRAY);
	}

	@Override
	protected void onUserSelection() {
		if (onAlphaChangedListener != null)
			onAlphaChangedListener.alphaChanged(this, getAlphaValue(), true);
	}

	public void setOnAlphaChangedListener(OnAlphaChangedListener onAlphaChangedListener) {
		this.onAlphaChangedListener = onAlphaChangedListener;
	}

	public void setColor(int opaqueColor) {
		color = opaqueColor;
		refresh();
	}

	public int getAlphaValue() {
		return Math.round(selX * 255);
	}

	public void setAlphaValue(int alpha) {
		selX = alpha / 255f;
		invalidate();
	}
}
