/*
 * An on-screen numeric keypad popup that edits the EditText of an EditTextParams target, with a
 * hex layout that adds keys A to F. show binds the target through setTarget and positions the
 * popup near the field. Button clicks and hardware keys all go through writeText, clearLast and
 * clearText, which act on the current selection of curET. OK or Enter dismisses the popup and
 * notifies the target's onEditTextChangedListener. A target must be set before any key is used,
 * because these methods read curET and etp.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class NumpadPopupWindow extends PopupWindow {

	EditTextParams etp = null;
	EditText curET = null;
	LinearLayout keyboardLayout;
	/**
	 * Fixed at construction; it selects the layout and whether the A to F and clear buttons are
	 * wired.
	 */
	boolean hexKeys = false;
	Context context;

	public NumpadPopupWindow(Context context, AttributeSet attrs, int defStyle, boolean hexKeys) {
		super(context, attrs, defStyle);

		this.hexKeys = hexKeys;

		init(context);
	}

	void init(Context ctx) {
		context = ctx;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);

		keyboardLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(hexKeys ? R.layout.dialog_numpad_hex : R.layout.dialog_numpad, null);

		// Each digit button inserts its own label text, so the label is exactly what gets typed.
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_0));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_1));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_2));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_3));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_4));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_5));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_6));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_7));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_8));
		prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_9));

		if (hexKeys) {
			prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_A));
			prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_B));
			prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_C));
			prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_D));
			prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_E));
			prepareNumButton((Button) keyboardLayout.findViewById(R.id.num_F));
		}

		keyboardLayout.findViewById(R.id.num_ok).setOnClickListener(view -> close());
		// The clear button is wired only for the decimal layout; forward delete clears the field
		// in both layouts.
		if (!hexKeys)
			keyboardLayout.findViewById(R.id.num_clear).setOnClickListener(view -> clearText());
		keyboardLayout.findViewById(R.id.num_del).setOnClickListener(view -> clearLast());
		keyboardLayout.findViewById(R.id.num_dot).setOnClickListener(view -> writeText("."));
		keyboardLayout.findViewById(R.id.num_minus).setOnClickListener(view -> writeText("-"));

		keyboardLayout.setFocusable(true);
		keyboardLayout.setFocusableInTouchMode(true);
		// Hardware keys mirror the buttons, but A to F are accepted in both layouts, and minus and
		// dot are accepted even when their buttons are disabled. Returning false leaves the event
		// unconsumed.
		keyboardLayout.setOnKeyListener((View view, int keyCode, KeyEvent event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_0) writeText("0");
				if (keyCode == KeyEvent.KEYCODE_1) writeText("1");
				if (keyCode == KeyEvent.KEYCODE_2) writeText("2");
				if (keyCode == KeyEvent.KEYCODE_3) writeText("3");
				if (keyCode == KeyEvent.KEYCODE_4) writeText("4");
				if (keyCode == KeyEvent.KEYCODE_5) writeText("5");
				if (keyCode == KeyEvent.KEYCODE_6) writeText("6");
				if (keyCode == KeyEvent.KEYCODE_7) writeText("7");
				if (keyCode == KeyEvent.KEYCODE_8) writeText("8");
				if (keyCode == KeyEvent.KEYCODE_9) writeText("9");

				if (keyCode == KeyEvent.KEYCODE_A) writeText("A");
				if (keyCode == KeyEvent.KEYCODE_B) writeText("B");
				if (keyCode == KeyEvent.KEYCODE_C) writeText("C");
				if (keyCode == KeyEvent.KEYCODE_D) writeText("D");
				if (keyCode == KeyEvent.KEYCODE_E) writeText("E");
				if (keyCode == KeyEvent.KEYCODE_F) writeText("F");

				if (keyCode == KeyEvent.KEYCODE_MINUS) writeText("-");
				if (keyCode == KeyEvent.KEYCODE_PERIOD) writeText(".");
				if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) writeText(".");
				if (keyCode == KeyEvent.KEYCODE_DEL) clearLast();
				if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) clearText();

				if (keyCode == KeyEvent.KEYCODE_ENTER) close();
				if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) close();
			}

			return false;
		});

		setContentView(keyboardLayout);
	}

	/**
	 * First removes any selected text, then drops the last character of the whole text rather than
	 * the one before the cursor, and moves the cursor to the end. For example, "1234" with "3"
	 * selected becomes "124" and then "12".
	 */
	private void clearLast() {
		deleteSelectedText();
		Editable s = curET.getText();
		if (s.length() > 0) {
			curET.setText(s.subSequence(0, s.length() - 1));
			curET.setSelection(curET.getText().length());
		}
	}

	private void clearText() {
		curET.setText("");
	}

	/**
	 * Dismisses the popup first, then reports the edit as finished via onTextChanged(true).
	 */
	private void close() {
		D.i("");
		dismiss();
		etp.onEditTextChangedListener.onTextChanged(true);
	}

	void prepareNumButton(Button btn) {
		btn.setOnClickListener(view -> {
			deleteSelectedText();
			writeText(((Button) view).getText());
		});
	}

	void deleteSelectedText() {
		writeText("");
	}

	void writeText(CharSequence cs) {
		writeText(cs.toString());
	}

	/**
	 * Replaces the current selection with s, or inserts s at the cursor when the selection is
	 * empty; an empty s deletes the selection. For example, "1234" with "23" selected and s = "9"
	 * gives "194".
	 */
	void writeText(String s) {
		curET.getText().replace(curET.getSelectionStart(), curET.getSelectionEnd(), s);
		curET.setSelection(curET.getSelectionEnd());
	}

	/**
	 * A null target is ignored and the previous one is kept. Minus and dot stay enabled unless the
	 * field is a number class lacking the matching flag. TYPE_CLASS_NUMBER alone disables both,
	 * adding TYPE_NUMBER_FLAG_DECIMAL enables only dot, and non-number classes enable both.
	 */
	public void setTarget(EditTextParams etp) {
		if (etp == null) return;
		this.etp = etp;
		this.curET = etp.et;
		boolean isPlainNumberPad = (curET.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
		boolean allowSign = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
		boolean allowDecimal = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;

		keyboardLayout.findViewById(R.id.num_minus).setEnabled(!isPlainNumberPad || allowSign);
		keyboardLayout.findViewById(R.id.num_dot).setEnabled(!isPlainNumberPad || allowDecimal);
	}

	public void show(EditTextParams etpShowsKeys) {
		if (etpShowsKeys == null) return;
		setTarget(etpShowsKeys);
		if (curET == null)
			throw new Error("invalid curET=" + curET);

		View anchor = etpShowsKeys.et;
		// From API 26 the popup drops down from the field, offset upward by the field's height
		// plus 240dp, so its top sits 240dp above the field's top. Older versions place it at
		// absolute screen coordinates instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			showAsDropDown(anchor, 0, -(anchor.getHeight() + DIM.pxFromDp(context, 240)));
		else {
			// Aligns the right edge at the field's left + width − 224dp and the top at 230dp above
			// the field, raised by another 112dp for hex. For example, x = 100 px, width = 500 px
			// and 224dp = 448 px give offsetX = 152. This path needs context to be an Activity to
			// reach its decor view.
			int[] locations = new int[2];
			curET.getLocationOnScreen(locations);
			int offsetX = locations[0];
			offsetX += anchor.getWidth();
			offsetX -= DIM.pxFromDp(context, 224);
			int offsetY = locations[1];
			offsetY -= DIM.pxFromDp(context, 230);
			if (hexKeys)
				offsetY -= DIM.pxFromDp(context, 112);
			showAtLocation(((Activity) (context)).getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, offsetX, offsetY);
		}
	}

}
