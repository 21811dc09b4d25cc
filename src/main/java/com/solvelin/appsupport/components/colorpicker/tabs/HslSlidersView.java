/*
 * Maps a color to H, S, L and A slider values by rounding its ColorUtils HSL components. It maps
 * back by dividing S and L by 100 and applying the last slider as alpha.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Hue (0-360), saturation and lightness (0-100 %) and alpha (0-255) sliders.
 */
public class HslSlidersView extends SlidersView {

	public HslSlidersView(Context context) {
		super(context, new String[]{"H", "S", "L", "A"}, new int[]{360, 100, 100, 255});
	}

	@Override
	protected int[] fromColor(int color) {
		float[] hsl = new float[3];
		ColorUtils.colorToHSL(color, hsl);
		// Rounds to whole percent, so saturation 0.456 becomes 46 and a round trip can shift a
		// color slightly.
		return new int[]{Math.round(hsl[0]), Math.round(hsl[1] * 100), Math.round(hsl[2] * 100), Color.alpha(color)};
	}

	@Override
	protected int toColor(int[] values) {
		return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(new float[]{values[0], values[1] / 100f, values[2] / 100f}), values[3]);
	}
}
