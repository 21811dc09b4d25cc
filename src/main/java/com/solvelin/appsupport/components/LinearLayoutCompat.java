package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * A LinearLayoutCompat with a checked state, which its drawables show as state_checked.
 */
public class LinearLayoutCompat extends androidx.appcompat.widget.LinearLayoutCompat implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private boolean checked;

	public LinearLayoutCompat(Context context) {
		super(context);
	}

	public LinearLayoutCompat(Context context, AttributeSet attrs) {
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
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
