/*
 * Runs every panel of a ColorPickerView as a user would. For each tab and sub-panel it sets a
 * start color, checks that the selector shows it, lays the tab out and changes its first control.
 * It then checks that the listener reported a new color and that the picker returns the same one.
 * userChange walks the tab's views depth first to find that control.
 */
package com.solvelin.appsupport.components.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.solvelin.appsupport.components.colorpicker.components.GradientSelectorView;
import com.solvelin.texteditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTabsTest {

	@Test
	public void everyTabShowsTheColorAndReportsWhatTheUserPicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The theme is set before the picker is built, so the views it creates get the app's
		// theme.
		activity.setTheme(R.style.AppTheme);
		ColorPickerView picker = new ColorPickerView(activity, true, false, true);
		ArrayList<Integer> reported = new ArrayList<>();
		picker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override public void onCloseRequested() { }
			@Override public void onColorChanged(int color, boolean createState) { reported.add(color); }
			// When the image tab is created, it gets a 4x4 blue bitmap to pick from.
			@Override public void onImgTabCreated() {
				Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.BLUE);
				picker.setPickerBitmap(bitmap);
			}
		});
		activity.setContentView(picker, new ViewGroup.LayoutParams(300, 420));
		// Pairs of tab index and sub-panel index, as passed to showPanel.
		int[][] panels = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}};
		for (int[] panel : panels) {
			picker.setColor(0xFF336699);
			picker.showPanel(panel[0], panel[1]);
			assertEquals(0xFF336699, picker.selectedColorSelector.getColor());
			reported.clear();
			View tab = picker.contentFrameLayout.getChildAt(0);
			// A fixed size is needed because a gradient selector only takes a touch once it has a
			// width.
			tab.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(380, View.MeasureSpec.EXACTLY));
			tab.layout(0, 0, 300, 380);
			userChange(tab);
			// min(1, size) passes for one or more reports and fails only when none came; the
			// message names the failing panel.
			assertEquals("panel " + panel[0] + "," + panel[1], 1, Math.min(1, reported.size()));
			int color = reported.get(reported.size() - 1);
			assertNotEquals(0xFF336699, color);
			assertEquals(color, picker.getColor());
		}
	}

	/** Changes the first slider, edit field or gradient the tab holds, as a user would. */
	static boolean userChange(View view) {
		// The first SeekBar, EditText or laid-out GradientSelectorView found depth first is
		// changed, and returning true stops the search.
		if (view instanceof SeekBar) {
			((SeekBar) view).setProgress(((SeekBar) view).getMax() / 3);
			return true;
		}
		if (view instanceof EditText) {
			((EditText) view).setText("#80123456");
			return true;
		}
		// A gradient with width 0 is skipped so the search goes on; the touch lands a quarter of
		// the way across and down.
		if (view instanceof GradientSelectorView && view.getWidth() > 0) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, view.getHeight() / 4f, 0));
			return true;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (userChange(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}
}
