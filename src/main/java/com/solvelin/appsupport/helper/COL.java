package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.ColorInt;

import com.google.android.material.color.utilities.Hct;
import com.zalvotec.debug.D;
import com.zalvotec.debug.Helper;

import java.util.Locale;
import java.util.Random;

/**
 * Many methods to work with COLors
 */
public class COL
{
	/**
	 * @return shortened #rrggbb if alpha=FF, default #aarrggbb otherwise
	 */
	public static String getShortHex(int colorValue) // #268297
		{
		// Alpha FF drops to six digits. For example 0xFF268297 gives "#268297", while 0x80268297
		// gives "#80268297".
		if (Color.alpha(colorValue) == 0xff)
			return getColor6Hex(colorValue);
		else
			return getColor8Hex(colorValue);
	}
	/**
	 * @return shortened rrggbb if alpha=FF, default aarrggbb otherwise
	 */
	public static String getShortHexNoHash(int colorValue) // 268297
	{
		if (Color.alpha(colorValue) == 0xff)
			return getColor6HexNoHash(colorValue);
		else
			return getColor8HexNoHash(colorValue);
	}
	/*
		Copy a color to clipboard
	 */
	public static void copy(View view, int colorValue)
		{
		String colorStr = getShortHex(colorValue);
		copy(view, colorStr);
	}
	public static void copy(View view, String colorStr)
	{
		if (colorStr.length() > 0)
		{
			// Adds a '#' only when missing. An empty string shows "Nothing to copy" instead.
			colorStr = colorStr.startsWith("#") ? colorStr : "#" + colorStr;
			CB.setClipboardPlainText(view.getContext(), colorStr);
			Helper.showMessage(view.getRootView(), colorStr + " copied to clipboard");
		}
		else
			Helper.showMessage(view.getRootView(), "Nothing to copy");
	}

	/**
	 * Get a color from clipboard
	 *
	 * @param view
	 * @return color from clipboard or Null, if unrecognized string
	 */
	public static Integer paste(View view)
	{
        CharSequence charSequence = CB.getClipboardContent(view.getContext());
        D.w("charSequence=" + charSequence);
        // check and paste
        boolean colorChanged = false;
        // A separate flag is needed because 0, transparent black, is a valid parsed color.
        int colorValue = 0;
        if (charSequence != null)
        {
            // parse color from hex
            String colorStr = charSequence.toString();
            try
            {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names. Any failure is
                // caught and yields null.
                colorValue = Color.parseColor(colorStr);
                // ok, is a color
                colorChanged = true;
            }
            catch(Throwable t) {}
        }
		if (!colorChanged)
		{
			Helper.showMessage(view.getRootView(), "No color in clipboard");
			return null;
		}
		return colorValue;
	}

	/**
	 * Get color details
	 * @param colorValue
	 * @return example -1=#ffffffff(h = 0.0 ,s = 0.0 ,v = 1.0)
	 */
	public static String getColorInfo(int colorValue)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(colorValue);
		sb.append("=#");
		// toHexString drops leading zeros, so 0x00FF0000 prints as "ff0000".
		sb.append(Integer.toHexString(colorValue));
		sb.append("(h = ");
		float[] hsv = new float[3];
		Color.colorToHSV(colorValue, hsv);
		sb.append(hsv[0]);
		sb.append(" ,s = ");
		sb.append(hsv[1]);
		sb.append(" ,v = ");
		sb.append(hsv[2]);
		sb.append(")");
		return sb.toString();
	}
	@Deprecated
	public static String getColorDebug(int colorValue)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getColor8Hex(colorValue));
		sb.append("(r=");
		sb.append(Color.red(colorValue));
		sb.append(",g=");
		sb.append(Color.green(colorValue));
		sb.append(",b=");
		sb.append(Color.blue(colorValue));
		sb.append(")");
		return sb.toString();
	}
	/**
	 * Convert color value to #rrggbb
	 */
	public static String getColor6Hex(int alphaAndColor)
	{
		// Masks off alpha and pads to six digits. For example 0x800000FF gives "#0000FF".
		return String.format("#%06X", (0xFFFFFF & alphaAndColor));
	}
	/**
	 * Convert color value to rrggbb
	 */
	public static String getColor6HexNoHash(int alphaAndColor)
	{
		return String.format("%06X", (0xFFFFFF & alphaAndColor));
	}
	/**
	 * Convert color value to #aarrggbb form
	 */
	@Deprecated
	public static String getColor8Hex(int alphaAndColor)
	{
		// %X prints an int as unsigned, so -1 gives "#FFFFFFFF".
		return String.format("#%08X", alphaAndColor);
	}
	/**
	 * Convert color value to aarrggbb form
	 */
	public static String getColor8HexNoHash(int alphaAndColor)
	{
		return String.format("%08X", alphaAndColor);
	}
	/**
	 * Convert color to ARGB Hex
	 *
	 * @param argbColor Color in ARGB int format 
	 */

	public static String getARGBColorHex(int argbColor)
	{
		String Hex = String.format("#%08X", argbColor);
		return Hex;
	}

	/**
	 * Convert color to RGBA Hex
	 *
	 * @param argbColor Color in ARGB int format 
	 */

	@SuppressLint("DefaultLocale")
	public static String getRGBAColorHex(int argbColor)
	{
		// Moves alpha to the end. For example 0x80FF0000 gives "#FF000080". Locale.US keeps the
		// hex digits ASCII.
		String Hex = String.format(Locale.US, "#%02X%02X%02X%02X", (argbColor >> 16) & 0xFF, (argbColor >> 8) & 0xFF, argbColor & 0xFF, (argbColor >>> 24) & 0xFF);
		return Hex;
	}

	///////////////////////////////////////////////////////////////// M3 color manipulation
	public static int getAdjustedToneColor(int color, double toneDiff)
	{
		D.w("color=" + getColorDebug(color));
		D.w("toneDiff=" + toneDiff);
		Hct hctColor = Hct.fromInt(color);
		D.w("hctColor.getTone()=" + hctColor.getTone());
		// toneDiff is added to the HCT tone, where higher is lighter.
		hctColor.setTone(hctColor.getTone() + toneDiff);
		D.w(">hctColor.getTone()=" + hctColor.getTone());
		int newColor = hctColor.toInt();
		D.w("newColor=" + getColorDebug(newColor));
		return newColor;
	}

	////////////////////////////////////////////////////////////////// color manipulation
	public static float getAlpha(int color) { return getAlphaInt(color) / 255f; }
	/**
	 * alphaPercent is a 0..1 fraction. For example 0.5 rounds 127.5 to 128.
	 */
	public static int getAlphaColor(int color, float alphaPercent) { return getAlphaColor(color, Math.round(alphaPercent * 255)); }
	/**
	 * Expects 0..255. Only the low 8 bits survive the shift, so 256 gives alpha 0.
	 */
	public static int getAlphaColor(int color, int alphaInt) { return (color & 0x00ffffff) | (alphaInt << 24); }
	/**
	 * The unsigned shift and mask give 0..255 even for negative colors.
	 */
	public static int getAlphaInt(int color) { return (color >>> 24) & 0x000000ff; }

	private static final Random RANDOM = new Random();
	/**
	 * The bound 0x1000000 covers every RGB value up to 0xFFFFFF, and alpha is always FF.
	 */
	@ColorInt public static int getRandomColor() { return (0xff << 24) | RANDOM.nextInt(0xffffff + 1); }
}
