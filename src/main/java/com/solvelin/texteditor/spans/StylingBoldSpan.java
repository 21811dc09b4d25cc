/*
 * Defines a StyleSpan fixed to bold that also implements the StylingSpan marker interface.
 */
package com.solvelin.texteditor.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.solvelin.texteditor.styling.StylingSpan;

public class StylingBoldSpan extends StyleSpan implements StylingSpan {
    public StylingBoldSpan() {
        // Typeface.BOLD makes any text under this span draw in bold.
        super(Typeface.BOLD);
    }
}
