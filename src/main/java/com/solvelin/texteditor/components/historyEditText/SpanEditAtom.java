package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;

import java.io.Serializable;

/**
 * One span edit. ADD and the new range of CHANGE are in coordinates after the edit sequence, REMOVE and the old
 * range of CHANGE in coordinates before it.
 */
final class SpanEditAtom implements Serializable {

    private static final long serialVersionUID = 1L;

    enum Action {ADD, REMOVE, CHANGE}

    final Action action;
    // shared with HistoryEditText.State, so restored history and content hold the same span object
    private final KnownSpan span;
    private int start, end;
    private final int ostart, oend, flags;

    SpanEditAtom(Action action, Object span, int start, int end, int flags) {
        this(action, span, start, end, start, end, flags);
    }

    SpanEditAtom(Object span, int start, int end, int ostart, int oend, int flags) {
        this(Action.CHANGE, span, start, end, ostart, oend, flags);
    }

    private SpanEditAtom(Action action, Object span, int start, int end, int ostart, int oend, int flags) {
        this.action = action;
        this.span = KnownSpan.get(span);
        this.start = start;
        this.end = end;
        this.ostart = ostart;
        this.oend = oend;
        this.flags = flags;
    }

    Object getSpan() {
        return span.getSpan();
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    void undo(Editable e) {
        if (action == Action.ADD)
            HistoryEditText.removeSpan(e, getSpan());
        else
            HistoryEditText.setSpanSafe(e, getSpan(), ostart, oend, flags);
    }

    void redo(Editable e) {
        if (action == Action.REMOVE)
            HistoryEditText.removeSpan(e, getSpan());
        else
            HistoryEditText.setSpanSafe(e, getSpan(), start, end, flags);
    }

    @Override
    public String toString() {
        return "SpanEditAtom(" + action + " " + span + " " + ostart + "-" + oend + " -> " + start + "-" + end + ")";
    }
}
