/*
 * Builds readable multi-line dumps of spanned text for debug logging. getSpannedDebug lists each
 * span's range, flags and details, getSpanDebug describes a single span by checking it against
 * many span types, and getSpannedDebugWithInlineTags interleaves numbered open and close tags with
 * the characters. In every format, '+' marks an inclusive side of a span and '-' an exclusive one.
 * They take the 0x10 bit of the flags for the start and the 2 bit for the end.
 */
package com.solvelin.texteditor.spans;

import android.text.NoCopySpan;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuggestionSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.solvelin.appsupport.helper.AD;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.zalvotec.debug.D;

import java.util.Arrays;

public class SD {

	public static String getDebug(CharSequence text) {
		// getSpannedDebug can return null, so a Spanned input can yield null here, while other
		// text yields its plain toString().
		if (text instanceof Spanned)
			return getSpannedDebug((Spanned) text);
		return text.toString();
	}

	public static String getSpannedDebug(Spanned spanned) {
		// When D.off() is true this returns null before reading any spans.
		if (D.off()) return null;
		if (spanned == null) return null;
		int l = spanned.length();
		Object[] spans = spanned.getSpans(0, l, Object.class);
		int logMaxSpans = 10;
		int logWorkSpans = 8;
		String spansStr = "";
		// At most 10 leading spans are listed, then up to 8 trailing ones. With 20 spans this
		// prints indices 0–9, a dotted line, then 12–19. With 11 spans all are printed with no
		// dotted line.
		int logSpans = Math.min(spans.length, logMaxSpans);
		for (int i = 0; i < logSpans; i++) {
			Object span = spans[i];
			int spanFlags = spanned.getSpanFlags(span);
			String start = (spanFlags & 0x10) != 0 ? "+" : "-";
			String end = (spanFlags & 2) != 0 ? "+" : "-";
			spansStr += start + spanned.getSpanStart(span) + "→" + spanned.getSpanEnd(span) + end + "/" + AH.getResIdHex(spanFlags) + ":" +
					getSpanDebug(span) + "\n";
		}
		if (spans.length > logSpans) {
			// The dotted line appears for 12 or more spans, even when the tail loop skips none
			// (for example 12 spans print 0–9, dots, 10–11).
			if (spans.length > logSpans + 1)
				spansStr += ".................................................................\n";
			// Starting at no less than logSpans keeps spans already printed by the first loop from
			// repeating.
			for (int i = Math.max(logSpans, spans.length - logWorkSpans); i < spans.length; i++) {
				Object span = spans[i];
				int spanFlags = spanned.getSpanFlags(span);
				String start = (spanFlags & 0x10) != 0 ? "+" : "-";
				String end = (spanFlags & 2) != 0 ? "+" : "-";
				spansStr += start + spanned.getSpanStart(span) + "→" + spanned.getSpanEnd(span) + end + "/" + AH.getResIdHex(spanFlags) + ":" +
						getSpanDebug(span) + "\n";
			}
		}
		return spanned.getClass().getSimpleName() + "(text=" + AD.getTextDebug(spanned.toString(), 100) + "\n" +
				"spans=" + spans.length + "[\n" + spansStr + "])";
	}

	public static String getSpanDebug(Object span) {
		if (span == null) return null;
		// AlignmentSpan.Standard's simple name is just "Standard", so the outer class name is
		// prefixed to keep it recognisable.
		String _class = (span.getClass() == AlignmentSpan.Standard.class ? AlignmentSpan.class.getSimpleName() + "." : "") +
				span.getClass().getSimpleName();
		String r = _class + "(";
		// The checks are not exclusive. A span that is several types at once gets every matching
		// field appended. A TEImageSpan, for example, collects src, source, verticalAlignment,
		// drawable and more, each followed by ", ".
		if (span instanceof ForegroundColorSpan)
			r += "foregroundColor=" + COL.getColor6Hex(((ForegroundColorSpan) span).getForegroundColor()) + ", ";
		if (span instanceof BackgroundColorSpan)
			r += "backgroundColor=" + COL.getColor6Hex(((BackgroundColorSpan) span).getBackgroundColor()) + ", ";
		if (span instanceof TypefaceSpan)
			r += "family=" + ((TypefaceSpan) span).getFamily() + ",";
		if (span instanceof RelativeSizeSpan)
			r += "sizeChange=" + ((RelativeSizeSpan) span).getSizeChange() + ", ";
		if (span instanceof StyleSpan)
			r += "style=" + ((StyleSpan) span).getStyle() + ", ";

		if (span instanceof ExtStandardAlignmentSpan)
			r += "extAlignment=" + ((ExtStandardAlignmentSpan) span).getExtAlignment() + ", ";
		if (span instanceof AlignmentSpan)
			r += "alignment=" + ((AlignmentSpan) span).getAlignment() + ", ";

		if (span instanceof URLSpan)
			r += "url=" + ((URLSpan) span).getURL() + ", ";
		if (span instanceof ClickableSpan)
			r += "clickable, ";

		if (span instanceof TEImageSpan)
			r += "src=" + ((TEImageSpan) span).src + ", ";
		if (span instanceof ImageSpan)
			r += "source=" + ((ImageSpan) span).getSource() + ", ";
		if (span instanceof DynamicDrawableSpan)
			r += "verticalAlignment=" + ((DynamicDrawableSpan) span).getVerticalAlignment() + ", " +
					"drawable=" + DH.info(((DynamicDrawableSpan) span).getDrawable()) + ", ";
		if (span instanceof ParcelableSpan)
			r += "spanTypeId=" + ((ParcelableSpan) span).getSpanTypeId() + ", ";
		// Plain metric spans return themselves as underlying. Printing "itself" then stops the
		// recursion, while a wrapping span recurses once into the span it wraps.
		if (span instanceof MetricAffectingSpan)
			r += "underlying=" + ((((MetricAffectingSpan) span).getUnderlying() == span) ? "itself" : getSpanDebug(((MetricAffectingSpan) span).getUnderlying())) + ", ";

		if (span instanceof NoCopySpan)
			r += "noCopy, ";

		if (span instanceof SuggestionSpan)
			r += "url=" + Arrays.toString(((SuggestionSpan) span).getSuggestions()) + ", ";

		r += ")";
		return r;
	}

	/**
	 * Renders text with tags placed at span boundaries, followed by one info line per span. A span
	 * 0 over "ab" in "abc" with SPAN_EXCLUSIVE_EXCLUSIVE (0x21) yields "<-0>ab</0->c".
	 */
	public static String getSpannedDebugWithInlineTags(Spanned spanned) {
		StringBuilder b = new StringBuilder();
		Object[] spans = SpannedHelper.getSpans(spanned);
		// The loop runs to length inclusive, so spans that end or sit at the very end of the text
		// still get their tags.
		for (int i = 0; i <= spanned.length(); i++) {
			for (int j = 0; j < spans.length; j++) {
				int start = spanned.getSpanStart(spans[j]);
				int end = spanned.getSpanEnd(spans[j]);
				int flags = spanned.getSpanFlags(spans[j]);
				if (i == start || i == end) {
					if (i == start)
						b.append((flags & 0x10) != 0 ? "<+" : "<-");
					else
						b.append("</");
					b.append(j);
					// For an empty span both branches fire at one position, producing a
					// self-closing tag such as "<-3/->".
					if (start == end)
						b.append('/');
					if (i == end)
						b.append((flags & 2) != 0 ? "+>" : "->");
					else
						b.append(">");
				}
			}
			if (i < spanned.length())
				b.append(spanned.charAt(i));
		}
		b.append('\n');
		for (int j = 0; j < spans.length; j++) {
			int flags = spanned.getSpanFlags(spans[j]);
			b.append("    [" + j + "]: " + _spanInfo(spans[j], spanned) + "\n");
		}
		return b.toString();
	}

	/**
	 * The flags are shown in binary, so 0x21 appears as "f:100001".
	 */
	public static String _spanInfo(Object span, Spanned spanned) {
		int flags = spanned.getSpanFlags(span);
		String leftType = (flags & 0x10) != 0 ? "+" : "-";
		String rightType = (flags & 2) != 0 ? "+" : "-";
		StringBuilder r = new StringBuilder(leftType)
				.append(spanned.getSpanStart(span))
				.append("→")
				.append(spanned.getSpanEnd(span))
				.append(rightType)
				.append(", ")
				.append(span)
				.append(", f:")
				.append(Integer.toBinaryString(flags));
		return r.toString();
	}
}
