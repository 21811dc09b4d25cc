/*
 * Maps HTML span tags whose style attribute carries a font-family to TETypefaceSpan objects and
 * writes them back out. On input, findContextForTag pulls the family name out of the style text,
 * and buildSpanForTag wraps that name in a new span. On output, the family is written into a
 * self-contained span start tag with a plain closing tag.
 */
package com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler;

import android.text.style.TypefaceSpan;

import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.SpanTagHandler;
import com.solvelin.texteditor.spans.TETypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Add support for Custom Typeface using the style=font-family
 */
public class CustomTypefaceSizeSpanTagHandler extends SpanTagHandler<TypefaceSpan>
{
    /**
     * Only a declaration ending in a semicolon matches, so "font-family:serif" without one yields
     * no span; surrounding spaces stay in the capture, so "font-family: serif;" gives " serif".
     */
    static final Pattern CUSTOMFONTFAMILY_PATTERN = Pattern
            .compile("font-family:([^;]+);");

    @Override
    public Class getSupportedCharacterStyle()
    {
        return (TETypefaceSpan.class);
    }

    @Override
    public String findContextForTag(String tag, Attributes attributes)
    {
        if ("span".equals(tag))
        {
            String style = attributes.getValue("style");

            if (style == null)
            {
                return (null);
            }

            Matcher m = CUSTOMFONTFAMILY_PATTERN.matcher(style);

            if (m.find())
            {
                // Only the first font-family declaration in the style is used.
                return (m.group(1));
            }
        }

        return (null);
    }

    @Override
    public TypefaceSpan buildSpanForTag(String tag, Attributes attributes,
                                        String context)
    {
        return (new TETypefaceSpan(context));
    }

    @Override
    public String getStartTagForSpan(TypefaceSpan span)
    {
        return String.format("<span style=\"font-family:%s;\">", span.getFamily());
    }

    @Override
    public String getEndTagForSpan(TypefaceSpan span)
    {
        return ("</span>");
    }
}
