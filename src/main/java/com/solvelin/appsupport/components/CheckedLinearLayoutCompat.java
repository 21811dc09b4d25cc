/*
 * Lets a linear layout act as Checkable. setChecked and toggle store the flag and refresh the
 * drawable state, and onCreateDrawableState adds state_checked, so drawables with checked
 * selectors follow the flag.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.LinearLayoutCompat;

/**
 * A LinearLayoutCompat with a checked state, which its drawables show as state_checked.
 */
public class CheckedLinearLayoutCompat extends LinearLayoutCompat implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private boolean checked;

	public CheckedLinearLayoutCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for the single state_checked
		// entry.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
