/*
 * Adapter for titled entries with optional subtitles. The closed view and the drop-down rows share
 * one binding routine. Each row reuses or inflates the given layout, sets the title and subtitle,
 * hides an empty subtitle and bolds the row whose position the listener reports as selected.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of entries with a subtitle each. The item layout holds android.R.id.text1 (title) and
 * android.R.id.text2 (subtitle); the entry at getSelectedIndex() is shown in bold.
 */
public class ExtArrayAdapter extends ArrayAdapter<CharSequence> {

	public interface GetSelectedIndexListener {
		int getSelectedIndex();
	}

	private final int resource;
	private final CharSequence[] entrySubtitles;
	private final GetSelectedIndexListener getSelectedIndexListener;

	public ExtArrayAdapter(Context context, int resource, CharSequence[] entries, CharSequence[] entrySubtitles, GetSelectedIndexListener getSelectedIndexListener) {
		super(context, resource, android.R.id.text1, entries);
		this.resource = resource;
		this.entrySubtitles = entrySubtitles;
		this.getSelectedIndexListener = getSelectedIndexListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner view is bound exactly like a drop-down row.
		return getDropDownView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		TextView title = view.findViewById(android.R.id.text1);
		TextView subtitle = view.findViewById(android.R.id.text2);
		title.setText(getItem(position));
		// The subtitles array may be null or shorter than the entries. With three entries and two
		// subtitles, row 2 gets null, and its subtitle view is hidden.
		CharSequence sub = entrySubtitles != null && position < entrySubtitles.length ? entrySubtitles[position] : null;
		subtitle.setText(sub);
		subtitle.setVisibility(sub == null || sub.length() == 0 ? View.GONE : View.VISIBLE);
		// The listener is asked on every bind, so a changed selection shows on the next redraw.
		// Without a listener no row is bold.
		boolean selected = getSelectedIndexListener != null && getSelectedIndexListener.getSelectedIndex() == position;
		// NORMAL is set explicitly because a recycled view may still be bold from another
		// position.
		title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
