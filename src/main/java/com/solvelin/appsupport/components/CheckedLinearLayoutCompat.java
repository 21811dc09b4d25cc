package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The checkable LinearLayoutCompat under the name CheckableListItem extends.
 */
public class CheckedLinearLayoutCompat extends LinearLayoutCompat {

	public CheckedLinearLayoutCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
