package com.solvelin.texteditor.search.eaio.stringsearch;

/** A string search algorithm: the pattern is processed once and then searched for in texts. */
public abstract class StringSearch {

	/** Returns the processed form of the pattern, to be given to searchString. */
	public abstract Object processString(String pattern);

	/**
	 * Returns the index in text of the first occurrence of pattern that starts at or after textStart and ends at
	 * or before textEnd, or -1.
	 */
	public abstract int searchString(String text, int textStart, int textEnd, String pattern, Object processed);

}
