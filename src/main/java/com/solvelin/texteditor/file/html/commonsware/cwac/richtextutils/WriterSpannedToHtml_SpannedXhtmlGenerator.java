/*
 * Turns a Spanned into an XHTML body string by walking it line by line in toXhtml, which chooses
 * each line's block tag and alignment and passes the line's range to writeLine. writeLine collects
 * the spans that overlap the line and cuts the line at every span start and end. For each piece it
 * matches a stack of open tags against the spans covering that piece, then writes the escaped text
 * or an image tag. getTags maps standard Android spans to tags itself, while typeface and image
 * spans get their tags from the two handler fields, the only instance state.
 */
package com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spanned;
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

import com.solvelin.appsupport.helper.COL;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler.CustomTypefaceSizeSpanTagHandler;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler.ImageSpanTagHandler;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Writes the body XHTML of a Spanned: one div per line (li inside ul for bullet lines), the line's
 * alignment as its align attribute, and the character spans as nested tags that are closed and
 * reopened at every span boundary. No whitespace is added, so ReaderHtmlToSpanned_SpannableStringGenerator
 * gives back the same text.
 */
public class WriterSpannedToHtml_SpannedXhtmlGenerator
{
    private final CustomTypefaceSizeSpanTagHandler typefaceHandler = new CustomTypefaceSizeSpanTagHandler();
    private final ImageSpanTagHandler imageHandler;

    public WriterSpannedToHtml_SpannedXhtmlGenerator(Context context, boolean separateDataFiles)
    {
        // The context and the separateDataFiles flag go only to the image handler, which writes
        // the tags for TEImageSpan pieces.
        imageHandler = new ImageSpanTagHandler(context, separateDataFiles);
    }

    public String toXhtml(Spanned src)
    {
        StringBuilder out = new StringBuilder();
        String text = src.toString();
        boolean prevBullet = false;
        int lineStart = 0;
        while (true)
        {
            // The newline itself is never written, since each line becomes its own block element;
            // "ab\ncd" gives the lines [0,2) and [3,5).
            int lineEnd = text.indexOf('\n', lineStart);
            boolean last = lineEnd < 0;
            // An empty text or a trailing newline still yields an empty last block, so "ab\n"
            // writes two blocks.
            if (last)
                lineEnd = text.length();
            boolean bullet = getLineSpan(src, BulletSpan.class, lineStart) != null;
            // Looking at the next line's start decides whether this li closes the list; the last
            // line has no next line, so an open list is always closed there.
            boolean nextBullet = !last && getLineSpan(src, BulletSpan.class, lineEnd + 1) != null;
            // A run of consecutive bullet lines shares one ul, opened at its first line and closed
            // after its last.
            if (bullet && !prevBullet)
                out.append("<ul>");
            String blockTag = bullet ? "li" : "div";
            out.append('<').append(blockTag);
            String align = getAlign(src, lineStart);
            if (align != null)
                out.append(" align=\"").append(align).append('"');
            out.append('>');
            writeLine(out, src, lineStart, lineEnd);
            out.append("</").append(blockTag).append('>');
            if (bullet && !nextBullet)
                out.append("</ul>");
            prevBullet = bullet;
            if (last)
                break;
            lineStart = lineEnd + 1;
        }
        return out.toString();
    }

    /**
     * A span of the class that covers the line starting at pos, or null.
     */
    private static <T> T getLineSpan(Spanned src, Class<T> cls, int pos)
    {
        // getSpans(pos, pos) also returns spans that only touch pos, such as one ending exactly
        // there; the start and end test keeps only spans covering the line's first char, so an
        // empty line at the end of the text always gets null.
        for (T span : src.getSpans(pos, pos, cls))
            if (src.getSpanStart(span) <= pos && src.getSpanEnd(span) > pos && !(span instanceof NoCopySpan))
                return span;
        return null;
    }

    private static String getAlign(Spanned src, int lineStart)
    {
        AlignmentSpan span = getLineSpan(src, AlignmentSpan.class, lineStart);
        if (span != null)
        {
            // Justify must be tested before getAlignment, because ExtStandardAlignmentSpan gives
            // its parent ALIGN_NORMAL for justify, which would be written as "left".
            if (span instanceof ExtStandardAlignmentSpan
                    && ((ExtStandardAlignmentSpan) span).getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY)
                return "justify";
            Layout.Alignment a = span.getAlignment();
            // ALIGN_OPPOSITE is written as right and ALIGN_NORMAL as left, whatever the text
            // direction.
            return a == Layout.Alignment.ALIGN_CENTER ? "center" : a == Layout.Alignment.ALIGN_OPPOSITE ? "right" : "left";
        }
        return null;
    }

    /**
     * Start and end tag of a character span, or null for spans that are not written.
     */
    @SuppressWarnings("unchecked")
    private String[] getTags(Object span)
    {
        if (span instanceof StyleSpan)
        {
            int style = ((StyleSpan) span).getStyle();
            boolean b = (style & Typeface.BOLD) != 0, i = (style & Typeface.ITALIC) != 0;
            if (!b && !i)
                return null;
            // With BOLD_ITALIC the tags are "<b><i>" and "</i></b>", closed in reverse so they
            // nest; a NORMAL style writes nothing.
            return new String[]{(b ? "<b>" : "") + (i ? "<i>" : ""), (i ? "</i>" : "") + (b ? "</b>" : "")};
        }
        if (span instanceof URLSpan)
            return new String[]{"<a href=\"" + escape(((URLSpan) span).getURL(), true) + "\">", "</a>"};
        if (span instanceof UnderlineSpan)
            return new String[]{"<u>", "</u>"};
        if (span instanceof StrikethroughSpan)
            return new String[]{"<strike>", "</strike>"};
        if (span instanceof SuperscriptSpan)
            return new String[]{"<sup>", "</sup>"};
        if (span instanceof SubscriptSpan)
            return new String[]{"<sub>", "</sub>"};
        if (span instanceof ForegroundColorSpan)
            return styleTags("color:" + cssColor(((ForegroundColorSpan) span).getForegroundColor()));
        if (span instanceof BackgroundColorSpan)
            return styleTags("background-color:" + cssColor(((BackgroundColorSpan) span).getBackgroundColor()));
        if (span instanceof RelativeSizeSpan)
            return styleTags(String.format(Locale.US, "font-size:%.2fem", ((RelativeSizeSpan) span).getSizeChange()));
        if (span instanceof TypefaceSpan && ((TypefaceSpan) span).getFamily() != null)
            return new String[]{typefaceHandler.getStartTagForSpan((TypefaceSpan) span), typefaceHandler.getEndTagForSpan((TypefaceSpan) span)};
        return null;
    }

    private static String[] styleTags(String declaration)
    {
        // Each declaration gets its own span element, so text that is both colored and resized
        // nests two spans.
        return new String[]{"<span style=\"" + declaration + ";\">", "</span>"};
    }

    static String cssColor(int color)
    {
        // An alpha byte of 0xFF uses the six-digit form; any other alpha uses the RGBA form so the
        // transparency is kept.
        return color >>> 24 == 0xFF ? COL.getColor6Hex(color) : COL.getRGBAColorHex(color);
    }

    private void writeLine(StringBuilder out, Spanned src, int lineStart, int lineEnd)
    {
        if (lineStart == lineEnd)
            return;
        List<Object> spans = new ArrayList<>();
        List<String[]> tags = new ArrayList<>();
        TreeSet<Integer> transitions = new TreeSet<>();
        transitions.add(lineStart);
        transitions.add(lineEnd);
        for (Object span : src.getSpans(lineStart, lineEnd, Object.class))
        {
            // NoCopySpan spans such as TESearchSpan and spans marked as composing text are left
            // out of the output.
            if (span instanceof NoCopySpan || (src.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0)
                continue;
            // Clamping to the line reopens a multi-line span inside each line's block; a span that
            // only touches the line's edge ends up with s >= e and is skipped.
            int s = Math.max(src.getSpanStart(span), lineStart), e = Math.min(src.getSpanEnd(span), lineEnd);
            if (s >= e)
                continue;
            String[] t = span instanceof TEImageSpan ? null : getTags(span);
            // Image spans are kept with null tags, while other spans without tags are dropped
            // entirely and add no cut points.
            if (t == null && !(span instanceof TEImageSpan))
                continue;
            spans.add(span);
            tags.add(t);
            transitions.add(s);
            transitions.add(e);
        }

        // the open tags, innermost last
        List<Object> stack = new ArrayList<>();
        // Between two neighbouring cut points the set of covering spans never changes; a line
        // [0,10) with bold on [2,6) gives the pieces [0,2), [2,6) and [6,10).
        Integer[] points = transitions.toArray(new Integer[0]);
        for (int k = 0; k < points.length - 1; k++)
        {
            int p = points[k], q = points[k + 1];
            List<Object> active = new ArrayList<>();
            TEImageSpan image = null;
            for (Object span : spans)
                if (src.getSpanStart(span) <= p && src.getSpanEnd(span) >= q)
                {
                    if (span instanceof TEImageSpan)
                        image = (TEImageSpan) span;
                    else
                        active.add(span);
                }
            // close from the top down to the lowest span that is no longer active
            int keep = 0;
            // keep counts the still-active spans at the bottom of the stack; everything from the
            // first inactive one upward is closed, even active spans above it, which are reopened
            // below so the tags stay properly nested.
            while (keep < stack.size() && active.contains(stack.get(keep)))
                keep++;
            for (int i = stack.size() - 1; i >= keep; i--)
                out.append(tags.get(spans.indexOf(stack.remove(i)))[1]);
            // open the others, those that last longest first
            active.removeAll(stack);
            // Spans that last longer go lower in the stack and are less likely to be closed and
            // reopened at the next cut; bold to 8 and italic to 4, both from 2, open as <b><i>,
            // and at 4 only </i> is written.
            active.sort((a, b) -> Integer.compare(src.getSpanEnd(b), src.getSpanEnd(a)));
            for (Object span : active)
            {
                out.append(tags.get(spans.indexOf(span))[0]);
                stack.add(span);
            }
            // A piece covered by an image span writes the image tags instead of its text.
            if (image != null)
                out.append(imageHandler.getStartTagForSpan(image)).append(imageHandler.getEndTagForSpan(image));
            else
                out.append(escape(src.subSequence(p, q).toString(), false));
        }
        // After the last piece, all tags still open are closed, innermost first.
        for (int i = stack.size() - 1; i >= 0; i--)
            out.append(tags.get(spans.indexOf(stack.get(i)))[1]);
    }

    /**
     * Escapes the XML markup characters; '\r' becomes a character reference (a raw one would be read
     * as '\n') and the other control characters that XML does not allow are left out.
     */
    static String escape(String s, boolean attribute)
    {
        // The apostrophe is never escaped, so attribute values must stay in double quotes as
        // written above; "a<b" becomes "a&lt;b".
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#13;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n')
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
