/*
 * Checks HistoryEditText's undo and redo for edits made straight to its Editable, idling after
 * each edit so that edit's history sequence closes. Tests type key by key, then undo or redo and
 * compare the text and the span ranges after each step. The first test also shows that undo
 * returns false once nothing is left.
 */
package com.solvelin.texteditor.components.historyEditText;

import static com.solvelin.texteditor.EditorWindow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AppCompatActivity;

import com.solvelin.texteditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The undo/redo rules: which edits merge into one step, and the order a step is replayed in */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

	private HistoryEditText editor;

	/** one key at a time; each key's edit sequence closes on the next turn of the UI loop */
	private void type(String text) {
		for (char c : text.toCharArray()) {
			// Replaces the selection with the char, as a key press does. The cursor ends after the
			// new char, so the next char follows it.
			editor.getText().replace(editor.getSelectionStart(), editor.getSelectionEnd(), String.valueOf(c));
			idle();
		}
	}

	@Before
	public void attachEditor() {
		Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		activity.setTheme(R.style.AppTheme);
		editor = new HistoryEditText(activity);
		activity.setContentView(editor);
		// Starts from empty text and idles, so this setText is closed before the test's first
		// edit.
		editor.setText("");
		idle();
	}

	@Test
	public void typingMergesUntilNewLineAndBackspacingMerges() {
		type("ab\ncd");
		Editable t = editor.getText();
		// Two backspaces: first the last char, then the char before it.
		t.delete(4, 5);
		idle();
		t.delete(3, 4);
		idle();
		assertEquals("ab\n", t.toString());
		assertTrue(editor.undo()); // both backspaces
		assertEquals("ab\ncd", t.toString());
		assertTrue(editor.undo()); // "\ncd"
		assertEquals("ab", t.toString());
		assertTrue(editor.undo()); // "ab"
		assertEquals("", t.toString());
		assertFalse(editor.undo());
		assertTrue(editor.redo());
		assertEquals("ab", t.toString());
	}

	@Test
	public void replacingTheCharBeforeADeletionIsNotMergedAsABackspace() {
		type("abc");
		Editable t = editor.getText();
		// A deletion, then a replacement of the char just before it. Each is undone on its own,
		// the replacement first.
		t.delete(2, 3);
		idle();
		t.replace(1, 2, "x");
		idle();
		assertTrue(editor.undo());
		assertEquals("ab", t.toString());
		assertTrue(editor.undo());
		assertEquals("abc", t.toString());
	}

	@Test
	public void replacingStyledTextIsUndoneTextFirstThenSpans() {
		type("bold plain");
		Editable t = editor.getText();
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		t.setSpan(bold, 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		idle();
		// one step: the span shrinks with the replaced text, then is set over the new text
		t.replace(0, 10, "new");
		t.setSpan(bold, 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		idle();

		// The first undo brings back the text together with the span's old range, 0 to 4. Setting
		// the span first was an earlier, separate step.
		assertTrue(editor.undo());
		assertEquals("bold plain", t.toString());
		assertEquals(0, t.getSpanStart(bold));
		assertEquals(4, t.getSpanEnd(bold));
		assertTrue(editor.undo()); // the style
		assertEquals(-1, t.getSpanStart(bold));
		assertTrue(editor.redo());
		assertTrue(editor.redo());
		assertEquals("new", t.toString());
		assertEquals(3, t.getSpanEnd(bold));
	}

	@Test
	public void successiveSizeStepsAreUndoneAsOneStep() {
		type("size");
		Editable t = editor.getText();
		RelativeSizeSpan larger = new RelativeSizeSpan(1.1f), largest = new RelativeSizeSpan(1.2f);
		t.setSpan(larger, 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		idle();
		t.removeSpan(larger); // the next size step replaces the span
		t.setSpan(largest, 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		idle();
		// The removal and both size settings undo as one step, leaving no size span.
		assertTrue(editor.undo());
		assertEquals(0, t.getSpans(0, 4, RelativeSizeSpan.class).length);
		assertEquals("size", t.toString());
		assertTrue(editor.redo());
		// Redo restores the last size, largest, not the first one.
		assertEquals(largest, t.getSpans(0, 4, RelativeSizeSpan.class)[0]);
	}
}
