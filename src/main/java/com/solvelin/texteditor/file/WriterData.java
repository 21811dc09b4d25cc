/*
 * Makes one pass over the spans and collects what RtfWriter needs before it writes anything. It
 * gathers the sorted, distinct range boundaries, a font table and a colour table. Maps from family
 * name or colour value back to table position let the writer emit indexes. Only the listed span
 * types add boundaries, and spans of other types are ignored.
 */
package com.solvelin.texteditor.file;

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

import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.texteditor.spans.TETypefaceSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class WriterData {
	/**
	 * A font's list position is its RTF font number.
	 */
	List<FontData> fontTable = new ArrayList<>();
	/**
	 * Colour values in first-seen order; RtfWriter writes position n as n + 1.
	 */
	List<Integer> colorTable = new ArrayList<>();
	Map<String, Integer> fontIndexMap = new HashMap<>();
	Map<Integer, Integer> colorIndexMap = new HashMap<>();
	/**
	 * The TreeSet keeps offsets sorted and drops duplicates.
	 */
	TreeSet<Integer> transitions = new TreeSet<>();

	public WriterData(Spanned spanned) {
		// Added before any span, so the default family is always index 0, and a TETypefaceSpan
		// with the same family name reuses this entry without its font data.
		FontData fontData = new FontData(FontListHelper.DEFAULT_FONT_FAMILY, null);
		addFont(fontData, fontTable, fontIndexMap);
		Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);

		// Adding 0 and the length makes the text before the first span and after the last one get
		// written; for empty text both are 0, giving no ranges.
		transitions.add(0);
		transitions.add(spanned.length());

        for (Object span : spans)
			if (span instanceof TypefaceSpan
                    || span instanceof ForegroundColorSpan
                    || span instanceof BackgroundColorSpan
					|| span instanceof StyleSpan
					|| span instanceof UnderlineSpan
					|| span instanceof StrikethroughSpan
					|| span instanceof RelativeSizeSpan
					|| span instanceof URLSpan
					|| span instanceof ImageSpan
					|| span instanceof AlignmentSpan
					|| span instanceof BulletSpan) {
				transitions.add(spanned.getSpanStart(span));
				transitions.add(spanned.getSpanEnd(span));

				// Only TETypefaceSpan enters the font table with its fontInfo; a plain
				// TypefaceSpan only adds boundaries.
				if (span instanceof TETypefaceSpan) {
					TETypefaceSpan fsSpan = (TETypefaceSpan) span;
					FontData fontData1 = new FontData(fsSpan.getFamily(), fsSpan.fontInfo);
					addFont(fontData1, fontTable, fontIndexMap);
				} else if (span instanceof ForegroundColorSpan)
					addColor(((ForegroundColorSpan) span).getForegroundColor(), colorTable, colorIndexMap);
				else if (span instanceof BackgroundColorSpan) {
					addColor(((BackgroundColorSpan) span).getBackgroundColor(), colorTable, colorIndexMap);
                }
			}
	}

	static class FontData {
		String name;
		FontItem fontInfo;

		public FontData(String name, FontItem fontInfo) {
			this.name = name;
			this.fontInfo = fontInfo;
		}
	}

	/**
	 * The first FontData for a name wins, and later ones with that name are ignored.
	 */
	private void addFont(FontData fontData, List<FontData> fontTable, Map<String, Integer> fontIndexMap) {
		if (fontData == null)
			return;
		if (!fontIndexMap.containsKey(fontData.name)) {
			fontIndexMap.put(fontData.name, fontTable.size());
			fontTable.add(fontData);
		}
	}

	/**
	 * Deduplicates on the full int including alpha, so colours differing only in alpha get
	 * separate entries even though the writer emits only RGB.
	 */
	private void addColor(int color, List<Integer> colorTable, Map<Integer, Integer> colorIndexMap) {
		if (colorIndexMap.containsKey(color))
			return;
		colorIndexMap.put(color, colorTable.size());
		colorTable.add(color);
	}
}
