/*
 * Maps a color to its red, green, blue and alpha bytes in slider order. It maps back with
 * Color.argb, which takes alpha first, so values[3] goes in the first position.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;

/**
 * Red, green, blue and alpha sliders, 0-255 each.
 */
public class RgbSlidersView extends SlidersView {

	public RgbSlidersView(Context context) {
		super(context, new String[]{"R", "G", "B", "A"}, new int[]{255, 255, 255, 255});
	}

	@Override
	protected int[] fromColor(int color) {
		return new int[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
	}

	@Override
	protected int toColor(int[] values) {
		return Color.argb(values[3], values[0], values[1], values[2]);
	}
}
