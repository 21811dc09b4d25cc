/*
 * Converts a color to H, S, V and A slider values with Color.colorToHSV, rounding S and V to whole
 * percent. It converts back with Color.HSVToColor, which takes the alpha slider directly.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;

/**
 * Hue (0-360), saturation and value (0-100 %) and alpha (0-255) sliders.
 */
public class HsvSlidersView extends SlidersView {

	public HsvSlidersView(Context context) {
		super(context, new String[]{"H", "S", "V", "A"}, new int[]{360, 100, 100, 255});
	}

	@Override
	protected int[] fromColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return new int[]{Math.round(hsv[0]), Math.round(hsv[1] * 100), Math.round(hsv[2] * 100), Color.alpha(color)};
	}

	@Override
	protected int toColor(int[] values) {
		return Color.HSVToColor(values[3], new float[]{values[0], values[1] / 100f, values[2] / 100f});
	}
}
