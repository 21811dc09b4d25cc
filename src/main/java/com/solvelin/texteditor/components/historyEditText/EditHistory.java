/*
 * Keeps an ordered list of edit sequences with a cursor so undo and redo can walk it.
 * addAndIncrement records a new sequence after dropping any redo entries, decrement steps back for
 * undo, and increment steps forward for redo, with each returning null at the ends.
 */
package com.solvelin.texteditor.components.historyEditText;

import com.zalvotec.debug.D;

import java.io.Serializable;
import java.util.LinkedList;

final class EditHistory implements Serializable {

    private static final long serialVersionUID = -8515452983407251390L;

    // maximum undo history size; a negative value disables trimming
    private int maxHistorySize = 1000;
    /**
     * Number of sequences currently applied; entries from this index onward are redo entries.
     */
    private int position = 0;

    private final LinkedList<EditSequence> history = new LinkedList<EditSequence>();

    void clear() {
        position = 0;
        history.clear();
    }

    // trim the tail
    public void addAndIncrement(EditSequence edits) {
        while (history.size() > position)
            history.removeLast();
        history.add(edits);
        position++;

        trimHistory();
    }

    public EditSequence decrement() {
        if (position == 0)
            return null;
        position--;
        return history.get(position);
    }

    public EditSequence increment() {
        if (position >= history.size())
            return null;

        EditSequence ret = history.get(position);
        position++;
        return ret;
    }

    public void print(String msg) {
        D.w(msg + "::");
        for (int i = 0; i < history.size(); i++) {
            D.w("    [" + (i == position ? "x" : " ") + "] " + history.get(i));
        }
    }

    private void trimHistory() {
        if (maxHistorySize < 0)
            return;
        while (history.size() > maxHistorySize) {
            history.removeFirst();
            // Each dropped oldest entry shifts the indices down, so the cursor follows; e.g. size
            // 1001 with position 1001 becomes size 1000 with position 1000.
            position--;
        }
        if (position < 0)
            position = 0;
    }

}
