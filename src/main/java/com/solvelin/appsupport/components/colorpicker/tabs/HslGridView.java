/*
 * Swatch grid drawn through an anonymous GradientSelectorView: x picks one of 13 columns and y one
 * of 8 rows, and a tap reports that swatch's color. The marker is hidden and updateViews does
 * nothing, so setColor leaves the grid unchanged.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.solvelin.appsupport.components.colorpicker.components.GradientSelectorView;

/**
 * Preset swatches: one column per 30 degrees of hue with lightness rows, and a column of greys. A
 * tap selects the swatch's opaque color.
 */
public class HslGridView extends ColorTabView {

	static final int HUE_COLUMNS = 12, ROWS = 8;

	public HslGridView(Context context) {
		super(context);
		GradientSelectorView gridView = new GradientSelectorView(context, null, true) {
			{
				showMarker = false;
			}

			@Override
			protected int colorAt(float x, float y) {
				// Clamps so that an x or y of exactly 1 stays in the last column or row.
				return getSwatchColor(Math.min((int) (x * (HUE_COLUMNS + 1)), HUE_COLUMNS), Math.min((int) (y * ROWS), ROWS - 1));
			}

			@Override
			protected void onUserSelection() {
				onUserChangedColor(colorAt(selX, selY));
			}
		};
		addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	static int getSwatchColor(int column, int row) {
		if (column == HUE_COLUMNS)
			return ColorUtils.HSLToColor(new float[]{0, 0, 1 - row / (float) (ROWS - 1)});
		// Hue columns skip both extremes: row 0 has lightness 8/9 and row 7 has 1/9.
		return ColorUtils.HSLToColor(new float[]{column * 30, 1, (ROWS - row) / (float) (ROWS + 1)}) | Color.BLACK;
	}

	@Override
	protected void updateViews() {
	}
}
