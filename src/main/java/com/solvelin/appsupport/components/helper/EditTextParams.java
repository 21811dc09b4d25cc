package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

/**
 * An edit field together with the listener to call when its text was changed.
 */
public class EditTextParams {

	public interface OnEditTextChangedListener {
		void onTextChanged(boolean seekbarFunc);
	}

	public EditText et;
	public OnEditTextChangedListener onEditTextChangedListener;

	public EditTextParams(EditText et, OnEditTextChangedListener onEditTextChangedListener) {
		this.et = et;
		this.onEditTextChangedListener = onEditTextChangedListener;
	}
}
