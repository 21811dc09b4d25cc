package com.solvelin.texteditor.helpers;

import android.text.Spanned;

public class SpannedHelper
{

	/**
	 * Get the spans of the given type in the whole Spanned
	 * @param spanClass type of spans to search for
	 * @return T[]
     */
	public static <T> T[] getSpans(Spanned text, Class<T> spanClass) {
		// Covers the whole text, from 0 to length().
		return text.getSpans(0, text.length(), spanClass);
	}

	/**
	 * Get all spans in the whole Spanned
	 * @return Object[]
	 */
	public static Object[] getSpans(Spanned text) {
		// Object.class matches every span type.
		return text.getSpans(0, text.length(), Object.class);
	}

}
