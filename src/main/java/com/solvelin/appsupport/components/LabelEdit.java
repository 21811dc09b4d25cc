/*
 * One-row text field, inflated from label_edit, that reports its text to a single listener with a
 * completed flag. Each typed change is reported as not completed. The Done action, an IME_NULL
 * action (such as Enter on a hardware keyboard) or detaching from the window reports the text as
 * completed. setValue and setData change the text without reporting it.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;

/**
 * A one-row text editor ([icon][title][text]) like SeekEdit, without the seek bar. Each edit is
 * reported as not completed; the Done key and the removal from the window (the popup closed)
 * report the text as completed.
 */
public class LabelEdit extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(String value, boolean completed);
	}

	public OnChangedListener onChangedListener;
	EditText editText;
	// set while setValue changes the text, so the change is not reported
	boolean ignoreChangeEvents;

	public LabelEdit(Activity activity) {
		super(activity);
		addView(LayoutInflater.from(activity).inflate(R.layout.label_edit, this, false));
		editText = findViewById(R.id.menu_action_edit);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!ignoreChangeEvents)
					notifyChanged(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
				notifyChanged(true);
			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs after the report.
			return false;
		});
	}

	public void setData(String title, int iconRes, String value, int initialCursorPosition) {
		((TextView) findViewById(R.id.menu_action_text)).setText(title);
		((ImageView) findViewById(R.id.icon)).setImageResource(iconRes);
		setValue(value);
		// The cursor is clamped to the text length. Position 10 on "abc" becomes 3, because
		// setSelection throws for an index past the end.
		editText.setSelection(Math.min(initialCursorPosition, editText.length()));
	}

	public String getValue() {
		return editText.getText().toString();
	}

	public void setValue(String value) {
		// The flag covers setText, whose onTextChanged would otherwise report the programmatic
		// text as a user edit.
		ignoreChangeEvents = true;
		editText.setText(value);
		editText.setSelection(editText.length());
		ignoreChangeEvents = false;
	}

	public void setOnChangedListener(OnChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

	void notifyChanged(boolean completed) {
		if (onChangedListener != null)
			onChangedListener.onChanged(getValue(), completed);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The final text is reported before the view leaves the window, for example when its popup
		// closes. A null listener is skipped.
		notifyChanged(true);
		super.onDetachedFromWindow();
	}
}
