/*
 * Saturation bar: setHue takes hue and lightness from a color, and the bar varies only saturation
 * along x. selX is the saturation itself and is reported unchanged on a drag.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

/**
 * Bar of one hue and lightness from no to full saturation.
 */
public class SaturationSelectorView extends GradientSelectorView {

	public interface OnSaturationChangedListener {
		void saturationChanged(SaturationSelectorView view, float saturation, boolean fromUser);
	}

	final float[] hsl = new float[3];
	OnSaturationChangedListener onSaturationChangedListener;

	public SaturationSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}

	@Override
	protected int colorAt(float x, float y) {
		// y is ignored. For example, x 0 gives the grey of that lightness and x 1 the fully
		// saturated color.
		return ColorUtils.HSLToColor(new float[]{hsl[0], x, hsl[2]});
	}

	@Override
	protected void onUserSelection() {
		if (onSaturationChangedListener != null)
			onSaturationChangedListener.saturationChanged(this, selX, true);
	}

	public void setOnSaturationChangedListener(OnSaturationChangedListener onSaturationChangedListener) {
		this.onSaturationChangedListener = onSaturationChangedListener;
	}

	public void setHue(int opaqueColor, float saturation) {
		// Only hsl[0] and hsl[2] are used; the saturation taken from the color is replaced by the
		// saturation argument.
		ColorUtils.colorToHSL(opaqueColor, hsl);
		selX = saturation;
		refresh();
	}
}
