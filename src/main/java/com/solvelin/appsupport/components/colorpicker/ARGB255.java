package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

/**
 * A color split into its alpha, red, green and blue parts, each 0-255.
 */
public class ARGB255 {
	public int alpha, red, green, blue;

	public ARGB255(int color) {
		alpha = Color.alpha(color);
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
	}

	public int getColor() {
		return Color.argb(alpha, red, green, blue);
	}
}
