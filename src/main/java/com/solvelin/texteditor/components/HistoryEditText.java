/*
 * Adds undo and redo to an editable text view by recording text replacements and span additions
 * and removals as items in a list with a cursor. Undo replays the item before the cursor backward
 * and steps back; redo replays the item at the cursor forward and steps on. A TextWatcher records
 * replacements, merging runs of typed characters and runs of deletions into one item. A
 * SpanWatcher over the whole text records Parcelable spans that a FontOptionHelper span type
 * accepts, and mIsUndoOrRedo keeps replayed edits out of the history. The history is saved with
 * the view state plus a hash of the text, and is restored only when that hash matches.
 */
package com.solvelin.texteditor.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.solvelin.appsupport.components.EditTextExt;
import com.solvelin.texteditor.helpers.FontOptionHelper;

import java.util.LinkedList;

/**
 * EditText with undo/redo history for text and span changes.
 */
public class HistoryEditText extends EditTextExt {
	private EditHistory mEditHistory;
	private EditTextWatcher mEditTextWatcher;
	private EditSpanWatcher mEditSpanWatcher;
	private boolean mIsUndoOrRedo = false;
	/**
	 * The last recorded text item, which the next keystroke or deletion may extend instead of
	 * adding a new item. It is cleared by undo and by clearing the history.
	 */
	private EditTextItem mergeableEditTextItem;

	public HistoryEditText(Context context) {
		super(context);
		init();
	}

	public HistoryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HistoryEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		mEditHistory = new EditHistory();
		mEditTextWatcher = new EditTextWatcher();

		addTextChangedListener(mEditTextWatcher);
		mEditSpanWatcher = new EditSpanWatcher();
		Editable editable = getEditableText();
		// SPAN_INCLUSIVE_INCLUSIVE over the full length keeps the watcher covering text inserted
		// at either end, so span changes anywhere in the text reach it.
		editable.setSpan(mEditSpanWatcher, 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Setting text can install a new Editable, so the span watcher is attached again. The null
		// check covers setText calls made while the superclass is still being constructed, before
		// init has run.
		if (mEditSpanWatcher != null) {
			Editable editable = getEditableText();
			editable.setSpan(mEditSpanWatcher, 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		Parcelable parcelable = super.onSaveInstanceState();
		// The view's own state is nested under "instanceState" and the history is written beside
		// it under the "history" prefix; onRestoreInstanceState unpacks the same layout.
		bundle.putParcelable("instanceState", parcelable);
		storePersistentState(bundle, "history");
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			Parcelable parcelable = bundle.getParcelable("instanceState");
			super.onRestoreInstanceState(parcelable);
			restorePersistentState(bundle, "history");
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Only the text watcher is removed; the span watcher stays attached and keeps recording span
	 * changes.
	 */
	public void disconnect() {
		removeTextChangedListener(mEditTextWatcher);
	}

	public void setMaxHistorySize(int maxHistorySize) {
		mEditHistory.setMaxHistorySize(maxHistorySize);
	}

	public void clearHistory() {
		mEditHistory.clear();
	}
	
	public boolean getCanUndo() {
		// Items before the cursor can be undone; items from the cursor on can be redone.
		return mEditHistory.mmPosition > 0;
	}

	public void undo() {
		EditItem edit = mEditHistory.getPrevious();
		if (edit == null) {
			return;
		}

		// The flag makes both watchers ignore the edits the item itself makes. Dropping the
		// mergeable item makes the next typing start a fresh item rather than extend one that now
		// lies past the cursor.
		mIsUndoOrRedo = true;
		edit.undo(getEditableText());
		mIsUndoOrRedo = false;
		mergeableEditTextItem = null;
	}

	public boolean getCanRedo() {
		return mEditHistory.mmPosition < mEditHistory.mmHistory.size();
	}

	public void redo() {
		EditItem edit = mEditHistory.getNext();
		if (edit == null) {
			return;
		}

		mIsUndoOrRedo = true;
		edit.redo(getEditableText());
		mIsUndoOrRedo = false;
	}

	/**
	 * Stores the edit history into the Bundle, under keys starting with the given prefix.
	 */
	public void storePersistentState(Bundle bundle, String prefix) {
		// The hash lets a restore check that the history still belongs to the current text. Keys
		// come out as, for example, "history.size" and "history.2.start" for the third item.
		bundle.putString(prefix + ".hash", String.valueOf(getText().toString().hashCode()));
		bundle.putInt(prefix + ".maxSize", mEditHistory.mmMaxHistorySize);
		bundle.putInt(prefix + ".position", mEditHistory.mmPosition);
		bundle.putInt(prefix + ".size", mEditHistory.mmHistory.size());

		int i=0;
		for (EditItem ei : mEditHistory.mmHistory) {
			ei.writeToBundle(bundle, prefix + "." + i);
			i++;
		}
	}

	/**
	 * Restores the edit history from the Bundle; the history is cleared on failure.
	 *
	 * @param bundle Bundle to be restored from
	 * @return boolean based on the success of the restoration
	 * @throws IllegalStateException
	 */
	public boolean restorePersistentState(Bundle bundle, String prefix) throws IllegalStateException {
		boolean ok = doRestorePersistentState(bundle, prefix);
		if (!ok) {
			// ensure clear state in case of failure to restore
			mEditHistory.clear();
		}
		return ok;
	}

	private boolean doRestorePersistentState(Bundle bundle, String prefix) {
		String hash = bundle.getString(prefix + ".hash", null);
		if (hash == null) {
			// A bundle without a stored hash counts as success and leaves the current history as
			// it is.
			return true; // no history
		}
		boolean valid = Integer.valueOf(hash) == getText().toString().hashCode();
		if (!valid) {
			return false; // hashcode of current text doesn't match stored
		}

		mEditHistory.clear();
		// A missing maxSize reads as -1, which means no size limit.
		mEditHistory.mmMaxHistorySize = bundle.getInt(prefix + ".maxSize", -1);

		int count = bundle.getInt(prefix + ".size", -1);
		if (count == -1) {
			return false; // we've somehow ended up with an invalid state
		}

		for (int index = 0; index < count; index++) {
			String itemPrefix = prefix + "." + index;
			EditItem editItem;
			// Only span items write a ".span" key, so its presence decides the item type.
			if (bundle.get(itemPrefix + ".span") != null) {
				editItem = new EditSpanItem(bundle, itemPrefix);
			} else {
				editItem = new EditTextItem(bundle, itemPrefix);
			}
			mEditHistory.add(editItem);
		}
		// The stored position replaces the one that the adds above advanced.
		mEditHistory.mmPosition = bundle.getInt(prefix + ".position", -1);
		if (mEditHistory.mmPosition == -1) {
			return false; // we've somehow ended up with an invalid state;
		}
		return true;
	}

	/**
	 * Each subclass replays itself in both directions on the live Editable and stores itself under
	 * a key prefix in a Bundle.
	 */
	private static abstract class EditItem {
		public EditItem() {}
		public abstract void undo(Editable text);
		public abstract void redo(Editable text);
		public abstract void writeToBundle(Bundle bundle, String prefix);
		public abstract void readFromBundle(Bundle bundle, String prefix);
	}

	/**
	 * mmPosition is the number of items currently applied: undo takes the item at mmPosition - 1,
	 * and redo takes the item at mmPosition.
	 */
	private final class EditHistory {
		private int mmPosition = 0;
		private int mmMaxHistorySize = -1;
		private final LinkedList<EditItem> mmHistory = new LinkedList<EditItem>();

		private EditItem peekPrevious() {
			if (mmPosition == 0) {
				return null;
			}
			int current = mmPosition - 1;
			return mmHistory.get(current);
		}
		
		private void clear() {
			mmPosition = 0;
			mmHistory.clear();
			mergeableEditTextItem = null;
		}

		private void add(EditItem item) {
			// Items past the cursor were undone and are dropped before the new item is appended.
			// With [A, B, C] at position 1, adding D leaves [A, D] at position 2.
			while (mmHistory.size() > mmPosition) {
				mmHistory.removeLast();
			}
			mmHistory.add(item);
			mmPosition++;
			if (mmMaxHistorySize >= 0) {
				trimHistory();
			}
		}

		private void setMaxHistorySize(int maxHistorySize) {
			mmMaxHistorySize = maxHistorySize;
			if (mmMaxHistorySize >= 0) {
				trimHistory();
			}
		}

		/**
		 * Drops the oldest items and moves the cursor back with them, never below 0. With a limit
		 * of 2, [A, B, C] at position 3 becomes [B, C] at position 2; a limit of 0 empties the
		 * history.
		 */
		private void trimHistory() {
			while (mmHistory.size() > mmMaxHistorySize) {
				mmHistory.removeFirst();
				mmPosition--;
			}
			if (mmPosition < 0) {
				mmPosition = 0;
			}
		}

		/**
		 * getPrevious steps back before reading and getNext reads before stepping on, so an undo
		 * followed by a redo returns the same item.
		 */
		private EditItem getPrevious() {
			if (mmPosition == 0) {
				return null;
			}
			mmPosition--;
			EditItem previous = mmHistory.get(mmPosition);
			return previous;
		}

		private EditItem getNext() {
			if (mmPosition >= mmHistory.size()) {
				return null;
			}
			EditItem next = mmHistory.get(mmPosition);
			mmPosition++;
			return next;
		}
	}

	private static final class EditTextItem extends EditItem {
		/**
		 * mmBefore is the text that was replaced and mmAfter the text put in its place, both
		 * starting at mmStart.
		 */
		private int mmStart;
		private CharSequence mmBefore;
		private CharSequence mmAfter;

		public EditTextItem(int start, CharSequence before, CharSequence after) {
			mmStart = start;
			mmBefore = before;
			mmAfter = after;
		}
		
		public EditTextItem(Bundle bundle, String prefix) {
			readFromBundle(bundle, prefix);
		}

		@Override
		public void undo(Editable text) {
			// The inserted text runs from mmStart to mmStart + mmAfter.length(). For example,
			// "abc" typed at 5 is undone by replacing 5..8 with mmBefore, and the cursor lands
			// after the restored text.
			int end = mmStart + (mmAfter != null ? mmAfter.length() : 0);
			text.replace(mmStart, end, mmBefore);
			_removeUnderlineSpans(text);
			Selection.setSelection(text, mmStart + (mmBefore != null ? mmBefore.length(): 0));
		}

		@Override
		public void redo(Editable text) {
			int end = mmStart + (mmBefore != null ? mmBefore.length() : 0);
			text.replace(mmStart, end, mmAfter);
			_removeUnderlineSpans(text);
			Selection.setSelection(text, mmStart + (mmAfter != null ? mmAfter.length() : 0));
		}

		protected void _removeUnderlineSpans(Editable text) {
			// Every UnderlineSpan in the whole text is removed, not only those in the replaced
			// range.
			for (UnderlineSpan o : text.getSpans(0, text.length(), UnderlineSpan.class)) {
				text.removeSpan(o);
			}
		}

		public void writeToBundle(Bundle bundle, String prefix) {
			bundle.putInt(prefix + ".start", mmStart);
			bundle.putString(prefix + ".before", mmBefore.toString());
			bundle.putString(prefix + ".after", mmAfter.toString());
		}

		public void readFromBundle(Bundle bundle, String prefix) {
			mmStart = bundle.getInt(prefix + ".start");
			mmBefore = bundle.getString(prefix + ".before");
			mmAfter = bundle.getString(prefix + ".after");
		}

		@Override
		public String toString() {
			return "EditTextItem(" +
					"start=" + mmStart +
					", before=\"" + mmBefore +
					"\", after=\"" + mmAfter +
					"\")";
		}
	}

	private static final class EditSpanItem extends EditItem {
		public enum Action { ADD, REMOVE }

		private Parcelable mmSpan;
		private Action mmAction;
		private int mmStart;
		private int mmEnd;
		private int mmFlags;

		public EditSpanItem(Action spanAction, Parcelable span, int start, int end, int flags) {
			mmSpan = span;
			mmAction = spanAction;
			mmStart = start;
			mmEnd = end;
			mmFlags = flags;
		}
		
		public EditSpanItem(Bundle bundle, String prefix) {
			readFromBundle(bundle, prefix);
		}

		@Override
		public void undo(Editable text) {
			// A recorded add is undone by removing the same span object; a recorded remove is
			// undone by setting it again with its old range and flags.
			if (mmAction == Action.ADD) {
				text.removeSpan(mmSpan);
			} else {
				text.setSpan(mmSpan, mmStart, mmEnd, mmFlags);
			}
		}

		@Override
		public void redo(Editable text) {
			if (mmAction == Action.ADD) {
				text.setSpan(mmSpan, mmStart, mmEnd, mmFlags);
			} else {
				text.removeSpan(mmSpan);
			}
		}

		public void writeToBundle(Bundle bundle, String prefix) {
			bundle.putSerializable(prefix + ".action", mmAction);
			bundle.putParcelable(prefix + ".span", mmSpan);
			bundle.putInt(prefix + ".start", mmStart);
			bundle.putInt(prefix + ".end", mmEnd);
			bundle.putInt(prefix + ".flags", mmFlags);
		}

		public void readFromBundle(Bundle bundle, String prefix) {
			mmAction = (Action) bundle.getSerializable(prefix + ".action");
			mmSpan = bundle.getParcelable(prefix + ".span");
			mmStart = bundle.getInt(prefix + ".start");
			mmEnd = bundle.getInt(prefix + ".end");
			mmFlags = bundle.getInt(prefix + ".flags");
		}

		@Override
		public String toString() {
			return "EditSpanItem(" +
					"action=" + mmAction +
					", span=" + mmSpan +
					", start=" + mmStart +
					", end=" + mmEnd +
					", flags=" + Integer.toHexString(mmFlags) +
					")";
		}
	}

	private final class EditTextWatcher implements TextWatcher {
		private CharSequence mBeforeChange;
		private CharSequence mAfterChange;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (mIsUndoOrRedo) {
				return;
			}
			// The text about to be replaced; onTextChanged uses it as a new item's before text or
			// prepends it when merging a deletion.
			mBeforeChange = s.subSequence(start, start + count);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mIsUndoOrRedo) {
				return;
			}
			// One character typed with nothing replaced, right at the end of the last item's
			// inserted text, extends that item. An item at 10 with mmAfter "ab" absorbs "c" typed
			// at 12 and becomes "abc". A typed newline always starts a new item.
			EditTextItem prev = mergeableEditTextItem;
			// merge a single typed character into the previous edit, unless it is Enter
			if (prev != null && count == 1 && before == 0 && start == prev.mmStart + prev.mmAfter.length()
					&& (s.length() <= start || s.charAt(start) != '\n')) {
				prev.mmAfter = String.valueOf(prev.mmAfter) + s.subSequence(start, start + count).toString();
				return;
			} else if (prev != null && count == 0 && start + before == prev.mmStart && prev.mmAfter.length() == 0) {
				prev.mmStart = start;
				prev.mmBefore = mBeforeChange.toString() + String.valueOf(prev.mmBefore);
				return;
			}
			mAfterChange = s.subSequence(start, start + count);
			mergeableEditTextItem = new EditTextItem(start, mBeforeChange, mAfterChange);
			mEditHistory.add(mergeableEditTextItem);
		}

		@Override
		public void afterTextChanged(Editable s) {}
	}

	public static interface HistoricalSpan {}

	/**
	 * This watches for edits to the Spannable and records changes that are suitable
	 * for undo/redo.
	 */
	private final class EditSpanWatcher implements SpanWatcher {
		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {
			// Flags are read while the span is attached, so undo and redo can set it again with
			// the same flags.
			if (spanChangeTriggersHistory(what)) {
				EditSpanItem mergableCandidate = new EditSpanItem(EditSpanItem.Action.ADD, (Parcelable) what, start, end, text.getSpanFlags(what));
				mEditHistory.add(mergableCandidate);
			}
		}

		/**
		 * A span whose range changes is not recorded, so such changes cannot be undone.
		 */
		@Override
		public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
			// not dealing with these
		}

		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
			if (spanChangeTriggersHistory(what)) {
				mEditHistory.add(new EditSpanItem(EditSpanItem.Action.REMOVE, (Parcelable) what, start, end, text.getSpanFlags(what)));
			}
		}

		private boolean spanChangeTriggersHistory(Object span) {
			if (mIsUndoOrRedo || span instanceof NoCopySpan || !(span instanceof Parcelable)) {
				// Dont want the changes from undo/redo going back into the history,
				// and only parcelable spans can be stored
				return false;
			}
			// Besides the exclusions above, a span is recorded only if one of FontOptionHelper's
			// span types accepts it.
			for(FontOptionHelper.SpanType spanType : FontOptionHelper.SpanType.values())
				if(spanType.isOfType(span))
					return true;
			return false;
		}

	}

	protected SelectionChangedListener mSelectionChangedListener;
	public interface SelectionChangedListener {
		void onSelectionChanged(int selStart, int selEnd);
	}
	/**
	 * Each selection change goes, after the superclass has handled it, to the single listener last
	 * passed to setSelectionChangedListener.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (mSelectionChangedListener != null)
			mSelectionChangedListener.onSelectionChanged(selStart, selEnd);
	}
	public void setSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
		mSelectionChangedListener = selectionChangedListener;
	}
}
