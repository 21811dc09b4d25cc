/*
 * A composite color picker tab that combines a hue/lightness grid, a saturation strip and an alpha
 * strip into one ARGB color. Each child's listener recomputes the color the same way: it reads the
 * HL selector's selected color, overrides its alpha with the alpha strip's value, stores the
 * result in color and notifies the registered listener. setColor goes the other way: it converts
 * an incoming color into grid and strip positions through the shared percentage fields and pushes
 * them into all three children without notifying. Child lookups in buildUI must finish before any
 * listener or setColor runs.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ARGB255;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.HLSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.SaturationSelectorView;

public class HslSelectorView extends LinearLayout implements ColorPickerView.ColorSelector {

	/**
	 * Last composed ARGB color returned by getColor; the magenta start value is replaced by black
	 * when buildUI calls setColor during construction.
	 */
	private int color = 0xFFFF00FF;

	private AlphaSelectorView alphaSelectorView;
	private HLSelectorView HLSelectorView;
	private SaturationSelectorView saturationSelectorView;

	///////////////////////////////////////////////////////////

	public HslSelectorView(Context context) {
		super(context);
		init();
	}

	public HslSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		buildUI();
	}

	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.view_selector_hsl, null);
		addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		alphaSelectorView = layout.findViewById(R.id.hslAlphaSelectorView);
		HLSelectorView = layout.findViewById(R.id.hlSelectorView);
		saturationSelectorView = layout.findViewById(R.id.saturationSelectorView);

		// Percentages are recomputed first because setHue on the saturation strip reads
		// ySatPercentage; the alpha strip gets the opaque color so its gradient ignores the
		// current alpha, while the stored color carries it.
		HLSelectorView.setOnHueOrValueChanged(new HLSelectorView.OnColorChanged() {
			@Override
			public void colorChanged(HLSelectorView HLSelectorView, int newHslColor, boolean fromSystemOrUser) {
				updateSelectionPercentages(newHslColor);
				saturationSelectorView.setHue(newHslColor, (float) ySatPercentage);
				alphaSelectorView.setColor(getCurrentColor(false));
				internalSetColor(getCurrentColor(true), fromSystemOrUser, true);
			}
		});

		saturationSelectorView.setOnSaturationChangedListener(new SaturationSelectorView.OnSaturationChangedListener() {
			@Override
			public void saturationChanged(SaturationSelectorView saturationSelectorView, float saturation, boolean fromUser) {
				// The saturation is pushed into the HL graph before getCurrentColor, so the color
				// read back from the HL selector already reflects the new saturation.
				HslSelectorView.this.HLSelectorView.setGraphSaturation(saturation);
				int newColor = getCurrentColor(false);
				alphaSelectorView.setColor(newColor);
				internalSetColor(getCurrentColor(true), fromUser, true);
			}
		});

		alphaSelectorView.setOnAlphaChangedListener(new AlphaSelectorView.OnAlphaChangedListener() {
			@Override
			public void alphaChanged(AlphaSelectorView alphaSelectorView, int alpha, boolean fromUser) {
				HslSelectorView.this.internalSetColor(getCurrentColor(true), fromUser, true);
			}
		});

		// Initialize the colors with black
		setColor(0xFF000000);
	}

	/**
	 * Takes the HL selector's selected color and replaces its alpha with the alpha strip's value,
	 * or 255 when applyAlpha is false, giving the opaque form used to tint the alpha strip.
	 */
	private int getCurrentColor(boolean applyAlpha) {
		int pureColor = HLSelectorView.getSelectedColor();

		ARGB255 selectedColorArgb = new ARGB255(pureColor);
		selectedColorArgb.alpha = (applyAlpha ? alphaSelectorView.getAlphaValue() : 255);

		return selectedColorArgb.getColor();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The first measure lets the HL selector settle its background offset; the other two
		// strips are aligned to it and measured again so the new offsets take effect.
		saturationSelectorView.setMinContentOffset(HLSelectorView.getBackgroundOffset());
		alphaSelectorView.setMinContentOffset(HLSelectorView.getBackgroundOffset());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public int getColor() {
		return color;
	}

	///////////////////////////////////////////////////////////

	private void internalSetColor(int newColor, boolean fromUserOrSystem, boolean fireNotifications) {
		// The color is stored before notifying, so onColorChanged reports the new value; with
		// fireNotifications false the listener is skipped.
		color = newColor;
		if (fireNotifications)
			onColorChanged(fromUserOrSystem);
	}

	///////////////////////////////////////////////////////////

	double xHuePercentage;
	double ySatPercentage;
	double yValPercentage;

	/**
	 * Maps an HSV color to the grid position (hue fraction on x, lightness-like fraction on y) and
	 * the saturation strip fraction. For pure red (hue 0, sat 1, value 1): yVal = 1 - 0.5 = 0.5,
	 * which is not below .5, so ySat = 1 / (1 + 2 - 2) = 1 and x = 0.
	 */
	void updateSelectionPercentages(int color) {
		HSVA hsvaColor = new HSVA(color);
		float hue = hsvaColor.getHue();
		float sat = hsvaColor.getSaturation();
		float value = hsvaColor.getValue();

		xHuePercentage = (double) hue / 360;
		yValPercentage = value - ((double) sat / 2);

		if (yValPercentage < .5) {
			yValPercentage = value / (1 + sat);
			ySatPercentage = sat;
		} else {
			ySatPercentage = sat / (sat + 2 - value * 2);
		}
	}

	///////////////////////////////////////////////////////////

	@Override
	public void setColor(int newColor) {
		// Extract the alpha component and ignore it for hsv setup
		int alphaValue = Color.alpha(newColor);
		// Alpha is forced to 255 so the children show the color without transparency; the alpha
		// itself goes to the alpha strip separately.
		int opaqueColor = newColor | 0xFF000000;

		updateSelectionPercentages(newColor);

		saturationSelectorView.setHue(opaqueColor, (float) ySatPercentage);
		HLSelectorView.setSelection((float) xHuePercentage, (float) yValPercentage);
		HLSelectorView.setGraphSaturation((float) ySatPercentage);

		// Update the alpha value and color components
		alphaSelectorView.setAlphaValue(alphaValue);
		alphaSelectorView.setColor(opaqueColor);

		// Notifications are off here, so the listener is not told about programmatic changes even
		// though the source flag compares against the previous color.
		internalSetColor(newColor, color != newColor, false);
	}

	///////////////////////////////////////////////////////////

	public interface OnColorChangedListener {
		void onColorChanged(int newColor, boolean fromUserOrSystem);
	}

	private OnColorChangedListener listener;

	/**
	 * Reports the stored color field, not a freshly composed one; nothing happens until a listener
	 * is set.
	 */
	private void onColorChanged(boolean fromUserOrSystem) {
		if (listener != null)
			listener.onColorChanged(color, fromUserOrSystem);
	}

	///////////////////////////////////////////////////////////

	public void setOnColorChangedListener(OnColorChangedListener changedListener) {
		this.listener = changedListener;
	}

	///////////////////////////////////////////////////////////

}
