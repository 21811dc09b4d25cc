/*
 * Parses strings into numbers, treating null or empty input as zero or false, and formats doubles
 * as text: fixed decimals, grouped thousands, percentages, sign prefixes and significant-digit
 * rounding. The percentage helpers multiply by 100 and then reuse the plain formatters or
 * rounders.
 */
package com.solvelin.appsupport.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberStringHelper {

	public static double parseDouble(String s) {
		if ( s == null ) return 0;
		if ( s.isEmpty() ) return 0;
		// Only this parser strips grouping commas, so "1,234.5" gives 1234.5; the integer parsers
		// throw NumberFormatException on it.
		return Double.parseDouble(s.replace(",", ""));   // english
	}

	public static long parseLong(String s) {
		if ( s == null ) return 0;
		if ( s.isEmpty() ) return 0;
		return Long.parseLong(s);
	}

	public static int parseInt(String s) {
		if ( s == null ) return 0;
		if ( s.isEmpty() ) return 0;
		return Integer.parseInt(s);
	}

	public static boolean parseBoolean(String s) {
		if ( s == null ) return false;
		if ( s.isEmpty() ) return false;
		return Boolean.parseBoolean(s);
	}

	public static String getString(float amount) {
		// Shows up to ten fraction digits and drops trailing zeros, so 2.50 gives "2.5".
		String amountFormated = new java.text.DecimalFormat("0.##########").format(amount);
		return amountFormated;
	}
	public static String getString(double amount) {
		String amountFormated = new java.text.DecimalFormat("0.##########").format(amount);
		return amountFormated;
	}
	public static String get5Decimals(double amount) {
		String amountFormated = new java.text.DecimalFormat("0.#####").format(amount);
		return amountFormated;
	}
	public static String getNum(double amount) {
		// Always two decimals with grouping, e.g. 1234.5 gives "1,234.50" under an English default
		// locale.
		String amountFormated = new java.text.DecimalFormat("#,##0.00").format(amount);
		return amountFormated;
	}

	public static String getShortNum(double amount) {
		String amountFormated = new java.text.DecimalFormat("#,##0.0").format(amount);
		return amountFormated;
	}

	public static String getRoundNum(double amount) {
		String amountFormated = new java.text.DecimalFormat("#,##0").format(amount);
		return amountFormated;
	}

	public static String pd(double num) {
		// No rounding is applied, so any floating-point residue from the multiplication appears in
		// the text.
		return num * 100 + "%";
	}
	public static String pr(double num) {
		// Smaller magnitudes get more decimals, e.g. 0.0005 gives "0.05%", while 0.25 falls
		// through to "25%".
		if ( Math.abs(num) < 0.0001 )
			return getString(num * 100) + "%";   // up to 10 decimals
		else if ( Math.abs(num) < 0.001 )
			return getNum(num * 100) + "%";   // 2 decimals
		else if ( Math.abs(num) < 0.01 )
			return getShortNum(num * 100) + "%";   // 1 decimal
		else
			return r(num * 100) + "%";
	}
	public static String p2s(double num) {
		return plus(num) + p2(num);
	}
	public static String p2(double num) {
		// Rounds to two significant digits, e.g. 0.01234 gives "1.2%".
		return r2s(num * 100) + "%";
	}
	public static String p4(double num) {
		return r4s(num * 100) + "%";
	}
	public static String p6(double num) {
		return r6s(num * 100) + "%";
	}
	public static String p(double num) {
		return n(num * 100) + "%";
	}
	public static String n(double num) {
		return new DecimalFormat("0.##").format(num);
	}
	public static String sn(double num) {
		return plus(num) + n(num);
	}
	public static String sn(String num) {
		// The parse only decides the sign; the original string is appended unchanged, so "3.10"
		// gives "+3.10".
		return plus(Double.parseDouble(num)) + num;
	}
	public static String plus(double num) {
		// Zero counts as non-negative and gets "+".
		return ( num >= 0 ) ? "+" : "";
	}
	public static String lp(String s, int width) {
		// Right-aligns within the width, e.g. ("ab", 4) gives "  ab"; null pads an empty string.
		return String.format("%" + ( width ) + "s", s == null ? "" : s);
	}
	public static int r(double num) {
		return ( (int) Math.round(num) );
	}
	public static double r2s(double num) {
		return rts(num, 2);
	}
	public static double r4s(double num) {
		return rts(num, 4);
	}
	public static double r6s(double num) {
		return rts(num, 6);
	}
	// Rounds to the given number of significant digits
	public static double rts(double num, int mc) {
		if ( num == 0 ) return 0;
		// NaN and infinities return unchanged because BigDecimal.valueOf rejects them; e.g.
		// 1234.567 rounded to 2 digits gives 1200.0.
		return ( Double.isNaN(num) || Double.isInfinite(num) ) ? num : BigDecimal.valueOf(num).round(new MathContext(mc, RoundingMode.HALF_UP)).doubleValue();
	}
}
