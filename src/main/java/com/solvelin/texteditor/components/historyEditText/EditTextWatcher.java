/*
 * Records each text replacement as a TextEditAtom. beforeTextChanged saves the replaced text and
 * the pre-edit ranges of affected spans, and onTextChanged then pairs that text with the inserted
 * text and hands the atom to HistoryEditText. The two calls share beforeChange, so for each edit
 * they must arrive in that order.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;
import android.text.TextWatcher;

import com.solvelin.texteditor.spans.TEImageSpan;

final class EditTextWatcher implements TextWatcher {

    private HistoryEditText historyEditText;
    private CharSequence beforeChange;

    public EditTextWatcher(HistoryEditText _historyEditText) {
        historyEditText = _historyEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        if (historyEditText.ignoreTextChanges)
            return;

        int end = start + count;

        {
            // remember the ranges of the spans touched by the edit
            Editable s = historyEditText.getText();
            for (Object span : HistoryEditText.getKnownSpans(s, start, end, Object.class)) {
                historyEditText.currentEditSpanOldRanges.put(span, new SpanProp(s, span));
            }
        }

        // The text is copied now because by the time onTextChanged runs, this range already holds
        // the new text; e.g. start 5 with count 3 keeps characters 5 to 7.
        beforeChange = text.subSequence(start, end);

        // remove image spans lying entirely within the replaced range
        Editable s = historyEditText.getText();
        for (Object span : HistoryEditText.getKnownSpans(s, start, end, TEImageSpan.class)) {
            int sStart = s.getSpanStart(span);
            int sEnd = s.getSpanEnd(span);
            // Only spans lying fully inside start..end are removed; e.g. for the range 5..8, a
            // span covering 4..9 stays.
            if (sEnd > end || sStart < start)
                continue;
            s.removeSpan(span);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (historyEditText.ignoreTextChanges)
            return;

        // count is the length of the inserted text, which begins at start.
        CharSequence after = s.subSequence(start, start + count);

        TextEditAtom tea = new TextEditAtom(start, beforeChange, after);
        historyEditText._addTextEditAtom(tea);

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (historyEditText.ignoreTextChanges)
            return;
    }

}
