/*
 * Builds one row per label, each holding a label, a SeekBar whose max comes from maxValues and a
 * value text; subclasses map between a color and the int array of slider values. A slider change
 * refreshes the texts and, unless ignoreChangeEvents is set, reports toColor of all slider values.
 * updateViews fills every slider from fromColor with that flag raised, so filling the sliders
 * reports nothing.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.zalvotec.debug.DIM;

/**
 * One labelled slider per color component; the last one is alpha (0-255).
 */
public abstract class SlidersView extends ColorTabView {

	final SeekBar[] seekBars;
	final TextView[] valueTexts;
	boolean ignoreChangeEvents;

	public SlidersView(Context context, String[] labels, int[] maxValues) {
		super(context);
		seekBars = new SeekBar[labels.length];
		valueTexts = new TextView[labels.length];
		// maxValues needs at least labels.length entries, and fromColor must return no more values
		// than there are sliders.
		for (int i = 0; i < labels.length; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setPadding(DIM.px(context, 8), DIM.px(context, 4), DIM.px(context, 8), DIM.px(context, 4));
			TextView label = new TextView(context);
			label.setText(labels[i]);
			row.addView(label, new LayoutParams(DIM.px(context, 24), LayoutParams.WRAP_CONTENT));
			seekBars[i] = new SeekBar(context);
			seekBars[i].setMax(maxValues[i]);
			seekBars[i].setOnSeekBarChangeListener(new OnProgressChangedListener() {
				@Override
				public void onChanged(int progress) {
					updateValueTexts();
					if (!ignoreChangeEvents)
						onUserChangedColor(toColor(getValues()));
				}
			});
			row.addView(seekBars[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			valueTexts[i] = new TextView(context);
			row.addView(valueTexts[i], new LayoutParams(DIM.px(context, 36), LayoutParams.WRAP_CONTENT));
			addView(row);
		}
		// Fills the sliders from the initial color, opaque black.
		updateViews();
	}

	/**
	 * The component values of a color, in slider order.
	 */
	protected abstract int[] fromColor(int color);

	protected abstract int toColor(int[] values);

	int[] getValues() {
		int[] values = new int[seekBars.length];
		for (int i = 0; i < values.length; i++)
			values[i] = seekBars[i].getProgress();
		return values;
	}

	void updateValueTexts() {
		for (int i = 0; i < seekBars.length; i++)
			valueTexts[i].setText(String.valueOf(seekBars[i].getProgress()));
	}

	@Override
	protected void updateViews() {
		ignoreChangeEvents = true;
		int[] values = fromColor(color);
		for (int i = 0; i < values.length; i++)
			seekBars[i].setProgress(values[i]);
		updateValueTexts();
		ignoreChangeEvents = false;
	}
}
