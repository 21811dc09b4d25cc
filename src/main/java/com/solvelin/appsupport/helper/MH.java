/*
 * Static numeric helpers for rounding, tolerant float comparison, lenient parsing that returns a
 * fallback instead of throwing, number-to-text formatting, power-of-base floors, range limiting,
 * bit tests, angle conversion and linear interpolation. The methods share no state and need no
 * call order, and crop just delegates to clamp.
 */
package com.solvelin.appsupport.helper;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class MH
{
	/**
	 * Scales by 10^decimalPlaces, rounds half up and scales back, so round(1.26, 1) is 12.6 → 13 →
	 * 1.3. Negative places throw IllegalArgumentException.
	 */
	public static double round(double d, int decimalPlaces)
	{
		if (decimalPlaces < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, decimalPlaces);
		return ((double) Math.round(d * factor)) / factor;
	}

	public static boolean almostEqual(float a, float b)
	{
		return almostEqual(a, b, 5);
	}

	/**
	 * Equal values, including equal infinities, pass at once. Otherwise the gap must be under
	 * nUlps of the larger ulp: for a = 1f the ulp is 2^-23, so 5 ulps allow about 6e-7.
	 */
	public static boolean almostEqual(float a, float b, int nUlps)
	{
		if (a == b)
			return true;
		return Math.abs(a - b) < nUlps * Math.max(Math.ulp(a), Math.ulp(b));
	}

	/**
	 * Any parse failure gives 0. A null becomes "null" and also gives 0, as does "1.5".
	 */
	public static int getInt(Object s)
	{
		try
		{
			return Integer.parseInt(String.valueOf(s));
		}
		catch (Throwable e)
		{
			return 0;
		}
	}

	/**
	 * Counts the digits after the point of the absolute value, switching to plain BigDecimal text
	 * when Double.toString uses an exponent. So 0.125 gives 3, 2.0 gives 0, and 1e-5 ("1.0E-5")
	 * gives 5.
	 */
	public static int getDecimalsCount(double d)
	{
		String doubleStr = Double.toString(Math.abs(d));
		if (doubleStr.indexOf('E') >= 0)
			doubleStr = BigDecimal.valueOf(Math.abs(d)).stripTrailingZeros().toPlainString();
		String[] parts = doubleStr.split("\\.");
		if (parts.length == 1 || parts[1].equals("0"))
			return 0;
		else
			return parts[1].length();
	}

	public static String numberFormat(double number, int maxDecimalDigits)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(maxDecimalDigits);
		return nf.format(number);
	}

	/**
	 * Whole values print without ".0": 3.0 gives "3" and 3.5 gives "3.5". Values outside int range
	 * fail the test and keep the floating-point text.
	 */
	public static String toString(float d)
	{
		int i = (int) d;
		if (i - d == 0)
			return String.valueOf(i);
		else
			return String.valueOf(d);
	}

	public static String toString(double d)
	{
		int i = (int) d;
		if (i - d == 0)
			return String.valueOf(i);
		else
			return String.valueOf(d);
	}

	/**
	 * @deprecated use clamp()
	 */
	@Deprecated
	public static double crop(double d, double min, double max)
	{
		return clamp(d, min, max);
	}

	public static int getBase2ExponentialInt(double value)
	{
		return (int) getExponentialFloor(value, 2);
	}

	/**
	 * Returns the largest power of base not above value: for 10 and base 2 the log is 3.32, giving
	 * 8. The result * base check corrects a log that lands just under a whole number, so 8 still
	 * gives 8, not 4.
	 */
	public static double getExponentialFloor(double value, double base)
	{
		double result = Math.pow(base, Math.floor(getExponent(value, base)));
		return result * base <= value ? result * base : result;
	}

	public static double getExponent(double value, double base)
	{
		return Math.log(value) / Math.log(base);
	}

	public static Double parseDouble(CharSequence t, Double defVal)
	{
		try
		{
			return Double.parseDouble(String.valueOf(t));
		}
		catch (Throwable e)
		{
			return defVal;
		}
	}

	/**
	 * Floors to a whole percent but keeps double text, so 0.256 gives "25.0%".
	 */
	public static String getPercentString(double value)
	{
		return Math.floor(value*100) + "%";
	}

	public static int ri(double d)
	{
		return (int)Math.round(d);
	}

	public static int ri(float f)
	{
		return Math.round(f);
	}

	/**
	 * The argument order cap(min, v, max) differs from clamp(v, min, max). If min > max, min wins.
	 */
	public static float cap(float min, float v, float max)
	{
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}

	public static int cap(int min, int v, int max)
	{
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}

	public static double clamp(double v, double min, double max)
	{
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}

	public static float clamp(float v, float min, float max)
	{
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}

	public static int clamp(int v, int min, int max)
	{
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}

	/**
	 * True only when every set bit of bit is also set in flags: 0b101 matches 0b100 but not 0b110,
	 * and bit 0 always matches.
	 */
	public static boolean containsBit(int flags, int bit)
	{
		return (flags & bit) == bit;
	}

	public static double degFromRad(double deg)
	{
		return deg * 180.0 / Math.PI;
	}

	public static float degFromRad(float deg)
	{
		return (float) (deg * 180.f / Math.PI);
	}

	/**
	 * @deprecated use mix() instead
	 */
	@Deprecated
	public static double getPercentValue(double percent, double val0, double val1)
	{
		return val0 + percent * (val1 - val0);
	}

	@Deprecated
	public static double getValuePercent(double val, double val0, double val1)
	{
		return (val - val0) / (val1 - val0);
	}

	/**
	 * Factor 0 gives v0 and 1 gives v1; 0.25 between 10 and 20 gives 12.5. Factors outside 0..1
	 * extrapolate.
	 */
	public static double mix(double factor, double v0, double v1)
	{
		return v0 + (v1 - v0) * factor;
	}

	public static float mix(float factor, float v0, float v1)
	{
		return v0 + (v1 - v0) * factor;
	}

	@Deprecated
	public static double nanoSec(double ns)
	{
		return ns * 1e9;
	}

	public static double radFromDeg(double rad)
	{
		return rad * Math.PI / 180.0f;
	}

	public static float radFromDeg(float rad)
	{
		return (float) (rad * Math.PI / 180.0f);
	}
}
