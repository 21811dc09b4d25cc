package com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.zalvotec.debug.D;

import java.util.Locale;

/**
 * Utilities for Spanned
 */
public class SpannedUtils
{
    /**
     * Interface describing an object that can turn a Span of type A into one
     * of type B
     */
    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle>
    {
        B convert(A span);
    }

    /**
     * Return a new Spannable after replacing all Spans of a certain class
     * within the original. The supplied SpanConverter does the translation
     * of the old Span into the new Span.
     *
     * @param    source   Spanned source
     * @param    sourceClass  class of Span to replace
     * @param    converter   object to do the replacing
     * @return   new instance of Spannable with all replacements
     */
    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(
            Spanned source, Class<A> sourceClass, SpanConverter<A, B> converter)
    {
        // The spans are swapped on dest, a SpannableString built from source, and that copy is
        // what is returned.
        Spannable dest = new SpannableString(source);
        A[] spans = dest.getSpans(0, dest.length(), sourceClass);

        for (A span : spans)
        {
            // Position and flags must be read before removeSpan, because a detached span reports
            // -1 for its start and end.
            int start = dest.getSpanStart(span);
            int end = dest.getSpanEnd(span);
            int flags = dest.getSpanFlags(span);

            dest.removeSpan(span);
            // The converter receives the span after it has already been detached from dest.
            B newSpan = converter.convert(span);

            HistoryEditText.setSpanUnsafe(dest, newSpan, start, end, flags);
        }

        return dest;
    }

    /**
     * Returns whether the default layout direction is RTL
     */
    public static boolean isRTL()
    {
        return isRTL(Locale.getDefault());
    }

    /**
     * Returns whether the specified layout direction is RTL
     */
    public static boolean isRTL(Locale locale)
    {
        // Only the first character of the locale's display name decides the result, so the name
        // must not be empty.
        byte directionality = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Replaces a span with a new span, with the same start/end coordinates and flags
     */
    public static void replaceSpan(SpannableStringBuilder self, Object src, Object dest)
    {
        replaceSpan(self, src, dest, self.getSpanFlags(src));
    }

    /**
     * Replaces a span with a new span, with the same start/end coordinates
     * and specified flags.
     */
    public static void replaceSpan(SpannableStringBuilder self, Object src, Object dest, int flags)
    {
        // Coordinates are captured before removal, since a removed span no longer reports its
        // start and end.
        int start = self.getSpanStart(src);
        int end = self.getSpanEnd(src);
        self.removeSpan(src);
        HistoryEditText.setSpanUnsafe(self, dest, start, end, flags);
    }

    /**
     * Removes every span of cls over the whole text. A null editable is ignored. The spans are
     * collected into an array first, so removing them does not disturb the loop.
     */
    public static <T> void removeSpans(Editable editable, Class<T> cls)
    {
        if (editable != null)
        {
            T[] spans = editable.getSpans(0, editable.length(), cls);
            D.w("spans.length=" + spans.length);
            for (T spanToRemove : spans)
            {
                D.w("removing span=" + spanToRemove);
                editable.removeSpan(spanToRemove);
            }
        }
    }
}
