/*
 * Lets the base ArrayAdapter inflate or reuse rows, then overwrites their text with getLabel. It
 * does this for both the closed view and the drop-down rows, so the items' toString is never what
 * is shown.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter whose rows show getLabel(item) instead of item.toString().
 */
public abstract class ObjectArrayAdapter<T> extends ArrayAdapter<T> {

	public ObjectArrayAdapter(Context context, int resource, List<T> items) {
		super(context, resource, items);
	}

	protected abstract String getLabel(T item);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setLabel(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setLabel(super.getDropDownView(position, convertView, parent), position);
	}

	View setLabel(View view, int position) {
		// The row layout must either be a TextView itself or contain android.R.id.text1.
		TextView textView = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
		textView.setText(getLabel(getItem(position)));
		return view;
	}
}
