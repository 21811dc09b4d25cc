/*
 * HSV panel whose hsv array is the shared state. The square writes saturation and value, while the
 * hue bar writes hue and redraws the square. Both, like the alpha bar, end in onSelectionChanged,
 * which rebuilds the opaque color, recolors the alpha bar and reports the color with the alpha
 * bar's value. updateViews goes the other way, from the stored color into all three views.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;

import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.GradientSelectorView;

/**
 * Saturation (x) by value (y, bright at the top) square of one hue, a hue bar and an alpha bar.
 */
public class HsvSelectorView extends ColorTabView {

	final float[] hsv = new float[3];
	final GradientSelectorView satValView, hueView;
	final AlphaSelectorView alphaSelectorView;

	public HsvSelectorView(Context context) {
		super(context);
		satValView = new GradientSelectorView(context, null, true) {
			@Override
			protected int colorAt(float x, float y) {
				return Color.HSVToColor(new float[]{hsv[0], x, 1 - y});
			}

			@Override
			protected void onUserSelection() {
				hsv[1] = selX;
				hsv[2] = 1 - selY;
				onSelectionChanged();
			}
		};
		hueView = new GradientSelectorView(context, null, false) {
			@Override
			protected int colorAt(float x, float y) {
				return Color.HSVToColor(new float[]{x * 360, 1, 1});
			}

			@Override
			protected void onUserSelection() {
				hsv[0] = selX * 360;
				// The square is drawn at hsv[0], so a hue change invalidates its cached bitmap.
				satValView.refresh();
				onSelectionChanged();
			}
		};
		alphaSelectorView = new AlphaSelectorView(context, null);
		alphaSelectorView.setOnAlphaChangedListener((view, alpha, fromUser) -> onSelectionChanged());
		addView(satValView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(hueView);
		addView(alphaSelectorView);
		updateViews();
	}

	void onSelectionChanged() {
		int opaqueColor = Color.HSVToColor(hsv);
		alphaSelectorView.setColor(opaqueColor);
		// Replaces the top byte with the alpha bar's value. For example, alpha 128 with opaque red
		// gives 0x80FF0000.
		onUserChangedColor((opaqueColor & 0xFFFFFF) | (alphaSelectorView.getAlphaValue() << 24));
	}

	@Override
	protected void updateViews() {
		HSVA hsva = new HSVA(color);
		hsv[0] = hsva.getHue();
		hsv[1] = hsva.getSaturation();
		hsv[2] = hsva.getValue();
		satValView.setMarker(hsv[1], 1 - hsv[2]);
		satValView.refresh();
		hueView.setMarker(hsv[0] / 360, 0);
		alphaSelectorView.setAlphaValue(hsva.getAlpha());
		// Forces the top byte to FF so the alpha bar is given the opaque form of the current
		// color.
		alphaSelectorView.setColor(color | 0xFF000000);
	}
}
