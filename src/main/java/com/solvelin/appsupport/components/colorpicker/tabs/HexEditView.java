/*
 * Hex text panel. Each edit is trimmed, given a leading # if it lacks one, length-checked, parsed
 * with Color.parseColor and reported through onUserChangedColor. A wrong length or a failed parse
 * sets an error on the field instead. updateViews writes the formatted color back with
 * ignoreChangeEvents raised, so setting the text does not re-enter the parse path.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solvelin.appsupport.helper.COL;

/**
 * The color as #AARRGGBB text, or #RRGGBB (always opaque) without alpha. Text that is no color is
 * left unapplied.
 */
public class HexEditView extends ColorTabView {

	final boolean hasAlpha;
	final EditText editText;
	boolean ignoreChangeEvents;

	public HexEditView(Context context, boolean hasAlpha) {
		super(context);
		this.hasAlpha = hasAlpha;
		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setSingleLine(true);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (ignoreChangeEvents)
					return;
				String text = s.toString().trim();
				if (!text.startsWith("#"))
					text = "#" + text;
				// Accepts 7 characters, or 9 when alpha is allowed. For example, "ff8800" becomes
				// "#ff8800", which has length 7 and passes.
				if (text.length() != 7 && !(hasAlpha && text.length() == 9)) {
					editText.setError("#" + (hasAlpha ? "AA" : "") + "RRGGBB");
					return;
				}
				try {
					int newColor = Color.parseColor(text);
					// Without alpha, the top byte is forced to FF, so the reported color is always
					// opaque.
					onUserChangedColor(hasAlpha ? newColor : newColor | 0xFF000000);
				} catch (IllegalArgumentException e) {
					editText.setError("#" + (hasAlpha ? "AA" : "") + "RRGGBB");
				}
			}
		});
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		updateViews();
	}

	@Override
	protected void updateViews() {
		ignoreChangeEvents = true;
		editText.setText(hasAlpha ? COL.getColor8Hex(color) : COL.getColor6Hex(color));
		ignoreChangeEvents = false;
	}
}
