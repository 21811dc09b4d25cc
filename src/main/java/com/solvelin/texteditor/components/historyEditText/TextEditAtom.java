/*
 * Records one text replacement as its start offset plus the old and new strings, stored as String
 * so the atom can be serialized. Undo and redo share one replace routine with the two strings
 * swapped.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;

import com.zalvotec.analytics.A;

import java.io.Serializable;

/** One text replacement: at start, before was replaced by after. Spans of the text are replayed by SpanEditAtoms. */
final class TextEditAtom implements Serializable {

    private static final long serialVersionUID = 1L;

    int start;
    String before;
    String after;

    TextEditAtom(int start, CharSequence before, CharSequence after) {
        this.start = start;
        this.before = before.toString();
        this.after = after.toString();
    }

    void undo(Editable e) {
        replace(e, after, before);
    }

    void redo(Editable e) {
        replace(e, before, after);
    }

    private void replace(Editable e, String oldText, String newText) {
        int len = e.length();
        // The range is clamped to the current text. For example, start 10 with old text of length
        // 5 on a text of length 12 gives 10..12 instead of 10..15. Any clamping passes an Error
        // naming the atom and the length to A.sendNonFatalException, and the replacement is still
        // made.
        int s = Math.max(0, Math.min(start, len));
        int end = Math.max(s, Math.min(start + oldText.length(), len));
        if (s != start || end != start + oldText.length())
            A.sendNonFatalException(new Error("Invalid text edit " + this + " for tx.len=" + len));
        e.replace(s, end, newText);
    }

    @Override
    public String toString() {
        return "TextEditAtom(" + start + ", '" + before + "' -> '" + after + "')";
    }
}
