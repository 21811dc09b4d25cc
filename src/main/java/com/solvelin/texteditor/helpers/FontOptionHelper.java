package com.solvelin.texteditor.helpers;

import android.graphics.Typeface;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvelin.appsupport.components.EditTextExt;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.texteditor.Tab;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.zalvotec.debug.D;

public class FontOptionHelper {

	public ActionMenuItemView color, font;
	public ToolbarMenu fontOptions;
	protected Tab tab;
	MenuBuilder mb;
	RelativeLayout toolbarHolder;
	double newSize, medValue;
	String fontName;
	int formerSelectionStart, formerSelectionEnd;
	EditTextExt myEditor;
	int col;

	/**
	 @param t current tab
	 @param fo fontOptions bar
	 @param mb toolbar menu builder
	 @param th toolbar holder (needed to create fontOptions)
	 */
	public FontOptionHelper(Tab t, ToolbarMenu fo, MenuBuilder mb, RelativeLayout th) {
		tab = t;
		fontOptions = fo;
		this.mb = mb;
		toolbarHolder = th;
		// The editor is captured once; other methods read tab.editor directly.
		this.myEditor = tab.editor;
	}

	public void toggleFontOptions() {
		if (fontOptions.getVisibility() != View.VISIBLE)
			toggleVisibility(true);
		else
			toggleVisibility(false);
	}

	public void showFontOptionsIfGone() {
		if (fontOptions.getVisibility() != View.VISIBLE)
			toggleVisibility(true);
	}

	public void toggleVisibility(boolean visible) {
		if (visible) {
			fontOptions.setVisibility(View.VISIBLE);
			// The menu is built only on the first show, while it has no visible items yet.
			if (!fontOptions.getMenu().hasVisibleItems())
				fontOptions.showMenuAsync(mb, toolbarHolder, true, true, null);
		} else
			fontOptions.setVisibility(View.GONE);
	}

	/**
	 Operates on boolean selection options (bold, italic, underline)
	 */
	public void toggleSelectionStyle(CheckMenu b, SpanType styleType) {
		int selectionStart = myEditor.getStickySelectionStart();
		int selectionEnd = myEditor.getStickySelectionEnd();

		if (selectionStart != selectionEnd) {
			// One slot per selected character; e.g. selection 3..7 gives 4 slots, with slot 0
			// standing for position 3.
			int arrLength = selectionEnd - selectionStart; // For the for below; avoids re-writing
			int spannedPositionsArray[] = new int[arrLength];
			Spannable mySpannable = tab.editor.getText();

			// Bold + Italic
			StyleSpan bolditalic[] = mySpannable.getSpans(selectionStart, selectionEnd, StyleSpan.class);
			// Split each BOLD_ITALIC span into separate BOLD and ITALIC spans with the same range
			// and flags. This must run before the spans are gathered below, so that removing one
			// style later leaves the other in place.
			for (int i = 0; i < bolditalic.length; i++) {
				if (bolditalic[i].getStyle() == Typeface.BOLD_ITALIC) {
					int spanStart = mySpannable.getSpanStart(bolditalic[i]);
					int spanEnd = mySpannable.getSpanEnd(bolditalic[i]);
					int flags = mySpannable.getSpanFlags(bolditalic[i]);
					StyleSpan b1 = new StyleSpan(Typeface.BOLD);
					StyleSpan b2 = new StyleSpan(Typeface.ITALIC);
					mySpannable.setSpan(b1, spanStart, spanEnd, flags);
					mySpannable.setSpan(b2, spanStart, spanEnd, flags);
					mySpannable.removeSpan(bolditalic[i]);
				}
			}

			// Find and remove any instance of specified style
			Object[] spansToRemove = mySpannable.getSpans(selectionStart, selectionEnd, Object.class);
			boolean fullyCovered = false;
			for (int i = 0; i < spansToRemove.length; i++) {
				if (!styleType.isOfType(spansToRemove[i]))
					continue;

				int spanBegin = mySpannable.getSpanStart(spansToRemove[i]);
				int spanEnd = mySpannable.getSpanEnd(spansToRemove[i]);

				// One span covering the whole selection means the style is present; the break
				// skips the add below.
				if (spanBegin <= selectionStart && spanEnd >= selectionEnd) {
					if (b != null)
						b.setChecked(true);
					fullyCovered = true;
					break;

				} else {
					for (int j = spanBegin; j < spanEnd; j++) {
						if ((j - selectionStart) >= 0 && (j - selectionStart) < arrLength) {
							spannedPositionsArray[j - selectionStart] = 1;
						}
					}
				}
			}

			// If any position is left unmarked, the style is applied over the whole selection.
			// Only when one span, or the union of partial spans, covers every position does
			// control fall through to removal.
			if (!fullyCovered) {
				for (int i = 0; i < arrLength; i++) {
					if (spannedPositionsArray[i] == 0) {
						mySpannable.setSpan(styleType.newInstance(), selectionStart, selectionEnd, 0);
						if (b != null)
							b.setChecked(true);
						return;
					}
				}
			}

			removeSpan(spansToRemove, styleType, selectionStart, selectionEnd, mySpannable);
			if (b != null)
				b.setChecked(false);

		} else if (b != null && b.getChecked()) {
			// With an empty selection nothing is styled; the button is only unchecked.
			b.setChecked(false);
		}
	}

	/**
	 Operates on mutual selection options (Alignment)
	 */
	public void toggleAlignment(SpanType a) {

		int startPoint = myEditor.getStickySelectionStart();
		int endPoint = myEditor.getStickySelectionEnd();
		Spannable mySpannable = tab.editor.getText();

		String tmp = mySpannable.toString();
		boolean mod1 = true, mod2 = true;

		// Example: in "ab\ncd\nef" with the caret at 4, the scan back meets '\n' at 2, so start
		// becomes 3. The scan forward meets '\n' at 5, so endPoint becomes 4, then 5 after the
		// increment below, and the span covers "cd".
		int i = startPoint, j = endPoint;
		int etLen = tmp.length();

		// Empty text has no paragraph to align.
		if (etLen == 0)
			return;

		// Special case; slide back to newline when it's directly after selected text
		if (i == j && i > 0 && i < etLen)
			if (i > 0 && (tmp.charAt(i) == '\n' || tmp.charAt(i) == '\r')) {
				// A caret sitting on a line break belongs to the line before it; e.g. "ab\ncd"
				// with the caret at 2 moves back to 1.
				i--;
				j--;
			}

		// Special case; slide backwards when at very end of text, so it gets included
		if (i == etLen) { // No need to do the same for j, if we slid back here, those paragraphs have already been included
			i = etLen - 1;
			j = etLen - 1;
		}

		// Find first new line -- take one backwards, even if it happens to be the new line itself -- it's fine
		while (i >= 0) {
			if (tmp.charAt(i) == '\n' || tmp.charAt(i) == '\r') {
				mod1 = false;
				startPoint = i + 1;
				break;
			}
			i--;
		}
		// Find position of second new line
		while (j < etLen) {
			if (tmp.charAt(j) == '\n' || tmp.charAt(j) == '\r') {
				mod2 = false;
				endPoint = j - 1;
				break;
			}
			j++;
		}

		if (mod1)
			startPoint = 0; // If we were unable to slide to the first newline, it means there's none before (= need to start from the beginning)
		if (mod2)
			endPoint = etLen - 1; // If we were unable to slide to the second newline, it means there's none after (= need to go to the end)

		// isOfType accepts every AlignmentSpan.Standard for any alignment constant. So all
		// alignment spans in these paragraphs are removed, not just those matching a.
		AlignmentSpan.Standard[] alignmentSpans = mySpannable.getSpans(startPoint, endPoint, AlignmentSpan.Standard.class);
		for (int x = 0; x < alignmentSpans.length; x++) { // For each span
			if (!a.isOfType(alignmentSpans[x]))
				continue;
			mySpannable.removeSpan(alignmentSpans[x]); // Remove all span within selection; will have all the space now
		}

		endPoint++; // setSpans uses endPoint as exclusive, setSelection uses endPoint as inclusive
		setSpans(a, startPoint, endPoint, mySpannable); // Add our span
	}

	public RelativeSizeSpan toggleFontSize(double newSize, RelativeSizeSpan sizeSpan, SeekbarMenu menu) {

		// Example: a seekbar of 0..100 gives medValue 25. newSize 25 yields scale 1.0, and newSize
		// 50 yields 4.0, since the scale grows with the square.
		double medValue = (menu.getMinValue() + menu.getMaxValue()) / 4.0;
		int startPoint = myEditor.getStickySelectionStart();
		int endPoint = myEditor.getStickySelectionEnd();
		Spannable mySpannable = tab.editor.getText();

		// On the same selection as the previous call, the span returned last time is replaced. A
		// new selection keeps the old span and resets the seekbar to medValue.
		if ((formerSelectionStart == startPoint) && (formerSelectionEnd == endPoint)) {
			if (sizeSpan != null)
				mySpannable.removeSpan(sizeSpan);
		} else
			menu.setValue(medValue);

		formerSelectionStart = startPoint;
		formerSelectionEnd = endPoint;

		RelativeSizeSpan relativeSize = new RelativeSizeSpan((float) (newSize * newSize / (medValue * medValue)));
		mySpannable.setSpan(relativeSize, startPoint, endPoint, 0);

		refresh();
		// Callers pass this back as sizeSpan on the next call so it can be replaced.
		return relativeSize;
	}

	public void toggleColor(int col) {
		// Stored before setSpans runs, because setSpans builds the ForegroundColorSpan for each
		// further line from this field.
		this.col = col;
		int startPoint = myEditor.getStickySelectionStart();
		int endPoint = myEditor.getStickySelectionEnd();

		if (startPoint != endPoint) {
			Spannable mySpannable = tab.editor.getText();
			ForegroundColorSpan[] foregroundSpan = mySpannable.getSpans(startPoint, endPoint, ForegroundColorSpan.class);

			for (int i = 0; i < foregroundSpan.length; i++) {
				int spanBegin = mySpannable.getSpanStart(foregroundSpan[i]);
				int spanEnd = mySpannable.getSpanEnd(foregroundSpan[i]);

				// A span straddling the selection is split into two copies lying outside each end,
				// and the original is removed.
				if (spanBegin < startPoint && spanEnd > endPoint) {
					mySpannable.setSpan(new ForegroundColorSpan(foregroundSpan[i].getForegroundColor()), spanBegin, startPoint, 0);
					mySpannable.setSpan(new ForegroundColorSpan(foregroundSpan[i].getForegroundColor()), endPoint, spanEnd, 0);
					mySpannable.removeSpan(foregroundSpan[i]);
				} else if (spanBegin < startPoint) {
					// Setting an already attached span again moves it; here it is trimmed to the
					// part before the selection.
					mySpannable.setSpan(foregroundSpan[i], spanBegin, startPoint, 0);
				} else if (spanEnd > endPoint) {
					mySpannable.setSpan(foregroundSpan[i], endPoint, spanEnd, 0);
				} else {
					mySpannable.removeSpan(foregroundSpan[i]);
				}
			}
			ForegroundColorSpan fontColor = new ForegroundColorSpan(col);

			setSpans(startPoint, endPoint, mySpannable, fontColor);
		}
	}

	public void toggleFontStyle(String fontName) {

		this.fontName = fontName;
		int startPoint = myEditor.getStickySelectionStart();
		int endPoint = myEditor.getStickySelectionEnd();

		if (startPoint != endPoint) {
			Spannable mySpannable = tab.editor.getText();
			TypefaceSpan[] tf = mySpannable.getSpans(startPoint, endPoint, TypefaceSpan.class);
			removeFontTypeSpan(tf, startPoint, endPoint, mySpannable);

			formerSelectionStart = startPoint;
			formerSelectionEnd = endPoint;

			TypefaceSpan fontFace = null;

			switch (fontName) {
				case "monospace":
					fontFace = new TypefaceSpan("monospace");
					break;
				case "sans":
					// The family name is rewritten too, so the per-line copies created below use
					// "sans_serif".
					fontFace = new TypefaceSpan("sans_serif");
					fontName = "sans_serif";
					break;
				case "serif":
					fontFace = new TypefaceSpan("serif");
					break;
			}

			if (fontFace != null) {
				// System font family; no font asset needs to be loaded

				boolean newLineFound = true; // Used to keep track of any new lines within selection

				for (int k = startPoint; k <= endPoint; k++) { // Between startPoint and endPoint, if a new line is found
					if (k == mySpannable.length())
						break;
					if (mySpannable.charAt(k) == '\n' || mySpannable.charAt(k) == '\r') { // Found a new line
						if (newLineFound) { // Current segment is open -- either starting point or last new line
							if (k > startPoint) { // Avoid empty segments
								myEditor.getText().setSpan(fontFace, startPoint, k, 0); // Set the font for the text
								// A span object can be attached at only one range, and setting it
								// again moves it. So each further line needs its own instance.
								fontFace = new TypefaceSpan(fontName);
								newLineFound = false; // Already set, keep looking
							}
						} else { // Segment already closed; start the next one here
							startPoint = k;
							newLineFound = true;
						}
					} else { // Not a new line
						if (!newLineFound) { // Segment already closed; start the next one here
							startPoint = k;
							newLineFound = true;
						}
					}
				}

				if (newLineFound)
					myEditor.getText().setSpan(fontFace, startPoint, endPoint, 0);

				refresh();
			} else {

				// Any other name is loaded as a font asset. If loading fails, the error is logged,
				// no span is set, and refresh still runs.
				try {

					TypefaceSpan fontFaceCustom = new TETypefaceSpan(TypefaceFactory.Default.createFromAsset(fontName), fontName);

					boolean newLineFound = true; // Used to keep track of any new lines within selection

					for (int k = startPoint; k <= endPoint; k++) { // Between startPoint and endPoint, if a new line is found
						if (k == mySpannable.length())
							break;
						if (mySpannable.charAt(k) == '\n' || mySpannable.charAt(k) == '\r') { // Found a new line
							if (newLineFound) { // Current segment is open -- either starting point or last new line
								if (k > startPoint) { // Avoid empty segments
									myEditor.getText().setSpan(fontFaceCustom, startPoint, k, 0); // Set the font for the text
									fontFaceCustom = new TETypefaceSpan(TypefaceFactory.Default.createFromAsset(fontName), fontName);
									newLineFound = false; // Already set, keep looking
								}
							} else { // Segment already closed; start the next one here
								startPoint = k;
								newLineFound = true;
							}
						} else { // Not a new line
							if (!newLineFound) { // Segment already closed; start the next one here
								startPoint = k;
								newLineFound = true;
							}
						}
					}

					if (newLineFound)
						myEditor.getText().setSpan(fontFaceCustom, startPoint, endPoint, 0);

				} catch (Exception e) {
					D.e("Font cannot be loaded");
				}
				refresh();
			}
		}
	}

	/**
	 Checks whether the current selection should be bolded, italic, or underlined
	 (for pressing the button -- demoting it or not)
	 @param startPoint
	 @param endPoint
	 @param b Button to be toggled up or down
	 */
	public void checkStyleForSetButtom(int startPoint, int endPoint, SpanType spanType, CheckMenu b) {
		// Checks the button when one span or the union of spans covers the range. Unchecks it when
		// no span matches or some position stays uncovered.
		Spannable mySpannable = tab.editor.getText();
		int arrLength = endPoint - startPoint; // For the for below; avoids re-writing
		int spannedPositionsArray[] = new int[arrLength];

		boolean found = false;
		CharacterStyle[] cs = mySpannable.getSpans(startPoint, endPoint, CharacterStyle.class);
		for (int i = 0; i < cs.length; i++) {
			if (!spanType.isOfType(cs[i]))
				continue;

			found = true;
			int spanBegin = mySpannable.getSpanStart(cs[i]);
			int spanEnd = mySpannable.getSpanEnd(cs[i]);

			if (spanBegin <= startPoint && spanEnd >= endPoint) {
				if (b != null)
					b.setChecked(true);
				return;

			} else {
				for (int j = spanBegin; j < spanEnd; j++) {
					if ((j - startPoint) >= 0 && (j - startPoint) < arrLength) {
						spannedPositionsArray[j - startPoint] = 1;
					}
				}
			}
		}
		if (!found) {
			if (b != null)
				b.setChecked(false);
			return;
		} else {
			for (int i = 0; i < arrLength; i++) {
				if (spannedPositionsArray[i] == 0) {
					if (b != null)
						b.setChecked(false);
					return;
				}
			}
			if (b != null)
				b.setChecked(true);
		}
	}

	/**
	 * Returns the single color covering every position of the range. It returns 0 when colors are
	 * mixed, any position is uncovered, or there is no color span.
	 */
	public int checkColorForSetButtom(int startPoint, int endPoint) {

		Spannable mySpannable = tab.editor.getText();
		int arrLength = endPoint - startPoint; // For the for below; avoids re-writing
		ForegroundColorSpan[] foregroundSpan = mySpannable.getSpans(startPoint, endPoint, ForegroundColorSpan.class);
		int[] spannedPositionsArray = new int[arrLength];
		int iniColor = 0;

		if (foregroundSpan.length > 0) {
			iniColor = foregroundSpan[0].getForegroundColor();
		}
		for (ForegroundColorSpan elem : foregroundSpan) {
			if (iniColor != elem.getForegroundColor()) {
				iniColor = 0;
				return iniColor;
			}
			int spanBegin = mySpannable.getSpanStart(elem);
			int spanEnd = mySpannable.getSpanEnd(elem);

			if (spanBegin <= startPoint && spanEnd >= endPoint) {
				return elem.getForegroundColor();

			} else {
				for (int j = spanBegin; j < spanEnd; j++) {
					if ((j - startPoint) >= 0 && (j - startPoint) < arrLength) {
						spannedPositionsArray[j - startPoint] = 1;
					}
				}
			}

		}

		for (int i = 0; i < arrLength; i++) {
			if (spannedPositionsArray[i] == 0) {
				return 0;
			}
		}
		return iniColor;
	}

	/**
	 * Trims spans matching styleType to the parts outside startPoint..endPoint; spans wholly
	 * inside are removed.
	 */
	public void removeSpan(Object[] spansToRemove, SpanType styleType, int startPoint, int endPoint, Spannable mySpannable) {

		for (int i = 0; i < spansToRemove.length; i++) {
			if (!styleType.isOfType(spansToRemove[i]))
				continue;

			int spanBegin = mySpannable.getSpanStart(spansToRemove[i]);
			int spanEnd = mySpannable.getSpanEnd(spansToRemove[i]);

			if (spanBegin < startPoint && spanEnd > endPoint) {
				AlignmentSpan.Standard alignment;
				// The copies of an alignment span keep its own alignment rather than that of
				// styleType, since isOfType matched any alignment.
				if (spansToRemove[i] instanceof AlignmentSpan.Standard) {
					alignment = (AlignmentSpan.Standard) spansToRemove[i];
					Alignment al = alignment.getAlignment();
					String name = al.name();
					if ("ALIGN_CENTER".equals(name)) {
						styleType = SpanType.ALIGNCENTER;
					} else if ("ALIGN_NORMAL".equals(name)) {
						styleType = SpanType.ALIGNLEFT;
					} else if ("ALIGN_OPPOSITE".equals(name)) {
						styleType = SpanType.ALIGNRIGHT;
					}
				}
				mySpannable.setSpan(styleType.newInstance(), spanBegin, startPoint, 0);
				mySpannable.setSpan(styleType.newInstance(), endPoint, spanEnd, 0);
                mySpannable.removeSpan(spansToRemove[i]);
            } else if (spanBegin < startPoint) {
                mySpannable.setSpan(spansToRemove[i], spanBegin, startPoint, 0);
            } else if (spanEnd > endPoint) {
                mySpannable.setSpan(spansToRemove[i], endPoint, spanEnd, 0);
            } else {
                mySpannable.removeSpan(spansToRemove[i]);
            }
        }
	}


	/**
	 * Trims TypefaceSpans to the parts outside startPoint..endPoint; spans wholly inside are
	 * removed.
	 */
	public void removeFontTypeSpan(TypefaceSpan[] spansToRemove, int startPoint, int endPoint, Spannable mySpannable) {
        for (int i = 0; i < spansToRemove.length; i++) {

            int spanBegin = mySpannable.getSpanStart(spansToRemove[i]);
            int spanEnd = mySpannable.getSpanEnd(spansToRemove[i]);

            if (spanBegin < startPoint && spanEnd > endPoint) {
                mySpannable.setSpan(spansToRemove[i], spanBegin, startPoint, 0);
                String fontName = spansToRemove[i].getFamily();
                // The right-hand part is rebuilt from the family name, through the asset factory for
                // custom fonts. The left part keeps the original span.
                TypefaceSpan typeface = spansToRemove[i] instanceof TETypefaceSpan
                        ? new TETypefaceSpan(TypefaceFactory.Default.createFromAsset(fontName), fontName)
                        : new TypefaceSpan(fontName);
                mySpannable.setSpan(typeface, endPoint, spanEnd, 0);
            } else if (spanBegin < startPoint) {
                mySpannable.setSpan(spansToRemove[i], spanBegin, startPoint, 0);
            } else if (spanEnd > endPoint) {
                mySpannable.setSpan(spansToRemove[i], endPoint, spanEnd, 0);
            } else {
                mySpannable.removeSpan(spansToRemove[i]);
            }
        }

    }

	/**
	 * Applies one span of type a per line between startPoint and endPoint (exclusive). Line-break
	 * characters end a segment, and the scan stops at the text length.
	 */
	public void setSpans(SpanType a, int startPoint, int endPoint, Spannable mySpannable) {
		boolean newLineFound = true; // Used to keep track of any new lines within selection
		Object s = a.newInstance();
		for (int k = startPoint; k <= endPoint; k++) { // Between startPoint and endPoint, if a new line is found
			if (k == mySpannable.length())
				break;
			if (mySpannable.charAt(k) == '\n' || mySpannable.charAt(k) == '\r') { // Found a new line
				if (newLineFound) { // Current segment is open -- either starting point or last new line
					if (k > startPoint) { // Avoid empty segments
						myEditor.getText().setSpan(s, startPoint, k, 0); // Set the span for the text
						s = a.newInstance();
						newLineFound = false; // Already set, keep looking
					}
				} else { // Segment already closed; start the next one here
					startPoint = k;
					newLineFound = true;
				}
			} else { // Not a new line
				if (!newLineFound) { // Segment already closed; start the next one here
					startPoint = k;
					newLineFound = true;
				}
			}
		}
		// Skips an empty or reversed last segment.
		if (newLineFound && endPoint >= startPoint)
			myEditor.getText().setSpan(s, startPoint, endPoint, 0);
	}

	/**
	 * Same per-line splitting as above, for a ready-made span o. Only RelativeSizeSpan and
	 * ForegroundColorSpan get fresh copies for later lines.
	 */
	public void setSpans(int startPoint, int endPoint, Spannable mySpannable, Object o) {

		boolean newLineFound = true;

		for (int k = startPoint; k <= endPoint; k++) {
			if (k == mySpannable.length())
				break;
			if (mySpannable.charAt(k) == '\n' || mySpannable.charAt(k) == '\r') {
				if (newLineFound) {
					if (k > startPoint) {
						myEditor.getText().setSpan(o, startPoint, k, 0); // Set the span for the previous text
						if (o instanceof RelativeSizeSpan) {
							o = new RelativeSizeSpan((float) (newSize * newSize / (medValue * medValue)));
						} else if (o instanceof ForegroundColorSpan) {
							o = new ForegroundColorSpan(col);
						}
						newLineFound = false; // Already set, keep looking
					}
				} else {
					startPoint = k;
					newLineFound = true;
				}
			} else {
				if (!newLineFound) {
					startPoint = k;
					newLineFound = true;
				}
			}
		}

		if (newLineFound && endPoint >= startPoint)
			myEditor.getText().setSpan(o, startPoint, endPoint, 0);
	}

	public void refresh() {

		// Changing the line spacing and setting it back makes the editor lay out again, so span
		// changes show. The selection saved by the last font call is then restored.
		tab.editor.setLineSpacing(0, 1.1f);
		tab.editor.setLineSpacing(0, 1);
		tab.editor.setSelection(formerSelectionStart, formerSelectionEnd);
	}

	public enum SpanType {
		BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, FONTINCREASE, STYLE, ALIGNRIGHT, ALIGNLEFT, ALIGNCENTER, COLOUR;

		/**
		 Be super careful adding new CharacterStyles, like StyleSpan -- also search for StyleSpan and add it within (Bold/Italic)
		 @param span span to check
		 @return whether {@code span} is of the required style
		 */
		public boolean isOfType(Object span) {
			switch (this) {
				case BOLD:
				case ITALIC:
					if (span instanceof StyleSpan) {
						StyleSpan ss = (StyleSpan) span;
						int flags = ss.getStyle();
						// Tested by bit mask, so a BOLD_ITALIC span matches both BOLD and ITALIC.
						int mask = this == BOLD ? Typeface.BOLD : Typeface.ITALIC;
						return (flags & mask) != 0;
					}
					break;
				case UNDERLINE:
					if (span instanceof UnderlineSpan)
						return true;
					break;
				case STRIKETHROUGH:
					if (span instanceof StrikethroughSpan)
						return true;
					break;
				case FONTINCREASE:
					if (span instanceof RelativeSizeSpan)
						return true;
					break;
				case ALIGNRIGHT:
				case ALIGNLEFT:
				case ALIGNCENTER:
					if (span instanceof AlignmentSpan.Standard)
						return true;
					break;
				case STYLE:
					// Also matches TETypefaceSpan, which is used as a TypefaceSpan above.
					if (span instanceof TypefaceSpan)
						return true;
					break;
				case COLOUR:
					if (span instanceof ForegroundColorSpan) {
						return true;
					}
					break;
			}
			return false;
		}

		public Object newInstance() {
			switch (this) {
				case BOLD:
					return new StyleSpan(Typeface.BOLD);
				case ITALIC:
					return new StyleSpan(Typeface.ITALIC);
				case UNDERLINE:
					return new UnderlineSpan();
				case STRIKETHROUGH:
					return new StrikethroughSpan();
				case ALIGNRIGHT:
					return new AlignmentSpan.Standard(Alignment.ALIGN_OPPOSITE);
				case ALIGNLEFT:
					return new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL);
				// Reached by ALIGNCENTER and by every constant not listed above.
				default:
					return new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);
			}
		}
	}

}
