/*
 * Turns span add, remove and change callbacks on the edited text into SpanEditAtom records, which
 * it passes to HistoryEditText._addSpanEditAtom. It relies on state shared with HistoryEditText
 * and EditTextWatcher: the ignore flags suppress recording, and currentEditSpanOldRanges holds
 * span ranges saved before a text edit, so that recorded ranges describe the text before that
 * edit. Composing spans are held in a weak map so their removals can be skipped without keeping
 * the span objects alive.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;

import com.zalvotec.debug.D;

import java.util.WeakHashMap;

/**
 * Records span additions, removals and changes into the edit history.
 */

final class EditSpanWatcher implements SpanWatcher {

    private HistoryEditText historyEditText;
    // A record of spans added as composing spans. Removes of these spans
    // are ignored, since their additions were not recorded either.
    private WeakHashMap<Object, Void> composingSpans = new WeakHashMap<Object, Void>();

    EditSpanWatcher(HistoryEditText _historyEditText) {
        historyEditText = _historyEditText;
    }

    @Override
    public void onSpanAdded(Spannable text, Object span, int start, int end) {
        if (historyEditText.ignoreSpanChanges)
            return;

        D.startBenchmark("onSpanAdded");

        int flags = text.getSpanFlags(span);
        // A span flagged as composing is only noted, not recorded, so that onSpanRemoved can
        // recognise it and skip it later.
        if ((flags & Spanned.SPAN_COMPOSING) != 0) {
            // Skip composing spans
            composingSpans.put(span, null);
        } else if (!historyEditText.ignoreTextChanges && HistoryEditText.isKnownSpan(span, flags)) {
            SpanEditAtom sea = new SpanEditAtom(SpanEditAtom.Action.ADD, span, start, end, flags);
            historyEditText._addSpanEditAtom(sea);

            D.endBenchmark("onSpanAdded");
        }
    }

    @Override
    public void onSpanRemoved(Spannable text, Object span, int start, int end) {
        if (historyEditText.ignoreSpanChanges)
            return;

        D.startBenchmark("onSpanRemoved");

        int flags = text.getSpanFlags(span);
        // Removes of composing spans are ignored
        if (!composingSpans.containsKey(span)) {
            if (!historyEditText.ignoreTextChanges && HistoryEditText.isKnownSpan(span, flags)) {
                // use the range the span had before the current text edit, if recorded
                if (historyEditText.currentEditSpanOldRanges.containsKey(span)) {
                    SpanProp p = historyEditText.currentEditSpanOldRanges.get(span);
                    start = p.start;
                    end = p.end;
                }

                SpanEditAtom sea = new SpanEditAtom(SpanEditAtom.Action.REMOVE, span, start, end, flags);
                historyEditText._addSpanEditAtom(sea);

                D.endBenchmark("onSpanRemoved");
            }
        }
    }

    @Override
    public void onSpanChanged(Spannable text, Object span, int ostart, int oend, int start, int end) {
        if (historyEditText.ignoreSpanChanges)
            return;

        D.startBenchmark("onSpanChanged");

        int flags = text.getSpanFlags(span);
        if (historyEditText.ignoreTextChanges || !HistoryEditText.isKnownSpan(span, flags)) {
            D.endBenchmark("onSpanChanged");
            return;
        }

        // The old range reported by the callback may already reflect the current text edit, so the
        // range saved by the text watcher replaces it when one exists.
        if (historyEditText.currentEditSpanOldRanges.containsKey(span)) {
            SpanProp p = historyEditText.currentEditSpanOldRanges.get(span);
            ostart = p.start;
            oend = p.end;
        }

        // After that substitution, equal old and new ranges mean the span has no net move, so
        // nothing is recorded.
        if (ostart == start && oend == end) {
            D.endBenchmark("onSpanChanged");
            return;
        }

        // Skip span changes located after the last text edit of the current sequence
        if (historyEditText.currentEditSequence != null && !historyEditText.currentEditSequence.texts.isEmpty()) {
            TextEditAtom previousTextEdit = historyEditText.currentEditSequence.texts.get(historyEditText.currentEditSequence.texts.size() - 1);
            // before.length() is the length of the replaced text, so start plus that length is
            // where the replaced text ended. For example, an edit at 10 replacing 3 characters
            // skips any span whose old start is 14 or more, because its move lies wholly past the
            // replaced text.
            if (ostart > previousTextEdit.start + previousTextEdit.before.length()) {
                D.endBenchmark("onSpanChanged");
                return;
            }
        }

        // This constructor takes both ranges and records a move from ostart..oend to start..end.
        SpanEditAtom sea = new SpanEditAtom(span, start, end, ostart, oend, flags);
        historyEditText._addSpanEditAtom(sea);

        D.endBenchmark("onSpanChanged");
    }

}
