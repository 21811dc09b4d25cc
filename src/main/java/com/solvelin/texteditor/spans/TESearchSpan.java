/*
 * Defines a fixed-color background highlight span for marking ranges of text.
 */
package com.solvelin.texteditor.spans;

import android.text.NoCopySpan;
import android.text.style.BackgroundColorSpan;

/**
 * Implementing NoCopySpan keeps this highlight from being carried into copies of the text.
 */
public class TESearchSpan extends BackgroundColorSpan
		implements NoCopySpan {

	public TESearchSpan() {
		// translucent yellow highlight
		super(0x44FFFF00);
	}
}
