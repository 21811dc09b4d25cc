package com.solvelin.texteditor.search.eaio.stringsearch;

import java.util.HashMap;

/**
 * Backward Nondeterministic DAWG Matching, case-sensitive. The window is read from right to left with one bit per
 * pattern position; patterns longer than 64 chars are searched by their first 64 chars and the rest is compared.
 */
public class BNDM extends StringSearch {

	private static final int MAX_BITS = 64;

	/** Bit masks of the pattern's chars: bit (m-1-i) is set for the char at i */
	static final class CharMasks {
		final long[] low = new long[256];
		final HashMap<Character, Long> high = new HashMap<>();

		void or(char c, long bit) {
			if (c < 256)
				low[c] |= bit;
			else
				high.put(c, get(c) | bit);
		}

		long get(char c) {
			if (c < 256)
				return low[c];
			Long m = high.get(c);
			return m == null ? 0 : m;
		}
	}

	/** The form in which chars are compared */
	char fold(char c) {
		return c;
	}

	@Override
	public Object processString(String pattern) {
		int m = Math.min(pattern.length(), MAX_BITS);
		CharMasks masks = new CharMasks();
		for (int i = 0; i < m; i++)
			masks.or(fold(pattern.charAt(i)), 1L << (m - 1 - i));
		return masks;
	}

	@Override
	public int searchString(String text, int textStart, int textEnd, String pattern, Object processed) {
		CharMasks masks = (CharMasks) processed;
		int m = pattern.length();
		int w = Math.min(m, MAX_BITS);
		if (w == 0)
			return -1;
		int end = Math.min(textEnd, text.length());
		long all = w == MAX_BITS ? -1L : (1L << w) - 1;
		long first = 1L << (w - 1);
		int pos = Math.max(textStart, 0);
		while (pos <= end - m) {
			int j = w, shift = w;
			long d = all;
			while (j > 0 && d != 0) {
				d &= masks.get(fold(text.charAt(pos + j - 1)));
				j--;
				if ((d & first) != 0) {
					if (j > 0)
						shift = j; // a prefix of the pattern starts at pos + j
					else if (tailMatches(text, pos, pattern, w))
						return pos;
				}
				d <<= 1;
			}
			pos += shift;
		}
		return -1;
	}

	private boolean tailMatches(String text, int pos, String pattern, int from) {
		for (int i = from; i < pattern.length(); i++)
			if (fold(text.charAt(pos + i)) != fold(pattern.charAt(i)))
				return false;
		return true;
	}

}
