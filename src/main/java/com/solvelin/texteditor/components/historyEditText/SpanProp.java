package com.solvelin.texteditor.components.historyEditText;

import android.text.Spanned;

import java.io.Serializable;

/** Range and flags of a span at the time it was recorded */
final class SpanProp implements Serializable {

    private static final long serialVersionUID = 1L;

    final int start, end, flags;

    SpanProp(Spanned text, Object span) {
        start = text.getSpanStart(span);
        end = text.getSpanEnd(span);
        flags = text.getSpanFlags(span);
    }

    @Override
    public String toString() {
        return "SpanProp(" + start + "-" + end + ", flags=" + flags + ")";
    }
}
