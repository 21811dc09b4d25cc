/*
 * Drives the editor window the way a user would, through its menu actions and on-screen controls,
 * and checks the result in the text, the spans, the selection, dialogs and views. It covers undo
 * and redo, search and replace, zoom, fullscreen, the keyboard, grammar check, the tabs dropdown,
 * side scrolling, the info dialogs, date insertion, links and the save prompts. Before each test,
 * openNewDocument opens a fresh new-document window. The tests act only through EditorWindow's
 * menu, type, idle and waitFor, which run the main looper so that posted work lands before each
 * assertion. Search matches and moved selections arrive from background work, so those checks poll
 * with waitFor instead of asserting right after idle.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorWindow.clickPopupItem;
import static com.solvelin.texteditor.EditorWindow.idle;
import static com.solvelin.texteditor.EditorWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.spans.TESearchSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

	/**
	 * Replaced before every test by openNewDocument, so each test starts from an empty new
	 * document.
	 */
	private EditorWindow w;

	@Before
	public void openNewDocument() {
		w = new EditorWindow();
	}

	/**
	 * Reads the message of the most recently shown dialog, failing first if that dialog is no
	 * longer showing; a dialog without the standard message view would make getText throw.
	 */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}

	@Test
	public void typeThenUndoRedoTextAndStyle() {
		w.type("Hello");
		assertEquals("Hello", w.editor.getText().toString());
		// The span is set straight on the Editable rather than through a menu, so the history has
		// to record a span change as its own step; EXCLUSIVE_INCLUSIVE lets text typed at the end
		// take on the bold.
		w.editor.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Lets posted work run, so the style change is recorded before the first undo.
		idle();

		w.menu(R.id.actionUndo); // the style
		assertEquals(0, w.editor.getText().getSpans(0, 5, StyleSpan.class).length);
		assertEquals("Hello", w.editor.getText().toString());
		w.menu(R.id.actionUndo); // the typing, one step
		assertEquals("", w.editor.getText().toString());
		// Two redos replay the steps in the opposite order to the undos: first the typing, then
		// the style.
		w.menu(R.id.actionRedo);
		w.menu(R.id.actionRedo);
		assertEquals("Hello", w.editor.getText().toString());
		StyleSpan[] bold = w.editor.getText().getSpans(0, 5, StyleSpan.class);
		assertEquals(1, bold.length);
		// An end of 5 shows the bold came back over the whole word, the same range it had before
		// the undo.
		assertEquals(5, w.editor.getText().getSpanEnd(bold[0]));
	}

	/**
	 * The return type casts the found view to SearchView, so only ids of search or replace fields
	 * fit; any other view would throw ClassCastException.
	 */
	private SearchView view(int id) {
		return w.tab.getContentView().findViewById(id);
	}

	/**
	 * A query set without submitting changes only the field; the matches appear later as
	 * TESearchSpans, so this polls until exactly expectedMatches spans exist and otherwise fails
	 * with a timeout.
	 */
	private void searchFor(String query, int expectedMatches) {
		view(R.id.search_text).setQuery(query, false);
		waitFor(() -> w.editor.getText().getSpans(0, w.editor.length(), TESearchSpan.class).length == expectedMatches);
	}

	/**
	 * Opens the overflow popup first, because clickPopupItem clicks in the latest popup shown; any
	 * title other than "case" picks the regexp item.
	 */
	private void searchOption(String title) {
		w.tab.getContentView().findViewById(R.id.searchMoreButton).performClick();
		idle();
		clickPopupItem(w.activity.getString(title.equals("case") ? R.string.t_search_case : R.string.t_search_regexp));
	}

	@Test
	public void searchWithMatchCaseRegexpNextAndPrevious() {
		w.type("cat Cat dog cot");
		w.menu(R.id.actionToggleSearch);
		assertEquals(View.VISIBLE, w.tab.getContentView().findViewById(R.id.options_search_replace).getVisibility());
		assertFalse("the field is open to type in, not a magnifier", view(R.id.search_text).isIconified());

		// Case is not matched yet, so "cat" is found at 0 and at 4 ("Cat") in "cat Cat dog cot".
		searchFor("cat", 2);
		// With the caret at 0, the first next selects the match at 0–3, hence an end of 3; the
		// second next moves on to the one at 4.
		w.editor.setSelection(0);
		w.tab.getContentView().findViewById(R.id.search_next).performClick();
		idle();
		assertEquals(3, w.editor.getSelectionEnd());
		w.tab.getContentView().findViewById(R.id.search_next).performClick();
		idle();
		assertEquals(4, w.editor.getSelectionStart());
		// Previous goes back from the match at 4 to the one at 0.
		w.tab.getContentView().findViewById(R.id.search_prev).performClick();
		idle();
		assertEquals(0, w.editor.getSelectionStart());

		searchOption("case");
		// With match case on, only the lowercase "cat" at 0 is left, so one span.
		waitFor(() -> w.editor.getText().getSpans(0, w.editor.length(), TESearchSpan.class).length == 1);
		searchOption("regexp");
		searchFor("c.t", 2); // cat, cot (case still matched)
		// The caret at 5 lies inside "Cat"; the next match of "c.t" after it is "cot" at 12–15.
		w.editor.setSelection(5);
		w.tab.getContentView().findViewById(R.id.search_next).performClick();
		idle();
		assertEquals(12, w.editor.getSelectionStart());
		assertEquals(15, w.editor.getSelectionEnd());
	}

	@Test
	public void replaceAndReplaceAll() {
		w.type("one two one two");
		w.menu(R.id.actionToggleReplace);
		// "one" stands at 0 and 8 in "one two one two".
		searchFor("one", 2);
		view(R.id.search_replace_text).setQuery("1", false);
		w.editor.setSelection(0);
		w.tab.getContentView().findViewById(R.id.search_replace_next).performClick(); // selects the next match
		idle();
		w.tab.getContentView().findViewById(R.id.search_replace_next).performClick(); // replaces it
		idle();
		assertEquals("1 two one two", w.editor.getText().toString());
		waitFor(() -> w.editor.getSelectionStart() == 6 && w.editor.getSelectionEnd() == 9); // the next match, moved by the shorter text

		// The replace field keeps its text until it is set again, so both queries are changed
		// before replace all.
		view(R.id.search_text).setQuery("two", false);
		view(R.id.search_replace_text).setQuery("2", false);
		// Both "two" are replaced in one action, at 2 and at 6 in the already shortened text.
		w.tab.getContentView().findViewById(R.id.search_replace_all).performClick();
		idle();
		assertEquals("1 2 one 2", w.editor.getText().toString());

		// With regexp on, $1 in the replacement refers to the first group, "n", and the brackets
		// stay literal, so "one" becomes "[n]".
		searchOption("regexp");
		view(R.id.search_text).setQuery("o(n)e", false);
		view(R.id.search_replace_text).setQuery("[$1]", false);
		w.tab.getContentView().findViewById(R.id.search_replace_all).performClick();
		idle();
		assertEquals("1 2 [n] 2", w.editor.getText().toString());
	}

	/** The matches follow an edit away from them; Enter as the replacement, an empty-matching regexp and a bad group reference */
	@Test
	public void searchAfterAnEditAndOddReplacements() {
		// In "hello one 1 one 22", "one" starts at 6 and 12.
		w.type("hello one 1 one 22");
		w.menu(R.id.actionToggleReplace);
		searchFor("one", 2);
		// Inserting one character at 0 moves the matches to 7 and 13.
		w.editor.getText().insert(0, "X");
		// The whole click sequence is retried, because the spans are rebuilt in the background
		// after the edit; the check holds once the first match found from the caret at 0 starts at
		// 7, its shifted place.
		waitFor(() -> {
			w.editor.setSelection(0);
			w.tab.getContentView().findViewById(R.id.search_next).performClick();
			idle();
			return w.editor.getSelectionStart() == 7;
		});

		w.tab.getContentView().findViewById(R.id.searchMoreButton).performClick();
		idle();
		clickPopupItem("Replace with Enter/New-line");
		// Each "one" becomes a new-line, giving "Xhello \n 1 \n 22".
		w.tab.getContentView().findViewById(R.id.search_replace_all).performClick();
		idle();
		assertEquals("Xhello \n 1 \n 22", w.editor.getText().toString());

		searchOption("regexp");
		searchFor("\\d*", 2); // its empty matches reach the end of the text
		// "US$" ends in a $ with no group number after it.
		view(R.id.search_replace_text).setQuery("US$", false);
		// 9–10 selects the "1" in "Xhello \n 1 \n 22".
		w.editor.setSelection(9, 10);
		w.tab.getContentView().findViewById(R.id.search_replace_next).performClick();
		idle();
		// The replacement with the bad group reference is expected to leave the text exactly as it
		// was.
		assertEquals("Xhello \n 1 \n 22", w.editor.getText().toString());
	}

	@Test
	public void zoomInAndOut() {
		float size = w.editor.getTextSize();
		w.menu(R.id.actionZoomIn);
		assertTrue(w.editor.getTextSize() > size);
		w.menu(R.id.actionZoomOut);
		assertEquals(size, w.editor.getTextSize(), 0.01f);
		// The zoom held by the application returns to 1 after one step in and one step out.
		assertEquals(1f, TEApplication.getApp().zoom, 0.001f);
	}

	@Test
	public void fullscreenAndBack() {
		View top = w.activity.findViewById(R.id.top_container);
		w.menu(R.id.fullscreen);
		assertEquals(View.GONE, top.getVisibility());
		// While in fullscreen, back leaves fullscreen instead of closing the window, as the next
		// two assertions check.
		w.activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertFalse(w.activity.isFinishing());
	}

	@Test
	public void keyboardHideShowAndAutoShow() {
		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) w.activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Hiding the keyboard also turns off showing it on focus and unchecks the auto-show item.
		w.menu(R.id.actionHideShowKb);
		assertFalse(keyboard.isSoftInputVisible());
		assertFalse(w.editor.getShowSoftInputOnFocus());
		assertFalse(w.activity.menu.findItem(R.id.actionToggleKbAutoShow).isChecked());
		w.menu(R.id.actionShowKb);
		assertTrue(keyboard.isSoftInputVisible());
		// Toggling auto-show turns showing on focus back on and checks the item again.
		w.menu(R.id.actionToggleKbAutoShow);
		assertTrue(w.editor.getShowSoftInputOnFocus());
		assertTrue(w.activity.menu.findItem(R.id.actionToggleKbAutoShow).isChecked());
	}

	@Test
	public void grammarCheckDialogChecksAgain() {
		w.type("teh");
		// The Editable instance is kept so that identity, not content, can be compared after the
		// dialog.
		Editable checked = w.editor.getText();
		w.menu(R.id.actionGrammarCheck);
		assertTrue(dialogText().contains("Text correction"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotSame(checked, w.editor.getText()); // the text is set again, so the spell checker reads it anew
		assertEquals("teh", w.editor.getText().toString());
	}

	@Test
	public void tabsDropdownToggleAndDocumentSwitcher() {
		TEApplication app = TEApplication.getApp();
		// The dropdown is expected to be on for a new window.
		assertTrue(app.getShowTabsDropdown());
		ViewGroup top = w.activity.findViewById(R.id.top_container);
		((ViewGroup) top.getChildAt(0)).getChildAt(0).performClick(); // the title
		idle();
		clickPopupItem("Start page");
		// The "Start page" item starts DEMainActivity, read from the intent Robolectric recorded.
		assertEquals(DEMainActivity.class.getName(), shadowOf(w.activity).getNextStartedActivity().getComponent().getClassName());

		// The number of bars is counted before toggling, so the removed title bar shows up as one
		// fewer.
		int bars = top.getChildCount();
		w.menu(R.id.showTabsDropdown); // off: the title bar with the switcher goes
		assertFalse(app.getShowTabsDropdown());
		assertEquals(bars - 1, top.getChildCount());
		w.menu(R.id.showTabsDropdown);
		assertTrue(app.getShowTabsDropdown());
		assertEquals(bars, top.getChildCount());
	}

	/** Drags from the top to the bottom along the editor's right edge; returns how far the text scrolled */
	private int dragDownTheRightEdge() {
		// x lies one pixel inside the right edge, and the drag runs from y 1 to the last pixel
		// row.
		int x = w.editor.getWidth() - 1, bottom = w.editor.getHeight() - 1;
		// Scrolling to the top first makes the returned scrollY equal to the distance this drag
		// scrolled.
		w.editor.scrollTo(0, 0);
		// Down, move and up, each at the same x; all events use time 0 and meta state 0.
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, bottom}, {MotionEvent.ACTION_UP, bottom}})
			w.editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], x, e[1], 0));
		idle();
		return w.editor.getScrollY();
	}

	@Test
	public void sideScrollingDragsTheScrollbarAtTheEdge() {
		// 300 lines make the text far taller than the editor, so it can scroll.
		w.editor.getText().append("line\n".repeat(300));
		idle();
		assertTrue(w.activity.menu.findItem(R.id.sideScrolling).isChecked());
		w.menu(R.id.sideScrolling); // off: a drag at the edge drags the text, which is already at the top
		assertEquals(0, dragDownTheRightEdge());
		w.menu(R.id.sideScrolling); // on: the scrollbar thumb follows the finger to the end
		assertTrue(w.activity.menu.findItem(R.id.sideScrolling).isChecked());
		// A drag shorter than the view scrolls more than a view height only when it moves the
		// scrollbar thumb rather than the text itself.
		assertTrue(dragDownTheRightEdge() > w.editor.getHeight());
	}

	@Test
	public void documentInfo() {
		w.menu(R.id.actionInfo);
		String info = dialogText();
		// A new document is titled "New" and has the html format.
		assertTrue(info, info.contains("Title:\nNew"));
		assertTrue(info, info.contains("Format:\nhtml"));
	}

	@Test
	public void wordCount() {
		// The text is 36 characters; removing the three new-lines leaves 33, and removing the two
		// spaces, the tab and the single space as well leaves 29; "two-three" and "six." each
		// count as one word, giving 6.
		w.type("One  two-three\tfour\n\nfive six.\nseven");
		w.menu(R.id.actionWordCount);
		String info = dialogText();
		assertTrue(info, info.startsWith("Words:\n6\n\nCharacters:\n33\n\nCharacters excluding spaces:\n29\n\nCharacters including new-lines:\n36"));
	}

	@Test
	public void insertEachDateAndTimeForm() {
		// Each item inserts at the caret, after the text the previous item inserted, so the
		// expected string grows one form at a time.
		int[] items = {R.id.actionFullDate, R.id.actionLongDate, R.id.actionMediumDate, R.id.actionShortDate,
				R.id.actionDatabaseDate, R.id.actionTime12h, R.id.actionTime24h};
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			w.menu(items[i]);
			// The forms are read after each click, close to the moment the item inserted its text.
			String[] texts = {TH.getFullDate(), TH.getLongDate(), TH.getMediumDate(), TH.getShortDate(),
					TH.getDbDate(), TH.get12hTime(), TH.get24hTime()};
			expected.append(texts[i]);
			assertEquals(expected.toString(), w.editor.getText().toString());
		}
	}

	@Test
	public void addLinkToSelection() {
		w.type("see site");
		// 4–8 selects "site" in "see site".
		w.editor.setSelection(4, 8);
		w.menu(R.id.actionAddLink);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.url)).setText("https://example.org");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		URLSpan[] links = w.editor.getText().getSpans(0, w.editor.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("https://example.org", links[0].getURL());
		// The link starts where the selection started.
		assertEquals(4, w.editor.getText().getSpanStart(links[0]));
	}

	@Test
	public void doneAndBackOnUnsavedDocumentAskToSave() {
		w.type("draft");
		Toolbar toolbar = w.activity.findViewById(R.id.toolbar);
		// The done button carries no id to find it by, so it is found as the ImageButton showing
		// the toolbar's navigation icon.
		for (int i = 0; i < toolbar.getChildCount(); i++) // the done (check) icon
			if (toolbar.getChildAt(i) instanceof ImageButton && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon())
				toolbar.getChildAt(i).performClick();
		idle();
		assertTrue(dialogText().startsWith("Save changes"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Cancel
		// Cancelling keeps the window open, so back can ask again.
		idle();

		w.activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogText().startsWith("Save changes"));
		assertFalse(w.activity.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Discard & close
		idle();
		assertTrue(w.activity.isFinishing());
	}

	@Test
	public void saveReminderOnResume() {
		// The prompt delay is static, so it is restored in finally and later tests keep the normal
		// value even if this one fails.
		long saved = TabbedBaseApplication.savePromptMs;
		try {
			w.type("unsaved");
			// With -1 the test expects the reminder as soon as the window resumes.
			TabbedBaseApplication.savePromptMs = -1;
			// Pausing and resuming stand in for the user leaving the app and coming back to it.
			w.controller.pause().resume();
			idle();
			assertTrue(dialogText().startsWith("You might lose unsaved changes"));
		} finally {
			TabbedBaseApplication.savePromptMs = saved;
		}
	}
}
