/*
 * Two-dimensional HSL graph: x maps to hue 0-360 and y to lightness, from 1 at the top to 0 at the
 * bottom, all at the saturation set by setGraphSaturation. The selected color is not stored but
 * recomputed from the marker each time it is asked for.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

/**
 * Hue (x) by lightness (y, light at the top) graph at one saturation.
 */
public class HLSelectorView extends GradientSelectorView {

	public interface OnColorChanged {
		void colorChanged(HLSelectorView view, int newColor, boolean fromUser);
	}

	float graphSaturation = 1;
	OnColorChanged onColorChanged;

	public HLSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	@Override
	protected int colorAt(float x, float y) {
		return ColorUtils.HSLToColor(new float[]{x * 360, graphSaturation, 1 - y});
	}

	@Override
	protected void onUserSelection() {
		if (onColorChanged != null)
			onColorChanged.colorChanged(this, getSelectedColor(), true);
	}

	public void setOnHueOrValueChanged(OnColorChanged onColorChanged) {
		this.onColorChanged = onColorChanged;
	}

	/**
	 * The opaque color at the marker.
	 */
	public int getSelectedColor() {
		return colorAt(selX, selY);
	}

	public void setSelection(float xHue, float yLightness) {
		selX = xHue;
		// Stores y inverted, so lightness 0.75 puts the marker a quarter of the way down.
		selY = 1 - yLightness;
		invalidate();
	}

	public void setGraphSaturation(float saturation) {
		graphSaturation = saturation;
		// Saturation affects every sample, so the cached bitmap has to be dropped.
		refresh();
	}

	public int getBackgroundOffset() {
		return contentOffset;
	}
}
