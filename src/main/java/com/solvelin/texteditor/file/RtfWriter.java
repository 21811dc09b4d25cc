/*
 * Turns styled text into an RTF document string. WriterData first gathers the fonts, the colours
 * and the offsets where any handled span starts or ends. The header then writes a font table and a
 * colour table whose positions match WriterData's index maps. Each stretch between two
 * neighbouring offsets becomes one brace group. The group holds the paragraph alignment, the
 * character formatting of the spans covering it, and then either the escaped text or an embedded
 * picture. Closing each group drops its formatting, so one range's styles never carry into the
 * next.
 */
package com.solvelin.texteditor.file;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class RtfWriter {

	/**
	 * Lowercase hex digits, looked up by a 4-bit value in bytesToHex.
	 */
	final private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

	/**
	 * Null gives an empty string. Empty text gives the header with only the default font and no
	 * text groups, because its transitions hold just the offset 0.
	 */
	public static String getRtfContent(Spanned spanned) {
		if (spanned == null)
			return "";
		WriterData wd = new WriterData(spanned);

		StringBuilder sb = new StringBuilder();

		// \deff0 makes font 0 the default; WriterData always puts the default family at position
		// 0.
		sb.append("{\\rtf1\\ansi\\deff0\n\n");

		// font table
		sb.append("{\\fonttbl");
		for (int i = 0; i < wd.fontTable.size(); i++) {
			WriterData.FontData fd = wd.fontTable.get(i);
			String fontFamily = fd.name;
			FontItem fontInfo = fd.fontInfo;
			// A font without fontInfo gets null hex and takes the plain name-only form below.
			String fontInfoHex = bytesToHex(fontInfo != null ? fontInfo.getBytes(TabbedBaseApplication.getApp()) : null);
			sb.append("\n{\\f");
			sb.append(i);
			sb.append("\\fnil\\fcharset0");
			// With embedded data the name follows the closing brace; otherwise a space ends the
			// \fcharset0 control word before the name.
			if (fontInfoHex != null) {
				sb.append("{");
				sb.append(RtfReader.TAG_fontemb);
				sb.append(fontInfoHex);
				sb.append("}");
			} else
				sb.append(" ");
			sb.append(fontFamily);
			sb.append(";}");
		}
		sb.append("\n}\n\n");

		// color table
		sb.append("{\\colortbl ;");
		for (int color :wd.colorTable) {
			sb.append("\\red");
			// Only the RGB bytes are written and alpha is dropped, e.g. 0xFF336699 gives red 51,
			// green 102, blue 153.
			sb.append((color >> 16) & 0xFF);
			sb.append("\\green");
			sb.append((color >> 8) & 0xFF);
			sb.append("\\blue");
			sb.append((color) & 0xFF);
			sb.append(";");
		}
		sb.append("}\n\n");

		// \fs counts half points, so 24 is 12 pt; RelativeSizeSpan sizes below are scaled from
		// this base.
		sb.append("\\viewkind4\\uc1\\f0\\fs24 ");

		// Sorted, distinct offsets. Each neighbouring pair bounds a range in which no handled span
		// starts or ends, e.g. {0, 5, 12} gives ranges 0–5 and 5–12.
		Integer[] transitionsArr = wd.transitions.toArray(new Integer[0]);
		for (int i = 0; i < transitionsArr.length - 1; i++) {
			int start = transitionsArr[i];
			int end = transitionsArr[i + 1];
			if (start == end)
				continue;
			Object[] spans = spanned.getSpans(start, end, Object.class);

			Layout.Alignment alignment = null;
			boolean bullet = false;
            // If several AlignmentSpans cover the range, the last one returned wins; with none the
            // range is left-aligned.
            for (Object span : spans) {
                if (span instanceof AlignmentSpan)
                    alignment = ((AlignmentSpan) span).getAlignment();
                else if (span instanceof BulletSpan)
                    bullet = true;
            }
			if (alignment == null)
				alignment = Layout.Alignment.ALIGN_NORMAL;
			// Alignment is written for every range, outside its brace group, so it stays in effect
			// after the group closes.
			switch (alignment){
				case ALIGN_OPPOSITE: sb.append("\\qr "); break;
				case ALIGN_CENTER: sb.append("\\qc "); break;
				default:  sb.append("\\ql "); break;
			}

			// begin span group
			sb.append("{");

            for (Object span : spans) {
                if (span instanceof StyleSpan) {
                    // BOLD_ITALIC has both bits set, so it emits both \b and \i.
                    int styles = ((StyleSpan) span).getStyle();
                    if ((styles & Typeface.BOLD) != 0)
                        sb.append("\\b ");
                    if ((styles & Typeface.ITALIC) != 0)
                        sb.append("\\i ");
                } else if (span instanceof UnderlineSpan)
                    sb.append("\\ul ");
                else if (span instanceof StrikethroughSpan)
                    sb.append("\\strike ");
                else if (span instanceof TypefaceSpan) {
                    TypefaceSpan fsSpan = (TypefaceSpan) span;
                    // Only families that WriterData indexed (the default plus TETypefaceSpan
                    // families) resolve; any other TypefaceSpan emits no \f and keeps the current
                    // font.
                    Integer i2 = wd.fontIndexMap.get(fsSpan.getFamily());
                    if (i2 != null) {
                        sb.append("\\f");
                        sb.append(i2);
                        sb.append(" ");
                    }
                } else if (span instanceof ForegroundColorSpan) {
                    ForegroundColorSpan fcSpan = (ForegroundColorSpan) span;
                    // Shifted by one for the empty colour entry 0.
                    Integer i2 = wd.colorIndexMap.get(fcSpan.getForegroundColor());
                    if (i2 != null) {
                        sb.append("\\cf");
                        sb.append(i2 + 1);
                        sb.append(" ");
                    }
                } else if (span instanceof BackgroundColorSpan) {
                    BackgroundColorSpan fcSpan = (BackgroundColorSpan) span;
                    Integer i2 = wd.colorIndexMap.get(fcSpan.getBackgroundColor());
                    if (i2 != null) {
                        sb.append("\\highlight");
                        sb.append(i2 + 1);
                        sb.append(" ");
                    }
                } else if (span instanceof RelativeSizeSpan) {
                    // Scales the 24 half-point base, e.g. a change of 1.5 gives \fs36, which is 18
                    // pt.
                    float size = ((RelativeSizeSpan) span).getSizeChange() * 24.0f;
                    sb.append("\\fs");
                    sb.append(Math.round(size));
                    sb.append(" ");
                } else if (span instanceof URLSpan) {
                    // Opens the field and instruction groups and leaves \fldrslt open, so the
                    // range text that follows is the visible link text until the "}}" written
                    // after it.
                    sb.append("{\\field{\\*\\fldinst{HYPERLINK \"");
                    // Backslashes are doubled first so the backslashes added for braces are not
                    // doubled again; quotes become %22 so they cannot end the quoted URL.
                    sb.append(((URLSpan) span).getURL().replace("\\", "\\\\").replace("{", "\\{")
                            .replace("}", "\\}").replace("\"", "%22"));
                    sb.append("\"}}{\\fldrslt ");
                }
            }
			// A bullet is written only when the range starts the text or follows a newline, so
			// splitting a bulleted line into several ranges does not repeat it.
			if (bullet && (start == 0 || spanned.charAt(start - 1) == '\n'))
                sb.append("\\bullet ");

			boolean hasImg = false;
			for (Object span : spans)
				if (span instanceof ImageSpan) {
					hasImg = true;
					break;
				}

			// the text of a range covered by an image is replaced by the image
			if (!hasImg) {
    			// Newlines become \par; braces and backslashes get a backslash prefix because they
    			// are RTF syntax.
    			for (int j = start; j < end; j++) {
    				char c = spanned.charAt(j);
    				if (c == '\n')
    					sb.append("\\par\n");
    				else if (c == '{' || c == '}' || c == '\\') {
    					sb.append('\\');
    					sb.append(c);
    				}
    				else if (c > 127) { // non-ASCII character
    					sb.append("\\u");
    					sb.append((int)c);
    					sb.append("?");
    				} else
    					sb.append(c);
    			}
			}

			// Each URLSpan closes its two open field groups here, and pictures are appended after
			// any text, before the range group's own closing brace.
			for (Object span : spans) {
				if (span instanceof URLSpan)
					sb.append("}}");
				if (span instanceof ImageSpan)
					sb.append(getImageRtf((ImageSpan) span));
			}

			// end span group
			sb.append("}");
        }
		sb.append("\n}");
		return sb.toString();
	}

	/**
	 * Returns an empty string when there is no drawable. \picw and \pich carry the bitmap's pixel
	 * size, while \picwgoal and \pichgoal carry the drawable bounds converted to twips.
	 */
	private static String getImageRtf(ImageSpan span) {
		Drawable d = span.getDrawable();
		if (d == null)
			return "";
		D.w("d=" + DH.info(d));

		Rect r = d.getBounds();
		int w = r.width();
		int h = r.height();
		int wTwips = DIM.pxToTwips(TEApplication.getApp(), w);
		int hTwips = DIM.pxToTwips(TEApplication.getApp(), h);
		Bitmap b = DH.getBitmap(d);
		byte[] bytes = DH.getBytes(b);
		String hex = bytesToHex(bytes);
		return "\n{\\pict\\pngblip"
				+ "\\picw" + b.getWidth() + "\\pich" + b.getHeight()
				+ "\\picwgoal" + wTwips + "\\pichgoal" + hTwips + " " + hex
				+ "}\n";
	}

	/**
	 * Null gives null, which getRtfContent uses to choose the font entry without embedded data.
	 * Each byte becomes two lowercase digits, high nibble first; masking with 0xFF keeps negative
	 * bytes in 0–255, e.g. byte -1 gives "ff".
	 */
	private static String bytesToHex(byte[] bytes) {
		if (bytes == null)
			return null;
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
}
