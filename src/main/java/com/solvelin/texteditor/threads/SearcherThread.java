/*
 * Runs find-and-replace for an editor tab. Queries typed in a SearchView are matched against the
 * editor text on a background HandlerThread, and the matches are kept as ranges and shown as
 * highlight spans. Each updateMatches call stops any running pass through the matchingAborted flag
 * and queues a fresh one. That pass adds ranges to matchesFound in text order and hands them to
 * the UI thread in packets, waiting for each packet to be applied before going on. Next/previous
 * selection, single replace and replace-all read the shared list under its own lock, and edits are
 * guarded by a lock on the editor. beforeTextChanged and onTextChanged take the bounds of an edit
 * and decide whether the stored matches are stale and a new pass must be queued.
 */
package com.solvelin.texteditor.threads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.TESearchSpan;
import com.eaio.stringsearch.BNDM;
import com.eaio.stringsearch.BNDMCI;
import com.eaio.stringsearch.StringSearch;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Serves as both the worker thread and its handler's callback: each message sent through queue()
 * carries a Runnable that handleMessage runs on this thread, one at a time in the order sent.
 */
public class SearcherThread extends HandlerThread implements Handler.Callback {
    private static final boolean DEBUG_SEARCH = false;
    /**
     * A packet of matches goes to the UI thread once this long has passed since the last flush, or
     * since the pass began, even if fewer than UPDATE_MAX_COUNT matches are waiting.
     */
    private static long UPDATE_MAX_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(200);
    /**
     * Otherwise a packet goes out as soon as this many matches are waiting, whichever comes first.
     */
    private static int UPDATE_MAX_COUNT = 5;
    public SearchView edit;
    protected final EditText editor;
    private TEApplicationTab tab;
    private SearchView replaceEdit;
    private boolean matchCase;
    private boolean regexp;
    /**
     * Starts true, so before the first search _findRange treats the empty list as a finished
     * search with no matches. It is written on the searcher thread and read on the UI thread,
     * hence volatile.
     */
    private volatile boolean matchingCompleted = true;
    /**
     * Set to stop a running pass; the pass polls it through _checkAborted after each match and
     * after each packet wait, and clears it when it begins.
     */
    private volatile boolean matchingAborted;
    /**
     * Ranges are kept in ascending, non-overlapping order, since each findNext resumes at the
     * previous match's end; replace() and _findRange rely on that order. Guarded by locking the
     * list itself.
     */
    private final List<TextRange> matchesFound = new ArrayList<>();
    /**
     * Set when an edit touches or may create a match; onTextChanged consumes it and queues a new
     * search.
     */
    private boolean updateMatchingsOnTextChange = false;
    /**
     * Set by replace() so the match after the replaced text is selected once onTextChanged handles
     * the edit.
     */
    private boolean selectNextOnTextChange = false;
    /**
     * Created on the first queue() call and bound to this thread's looper.
     */
    private Handler mHandler;

    /**
     * Only binds the views; the thread itself is started by the first updateMatches call.
     */
    public SearcherThread(TEApplicationTab tab, View viewToInflate) {
        super("Searcher Thread");

        this.tab = tab;
        this.editor = tab.editor;
        _initViews(viewToInflate);
    }

    /* PROPERTIES */

    public void setTextSuggestions(boolean suggestions) {

        // Applies one setting to both the search and the replacement fields, so they always behave
        // alike.
        Helper.setInputType(edit, suggestions);
        Helper.setInputType(replaceEdit, suggestions);
    }

    /* PRIVATE */

    private void _initViews(View viewToInflate) {
        View menu = viewToInflate;

        // Starts with the setting false, which setTextSuggestions can change later for both
        // fields.
        Helper.setInputType(edit = menu.findViewById(R.id.search_text), false);
        edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {

                // Every change to the query restarts the search, aborting the pass in progress.
                updateMatches();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                // Submitting the query jumps to the next match after the current selection, the
                // same as the next button.
                select(true);
                return false;
            }
        });
        _removeSearchIcon(edit);

        menu.findViewById(R.id.search_prev).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SearcherThread.this.select(false);
            }
        });
        menu.findViewById(R.id.search_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SearcherThread.this.select(true);
            }
        });

        final View searchMoreButton = menu.findViewById(R.id.searchMoreButton);
        searchMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                CH.showPopupMenu(searchMoreButton, new CH.OnCreateMenuListener() {

                    @Override
                    public void onCreateMenu(Menu menu) {

                        final MenuItem i = menu.add(R.string.t_search_case);
                        i.setIcon(R.drawable.baseline_match_case_24);
                        i.setCheckable(true);
                        i.setChecked(matchCase);
                        i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                D.w("menuItem.isChecked()=" + i.isChecked());
                                // A checkable menu item is not toggled by the click itself, so
                                // isChecked still returns the state from before the click and
                                // negating it flips the option.
                                matchCase = !i.isChecked();
                                updateMatches();
                                return false;
                            }
                        });

                        final MenuItem cbReg = menu.add(R.string.t_search_regexp);
                        cbReg.setIcon(R.drawable.baseline_code_24);
                        cbReg.setCheckable(true);
                        cbReg.setChecked(regexp);
                        cbReg.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                D.w("menuItem.isChecked()=" + cbReg.isChecked());
                                // Same flip as for match case; the matches are then rebuilt with
                                // or without regular expressions.
                                regexp = !cbReg.isChecked();
                                updateMatches();
                                return false;
                            }
                        });

                        MenuItem i3 = menu.add("Find Enter/New-line");
                        i3.setIcon(R.drawable.baseline_keyboard_return_24);
                        i3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                // Regex mode is forced because the query is a backslash followed
                                // by n, which matches a line break only when read as a pattern.
                                regexp = true;
                                edit.setQuery("\\n", false);
                                updateMatches();
                                return false;
                            }
                        });

                        MenuItem i4 = menu.add("Replace with Enter/New-line");
                        i4.setIcon(R.drawable.baseline_keyboard_return_24);
                        i4.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                // Plain mode is forced because replace() and replaceAll() turn a
                                // backslash-n replacement into a real line break themselves.
                                regexp = false;
                                replaceEdit.setQuery("\\n", false);
                                updateMatches();
                                return false;
                            }
                        });
                    }
                });
            }
        });


        Helper.setInputType(replaceEdit = menu.findViewById(R.id.search_replace_text), false);
        _removeSearchIcon(replaceEdit);

        menu.findViewById(R.id.search_replace_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                replace();
            }
        });
        menu.findViewById(R.id.search_replace_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                replaceAll();
            }
        });
    }

    /**
     * Removes the magnifier icon by looking its id up by name in the app package; if the id or
     * view is not found, the resulting exception is caught and the icon stays.
     */
    private void _removeSearchIcon(SearchView searchView) {

        try {
            Context ctx = searchView.getContext();
            int id = ctx.getResources().getIdentifier(ctx.getPackageName() + ":id/search_mag_icon", null, null);
            ImageView icon = searchView.findViewById(id);
            ((ViewGroup) icon.getParent()).removeView(icon);
        } catch (Throwable t) {

        }
    }

    /**
     * Replaces only a match that is exactly selected; when the selection is not a match, it
     * selects the next match instead, so a second tap replaces that one.
     */
    private void replace() {

        if (edit.getQuery().length() == 0) {
            _toastEmptySearch();
            return;
        }

        String textToSelect = null;
        TextRange rangeToSelect = null;

        // The editor lock keeps highlight packets from being applied while the text is being read
        // and changed here.
        synchronized (editor) {
            int selectionStart = tab.editor.getSelectionStart();
            int selectionEnd = tab.editor.getSelectionEnd();

            // Firstly, find the range with selection
            TextRange foundFromSelection = null;
            synchronized (matchesFound) {
                for (TextRange range : matchesFound) {
                    // A match counts only if its bounds equal the selection exactly; a partial
                    // overlap is not replaced.
                    if (range.start == selectionStart && range.end == selectionEnd) {
                        foundFromSelection = range;
                        break;
                    }
                    if (range.end > selectionStart) {
                        break; // There can no other match from selection to its near end
                    }
                }
            }

            if (foundFromSelection != null) { // Found a match for replacing
                rangeToSelect = foundFromSelection;

                // Replace and calculate
                if (foundFromSelection.matcher != null) {
                    // A separate matcher over the current text, since the range's own matcher may
                    // still be in use on the searcher thread.
                    Matcher matcher = foundFromSelection.matcher.pattern().matcher(tab.editor.getText().toString());
                    // find(int) resets the fresh matcher and searches from the stored start; if
                    // nothing matches there any more, nothing is replaced and the next match is
                    // selected below.
                    if (matcher.find(foundFromSelection.start)) {
                        StringBuffer sb = new StringBuffer();
                        try {
                            // appendReplacement expands group references such as $1. It first
                            // copies into sb the text between the append position, 0 for a fresh
                            // matcher, and the match start.
                            matcher.appendReplacement(sb, replaceEdit.getQuery().toString());
                        } catch (RuntimeException ex) {
                            // A bad group reference in the replacement throws here.
                            showMessage("Invalid regular expression");
                            return;
                        }
                        // Drops the copied prefix so only the expanded replacement remains.
                        // Example: text ab12, pattern (\d)(\d), replacement $2$1 and a match at
                        // 2-4 give sb ab21, and deleting 0-2 leaves 21.
                        sb.delete(0, matcher.start());
                        textToSelect = sb.toString();
                    }
                } else {
                    // Not a regexp, just replace
                    textToSelect = replaceEdit.getQuery().toString();
                }
            }

            // Reached only when the selection was a match and, for a regex, the fresh matcher
            // found it again.
            if (textToSelect != null) {
                // Handle \\n for replacing
                textToSelect = textToSelect.replace("\\\\n", "_TMPREP_");
                // Each backslash-n pair becomes a line break, while a doubled backslash before n
                // is parked in the placeholder and comes back as a literal backslash-n. Example:
                // a\nb gives a, line break, b, and a\\nb gives a\nb.
                textToSelect = textToSelect.replace("\\n", "\n");
                textToSelect = textToSelect.replace("_TMPREP_", "\\n");

                // Later ranges are moved to their offsets after the replacement, so the selection
                // made from #onTextChanged() matches the new text.
                int delta = textToSelect.length() - (rangeToSelect.end - rangeToSelect.start);
                // Example: replacing match 4-7 with ab gives a delta of 2 - 3 = -1, so a later
                // match at 10-13 moves to 9-12. The replaced range itself is removed rather than
                // shifted.
                synchronized (matchesFound) {
                    matchesFound.remove(rangeToSelect);
                    for (TextRange range : matchesFound) {
                        if (range.start >= rangeToSelect.end) {
                            range.start += delta;
                            range.end += delta;
                        }
                    }
                }

                // The next match is selected from #onTextChanged() after the replacement
                selectNextOnTextChange = true;
                // Runs after the flag and the shifted ranges are in place, so whatever
                // onTextChanged does for this edit already sees them.
                tab.editor.getText().replace(rangeToSelect.start, rangeToSelect.end, textToSelect);
            }
        }

        // Do a selection outside the sync section (may show toast asking to wait for matching to finish)
        if (textToSelect == null) {
            // The selection was not a match, or the regex no longer matched there, so this moves
            // on to the next match.
            select(true);
        }
    }

    /**
     * Replaces every occurrence with one edit of the whole text, independent of the stored
     * matches, which is why the running pass is aborted first.
     */
    private void replaceAll() {

        if (edit.getQuery().length() == 0) {
            _toastEmptySearch();
            return;
        }
        // Stops the running pass; the stored matches then stay stale until a new search runs.
        matchingAborted = true;
        synchronized (editor) {
            Editable text = editor.getText();
            String s;
            try {
                // Throws when the pattern does not compile or the replacement refers to a missing
                // group. Both cases end here with the same message.
                // \n in the replacement becomes a line break, as in replace().
                String replacement = replaceEdit.getQuery().toString().replace("\\\\n", "_TMPREP_")
                    .replace("\\n", "\n").replace("_TMPREP_", "\\n");
                // Uses a fresh Searcher built from the current query and options, so it works even
                // while the background pass is unfinished.
                s = _getSearcher().replaceAll(text.toString(), replacement);
            } catch (Throwable ex) {
                showMessage("Invalid regular expression");
                return;
            }

            try {
                // A single replace of the whole range, so the editor sees one change for all
                // replacements.
                text.replace(0, text.length(), s);
            } catch (Throwable t) {
                BaseActivity.logNonFatalException(t);
                showMessage("Error: " + t);
            }
        }
    }

    /**
     * Selects a match relative to the current selection; any throwable is printed and reported
     * rather than passed on.
     */
    private void select(boolean next) {

        try {
            if (edit.getQuery().length() == 0) {
                _toastEmptySearch();
                return;
            }

            final TextRange tr = _findRange(next);
            if (tr != null) {
                tab.editor.requestFocus();
                tab.editor.setSelection(tr.start, tr.end);
                // Applies the same selection again after the messages already queued on the
                // editor's thread have run, so it outlasts whatever they do to the selection.
                tab.editor.post(new Runnable() {

                    @Override
                    public void run() {

                        tab.editor.setSelection(tr.start, tr.end);
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
            A.sendNonFatalException(t);
        }
    }

    private TextRange _findRange(boolean next) {

        // An aborted pass left a partly filled list that may not match the text, so nothing is
        // selected.
        if (matchingAborted && !matchingCompleted) {
            D.e("Matching was aborted before completion so we can't select!");
            return null;
        }

        synchronized (matchesFound) {
            // Only a finished search with an empty list means no matches; while a pass runs, an
            // empty list falls through to the in-progress message.
            if (matchingCompleted && matchesFound.size() == 0) {
                tab.getActivity().showMessage("No more matches found");
                D.e("No matches found so there's nothing to select!");
                return null;
            }

            final int selectionStart = tab.editor.getSelectionStart();
            final int selectionEnd = tab.editor.getSelectionEnd();

            if (next) {
                for (int i = 0, length = matchesFound.size(); i < length; i++) {
                    TextRange range = matchesFound.get(i);
                    // Finds the first match that starts after the selection start, or starts there
                    // but ends later. Example: with matches 2-5 and 10-13 and 2-5 selected, 2-5 is
                    // skipped because its end is not past 5, so 10-13 is returned.
                    if (range.start > selectionStart ||
                        range.start == selectionStart && range.end > selectionEnd) {
                        return range;
                    }
                }
                // Wrapping to the first match is allowed only once the list is complete, since a
                // later match might still be found.
                if (matchingCompleted) {
                    if (matchesFound.size() > 0) {
                        return matchesFound.get(0);
                    }
                }
            } else {
                for (int i = matchesFound.size() - 1; i >= 0; i--) {
                    TextRange range = matchesFound.get(i);
                    // Finds the last match that ends before the selection end, or ends there but
                    // starts earlier. With 10-13 selected in the example above, 10-13 fails both
                    // tests and 2-5 is returned.
                    if (range.end < selectionEnd ||
                        range.end == selectionEnd && range.start < selectionStart) {
                        return range;
                    }
                }
                if (matchingCompleted) {
                    if (matchesFound.size() > 0) {
                        return matchesFound.get(matchesFound.size() - 1);
                    }
                }
            }
        }

        // Reached when no match lies past the selection and wrapping is not allowed yet, or when a
        // running pass has found nothing so far.
        _toastMatchingInProgress();
        D.e("Overflow selection requested without all matches found!, next=" + next);
        return null;
    }

    private void updateMatches() {

        matchingAborted = true; // stops a running search
        // The thread is started on the first call. Later calls wake a pass that may be blocked in
        // wait(1000), so it reaches _checkAborted without waiting out the timeout.
        if (!this.isAlive()) {
            this.start();
        } else {
            synchronized (this) {
                this.notify();
            }
        }
        // A queued pass starts only after the aborted one has returned from its Runnable.
        queue(new Runnable() {

            @Override
            public void run() {
                try {
                    // Cleared here, on the searcher thread, so only an abort requested after this
                    // pass began can stop it.
                    matchingAborted = false;
                    matchingCompleted = false;
                    synchronized (matchesFound) {
                        matchesFound.clear();
                    }
                    // Works on a copy of the text, so the ranges found refer to this copy even if
                    // the editor changes meanwhile.
                    String searchText = editor.getText().toString();
                    Searcher searcher = _getSearcher();
                    // Reached only if the pattern compiled, so the error colour left by an earlier
                    // invalid query is cleared.
                    _updateSearchEditBackground(true);
                    if (!Str.isEmpty(edit.getQuery())) {
                        List<TextRange> foundPacket = new ArrayList<>();
                        long lastMatchTimeNS = System.nanoTime();
                        int foundSincePacketUpdate = 0;
                        boolean firstFlush = true;
                        // Each findNext resumes at the end of the previous match, so ranges arrive
                        // in ascending order.
                        while (searcher.findNext(searchText)) {
                            _checkAborted();
                            foundSincePacketUpdate++;
                            foundPacket.add(searcher.getRange());
                            synchronized (matchesFound) {
                                matchesFound.add(searcher.getRange());
                            }

                            // lastMatchTimeNS is reset only on a flush, so this measures time
                            // since the last packet. With dense matches every fifth one triggers a
                            // flush; with sparse ones, the first match after 200 ms flushes on its
                            // own.
                            if (System.nanoTime() > lastMatchTimeNS + UPDATE_MAX_INTERVAL_NS ||
                                foundSincePacketUpdate >= UPDATE_MAX_COUNT) {
                                // A copy is sent because foundPacket is cleared right after, while
                                // the UI thread reads the packet later.
                                _addSearchHighlights(new ArrayList<TextRange>(foundPacket), firstFlush);
                                firstFlush = false;
                                foundSincePacketUpdate = 0;
                                foundPacket.clear();

                                // wait until the highlights are applied on the UI thread
                                lastMatchTimeNS = System.nanoTime();
                                synchronized (SearcherThread.this) {
                                    // Waits until _addSearchHighlights notifies that the packet is
                                    // applied, or until updateMatches wakes it; after 1000 ms it
                                    // goes on anyway.
                                    SearcherThread.this.wait(1000);
                                }

                                _checkAborted();
                            }
                        }

                        if (foundPacket.size() > 0) {
                            // The last partial packet is sent as is, since foundPacket is not
                            // touched again.
                            _addSearchHighlights(foundPacket, firstFlush);
                        }
                    }
                    if (matchesFound.size() == 0) {
                        // With nothing matched, a null packet with firstFlush true only removes
                        // the old highlights.
                        _addSearchHighlights(null, true);
                    }

                    // Skipped when the pass is aborted or fails, so matchingCompleted stays false
                    // and _findRange will not wrap.
                    matchingCompleted = true;
                } catch (InterruptedException e) {
                    // search aborted
                } catch (PatternSyntaxException pse) {
                    // invalid regexp
                    _updateSearchEditBackground(false);
                } catch (Throwable t) {
                    A.sendNonFatalException(t);
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a new Searcher on every call; compiling a regex here may throw
     * PatternSyntaxException.
     */
    private Searcher _getSearcher() {

        return new Searcher(edit.getQuery().toString(), regexp, matchCase);
    }

    /**
     * Returns null when the current regex does not compile.
     */
    private Searcher _getValidSearcherOrNull() {

        try {
            return _getSearcher();
        } catch (Throwable t) {
            return null;
        }
    }

    private void _updateSearchEditBackground(final boolean valid) {

        tab.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                edit.setBackgroundColor(valid ? Color.TRANSPARENT : ATR.getColor(edit.getContext(), R.attr.colorErrorContainer));
            }
        });
    }

    /**
     * Applies one packet of highlight spans on the UI thread, then wakes the searcher thread
     * waiting in the search loop.
     */
    private void _addSearchHighlights(final List<TextRange> packet, final boolean firstFlush) {

        tab.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                synchronized (editor) {
                    Editable text = editor.getText();
                    if (firstFlush) { // First flush, remove all previous
                        TESearchSpan[] spans = SpannedHelper.getSpans(text, TESearchSpan.class);
                        for (TESearchSpan span : spans) {
                            text.removeSpan(span);
                        }
                    }

                    if (packet != null) {
                        for (TextRange range : packet) {
                            try {
                                // Ranges come from a copy of the text, so if the text has since
                                // become shorter, setSpan can throw; such a range is skipped and
                                // reported. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
                                // out of the span.
                                text.setSpan(new TESearchSpan(), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Throwable t) {
                                t.printStackTrace();
                                A.sendNonFatalException(new Error("Err searching q='" + edit.getQuery() + "'", t));
                            }
                        }
                    }
                }

                synchronized (SearcherThread.this) {
                    // Notifies even for a null packet or a failed span, so the waiting pass is not
                    // held up.
                    SearcherThread.this.notify();
                }
            }
        });
    }

    void showMessage(String msg) {
        AH.showMessage(edit, msg);
    }

    /**
     * Turns an abort request into the InterruptedException that the search pass catches to end
     * quietly.
     */
    private void _checkAborted() throws InterruptedException {

        if (matchingAborted) {
            throw new InterruptedException();
        }
    }

    private void _toastMatchingInProgress() {

        synchronized (matchesFound) {
            // Progress is estimated from how far the last match reaches. Example: a last match
            // ending at 250 in a 1000-character text gives 250*100/1000 = 25%; with no matches yet
            // it shows 0%.
            int lastMatchEnd = matchesFound.size() > 0 ? matchesFound.get(matchesFound.size() - 1).end : 0;
            int textLength = tab.editor.getText().length();
            int percentDone = textLength > 0 ? Math.round(lastMatchEnd * 100 / textLength) : 0;
            tab.getActivity().showMessage("The search is still in progress, please try again once it has completed... (" + percentDone + "% done)", true);
        }
    }

    private void _toastEmptySearch() {
        tab.getActivity().showMessage("Please enter a text to search for", true);
    }

    /* HANDLER THREAD */

    private void queue(Runnable runnable) {

        // getLooper() waits until the started thread has prepared its looper, which is why
        // updateMatches starts the thread before queueing.
        if (mHandler == null) {
            mHandler = new Handler(this.getLooper(), this);
        }
        // The what code is 0; obj carries the Runnable that handleMessage runs on this thread.
        Message msg = mHandler.obtainMessage(0, runnable);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Runnable r = (Runnable) msg.obj;
        r.run();
        return true;
    }

    /* EDITOR */

    public void beforeTextChanged(int start, int end) {

        // At least one span was modified so the search must be renewed
        matchingAborted = true; // set even when the query is empty
        // Only an edit touching an existing highlight counts here; onTextChanged checks the other
        // cases.
        if (edit.getQuery().length() > 0) {
            Editable text = editor.getText();
            if (text.getSpans(start, end, TESearchSpan.class).length > 0) {
                updateMatchingsOnTextChange = true;
            }
        }
    }

    /**
     * Decides, after an edit from start to end, whether the matches must be rebuilt, then performs
     * any pending next-match selection.
     */
    public void onTextChanged(int start, int end) {

        // Check for existing search spans and search results in the modified range
        int searchCharOverlap = edit.getQuery().length();
        if (searchCharOverlap > 0) {
            Editable text = editor.getText();

            boolean regexp = this.regexp;
            // A plain match touching the edit lies within the query length of it, so only that
            // window is checked; a regex match may have any length, so the whole text is. Example:
            // query abc and an edit at 10-12 give the window 7-15, clamped to the text.
            int startS = Math.max(0, regexp ? 0 : start - searchCharOverlap);
            int endS = Math.min(text.length(), regexp ? text.length() : end + searchCharOverlap);

            // A search span was modified so we must reapply search
            if (!updateMatchingsOnTextChange &&
                text.getSpans(startS, endS, TESearchSpan.class).length > 0) {
                updateMatchingsOnTextChange = true;
            }

            // An edit before the end of the last match shifts the stored offsets
            if (!updateMatchingsOnTextChange) {
                synchronized (matchesFound) {
                    int last = matchesFound.size() - 1;
                    // The list is ascending, so the last range has the largest end; if it ends
                    // after the edit start, some stored offsets are out of date.
                    if (last >= 0 && matchesFound.get(last).end > start) {
                        updateMatchingsOnTextChange = true;
                    }
                }
            }

            // Check whether a match now exists in the modified range
            if (!updateMatchingsOnTextChange) {
                // Null for a regex that does not compile; the edit alone then does not trigger a
                // search.
                Searcher searcherT = _getValidSearcherOrNull();
                if (searcherT != null) {
                    // For a regex, find scans from startS to the end of the text, which here is
                    // the whole text.
                    if (searcherT.find(text, startS, endS)) {
                        updateMatchingsOnTextChange = true;
                    }
                }
            }
        }
        // A search stopped by this change before it completed has to run again.
        if (!matchingCompleted) {
            updateMatchingsOnTextChange = true;
        }
        if (updateMatchingsOnTextChange) {
            updateMatchingsOnTextChange = false;
            updateMatches();
        }
        if (selectNextOnTextChange) {
            selectNextOnTextChange = false;
            // Runs after updateMatches and reads matchesFound as it stands now: the ranges
            // replace() shifted, unless the queued pass has already cleared them.
            select(true);
        }
    }

    /**
     * Bounds of one match, which replace() shifts in place. A regex match also holds the Matcher
     * that found it, and replace() reads only its pattern.
     */
    private static class TextRange {

        public int start, end;
        Matcher matcher;

        TextRange(int start, int end, Matcher matcher) {
            this.start = start;
            this.end = end;
            this.matcher = matcher;
        }

        @Override
        public String toString() {
            return Str.format("{SearchRange %d-%d}", start, end);
        }
    }

    /**
     * Holds one query, compiled either for plain search, with BNDM when case matters and BNDMCI
     * otherwise, or as a java.util.regex Pattern. It also holds a cursor that findNext advances. A
     * non-empty pattern sets exactly one of searcherPlain and searcherRegexp; with an empty
     * pattern neither is set, and find and findNext report no match.
     */
    private static class Searcher {
        StringSearch searcherPlain;
        Pattern searcherRegexp;
        /**
         * The preprocessed pattern from processString, passed back into each searchString call.
         */
        Object compiled;
        String pattern;
        /**
         * Created over the first text given and reused afterwards, even if a later call passes
         * another text.
         */
        Matcher matcher;
        /**
         * Cursor of the last match: end starts at 0 so the first findNext scans from the
         * beginning, and start is -1 once nothing more is found.
         */
        int start = -1, end = 0;

        Searcher(String pattern, boolean regexp, boolean matchCase) {

            this.pattern = pattern;

            if (Str.isEmpty(pattern)) {
                return;
            }

            if (regexp) {
                if (matchCase) {
                    // MULTILINE makes ^ and $ match at line breaks, and DOTALL lets . match a line
                    // break.
                    searcherRegexp = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
                } else {
                    searcherRegexp = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                }
            } else { // plain
                if (matchCase) {
                    searcherPlain = new BNDM();
                } else {
                    searcherPlain = new BNDMCI();
                }
                compiled = searcherPlain.processString(pattern);
            }
        }

        Matcher _getMatcher(CharSequence str) {

            if (matcher == null) {
                matcher = searcherRegexp.matcher(str);
            }
            return matcher;
        }

        /**
         * Checks for a match in text searching from start; plain searches also stop at end.
         */
        public boolean find(CharSequence text, int start, int end) {

            boolean found;
            if (Str.isEmpty(pattern)) {
                found = false;
            } else if (searcherPlain != null) {
                // searchString returns the match index, or -1 when there is none.
                found = searcherPlain.searchString(text.toString(), start, end, pattern, compiled) != -1;
            } else {
                found = searcherRegexp.matcher(text).find(start);
            }
            return found;
        }

        boolean findNext(CharSequence text) {

            if (Str.isEmpty(pattern)) {
                return false;
            }

            if (searcherPlain != null) {
                // Resumes at the previous match's end, so plain matches never overlap.
                start = searcherPlain.searchString(text.toString(), end, text.length(), pattern, compiled);
                end = start + pattern.length();
            } else {
                _getMatcher(text);
                boolean found = false;
                // empty matches are skipped, stopping once past the end of the text
                while (end <= text.length() && matcher.find(end)) {
                    start = matcher.start();
                    end = matcher.end();
                    if (start == end) {
                        end++;
                    } else {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    start = end = -1;
                }
            }

            return start != -1;
        }

        /**
         * For a plain search the matcher is null, which replace() uses to tell the two kinds
         * apart.
         */
        TextRange getRange() {
            return new TextRange(start, end, matcher);
        }

        String replaceAll(String source, String replace) {

            if (searcherPlain != null) {

                // A case-insensitive literal replace needs a regex with LITERAL; the replacement
                // is quoted so $ and backslash in it are copied as typed.
                if (searcherPlain instanceof BNDMCI) { // Quote if case insensitive
                    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    return p.matcher(source).replaceAll(Matcher.quoteReplacement(replace));
                } else {
                    // A case-sensitive plain replace is a literal String.replace, which also gives
                    // $ no special meaning.
                    return source.replace(pattern, replace);
                }

            } else {
                // In regex mode the replacement may refer to groups such as $1; a bad reference
                // throws, and replaceAll() in the outer class shows an error.
                return _getMatcher(source).replaceAll(replace);
            }
        }
    }
}
