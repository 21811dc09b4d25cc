/*
 * Groups the text edits and span edits of one undo step and replays them on an Editable. Undo
 * walks both lists backwards, texts before spans. Redo walks them forwards, also texts before
 * spans.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;

import java.io.Serializable;
import java.util.ArrayList;

/** The text and span edits of one undo step */
final class EditSequence implements Serializable {

    private static final long serialVersionUID = 1L;

    final ArrayList<TextEditAtom> texts = new ArrayList<>();
    final ArrayList<SpanEditAtom> spans = new ArrayList<>();

    void clear() {
        texts.clear();
        spans.clear();
    }

    /**
     * Each later text edit was recorded against text already changed by the earlier ones, so they
     * have to be unwound last to first.
     */
    void undo(Editable e) {
        for (int i = texts.size() - 1; i >= 0; i--)
            texts.get(i).undo(e);
        for (int i = spans.size() - 1; i >= 0; i--)
            spans.get(i).undo(e);
    }

    void redo(Editable e) {
        for (TextEditAtom t : texts)
            t.redo(e);
        for (SpanEditAtom s : spans)
            s.redo(e);
    }

    SpanEditAtom getSpanFirstEditAtom(Object span) {
        for (SpanEditAtom s : spans)
            if (s.getSpan() == span)
                return s;
        return null;
    }

    @Override
    public String toString() {
        return "EditSequence(texts=" + texts + ", spans=" + spans + ")";
    }
}
