/*
 * Maps Android text spans to a fixed set of editor styling kinds and builds new spans for each
 * kind. Each constant stores its span class. matches tests one span against one kind,
 * matchSpecific and get classify a span across all kinds, and equals compares two spans by value.
 * newInstance creates a span, copying values from an optional source span. Several constants share
 * a span class, so StyleSpan style bits or the extended alignment value decide between them, and
 * GENERIC_ALIGN, which stands for any alignment span, is left out of specific matching.
 */
package com.solvelin.texteditor.styling;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.solvelin.appsupport.components.helper.FontListHelper;
import java.util.Objects;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.DIM;

/**
 * Convenience methods for using with format spans
 */
public enum StylingType {
	BOLD(StyleSpan.class), ITALIC(StyleSpan.class),
	UNDERLINE(UnderlineSpan.class), STRIKETHROUGH(StrikethroughSpan.class),
	Superscript(SuperscriptSpan.class), Subscript(SubscriptSpan.class),
	BULLET(BulletSpan.class), RELATIVE_SIZE(RelativeSizeSpan.class),
	URL(URLSpan.class), FOREGROUND_COLOR(ForegroundColorSpan.class), BACKGROUND_COLOR(BackgroundColorSpan.class),
	TYPEFACE(TypefaceSpan.class),
	IMAGE(TEImageSpan.class),
	ALIGN_RIGHT(ExtStandardAlignmentSpan.class), ALIGN_LEFT(ExtStandardAlignmentSpan.class), ALIGN_CENTER(ExtStandardAlignmentSpan.class), ALIGN_JUSTIFY(ExtStandardAlignmentSpan.class), GENERIC_ALIGN(ExtStandardAlignmentSpan.class)
	;

	/**
	 * False for null or unrecognised spans, since no branch of matches accepts them.
	 */
	public static boolean matchesAnySpecific(Object span) {
		return StylingType.matchSpecific(span) != null;
	}

	/**
	 * Returns the first match in declaration order, so a StyleSpan with style Typeface.BOLD_ITALIC
	 * (3) gives BOLD: 3 & 1 is nonzero and BOLD precedes ITALIC. Skipping GENERIC_ALIGN makes an
	 * alignment span resolve to its exact ALIGN_* constant, or to null if its alignment fits none.
	 */
	public static StylingType matchSpecific(Object span) {
		for (StylingType type : StylingType.values()) {
			if (type == StylingType.GENERIC_ALIGN) continue;
			if (type.matches(span))
				return type;
		}
		return null;
	}

	public static boolean isSpecific(StylingType type) {
		return type != StylingType.GENERIC_ALIGN;
	}

	/**
	 * Equal only when both spans are of the same handled class with the same value: style bits,
	 * size factor, colour, font family (null-safe via Objects.equals) or extended alignment. Any
	 * two underline spans, or any two strikethrough spans, are equal. URL, bullet, image,
	 * superscript and subscript pairs and mixed-class pairs give false, even for the same object
	 * passed twice.
	 */
	public static boolean equals(Object span1, Object span2) {
		if (span1 instanceof StyleSpan && span2 instanceof StyleSpan) {
			StyleSpan s1 = (StyleSpan) span1;
			StyleSpan s2 = (StyleSpan) span2;
			return s1.getStyle() == s2.getStyle();
		} else if (span1 instanceof UnderlineSpan && span2 instanceof UnderlineSpan) {
			return true;
		} else if (span1 instanceof StrikethroughSpan && span2 instanceof StrikethroughSpan) {
			return true;
		} else if (span1 instanceof RelativeSizeSpan && span2 instanceof RelativeSizeSpan) {
			RelativeSizeSpan s1 = (RelativeSizeSpan) span1;
			RelativeSizeSpan s2 = (RelativeSizeSpan) span2;
			return s1.getSizeChange() == s2.getSizeChange();
		} else if (span1 instanceof ForegroundColorSpan && span2 instanceof ForegroundColorSpan) {
			ForegroundColorSpan s1 = (ForegroundColorSpan) span1;
			ForegroundColorSpan s2 = (ForegroundColorSpan) span2;
			return s1.getForegroundColor() == s2.getForegroundColor();
		} else if (span1 instanceof BackgroundColorSpan && span2 instanceof BackgroundColorSpan) {
			BackgroundColorSpan s1 = (BackgroundColorSpan) span1;
			BackgroundColorSpan s2 = (BackgroundColorSpan) span2;
			return s1.getBackgroundColor() == s2.getBackgroundColor();
		} else if (span1 instanceof TypefaceSpan && span2 instanceof TypefaceSpan) {
			TypefaceSpan s1 = (TypefaceSpan) span1;
			TypefaceSpan s2 = (TypefaceSpan) span2;
			return Objects.equals(s1.getFamily(), s2.getFamily());
		} else if (span1 instanceof ExtStandardAlignmentSpan && span2 instanceof ExtStandardAlignmentSpan) {
			ExtStandardAlignmentSpan s1 = (ExtStandardAlignmentSpan) span1;
			ExtStandardAlignmentSpan s2 = (ExtStandardAlignmentSpan) span2;
			if (s1.getExtAlignment() == s2.getExtAlignment())
				return true;
		}
		return false;
	}

	/**
	 * Several constants share one class here, so it alone does not identify the constant.
	 */
	protected Class<?> mSpanType;

	private StylingType(Class<?> type) {this.mSpanType = type;}

	/**
	 * Unlike matchSpecific, compares style values exactly and tests TETypefaceSpan rather than
	 * TypefaceSpan. A bold-italic StyleSpan, a plain TypefaceSpan, and superscript or subscript
	 * spans all return null here.
	 */
	public static StylingType get(Object span) {
		if (span instanceof TETypefaceSpan)
			return StylingType.TYPEFACE;
		else if (span instanceof TEImageSpan)
			return StylingType.IMAGE;
		else if (span instanceof StyleSpan) {
			StyleSpan sn = ((StyleSpan) span);
			if (sn.getStyle() == Typeface.BOLD)
				return StylingType.BOLD;
			else if (sn.getStyle() == Typeface.ITALIC)
				return StylingType.ITALIC;
		} else if (span instanceof UnderlineSpan)
			return StylingType.UNDERLINE;
		else if (span instanceof StrikethroughSpan)
			return StylingType.STRIKETHROUGH;
		else if (span instanceof BulletSpan)
			return StylingType.BULLET;
		else if (span instanceof RelativeSizeSpan)
			return StylingType.RELATIVE_SIZE;
		else if (span instanceof URLSpan)
			return StylingType.URL;
		else if (span instanceof ForegroundColorSpan)
			return StylingType.FOREGROUND_COLOR;
		else if (span instanceof BackgroundColorSpan)
			return StylingType.BACKGROUND_COLOR;
		else if (span instanceof ExtStandardAlignmentSpan) {
			ExtStandardAlignmentSpan sas = (ExtStandardAlignmentSpan) span;
			// ALIGN_NORMAL maps to ALIGN_LEFT and ALIGN_OPPOSITE to ALIGN_RIGHT; any other
			// extended value falls through to null.
			if (sas.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL)
				return StylingType.ALIGN_LEFT;
			else if (sas.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE)
				return StylingType.ALIGN_RIGHT;
			else if (sas.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER)
				return StylingType.ALIGN_CENTER;
			else if (sas.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY)
				return StylingType.ALIGN_JUSTIFY;
		}
		return null;
	}

	public Class<?> getSpanType() {
		return this.mSpanType;
	}

	/**
	 * Simple kinds accept any instance of the stored class, subclasses included, so TYPEFACE also
	 * accepts a TETypefaceSpan.
	 */
	public boolean matches(Object span) {
		switch (this) {
		case BOLD:
		case ITALIC:
			if (span instanceof StyleSpan) {
				StyleSpan sn = ((StyleSpan) span);
				// Bit test: style 3 gives 3 & 1 and 3 & 2 both nonzero, so BOLD and ITALIC both
				// match; style 0 matches neither.
				return (sn.getStyle() & (this == StylingType.BOLD ? Typeface.BOLD : Typeface.ITALIC)) != 0;
			}
			return false;
		case UNDERLINE:
		case STRIKETHROUGH:
		case BULLET:
		case RELATIVE_SIZE:
		case URL:
		case FOREGROUND_COLOR:
		case BACKGROUND_COLOR:
		case Superscript:
		case Subscript:
		case TYPEFACE:
			return this.mSpanType.isInstance(span);
		case IMAGE:
			return span instanceof TEImageSpan;
		case ALIGN_CENTER:
		case ALIGN_JUSTIFY:
		case ALIGN_LEFT:
		case ALIGN_RIGHT:
		case GENERIC_ALIGN:
			if (span instanceof ExtStandardAlignmentSpan) {
				// GENERIC_ALIGN accepts every extended alignment value, while each specific
				// constant accepts only its own.
				if (this == GENERIC_ALIGN)
					return true;
				ExtStandardAlignmentSpan s = (ExtStandardAlignmentSpan) span;
				if (this == StylingType.ALIGN_LEFT)
					return s.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL;
				else if (this == StylingType.ALIGN_CENTER)
					return s.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER;
				else if (this == StylingType.ALIGN_RIGHT)
					return s.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE;
				else if (this == StylingType.ALIGN_JUSTIFY)
					return s.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY;
			}
			return false;
		}
		// Every constant returns inside the switch, so this is reached only by a constant with no
		// case.
		return false;
	}

	/** bullet gap width, default: DIM.px(16dp) */
	public static int SPAN_BULLET_GAP_WIDTH_DP = 16;

	/**
	 * IMAGE always throws here because it has no source to copy, and GENERIC_ALIGN fails reading
	 * the alignment of the null source.
	 */
	public Object newInstance() {
		return newInstance(null);
	}

	/**
	 * Allows to create a new Span with the specified style. Where possible reuses attributes from sourceSpan
	 *
	 * @param sourceSpan source span to reuse properties from; (optional) can be null if unavailable
	 * @return a new span
	 */
	public Object newInstance(Object sourceSpan) {
		switch (this) {
		case BOLD:
			return new StyleSpan(Typeface.BOLD);
		case ITALIC:
			return new StyleSpan(Typeface.ITALIC);
		case UNDERLINE:
			return new UnderlineSpan();
		case STRIKETHROUGH:
			return new StrikethroughSpan();
		case Superscript:
			return new SuperscriptSpan();
		case Subscript:
			return new SubscriptSpan();
		case BULLET:
			// SPAN_BULLET_GAP_WIDTH_DP is read on each call, so changing it affects only bullets
			// created afterwards.
			return new BulletSpan(DIM.px(SPAN_BULLET_GAP_WIDTH_DP));
		case RELATIVE_SIZE:
			float sizeChange = 1.0f;
			if (sourceSpan instanceof RelativeSizeSpan)
				sizeChange = ((RelativeSizeSpan) sourceSpan).getSizeChange();
			return new RelativeSizeSpan(sizeChange);
		case URL:
			String url = "http://";
			if (sourceSpan instanceof URLSpan)
				url = ((URLSpan) sourceSpan).getURL();
			return new URLSpan(url);
		case FOREGROUND_COLOR:
			int foregroundColor = Color.BLACK;
			if (sourceSpan instanceof ForegroundColorSpan)
				foregroundColor = ((ForegroundColorSpan) sourceSpan).getForegroundColor();
			return new ForegroundColorSpan(foregroundColor);
		case BACKGROUND_COLOR:
			int backgroundColor = Color.BLACK;
			if (sourceSpan instanceof BackgroundColorSpan)
				backgroundColor = ((BackgroundColorSpan) sourceSpan).getBackgroundColor();
			return new BackgroundColorSpan(backgroundColor);
		case TYPEFACE:
			String fontFamily = FontListHelper.DEFAULT_FONT_FAMILY;
			if (sourceSpan instanceof TypefaceSpan) {
				fontFamily = ((TypefaceSpan) sourceSpan).getFamily();
				// A null or empty family from the source is passed to A.sendNonFatalException and
				// replaced by the default, so the throw below is reached only when the default
				// itself is empty.
				if (fontFamily == null || fontFamily.length() == 0) {
					// .. try again with the default fontFamily
					A.sendNonFatalException(new Error("Invalid fontFamily=" + fontFamily + " for sourceSpan=" + sourceSpan + ", used default"));
					fontFamily = FontListHelper.DEFAULT_FONT_FAMILY;
				}
			}
			if (fontFamily == null || fontFamily.length() == 0) {
				// .. fail with an exception, since we cannot use fontFamily := null
				throw new Error("Invalid fontFamily=" + fontFamily + "; sourceSpan=" + sourceSpan + ", could not use DEFAULT_FONT_FAMILY='" + FontListHelper.DEFAULT_FONT_FAMILY + "'");
			}

			// Always a TETypefaceSpan, even for a plain TypefaceSpan source, so get later
			// classifies the result as TYPEFACE.
			return new TETypefaceSpan(fontFamily);
		case IMAGE:
			// Images can only be copied: without a TEImageSpan source carrying a non-empty source
			// string this case throws an Error.
			String source = null;
			if (sourceSpan instanceof TEImageSpan)
				source = ((TEImageSpan) sourceSpan).getSource();
			if (source == null || source.length() == 0) {
				// .. fail with an exception, since we cannot use source := null
				throw new Error("Invalid source=" + source + "; sourceSpan=" + sourceSpan);
			}
			return TEImageSpan.getNewTEImageSpan(source);
		case ALIGN_RIGHT:
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE);
		case ALIGN_LEFT:
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL);
		case ALIGN_CENTER:
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER);
		case ALIGN_JUSTIFY:
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY);
		case GENERIC_ALIGN:
			// sourceSpan must be an AlignmentSpan.Standard: another type fails the cast and null
			// fails on getAlignment. Layout ALIGN_CENTER and ALIGN_OPPOSITE map to their extended
			// counterparts; ALIGN_NORMAL and any other value become ALIGN_NORMAL.
			AlignmentSpan alignmentSpan = (AlignmentSpan.Standard) sourceSpan;
			Layout.Alignment alignment = alignmentSpan.getAlignment();
			if (alignment == Layout.Alignment.ALIGN_CENTER) {
				return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER);
			} else if (alignment == Layout.Alignment.ALIGN_OPPOSITE)
				return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE);
			else
				return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL);
		default:
			break;
		}
		// Every constant has a case above, so this is reached only for a constant given none.
		throw new RuntimeException("Cannot create new instance of span type '" + this + "'");
	}
}
