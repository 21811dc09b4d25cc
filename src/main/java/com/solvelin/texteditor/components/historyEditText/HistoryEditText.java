/*
 * Adds undo and redo to ExtEditText by grouping text and span edit atoms into EditSequence
 * objects. Atoms arrive through _addTextEditAtom and _addSpanEditAtom. The first atom in a
 * message-loop turn opens a sequence, and a runnable posted to the view's queue closes it. That
 * runnable either merges the sequence into the previous one (for typing, backspacing or
 * relative-size steps) or pushes it onto EditHistory. undo and redo replay sequences with
 * ignoreTextChanges raised, and State snapshots the text, known spans, selection and history so
 * setState can restore them. Static helpers filter spans to the styling types the editor handles,
 * repair span flags and ranges, and add a default font span; other methods cover HTML export,
 * clipboard paste, selection listeners and an optional inert action mode.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.core.text.HtmlCompat;

import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.graphics.AnyDrawable;
import com.solvelin.appsupport.helper.AD;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.editor.HtmlImageLoader;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.file.HtmlReader;
import com.solvelin.texteditor.file.HtmlWriter;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.solvelin.texteditor.styling.StylingType;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Support for undo/redo
 */
public class HistoryEditText extends ExtEditText {

    public static final boolean DEBUG_HET = false;
    public static final boolean DEBUG_WATCHERS = false;
    public static final boolean DEBUG_WATCHERS_UNKNOWN_SPANS = false;
    public static final boolean DEBUG_SPANS = false;
    public static final boolean DEBUG_EDIT_SEQUENCES = false;

    /**
     * These are Spanned flag values: 17 is SPAN_INCLUSIVE_EXCLUSIVE and 34 is
     * SPAN_EXCLUSIVE_INCLUSIVE. So a span with DEFAULT_FLAGS grows when text is typed at its end
     * but not at its start; normalizeSpans and the retry in setSpanSafe fall back to it.
     */
    public static final int ZERO_FLAGS = 17;
    public static final int DEFAULT_FLAGS = 34;

    /**
     * The start behaviour lives in bits 0x30 and the end behaviour in bits 0x03 of a span's flags.
     * 16 is a MARK start (text inserted at the start joins the span), 2 is a POINT end (text
     * inserted at the end joins it), and 48 and 3 are the paragraph start and end. RIGHT_PARAGRAPH
     * | LEFT_PARAGRAPH gives 51, the value of Spanned.SPAN_PARAGRAPH, which normalizeSpans leaves
     * untouched.
     */
    public static final int LEFT_INCLUSION_FLAG = 16;
    public static final int RIGHT_INCLUSION_FLAG = 2;
    public static final int LEFT_PARAGRAPH_INCLUSION_FLAG = 48;
    public static final int RIGHT_PARAGRAPH_INCLUSION_FLAG = 3;

    /**
     * Returns the spans which HET can process
     */
    public static ArrayList<Object> getKnownSpans(Spanned spannable) {
        // Object.class matches every span, so this returns all known spans over the whole text.
        return getKnownSpans(spannable, Object.class);
    }

    public static <T> ArrayList<T> getKnownSpans(Spanned spannable, Class<T> pClass) {
        return getKnownSpans(spannable, 0, spannable.length(), pClass);
    }

    public static <T> ArrayList<T> getKnownSpans(Spanned spannable, int queryStart, int queryEnd, Class<T> pClass) {
        // Each span from getSpans is kept only when isKnownSpan accepts it with its current flags,
        // and the result keeps the order getSpans gave.
        T[] spans = spannable.getSpans(queryStart, queryEnd, pClass);
        ArrayList<T> spansList = new ArrayList<>();
        for (T span : spans) {
            int spanFlags = spannable.getSpanFlags(span);
            if (!isKnownSpan(span, spanFlags))
                continue;
            spansList.add(span);
        }
        return spansList;
    }

    /**
     * A span is rejected when it carries SPAN_COMPOSING (input-method composition), implements
     * NoCopySpan, or matches no specific StylingType. Only accepted spans are stored in State
     * snapshots and swept by the runnable that finishes a sequence.
     */
    static boolean isKnownSpan(Object span, int spanFlags) {
        if ((spanFlags & Spanned.SPAN_COMPOSING) != 0)
            return false;
        if (span instanceof NoCopySpan)
            return false;
        if (!StylingType.matchesAnySpecific(span))
            return false;
        return true;
    }

    public static void removeSpan(Spannable spannable, Object span) {
        spannable.removeSpan(span);
    }

    public static void setSpanUnsafe(Spannable spannable, Object span, int start, int end, int flags) {
        spannable.setSpan(span, start, end, flags);
    }

    /**
     * Only IndexOutOfBoundsException is caught; anything else propagates. On that error both ends
     * are clamped into 0..length, the two ranges are reported as a non-fatal error, and the call
     * is retried once with DEFAULT_FLAGS instead of the given flags. A second failure is only
     * reported. Example: start -3, end 12 on a 10-character text retries as 0-10.
     */
    public static void setSpanSafe(Spannable spannable, Object span, int start, int end, int flags) {
        try {
            setSpanUnsafe(spannable, span, start, end, flags);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            // Error: should not happen
            int len = spannable.length();
            int start2 = MH.clamp(start, 0, len);
            int end2 = MH.clamp(end, 0, len);

            A.sendNonFatalException(new Error("Invalid " + start + "-" + end + " spans replaced by " + start2 + "-" + end2
                    + " for tx.len=" + len + ", span=" + SD.getSpanDebug(span), e));
            try {
                setSpanUnsafe(spannable, span, start2, end2, DEFAULT_FLAGS);
            } catch (Throwable e2) {
                A.sendNonFatalException(new Error("Invalid replacement " + start2 + "-" + end2
                        + " for tx.len=" + len + ", span=" + SD.getSpanDebug(span), e2));
            }
        }
    }

    // ------------------------------------------------------------------------

    public interface SelectionChangedListener {
        /**
         * Receives the new selection bounds; onSelectionChanged delivers them through AH.runOnUI.
         */
        void onSelectionChanged(int selStart, int selEnd);
    }

    public interface OnSpansChangedListener {
        /**
         * Called after each span edit atom is recorded by _addSpanEditAtom.
         */
        void onSpansChanged();
    }

    /**
     * undo, redo and setState hold ignoreTextChanges true only while they apply their own changes,
     * then set it back to false.
     */
    public boolean ignoreTextChanges = false;
    public boolean ignoreSpanChanges = false;

    /**
     * The undo stack; setState replaces it wholesale with the history stored in a State.
     */
    private EditHistory history;

    /**
     * Collects the atoms of the current message-loop turn. It is null between turns, created by
     * _startEditSequence and reset to null by the runnable that method posts.
     */
    protected EditSequence currentEditSequence = null;
    /**
     * Emptied each time a sequence is finished and by clearHistory.
     */
    protected Map<Object, SpanProp> currentEditSpanOldRanges = new HashMap<>();
    /**
     * The sequence last pushed to history, which later edits may merge into. It is null after
     * undo, setState or clearHistory, which turns merging off until the next sequence is pushed.
     */
    private EditSequence mergeableEditSequence;
    protected ArrayList<SelectionChangedListener> selectionChangedListeners;
    OnSpansChangedListener onSpansChangedListener;

    /**
     * When false, setText attaches no EditSpanWatcher to the new text.
     */
    public boolean userCanFormatText = true;
    Runnable onPasteListener;

    public HistoryEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HistoryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HistoryEditText(Context context) {
        super(context);
        init();
    }

    /**
     * The plain Editable factory makes getText return an editable buffer. The text watcher is
     * registered once here, while the span watcher is re-attached on every setText because each
     * new text arrives without it.
     */
    protected void init() {
        setEditableFactory(Editable.Factory.getInstance());
        history = new EditHistory();
        addTextChangedListener(new EditTextWatcher(this));
    }

    public String getHtmlSource() {
        return HtmlWriter.getHtmlContent(getContext(), getText(), false);
    }

    public String getHtmlNativeSource() {
        // a copy: search highlights (NoCopySpan) are not written as background colour
        return HtmlCompat.toHtml(new SpannableStringBuilder(getText()),0);
    }

    public void normalizeSpans() {
        normalizeSpans(getText(), getContext());
    }

    /**
     * Spans are rewritten in place. A plain ImageSpan with a source becomes a TEImageSpan, an
     * AlignmentSpan.Standard becomes a GENERIC_ALIGN span, and a BOLD_ITALIC StyleSpan is split
     * into separate BOLD and ITALIC spans; each keeps the old range and flags. The class checks
     * are exact, so subclasses of ImageSpan and AlignmentSpan.Standard fall through to the later
     * branches. An ImageSpan without a source is left as it is.
     */
    public static void normalizeSpans(Spannable content, Context context) {
        for (Object s : SpannedHelper.getSpans(content)) {
            int spanStart = content.getSpanStart(s);
            int spanEnd = content.getSpanEnd(s);
            int spanFlags = content.getSpanFlags(s);
            if (s.getClass() == ImageSpan.class) { // turn generic into custom span
                ImageSpan imageSpan = (ImageSpan) s;
                String source = imageSpan.getSource();
                if (source != null) {
                    content.removeSpan(s);
                    TEImageSpan newSpan = TEImageSpan.getNewTEImageSpan(context, source, true);
                    setSpanSafe(content, newSpan, spanStart, spanEnd, spanFlags);
                }
            } else if (s.getClass() == AlignmentSpan.Standard.class) {
                content.removeSpan(s);
                Object newSpan = StylingType.GENERIC_ALIGN.newInstance(s);
                setSpanSafe(content, newSpan, spanStart, spanEnd, spanFlags);
            } else if (StylingType.matchesAnySpecific(s)) {
                if (s instanceof StyleSpan && ((StyleSpan) s).getStyle() == Typeface.BOLD_ITALIC) {
                    content.removeSpan(s);
                    setSpanSafe(content, new StyleSpan(Typeface.BOLD), spanStart, spanEnd, spanFlags);
                    setSpanSafe(content, new StyleSpan(Typeface.ITALIC), spanStart, spanEnd, spanFlags);
                    continue;
                }
                // The whole flag word is compared, so a span with any extra bit set is also reset
                // unless it is an image. Example: flags 17 become 34, while flags 51 or 34 are
                // kept.
                if (spanFlags != (HistoryEditText.RIGHT_PARAGRAPH_INCLUSION_FLAG | HistoryEditText.LEFT_PARAGRAPH_INCLUSION_FLAG)
                        && spanFlags != HistoryEditText.DEFAULT_FLAGS
                        && canAutoCorrect(s)) {
                    setSpanSafe(content, s, spanStart, spanEnd, HistoryEditText.DEFAULT_FLAGS);
                }
            }
        }
        if (ADD_DefaultFontSpan) {
            genDefaultFontSpan(content);
        }
    }

    /** If true, HET adds a default font span when the text has none */
    public static boolean ADD_DefaultFontSpan;
    /**
     * Returns the first TETypefaceSpan that getSpans reports. When the text has none, it creates
     * one for DEFAULT_FONT_FAMILY over 0..length with SPAN_INCLUSIVE_INCLUSIVE, so text typed at
     * either end joins it; on empty text the new span has zero length.
     */
    private static TETypefaceSpan genDefaultFontSpan(Spannable spannable) {
        D.startBenchmark("genDefaultFontSpan");
        int len = spannable.length();
        TETypefaceSpan first = getFirstTETypefaceSpan(spannable, len);
        if (first == null) {
            first = new TETypefaceSpan(FontListHelper.DEFAULT_FONT_FAMILY);
            setSpanSafe(spannable, first, 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        D.endBenchmark("genDefaultFontSpan");
        return first;
    }
    private static TETypefaceSpan getFirstTETypefaceSpan(Spannable spannable, int len) {
        TETypefaceSpan[] fontSpans = spannable.getSpans(0, len, TETypefaceSpan.class);
        if (fontSpans.length > 0) {
            TETypefaceSpan first = fontSpans[0];
            return first;
        }
        return null;
    }

    /**
     * A Serializable snapshot holding the plain text, the known spans keyed by KnownSpan with
     * their range and flags, the selection, and the EditHistory reference exactly as passed in.
     * Spans rejected by getKnownSpans are not stored, so composing, NoCopySpan and unsupported
     * spans are lost on restore.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 4720933603566976624L;
        private EditHistory history;
        private Map<KnownSpan, SpanProp> contentSpans; // spans within content
        private String contentText; // text within content
        private int selectionStart;
        private int selectionEnd;

        private State(EditHistory history, Spanned content, int selectionStart, int selectionEnd) {
            // The selection must satisfy -1 <= start <= end <= length. A bad range is reported and
            // passed through MH.cap before storing, so the snapshot is still built.
            if (
                    selectionStart < -1
                            || selectionStart > content.length()
                            || selectionEnd < -1
                            || selectionEnd > content.length()
                            || selectionEnd < selectionStart
            ) {
                String errorMsg = "HistoryEditText.State.<constructor>() invalid selection range, sel=" + selectionStart + "-"
                        + selectionEnd + ", content.length()=" + content.length()
                        + ", trace=" + D.getTrace();
                A.sendNonFatalException(new Error(errorMsg));
                selectionStart = MH.cap(-1, selectionStart, content.length());
                selectionEnd = MH.cap(selectionStart, selectionEnd, content.length());
            }
            String contentText;
            Map<KnownSpan, SpanProp> contentSpans;
            contentText = content.toString();
            contentSpans = new HashMap<>();
            ArrayList<Object> knownSpans = getKnownSpans(content);
            for (Object span : knownSpans) {
                KnownSpan key = KnownSpan.get(span);
                SpanProp props = new SpanProp(content, span);
                contentSpans.put(key, props);
            }


            this.history = history;
            this.contentSpans = contentSpans;
            this.contentText = contentText;

            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }

        /**
         * Rebuilds a SpannableString from the stored text and re-attaches each stored span object
         * at its saved range and flags via setSpanSafe, in HashMap order. For every span it also
         * starts a background resource load, so a reloaded image shows only once that thread
         * invalidates the view.
         */
        public Spanned getContent(Context context, HistoryEditText historyEditText) {
            SpannableString content = new SpannableString(contentText);
            for (Map.Entry<KnownSpan, SpanProp> entry : contentSpans.entrySet()) {
                SpanProp props = entry.getValue();
                Object span = entry.getKey().getSpan();
                loadSpanResourcesAsync(context, historyEditText, span);
                setSpanSafe(content, span, props.start, props.end, props.flags);
            }
            return content;
        }

        /**
         * Starts one new thread per span, even for spans that need nothing; loadSpanResources
         * ignores everything but TEImageSpan.
         */
        private void loadSpanResourcesAsync(Context context, HistoryEditText historyEditText, Object span) {
            Thread loadSpanResources = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadSpanResources(context, historyEditText, span);
                }
            });
            loadSpanResources.start();
        }

        /**
         * Only a TEImageSpan whose AnyDrawable still wraps a ColorDrawable is reloaded. The bitmap
         * from HtmlImageLoader replaces it while keeping the drawable's bounds, and the view is
         * then invalidated on the UI thread. A failure shows a message instead of propagating.
         */
        private void loadSpanResources(Context context, HistoryEditText hetTab, Object span) {
            if (span instanceof TEImageSpan) {
                TEImageSpan ceImageSpan = (TEImageSpan) span;
                Drawable drawable = ceImageSpan.getDrawable();
                if (drawable instanceof AnyDrawable) {
                    AnyDrawable anyDrawable = (AnyDrawable) drawable;
                    if (anyDrawable.getDrawable() instanceof ColorDrawable) {
                        try {
                            anyDrawable.setDrawableButKeepBounds(HtmlImageLoader.getBitmapDrawable(context, ceImageSpan.getSource()));
                            AH.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    hetTab.invalidate();
                                }
                            });
                        } catch (Throwable e) {
                            e.printStackTrace();
                            AH.showMessage(context, "Cannot reload image: " + e.getMessage());
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "(" + getPropertiesDebug()
                    + ")";
        }

        /**
         * Lists every span key with its stored properties, after the text debug string and the
         * span count.
         */
        public String getPropertiesDebug() {
            String text = "contentText=" + AD.getTextDebug(contentText) + ", ";
            text += "contentSpans=" + contentSpans.size() + "[";
            for (KnownSpan key : contentSpans.keySet()) {
                text += "k:" + key + "=v: " + contentSpans.get(key) + ", ";
            }
            text += "]";
            return text;
        }
    }

    /**
     * TEXT_TYPING and TEXT_BACKSPACING join single-character edits into the previous text atom;
     * RELATIVE_SIZE_CHANGE collapses repeated relative size steps into one.
     */
    private enum MergeType {NONE, TEXT_TYPING, TEXT_BACKSPACING, RELATIVE_SIZE_CHANGE}

    /**
     * Returns the current state (content, selection and history)
     */
    public State getState() {
        // The snapshot shares the live EditHistory object, so edits made after this call also
        // change the history held by the returned State.
        Editable text = getText();
        State state = new State(history, text, getSelectionStart(), getSelectionEnd());
        return state;
    }

    /**
     * The order of steps matters. mergeableEditSequence is cleared so the next edit cannot merge
     * into a sequence from the replaced history. setText then re-attaches the span watcher,
     * normalizeSpans repairs the restored spans, and the selection is set last, once the text it
     * indexes is in place.
     */
    public void setState(State state) {
        ignoreTextChanges = true;
        history = state.history;
        mergeableEditSequence = null;
        setText(state.getContent(getContext(), this));
        normalizeSpans();
        setSelection(state.selectionStart, state.selectionEnd);
        ignoreTextChanges = false;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every text replacement gets a fresh EditSpanWatcher over 0..length with
        // SPAN_INCLUSIVE_INCLUSIVE, so the watcher keeps covering the text as it grows at either
        // end.
        super.setText(text, type);
        if (userCanFormatText) _addContentSpanWatchers();
    }

    // Editor text content getter/setter

    public void setTextKeepStateAndWatchers(CharSequence text, BufferType type) {
        // The selection is read before setText replaces the content, then clamped to the new
        // length. Example: selection 5-20 with a 12-character new text becomes 5-12. If both ends
        // were negative, the selection is left as setText set it.
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        int newLen = text.length();

        setText(text, type);
        
        if (selStart < 0 && selEnd < 0) return;
        Editable content = getText();
        selStart = Math.max(0, Math.min(selStart, newLen));
        selEnd = Math.max(0, Math.min(selEnd, newLen));
        Selection.setSelection(content, selStart, selEnd);
    }

    public void clearHistory() {
        // currentEditSequence is cleared rather than set to null, because the runnable posted by
        // _startEditSequence still reads its lists.
        history.clear();
        mergeableEditSequence = null;
        if (currentEditSequence != null)
            currentEditSequence.clear();
        if (currentEditSpanOldRanges != null)
            currentEditSpanOldRanges.clear();
    }

    public boolean undo() {
        // decrement returns null when there is nothing to undo. The replay runs with
        // ignoreTextChanges raised, and mergeableEditSequence is dropped so the next edit starts a
        // fresh history entry instead of extending the undone one.
        EditSequence undoSequence = history.decrement();
        if (undoSequence != null) {
            ignoreTextChanges = true;
            undoSequence.undo(getEditableText());
            ignoreTextChanges = false;
            mergeableEditSequence = null;

            return true;
        } else return false;
    }

    public boolean redo() {
        // increment returns null when nothing is left to redo; unlike undo, this keeps
        // mergeableEditSequence.
        EditSequence redoSequence = history.increment();
        if (redoSequence != null) {
            ignoreTextChanges = true;
            redoSequence.redo(getEditableText());
            ignoreTextChanges = false;

            return true;
        } else return false;
    }

    /** Paste clipboard content into HET, replacing the selection. */
    public void pasteFromClipboard() {
        // The clipboard is read on the calling thread, while the insertion and the refresh run on
        // the UI thread.
        final TEEditorActivity activity = getEditorActivity();
        final CharSequence charSequence = CB.getClipboardContent(activity);
        D.w("charSequence=" + SD.getDebug(charSequence));
        activity.runOnUiThread(new Runnable() {
            public void run() {
                insertOrReplaceSelection(charSequence);
                refresh(activity);
                D.w("after refresh: text=" + SD.getSpannedDebug(getText()));
            }
        });
    }

    public void pasteHtmlFromClipboardSafe() {
        // Any Throwable, including the Error raised when called on the UI thread, shows "Invalid
        // html" and falls back to a plain clipboard paste.
        try {
            pasteHtmlFromClipboard();
        } catch (Throwable e) {
            e.printStackTrace();
            getEditorActivity().showMessage("Invalid html");
            pasteFromClipboard();
        }
    }

    public void pasteHtmlFromClipboard() {
        // This must run off the UI thread, which is checked first. HTML parsing happens on the
        // caller's thread, and only insertion and refresh are handed to the UI thread.
        if (AH.isUiThread()) {
            throw new Error("Invalid call from UI thread. Images will not be pasted.");
        }
        final TEEditorActivity activity = getEditorActivity();
        final String charSequenceRaw = CB.getClipboardHtmlContent(activity);
        D.w("charSequence=" + charSequenceRaw);
        if (charSequenceRaw != null) {
            final Spanned spanned = HtmlReader.getSpanned(activity.tab, true, activity, charSequenceRaw);
            D.w("spanned=" + SD.getSpannedDebug(spanned));
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    insertOrReplaceSelection(spanned);
                    refresh(activity);
                    D.w("after refresh: text=" + SD.getSpannedDebug(getText()));
                }
            });
        } else {
            activity.showMessage("Nothing in clipboard");
        }
    }



    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionChangedListeners != null) {
            // One runOnUI task is queued per listener, each carrying the bounds captured at this
            // call.
            for (final SelectionChangedListener listener : selectionChangedListeners) {
                AH.runOnUI(new Runnable() {
                    public void run() {
                        listener.onSelectionChanged(selStart, selEnd);
                    }
                });
            }
        }
    }

    public void addSelectionChangedListener(SelectionChangedListener pSelectionChangedListener) {
        if (selectionChangedListeners == null) {
            selectionChangedListeners = new ArrayList<>();
        }
        selectionChangedListeners.add(pSelectionChangedListener);
    }

    // Internal: Edit sequence handling

    /** Add a text edit, called by EditTextWatcher when text is changed */
    void _addTextEditAtom(TextEditAtom ea) {
        // If the current sequence already holds text atoms, they are first offered for merging
        // into mergableEditSequence, so several characters typed within one loop turn can still
        // join the previous entry. After a successful merge, the new atom goes into the
        // now-cleared sequence. The lock is shared with the finishing runnable.
        synchronized (this) {
            if (currentEditSequence != null && currentEditSequence.texts.size() > 0) {
                _tryMergeCurrentSequence();
            }
            _startEditSequence();
            currentEditSequence.texts.add(ea);
        }
    }

    /** Add a span edit, called by EditSpanWatcher when span is changed */
    void _addSpanEditAtom(SpanEditAtom ea) {
        // The atom is recorded under the view's lock, and the listener is notified after the lock
        // is released.
        synchronized (this) {
            _startEditSequence();
            currentEditSequence.spans.add(ea);
        }

        if (onSpansChangedListener != null) {
            onSpansChangedListener.onSpansChanged();
        }

    }

    // Internal: Basic handling of edit sequences

    private void _startEditSequence() {
        // The first atom of a message-loop turn creates the sequence and posts the runnable that
        // ends it. So every atom recorded before that runnable runs becomes part of one undo step.
        if (currentEditSequence == null) {
            currentEditSequence = new EditSequence();
            post(new Runnable() {
                public void run() {
                    synchronized (HistoryEditText.this) {
                        // finish seq
                        D.startBenchmark("_startEditSequence.run");
                        // An empty sequence, cleared by a merge or by clearHistory, is dropped.
                        // Otherwise it is merged into mergeableEditSequence, or pushed to history
                        // and made the new merge target.
                        if (!(currentEditSequence.texts.isEmpty()) || !(currentEditSequence.spans.isEmpty())) {
                            if (!_tryMergeCurrentSequence()) {
                                history.addAndIncrement(currentEditSequence);
                                mergeableEditSequence = currentEditSequence;
                            }
                        }

                        currentEditSequence = null;
                        currentEditSpanOldRanges.clear();
                        Editable et = getText();
                        // Once a sequence is finished, the default font span is ensured if
                        // enabled, and known spans that have shrunk to zero length are removed.
                        // The span returned by genDefaultFontSpan is skipped, because on empty
                        // text it has zero length and would otherwise be removed right after being
                        // added.
                        TETypefaceSpan newDefaultFont = HistoryEditText.ADD_DefaultFontSpan ? genDefaultFontSpan(et) : null;
                        for (Object span : getKnownSpans(et)) {
                           if (span == newDefaultFont)
                               continue;
                            if (et.getSpanStart(span) == et.getSpanEnd(span)) {
                                et.removeSpan(span);
                            }
                        }

                        D.endBenchmark("_startEditSequence.run");
                    }
                }
            });
        }
    }

    public static boolean canAutoCorrect(Object span) {
        // normalizeSpans leaves TEImageSpan flags alone; every other span may have its flags
        // reset.
        return !(span instanceof TEImageSpan);
    }

    /**
     * Tries to merge two successive text edits
     * @return true if merged
     **/
    private boolean _tryMergeCurrentSequence() {
        try {
            // Merging needs both a previous pushed sequence and a current one; without either, the
            // current sequence is pushed on its own.
            if (mergeableEditSequence == null || currentEditSequence == null) return false;

            MergeType mt = MergeType.NONE;
            int nsf = mergeableEditSequence.spans.size(); // span edit count of the mergeable sequence

            TextEditAtom seq1ea = null; // first seq text edit atom
            TextEditAtom seq2ea = null; // second seq text edit atom

            // Text merges need exactly one text atom on each side.
            if (mergeableEditSequence.texts.size() == 1 && currentEditSequence.texts.size() == 1) {
                seq1ea = mergeableEditSequence.texts.get(0);
                seq2ea = currentEditSequence.texts.get(0);

                if (seq2ea.before.length() == 0) { // added text
                    // Typing: the new atom inserts one character right where the previous atom's
                    // inserted text ends. Example: the previous atom put "ab" at 4, so the next
                    // "c" must go in at 6.
                    if (seq2ea.after.length() == 1 && seq2ea.start == seq1ea.start + seq1ea.after.length()) {
                        Editable content = getText();
                        // charAt reads the character just inserted, so typing a newline breaks the
                        // merge and each line becomes its own undo step.
                        if (content.length() > seq2ea.start && content.charAt(seq2ea.start) == '\n') mt = MergeType.NONE;
                        else mt = MergeType.TEXT_TYPING;
                    }
                } else if (seq1ea.after.length() == 0 && seq2ea.before.length() == 1 && seq2ea.after.length() == 0 && seq2ea.start + 1 == seq1ea.start) { // removed text
                    mt = MergeType.TEXT_BACKSPACING;
                }

            } else if(mergeableEditSequence.texts.size() == 0 && currentEditSequence.texts.size() == 0) {
                // Merge successive relative size span changes

                // remove doubled additions/removals of the same span
                for(int i = 0; i < currentEditSequence.spans.size()-1; i++) {
                    SpanEditAtom ea0 = currentEditSequence.spans.get(i), ea1 = currentEditSequence.spans.get(i + 1);
                    if (ea0.getSpan() == ea1.getSpan()) {
                        if (ea0.action == SpanEditAtom.Action.ADD && ea1.action == SpanEditAtom.Action.REMOVE) {
                            currentEditSequence.spans.remove(i + 1);
                            currentEditSequence.spans.remove(i);
                            i--; // recheck the same index
                        }
                    }
                }

                // A relative size step: the merge target's last atom adds a RelativeSizeSpan, and
                // the current sequence removes that same span and adds another RelativeSizeSpan.
                // If the target has two atoms, its first must also concern a RelativeSizeSpan.
                // Example: [REMOVE s0, ADD s1] followed by [REMOVE s1, ADD s2] collapses to
                // [REMOVE s0, ADD s2].
                if ((nsf == 1 || nsf == 2) && currentEditSequence.spans.size() == 2) {
                    SpanEditAtom seq1esa0 = mergeableEditSequence.spans.get(0);
                    SpanEditAtom seq1esa1 = mergeableEditSequence.spans.get(nsf - 1); // index 0 or 1

                    SpanEditAtom seq2esa0 = currentEditSequence.spans.get(0);
                    SpanEditAtom seq2esa1 = currentEditSequence.spans.get(1);

                    boolean seq1Ok = nsf == 1 || seq1esa0.getSpan() instanceof RelativeSizeSpan;
                    if (
                            seq1Ok
                                && seq1esa1.getSpan() == seq2esa0.getSpan()
                                && (seq1esa1.getSpan() instanceof RelativeSizeSpan)
                                && seq1esa1.action == SpanEditAtom.Action.ADD
                                && seq2esa0.action == SpanEditAtom.Action.REMOVE
                                && seq2esa1.action == SpanEditAtom.Action.ADD
                                && (seq2esa1.getSpan() instanceof RelativeSizeSpan)
                    ) {
                        mt = MergeType.RELATIVE_SIZE_CHANGE;
                    }
                }
            }

            if (mt != MergeType.NONE) {
                if (mt == MergeType.TEXT_TYPING || mt == MergeType.TEXT_BACKSPACING) {
                    if (mt == MergeType.TEXT_TYPING) {
                        // The previous text atom is extended in place: typing appends to its
                        // inserted text, while backspacing moves its start left and prepends the
                        // removed character.
                        seq1ea.after += seq2ea.after;
                    } else {
                        seq1ea.start = seq2ea.start;
                        seq1ea.before = seq2ea.before + seq1ea.before;
                    }

                    // Each span atom of the current sequence either updates the range of the
                    // target's first atom for the same span, or is appended when the target has
                    // none for it.
                    for (SpanEditAtom sea2 : currentEditSequence.spans) {
                        SpanEditAtom sea1 = mergeableEditSequence.getSpanFirstEditAtom(sea2.getSpan());
                        if (sea1 != null) {
                            sea1.setRange(sea2.getStart(), sea2.getEnd());
                        } else {
                            mergeableEditSequence.spans.add(sea2);
                        }
                    }

                } else {
                    // The target's last ADD is replaced by the current ADD, and the current REMOVE
                    // of the intermediate span is dropped.
                    mergeableEditSequence.spans.set(nsf-1, currentEditSequence.spans.get(1));
                }

                // Clearing marks the current sequence as consumed, so the finishing runnable
                // pushes nothing.
                currentEditSequence.clear();

                return true;
            }

        } catch (Throwable e) {
            // Any failure is reported and treated as no merge, so the current sequence is then
            // pushed as its own entry.
            e.printStackTrace();
            A.sendNonFatalException(e);
        }
        return false;
    }

    // internal: helper

    private void _addContentSpanWatchers() {
        Editable content = getEditableText();
        EditSpanWatcher spanWatcher = new EditSpanWatcher(this);
        setSpanSafe(content, spanWatcher, 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public <T> T[] getSelectionSpans(Class<T> pClass) {
        // With a caret and no range selected, start and end are equal, so this returns the spans
        // at that one position.
        return getEditableText().getSpans(getSelectionStart(), getSelectionEnd(), pClass);
    }

    public <T> T[] getAllSpans(Class<T> pClass) {
        Editable allContentText = getEditableText();
        return allContentText.getSpans(0, allContentText.length(), pClass);
    }

    /** Redraw text and make sure the view is large enough to fit the text */
    public void refresh(final Activity activity) {
        // The view is measured at once with its current measured sizes. Then, on the UI thread, it
        // is invalidated and a layout is requested, with fullMeasureNeeded set before each pass.
        fullMeasureNeeded = true;
        measure(getMeasuredWidth(), getMeasuredHeight());
        activity.runOnUiThread(new Runnable() {
            public void run() {
                fullMeasureNeeded = true;
                invalidate();
                requestLayout(); // force size refresh
            }
        });
    }

    public void deb() {
        D.w("getText()=" + SD.getSpannedDebug(getText()));
    }


    public void setOnPasteListener(Runnable onPasteListener) {
        this.onPasteListener = onPasteListener;
    }

    /** Returns the text that is selected. Patched to prevent possible NPEs. */
    public String getSelectedText() {
        // Returns null without a selection. A reversed selection, whose start lies after its end,
        // is read as end..start; for example, 8..3 yields characters 3 to 7.
        if (!hasSelection())
            return null;

        CharSequence text = getText();
        if (text == null)
            return ""; // should not happen

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        CharSequence ret = (selStart > selEnd) ? text.subSequence(selEnd, selStart) : text.subSequence(selStart, selEnd);

        return String.valueOf(ret);
    }

    public String getPlainText() {
        return getText().toString();
    }

    public void setOnSpansChangedListener(OnSpansChangedListener onSpansChangedListener) {
        this.onSpansChangedListener = onSpansChangedListener;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // When the compat preference is on, the callback is never passed on. Instead an ActionMode
        // is returned whose methods only log and whose getters return null, so the callback's menu
        // is never created.
        if (TEPreferenceActivity.useCompatSelectionActionMode(getContext())) {
            return getNoActionMode();
        } else {
            return super.startActionMode(callback);
        }
    }

    ActionMode getNoActionMode() {
        return new ActionMode() {
            @Override
            public void setTitle(CharSequence title) {
                D.w();
            }

            @Override
            public void setTitle(int resId) {
                D.w();
            }

            @Override
            public void setSubtitle(CharSequence subtitle) {
                D.w();
            }

            @Override
            public void setSubtitle(int resId) {
                D.w();
            }

            @Override
            public void setCustomView(View view) {
                D.w();
            }

            @Override
            public void invalidate() {
                D.w();
            }

            @Override
            public void finish() {
                D.w();
            }

            @Override
            public Menu getMenu() {
                D.w();
                return null;
            }

            @Override
            public CharSequence getTitle() {
                D.w();
                return null;
            }

            @Override
            public CharSequence getSubtitle() {
                D.w();
                return null;
            }

            @Override
            public View getCustomView() {
                D.w();
                return null;
            }

            @Override
            public MenuInflater getMenuInflater() {
                D.w();
                return null;
            }
        };
    }

    public TEEditorActivity getEditorActivity() {
        // Casts the context, so it throws ClassCastException when the view is hosted by any other
        // context; the paste methods inherit that.
        return (TEEditorActivity) getContext();
    }



    /** Inserts sequence into content. The sequence will replace any text which is selected */
    public void insertOrReplaceSelection(CharSequence charSequence) {
        insertOrReplaceSelection(charSequence, 0);
    }

    public void insertOrReplaceSelection(CharSequence charSequence, int offset) {
        // offset moves the start to the left: offset 3 with the caret at 10 replaces 7..10. The
        // end is capped at the text length, and nothing happens if the shifted start passes the
        // end.
        Editable et = getText();
        if (et != null) {
            int selectionStart = getSelectionStart() - offset;
            int selectionEnd = getSelectionEnd();

            int textSize = getText().length();

            if (selectionStart > selectionEnd) return;

            et.replace(selectionStart, selectionEnd > textSize ? textSize : selectionEnd, charSequence);
        }
    }

    @Override
    public int getAutofillType() {
        // autofill is disabled for the editor
        return View.AUTOFILL_TYPE_NONE;
    }
}
