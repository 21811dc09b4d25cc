/*
 * Checks the picker's color models and two selector views: ARGB255 and HSVA split a packed color
 * into its parts, and HLSelectorView and AlphaSelectorView report changes made by touch but not
 * values set from code.
 */
package com.solvelin.appsupport.components.colorpicker;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.HLSelectorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorModelTest {

	@Test
	public void argbAndHsvaSplitAndJoinAColor() {
		// 0x80FF8000 splits into alpha 0x80, red 0xFF, green 0x80 and blue 0; the fields can be
		// changed, and getColor joins them again.
		ARGB255 argb = new ARGB255(0x80FF8000);
		assertEquals(0x80, argb.alpha);
		assertEquals(0x80, argb.green);
		argb.alpha = 255;
		assertEquals(0xFFFF8000, argb.getColor());

		// Pure green at alpha 0x40: hue 120 degrees, with full saturation and value.
		HSVA hsva = new HSVA(0x4000FF00);
		assertEquals(120f, hsva.getHue(), 0.01f);
		assertEquals(1f, hsva.getSaturation(), 0.01f);
		assertEquals(1f, hsva.getValue(), 0.01f);
		assertEquals(0x40, hsva.getAlpha());
	}

	@Test
	public void selectorsReportTheTouchedValueButNotTheSetOne() {
		HLSelectorView hl = new HLSelectorView(RuntimeEnvironment.getApplication(), null);
		// Slot 0 counts hue callbacks; slot 1 keeps the last alpha reported.
		int[] reported = {0, 0};
		hl.setOnHueOrValueChanged((view, color, fromUser) -> reported[0]++);
		hl.setGraphSaturation(1);
		// The first coordinate is a fraction of the hue circle: 0 gives red and 1/3 (120 degrees)
		// gives green; setting it from code must not fire the listener.
		hl.setSelection(0, 0.5f);
		assertEquals(0, reported[0]);
		assertEquals(Color.RED, hl.getSelectedColor());
		hl.setSelection(1 / 3f, 0.5f);
		assertEquals(Color.GREEN, hl.getSelectedColor());

		AlphaSelectorView alpha = new AlphaSelectorView(RuntimeEnvironment.getApplication(), null);
		alpha.setOnAlphaChangedListener((view, value, fromUser) -> reported[1] = value);
		alpha.setAlphaValue(51);
		assertEquals(0, reported[1]);
		assertEquals(51, alpha.getAlphaValue());
		alpha.measure(View.MeasureSpec.makeMeasureSpec(216, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY));
		alpha.layout(0, 0, 216, 36);
		// the content starts after the 8 px offset: the middle of the bar is half alpha
		long t = SystemClock.uptimeMillis();
		// x = 108 is the middle of the 216 px view, and half of 255 rounds to the expected 128.
		alpha.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 108, 18, 0));
		assertEquals(128, reported[1]);
	}
}
