/*
 * Tests BNDM (case-sensitive) and BNDMCI (case-insensitive), which search text between from and to
 * for a pattern processed by processString; a search with no match returns -1.
 */
package com.solvelin.texteditor.search.eaio.stringsearch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BNDMTest {

	private static int find(StringSearch s, String text, int from, int to, String pattern) {
		// Each call processes the pattern again.
		return s.searchString(text, from, to, pattern, s.processString(pattern));
	}

	@Test
	public void caseSensitiveFindsOnlyExactCaseWithinTheRange() {
		String text = "Abc abc aBc abcabc";
		assertEquals(4, find(new BNDM(), text, 0, text.length(), "abc"));
		assertEquals(12, find(new BNDM(), text, 5, text.length(), "abc"));
		assertEquals(15, find(new BNDM(), text, 13, text.length(), "abc"));
		assertEquals(-1, find(new BNDM(), text, 0, 6, "abc"));      // "abc" at 4 ends at 7
		assertEquals(-1, find(new BNDM(), text, 0, text.length(), "ABC"));
		// The match overlaps a partial one: "aaaab" contains "aab" only at 2.
		assertEquals(2, find(new BNDM(), "aaaab", 0, 5, "aab"));
	}

	@Test
	public void caseInsensitiveMatchesAnyCaseWithSameLength() {
		String text = "xx STRASSE Äpfel äPFEL";
		assertEquals(3, find(new BNDMCI(), text, 0, text.length(), "strasse"));
		assertEquals(17, find(new BNDMCI(), text, 12, text.length(), "ÄPFEL"));
		// "straße" is one character shorter than "STRASSE", so it does not match.
		assertEquals(-1, find(new BNDMCI(), text, 0, text.length(), "straße"));
	}

	@Test
	public void patternsLongerThan64CharsAreComparedInFull() {
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < 70; i++) p.append((char) ('a' + i % 3));
		String pattern = p.toString();
		// The first 69 pattern characters are followed by "X", so offset 0 differs only at
		// character 70; a match at 0 would mean characters past 64 went unchecked. The upper-case
		// copy at 71 matches only without case.
		String text = pattern.substring(0, 69) + "X " + pattern.toUpperCase();
		assertEquals(-1, find(new BNDM(), text, 0, text.length(), pattern));
		assertEquals(71, find(new BNDMCI(), text, 0, text.length(), pattern));
	}
}
