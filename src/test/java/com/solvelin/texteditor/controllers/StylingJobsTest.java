package com.solvelin.texteditor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ExtMenuToolbar;
import com.solvelin.texteditor.DEApplicationTab;
import com.solvelin.texteditor.DEEditorActivity;
import com.solvelin.texteditor.DEMainActivity;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StylingJobsTest {

	DEEditorActivity activity;
	DEApplicationTab tab;
	HistoryEditText editor;
	ExtMenuToolbar toolbar;

	/** Start page, new document, "Hello world" typed and the styling toolbar shown */
	@Before
	public void openStylingToolbar() {
		DEMainActivity main = Robolectric.buildActivity(DEMainActivity.class).setup().get();
		idle();
		main.menu2.performIdentifierAction(R.id.newDocument, 0);
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(DEEditorActivity.class, intent).setup().get();
		for (int i = 0; i < 500 && (activity.tab == null || activity.tab.isProcessing); i++)
			idle();
		tab = (DEApplicationTab) activity.tab;
		editor = tab.editor;
		editor.getText().append("Hello world");
		activity.menu.performIdentifierAction(R.id.toggleStylingToolbar, 0);
		idle();
		toolbar = activity.findViewById(R.id.stylingOptions);
		assertTrue(tab.stylingController.getVisibility());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the toolbar item with that title, wherever the toolbar placed it */
	void click(String title) {
		MenuItem item = find(toolbar.getMenu(), title);
		assertNotNull("no toolbar item " + title, item);
		toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
		idle();
	}

	static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()) && !item.hasSubMenu())
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	<T> T[] spans(Class<T> c) {
		return editor.getText().getSpans(0, editor.length(), c);
	}

	@Test
	public void boldFlipsOverAPartlyStyledSelection() {
		editor.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		editor.setSelection(0, 5);
		idle();
		click("Bold");
		for (int i = 0; i < 5; i++)
			assertEquals(1, editor.getText().getSpans(i, i + 1, StyleSpan.class).length > 0 ? 1 : 0);
		click("Bold");
		assertEquals(0, editor.getText().getSpans(0, 5, StyleSpan.class).length);
	}
}
