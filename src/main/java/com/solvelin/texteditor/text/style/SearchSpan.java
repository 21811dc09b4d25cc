package com.solvelin.texteditor.text.style;

import android.text.NoCopySpan;
import android.text.style.BackgroundColorSpan;

/**
 * NoCopySpan keeps these highlights out of copies of the text.
 */
public class SearchSpan extends BackgroundColorSpan
		implements NoCopySpan {

	public SearchSpan() {
		// translucent yellow highlight
		super(0x44FFFF00);
	}
}
