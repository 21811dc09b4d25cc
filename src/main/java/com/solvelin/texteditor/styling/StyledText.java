package com.solvelin.texteditor.styling;

/**
 * Rewrites letters and digits with the Unicode "styled" symbol sets (Mathematical Alphanumeric
 * Symbols and enclosed alphanumerics). Other characters stay as they are.
 */
public class StyledText {

	public static final String BOLD = "bold";
	public static final String ITALIC = "italic";
	public static final String BOLD_ITALIC = "boldItalic";
	public static final String SANS = "sans";
	public static final String SANS_BOLD = "sansBold";
	public static final String MONOSPACE = "monospace";
	public static final String DOUBLE_STRUCK = "doubleStruck";
	public static final String CIRCLED = "circled";

	/**
	 * An unknown set name returns the text unchanged.
	 */
	public static String getStyledCharacters(String text, String symbolsSetName) {
		if (text == null || symbolsSetName == null)
			return text;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			sb.appendCodePoint(getStyledCodePoint(text.charAt(i), symbolsSetName));
		return sb.toString();
	}

	private static int getStyledCodePoint(char c, String set) {
		// {upper case A, lower case a, digit 0}; 0 = the set has no such characters
		int[] bases;
		switch (set) {
			case BOLD: bases = new int[]{0x1D400, 0x1D41A, 0x1D7CE}; break;
			case ITALIC: if (c == 'h') return 0x210E; bases = new int[]{0x1D434, 0x1D44E, 0}; break;
			case BOLD_ITALIC: bases = new int[]{0x1D468, 0x1D482, 0}; break;
			case SANS: bases = new int[]{0x1D5A0, 0x1D5BA, 0x1D7E2}; break;
			case SANS_BOLD: bases = new int[]{0x1D5D4, 0x1D5EE, 0x1D7EC}; break;
			case MONOSPACE: bases = new int[]{0x1D670, 0x1D68A, 0x1D7F6}; break;
			case DOUBLE_STRUCK:
				int hole = "CHNPQRZ".indexOf(c);
				if (hole >= 0) return new int[]{0x2102, 0x210D, 0x2115, 0x2119, 0x211A, 0x211D, 0x2124}[hole];
				bases = new int[]{0x1D538, 0x1D552, 0x1D7D8}; break;
			case CIRCLED:
				if (c == '0') return 0x24EA;
				if (c >= '1' && c <= '9') return 0x2460 + c - '1';
				bases = new int[]{0x24B6, 0x24D0, 0}; break;
			default: return c;
		}
		if (c >= 'A' && c <= 'Z' && bases[0] != 0) return bases[0] + c - 'A';
		if (c >= 'a' && c <= 'z' && bases[1] != 0) return bases[1] + c - 'a';
		if (c >= '0' && c <= '9' && bases[2] != 0) return bases[2] + c - '0';
		return c;
	}
}
