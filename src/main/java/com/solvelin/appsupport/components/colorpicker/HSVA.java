/*
 * Splits a packed color once, in the constructor, into hue, saturation and value through
 * Color.colorToHSV plus its alpha byte. The getters only read those stored values.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

/**
 * A color as hue (0-360), saturation and value (0-1), and alpha (0-255).
 */
public class HSVA {
	final float[] hsv = new float[3];
	final int alpha;

	public HSVA(int color) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
	}

	public float getHue() {
		return hsv[0];
	}

	public float getSaturation() {
		return hsv[1];
	}

	public float getValue() {
		return hsv[2];
	}

	public int getAlpha() {
		return alpha;
	}
}
