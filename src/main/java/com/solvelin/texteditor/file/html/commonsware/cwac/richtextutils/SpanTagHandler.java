package com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils;

import org.xml.sax.Attributes;

/**
 * Maps one kind of span to XHTML tags and back. The generators use it for spans they do not
 * handle themselves.
 */
public abstract class SpanTagHandler<T>
{
    /**
     * The span class written by this handler.
     */
    public abstract Class getSupportedCharacterStyle();

    /**
     * Returns a non-null context when this handler reads the tag, else null.
     */
    public abstract String findContextForTag(String tag, Attributes attributes);

    public abstract T buildSpanForTag(String tag, Attributes attributes, String context);

    public abstract String getStartTagForSpan(T span);

    public abstract String getEndTagForSpan(T span);
}
