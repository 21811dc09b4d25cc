/*
 * List preference that shows its choices in a Material single-choice dialog and builds each item
 * through getItemText, which subclasses can override to decorate it. A click builds every item
 * text and checks the current value's index. On a pick, the matching entry value goes through
 * callChangeListener, is stored only if accepted, and the dialog closes either way.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * List preference whose choices show a subtitle under each entry.
 */
public class ExtListPreference extends ListPreference {

	CharSequence[] entrySubtitles;

	public ExtListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEntrySubtitles(CharSequence[] entrySubtitles) {
		this.entrySubtitles = entrySubtitles;
	}

	/**
	 * The text of the choice at index: the entry, and the subtitle (if any) on a smaller line.
	 */
	protected CharSequence getItemText(int index) {
		SpannableStringBuilder text = new SpannableStringBuilder(getEntries()[index]);
		if (entrySubtitles != null && index < entrySubtitles.length && entrySubtitles[index] != null) {
			int start = text.length();
			text.append('\n').append(entrySubtitles[index]);
			// The span starts at the newline and runs to the end. The line break and the subtitle
			// are drawn at 80% size, while the entry keeps full size.
			text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	@Override
	protected void onClick() {
		CharSequence[] items = new CharSequence[getEntries().length];
		for (int i = 0; i < items.length; i++)
			items[i] = getItemText(i);
		new MaterialAlertDialogBuilder(getContext())
				.setTitle(getDialogTitle())
				.setSingleChoiceItems(items, findIndexOfValue(getValue()), (dialog, which) -> {
					String value = getEntryValues()[which].toString();
					if (callChangeListener(value))
						setValue(value);
					dialog.dismiss();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
