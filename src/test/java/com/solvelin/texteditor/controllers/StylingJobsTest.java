/*
 * Robolectric tests that drive the editor's styling toolbar through an EditorWindow harness, then
 * check the spans left on the editor's text. Before each test, openStylingToolbar builds a fresh
 * window, types "Hello world" and shows the toolbar. A typical test selects a range, clicks
 * toolbar items by title and asserts on spans by class and offset. The popups (font list, size
 * slider, link field, colour picker, image size) are reached through inPopup, which walks the
 * latest popup's view tree. Dialogs are answered through confirmDialog. Each helper that interacts
 * ends with idle() before the test reads any state.
 */
package com.solvelin.texteditor.controllers;

import static com.solvelin.texteditor.EditorWindow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.solvelin.appsupport.components.colorpicker.components.GradientSelectorView;
import com.solvelin.appsupport.components.helper.FontArrayAdapter;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.components.menu.ExtMenuToolbar;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.EditorWindow;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StylingJobsTest {

	/**
	 * Harness holding the activity, the current tab and the editor; it is rebuilt in
	 * openStylingToolbar before every test, so no text or selection carries over between tests.
	 */
	EditorWindow w;
	/**
	 * Looked up after the toggle menu action; click() searches only this toolbar's menu, so
	 * font-list items need clickIn with the font toolbar instead.
	 */
	ExtMenuToolbar toolbar;

	/** Start page, new document, "Hello world" typed and the styling toolbar shown */
	@Before
	public void openStylingToolbar() {
		w = new EditorWindow();
		w.type("Hello world");
		w.menu(R.id.toggleStylingToolbar);
		toolbar = w.activity.findViewById(R.id.stylingOptions);
		// Fails setup if the toggle did not leave the styling controller visible, so no test runs
		// against a hidden toolbar.
		assertTrue(((com.solvelin.texteditor.DEApplicationTab) w.tab).stylingController.getVisibility());
	}

	/** Clicks the toolbar item with that title, wherever the toolbar placed it */
	void click(String title) {
		clickIn(toolbar, title);
	}

	<T> T[] spans(Class<T> c) {
		// Covers the whole text, so it returns every span of that class anywhere in the document,
		// or an empty array when there is none.
		return w.editor.getText().getSpans(0, w.editor.length(), c);
	}

	void select(int start, int end) {
		// Start and end equal give a bare cursor, as textTypedAtABareCursorTakesTheToolbarState
		// uses at offset 11.
		w.editor.setSelection(start, end);
		idle();
	}

	/** The first view of that class in the last popup window shown */
	static <T extends View> T inPopup(Class<T> c) {
		// Only the most recently shown popup is searched, so a test must open the popup it wants
		// right before calling this.
		T v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), c);
		// Fails with the class name here rather than with a null pointer later in the test.
		assertNotNull("no " + c.getSimpleName() + " in the popup", v);
		return v;
	}

	/**
	 * Depth-first, pre-order search that checks the view itself before its children, visiting
	 * children in index order. It returns the first match or null when the subtree has none.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), c);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Types into the text field of the last dialog and confirms it */
	static void confirmDialog(String text) {
		// Only the latest dialog is used, so each confirmDialog must directly follow the click
		// that opened it.
		Dialog d = ShadowDialog.getLatestDialog();
		// A null text leaves the field untouched, for dialogs that only ask for confirmation (Add
		// font, Remove font, Delete).
		if (text != null)
			((EditText) d.findViewById(R.id.input_value)).setText(text);
		// button1 is the dialog's positive button.
		d.findViewById(android.R.id.button1).performClick();
		idle();
	}

	/** Clicks an item of that toolbar (the styling toolbar or the font list's own) */
	static void clickIn(ExtMenuToolbar bar, String title) {
		MenuItem item = EditorWindow.find(bar.getMenu(), title);
		assertNotNull("no toolbar item " + title, item);
		// Acting on the menu by id works the same for items shown as icons and for items in
		// overflow, since no item view has to exist.
		bar.getMenu().performIdentifierAction(item.getItemId(), 0);
		idle();
	}

	/** Opens the font list and waits for its toolbar */
	ExtMenuToolbar openFontList() {
		click("Font");
		ExtMenuToolbar fontToolbar = inPopup(ExtMenuToolbar.class);
		// The font toolbar is filled after the popup appears; clicking before its menu has visible
		// items would fail to find the titles.
		EditorWindow.waitFor(() -> fontToolbar.getMenu().hasVisibleItems());
		return fontToolbar;
	}

	static List<String> listedFonts(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemViewType(i) == 0)
				names.add(((FontItem) list.getAdapter().getItem(i)).name);
		return names;
	}

	@Test
	public void fontFamilyFilteredPreviewedFullScreenAndApplied() {
		select(0, 5);
		ExtMenuToolbar fontToolbar = openFontList();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = inPopup(ListView.class);
		assertTrue(listedFonts(list).containsAll(Arrays.asList("serif", "DejaVuSansMono", "DejaVuSerifCondensed")));
		clickIn(fontToolbar, "High"); // formal: high
		// After the filter, the list holds exactly these three names in this order; position 2
		// used below is DejaVuSerifCondensed.
		assertEquals(Arrays.asList("serif", "cursive", "DejaVuSerifCondensed"), listedFonts(list));
		String[][] previews = {{"Selection", "Hello"}, {"Font name", null}, {"Text sample", FontListHelper.PREVIEW_SAMPLE_TEXT_LC},
				{"Uppercase sample", FontListHelper.PREVIEW_SAMPLE_TEXT_UC}};
		for (String[] preview : previews) {
			clickIn(fontToolbar, preview[0]);
			// With "Selection" the preview is the selected "Hello"; "Font name" sets no preview
			// text (null); the two samples come from FontListHelper.
			assertEquals(preview[0], preview[1], ((FontArrayAdapter) list.getAdapter()).previewText);
		}
		int height = popup.getHeight();
		clickIn(fontToolbar, "Full-screen list");
		// Full-screen mode must grow the same PopupWindow object captured before the click.
		assertTrue(popup.getHeight() > height);
		int footer = list.getAdapter().getCount() - 1;
		assertEquals(1, list.getAdapter().getItemViewType(footer));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, footer, footer)); // a long press on the footer does nothing
		// Position 2 in the filtered list, so the single TypefaceSpan on "Hello" is expected to
		// carry that family.
		list.performItemClick(null, 2, 2);
		idle();
		TypefaceSpan[] font = spans(TypefaceSpan.class);
		assertEquals(1, font.length);
		assertEquals("DejaVuSerifCondensed", font[0].getFamily());
	}

	@Test
	public void userFontAddedFromAFileAndRemoved() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Handed.ttf");
		// A bundled font copied under a new file name; the font is expected to be listed as
		// "Handed", the file name without ".ttf".
		Files.copy(Paths.get("src/main/assets/fonts/DejaVuSansMono.ttf"), file.toPath());
		clickIn(openFontList(), "Add font");
		confirmDialog(null);
		// The chooser was started for a result; answering it with the file's content URI stands in
		// for the user picking the file.
		Intent chooser = shadowOf(w.activity).getNextStartedActivityForResult().intent;
		shadowOf(w.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(EditorWindow.contentUri(file)));
		// The font is registered asynchronously, so the test polls the application's font list
		// instead of asserting right away.
		EditorWindow.waitFor(() -> FontListHelper.getFontInfo(TEApplication.getApp().getFontInfoList(), "Handed") != null);
		clickIn(openFontList(), "Remove font");
		confirmDialog(null);
		// Removal is checked right after the confirmation, with no wait.
		assertEquals(null, FontListHelper.getFontInfo(TEApplication.getApp().getFontInfoList(), "Handed"));
	}

	@Test
	public void boldFlipsOverAPartlyStyledSelection() {
		select(0, 3);
		click("Bold");
		select(0, 5);
		// "Hel" is already bold and "lo" is not; one click on the partly bold range makes all five
		// characters bold instead of clearing them.
		click("Bold");
		for (int i = 0; i < 5; i++)
			assertEquals(1, w.editor.getText().getSpans(i, i + 1, StyleSpan.class).length > 0 ? 1 : 0);
		click("Bold");
		// A second click on the now fully bold range removes bold from all of it.
		assertEquals(0, w.editor.getText().getSpans(0, 5, StyleSpan.class).length);
	}

	@Test
	public void eachStyleItemSetsAndRemovesItsSpan() {
		Object[][] items = {{"Italic", StyleSpan.class}, {"Underline", UnderlineSpan.class}, {"Strike-through", StrikethroughSpan.class},
				{"Superscript", SuperscriptSpan.class}, {"Subscript", SubscriptSpan.class}, {"Bullet", BulletSpan.class}};
		for (Object[] item : items) {
			select(0, 5);
			click((String) item[0]);
			Object[] set = spans((Class<?>) item[1]);
			// Exactly one span must appear on "Hello", ending at 5; the removal check below leaves
			// no span of that class, so each item starts from clean text.
			assertEquals(item[0] + " set", 1, set.length);
			assertEquals(5, w.editor.getText().getSpanEnd(set[0]));
			click((String) item[0]);
			assertEquals(item[0] + " removed", 0, spans((Class<?>) item[1]).length);
		}
	}

	@Test
	public void textTypedAtABareCursorTakesTheToolbarState() {
		select(11, 11);
		click("Bold");
		// With no selection, Bold only changes the toolbar state; the typed "!" at offset 11 gets
		// a bold span over exactly 11..12.
		w.type("!");
		StyleSpan[] bold = spans(StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(11, w.editor.getText().getSpanStart(bold[0]));
		assertEquals(12, w.editor.getText().getSpanEnd(bold[0]));
		// Typing must not bring along colour or size spans that the toolbar never set.
		assertEquals(0, spans(ForegroundColorSpan.class).length + spans(BackgroundColorSpan.class).length + spans(RelativeSizeSpan.class).length);
		click(w.activity.getString(R.string.t_FontSize));
		SeekBar seekBar = inPopup(SeekBar.class);
		seekBar.setProgress(seekBar.getMax());
		// The maximum size set from the slider at a bare cursor applies to the next typed
		// character, so the size span starts at 12, where "?" lands.
		w.type("?");
		RelativeSizeSpan[] size = spans(RelativeSizeSpan.class);
		assertEquals(1, size.length);
		assertEquals(12, w.editor.getText().getSpanStart(size[0]));
		click("Superscript");
		// "2" lands at 13, where the superscript span must start.
		w.type("2");
		SuperscriptSpan[] sup = spans(SuperscriptSpan.class);
		assertEquals(1, sup.length);
		assertEquals(13, w.editor.getText().getSpanStart(sup[0]));
	}

	@Test
	public void fontSizeSeekbarSetsARelativeSize() {
		select(0, 5);
		click(w.activity.getString(R.string.t_FontSize));
		SeekBar seekBar = inPopup(SeekBar.class);
		// Checks that the slider keeps usable track width: more than a third of the window once
		// its padding is removed.
		assertTrue("the slider has a track to drag along", seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight() > seekBar.getRootView().getWidth() / 3);
		seekBar.setProgress(seekBar.getMax());
		idle();
		RelativeSizeSpan[] size = spans(RelativeSizeSpan.class);
		assertEquals(1, size.length);
		// Full slider travel gives a relative size of 4.
		assertEquals(4f, size[0].getSizeChange(), 0.001f);
	}

	@Test
	public void alignmentItemsAlignTheSelectedLine() {
		Layout.Alignment[] expected = {Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE, Layout.Alignment.ALIGN_NORMAL};
		String[] items = {"Center", "Right", "Justify", "Left"};
		for (int i = 0; i < items.length; i++) {
			// Selecting inside the only line still aligns the whole line, 0..11.
			select(1, 2);
			click(items[i]);
			ExtStandardAlignmentSpan[] align = spans(ExtStandardAlignmentSpan.class);
			// Exactly one span after each click, so a new alignment replaces the previous one
			// instead of stacking.
			assertEquals(items[i], 1, align.length);
			assertEquals(0, w.editor.getText().getSpanStart(align[0]));
			assertEquals(11, w.editor.getText().getSpanEnd(align[0]));
			// Index i+1 wraps at 4: Center gives CENTER, Right gives OPPOSITE, Justify reports
			// NORMAL, and Left (i=3) wraps to index 0, NORMAL.
			assertEquals(items[i], expected[(i + 1) % 4], align[0].getAlignment());
		}
	}

	@Test
	public void linkIsSetOpenedAndRemoved() {
		select(0, 5);
		click("Set");
		EditText edit = inPopup(EditText.class);
		edit.setText("https://link.example/");
		// The Done action on the field applies the link; no button is clicked.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		URLSpan[] link = spans(URLSpan.class);
		assertEquals(1, link.length);
		assertEquals("https://link.example/", link[0].getURL());
		click("Open");
		// "Open" starts an activity whose data is the link URL.
		Intent started = shadowOf(w.activity).getNextStartedActivity();
		assertEquals("https://link.example/", String.valueOf(started.getData()));
		click("Remove");
		assertEquals(0, spans(URLSpan.class).length);
	}

	@Test
	public void caseConversionAndReverse() {
		select(0, 5);
		click("Upper");
		assertEquals("HELLO world", w.editor.getText().toString());
		// Range 0..7 covers "HELLO w", so only the upper-case part changes.
		select(0, 7);
		click("Lower");
		assertEquals("hello world", w.editor.getText().toString());
		select(6, 11);
		// "world" at 6..11 becomes "dlrow".
		click("Reverse");
		assertEquals("hello dlrow", w.editor.getText().toString());
	}

	@Test
	public void textAndHighlightColourPickedInThePicker() {
		for (String item : new String[]{"Text Color", "Highlight Color"}) {
			select(0, 5);
			click(item);
			View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			// The popup content gets fixed 300x420 bounds, so the swatch view has a real size for
			// the touch below to land in.
			picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
			picker.layout(0, 0, 300, 420);
			View swatches = inPopup(GradientSelectorView.class); // the preset swatches shown first: a tap picks one
			long t = SystemClock.uptimeMillis();
			// A single ACTION_DOWN at a quarter of the width and height is enough to pick a preset
			// swatch.
			swatches.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, swatches.getWidth() / 4f, swatches.getHeight() / 4f, 0));
			idle();
		}
		ForegroundColorSpan[] text = spans(ForegroundColorSpan.class);
		BackgroundColorSpan[] highlight = spans(BackgroundColorSpan.class);
		assertEquals(1, text.length);
		assertEquals(1, highlight.length);
		assertEquals(5, w.editor.getText().getSpanEnd(highlight[0]));
		// Zero would be fully transparent black; a non-zero value shows that a swatch colour was
		// applied.
		assertFalse(text[0].getForegroundColor() == 0);
	}

	@Test
	public void presetsAddApplyRenameReplaceDeleteAndDefault() {
		select(0, 5);
		click("Bold");
		click("Add");
		// Saves the current toolbar state (bold) as a preset named "Mine".
		confirmDialog("Mine");
		select(6, 11);
		click("Apply");
		// Applying the preset to "world" adds a second bold span next to the one on "Hello".
		assertEquals(2, spans(StyleSpan.class).length); // "world" bold too
		click("Rename");
		confirmDialog("Ours");
		// The Apply item must still exist after the rename.
		assertNotNull(EditorWindow.find(toolbar.getMenu(), "Apply"));
		click("Replace");
		click("Delete");
		confirmDialog(null);
		// With the only preset deleted, the Apply item leaves the toolbar.
		assertEquals(null, EditorWindow.find(toolbar.getMenu(), "Apply"));
		select(0, 11);
		click("Default");
		// "Default" over the whole text removes the bold from both words.
		assertEquals(0, spans(StyleSpan.class).length);
	}

	@Test
	public void insertedImageResizedWithAndWithoutItsRatio() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 200x100 image, a 2:1 ratio used by the size checks below.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		select(5, 5);
		w.menu(R.id.actionAddImage);
		Intent pick = shadowOf(w.activity).getNextStartedActivityForResult().intent;
		shadowOf(w.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(EditorWindow.contentUri(png)));
		// The image is inserted asynchronously after the picker result, so the test polls for the
		// span.
		EditorWindow.waitFor(() -> spans(TEImageSpan.class).length == 1);
		// The Rect is read once; later checks expect the drawable to update this same object in
		// place.
		Rect bounds = spans(TEImageSpan.class)[0].getDrawable().getBounds();
		SeekBar width = inPopup(SeekBar.class); // the size menu opens on the inserted image
		width.setProgress(width.getMax() * 90 / 990); // 100 px on 10..1000
		idle();
		// With the ratio kept, a width of 100 gives 100 * 100 / 200 = 50 for the height.
		assertEquals(100, bounds.width());
		assertEquals(50, bounds.height());
		click("Keep ratio");
		// After the toggle turns ratio keeping off, the width goes to 10 + 50 = 60 and the height
		// stays at 50.
		width.setProgress(width.getMax() * 50 / 990); // 60 px
		idle();
		assertEquals(60, bounds.width());
		assertEquals(50, bounds.height());
	}

	@Test
	public void hideToolbar() {
		click("Hide toolbar");
		assertFalse(((com.solvelin.texteditor.DEApplicationTab) w.tab).stylingController.getVisibility());
		// Hiding must both clear the controller's flag and set the toolbar's holder view to GONE.
		assertEquals(View.GONE, w.tab.getContentView().findViewById(R.id.stylingOptionsHolder).getVisibility());
	}
}
