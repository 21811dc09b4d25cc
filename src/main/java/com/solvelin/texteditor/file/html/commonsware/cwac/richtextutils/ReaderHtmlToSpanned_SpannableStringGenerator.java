/*
 * Converts an XHTML body fragment into a SpannableStringBuilder. fromXhtml rewrites named
 * entities, wraps the fragment in one root element and feeds it to a SAX parser whose Builder
 * keeps a stack of open elements. Each start tag may queue character spans, a bullet or alignment
 * span, or insert an image at once. Each end tag turns its queued spans into records over the text
 * it enclosed, merging each with the last record of the same key. finish() then sets character
 * spans, images and paragraph spans, the last only where they cover whole lines.
 */
package com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler.CustomTypefaceSizeSpanTagHandler;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler.ImageSpanTagHandler;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.styling.StylingType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads body XHTML (as WriterSpannedToHtml_SpannedXhtmlGenerator writes it, and common XHTML) into
 * spanned text: blocks (div, p, li, ...) are lines, li lines get a BulletSpan, align / text-align an
 * ExtStandardAlignmentSpan, inline tags and style declarations the character spans. Adjacent equal
 * spans, also those split only by line ends, become one span.
 */
public class ReaderHtmlToSpanned_SpannableStringGenerator
{
    /**
     * Unchecked wrapper for runtime failures thrown during SAX parsing; it keeps the original
     * exception as its cause.
     */
    public static class ParseError extends RuntimeException
    {
        public ParseError(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * These tags start on a fresh line and end their line, so each table row, for example, becomes
     * one line.
     */
    private static final List<String> BLOCKS = Arrays.asList("div", "p", "li", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "tr");
    /**
     * Elements whose whole content, nested elements included, is dropped.
     */
    private static final List<String> SKIPPED = Arrays.asList("head", "style", "script", "title");
    /**
     * Named entities mapped to decimal code points; for example, &nbsp; becomes &#160; before
     * parsing.
     */
    private static final String[][] ENTITIES = {{"nbsp", "160"}, {"copy", "169"}, {"reg", "174"}, {"laquo", "171"}, {"raquo", "187"},
            {"ndash", "8211"}, {"mdash", "8212"}, {"lsquo", "8216"}, {"rsquo", "8217"}, {"ldquo", "8220"}, {"rdquo", "8221"},
            {"bull", "8226"}, {"hellip", "8230"}, {"euro", "8364"}, {"trade", "8482"}, {"middot", "183"}, {"deg", "176"}};
    /**
     * Matches rgb(r, g, b) or rgba(r, g, b, a) with integer channels and an optional decimal
     * alpha.
     */
    private static final Pattern RGB_PATTERN = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");

    private final List<SpanTagHandler> handlers = new ArrayList<>();

    /**
     * Each tag is offered to both handlers in this order: the typeface and size handler first,
     * then the image handler.
     */
    public ReaderHtmlToSpanned_SpannableStringGenerator(Context context, boolean loadSeparateImageFiles)
    {
        handlers.add(new CustomTypefaceSizeSpanTagHandler());
        handlers.add(new ImageSpanTagHandler(context, loadSeparateImageFiles));
    }

    /**
     * (?is) makes removal of the DOCTYPE and XML declaration case-insensitive and lets a match
     * span lines. The fragment is wrapped in <root> because XML allows only one top-level element
     * and text may sit outside any tag. A RuntimeException from parsing becomes a ParseError,
     * while SAX and IO exceptions pass through unchanged.
     */
    public SpannableStringBuilder fromXhtml(String bodyXhtml) throws ParserConfigurationException, SAXException, IOException
    {
        String xml = bodyXhtml.replaceAll("(?is)<!DOCTYPE[^>]*>|<\\?xml[^>]*\\?>", "");
        for (String[] entity : ENTITIES)
            xml = xml.replace("&" + entity[0] + ";", "&#" + entity[1] + ";");
        Builder builder = new Builder();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(builder);
        try
        {
            reader.parse(new InputSource(new StringReader("<root>" + xml + "</root>")));
        }
        catch (RuntimeException e)
        {
            throw new ParseError(e.toString(), e);
        }
        return builder.finish();
    }

    /**
     * A span with its range; end grows when a following equal span is merged into it.
     */
    private static class SpanRecord
    {
        final Object span;
        final int start;
        int end;

        SpanRecord(Object span, int start, int end)
        {
            this.span = span;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * An open tag: where its text began, the character spans it will apply (each with a merge key
     * at the same index in keys) and its optional bullet and alignment spans.
     */
    private static class Element
    {
        final String tag;
        final int start;
        final List<Object> spans = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        Object paragraphSpan;
        Object alignSpan;

        Element(String tag, int start)
        {
            this.tag = tag;
            this.start = start;
        }

        void add(Object span, String key)
        {
            spans.add(span);
            keys.add(key);
        }
    }

    /**
     * SAX handler that builds the text and records. lastByKey holds the latest record per merge
     * key, which is what lets adjacent equal spans merge.
     */
    private class Builder extends DefaultHandler
    {
        final SpannableStringBuilder out = new SpannableStringBuilder();
        final ArrayDeque<Element> stack = new ArrayDeque<>();
        final List<SpanRecord> records = new ArrayList<>();
        final Map<String, SpanRecord> lastByKey = new HashMap<>();
        final List<SpanRecord> paragraphs = new ArrayList<>();
        final List<SpanRecord> images = new ArrayList<>();
        /**
         * Set when a block ends. The newline is written only when more text or an image follows,
         * so a trailing block adds no final newline.
         */
        boolean pendingNewline;
        /**
         * Depth inside skipped elements. Every start tag within one raises it and every end tag
         * lowers it, so nested tags stay hidden too.
         */
        int skipped;

        void flushNewline()
        {
            if (pendingNewline)
                out.append('\n');
            pendingNewline = false;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            String tag = qName.toLowerCase(Locale.US);
            if (skipped > 0 || SKIPPED.contains(tag))
            {
                skipped++;
                return;
            }
            boolean block = BLOCKS.contains(tag);
            if (block)
            {
                // A block starts on a fresh line: "a<p>b" gives "a\nb", while a block right after
                // another block uses the pending newline only once.
                if (pendingNewline || (out.length() > 0 && out.charAt(out.length() - 1) != '\n'))
                    out.append('\n');
                pendingNewline = false;
            }
            else if ("br".equals(tag))
            {
                // <br> writes any pending block newline and then its own, so <p>a</p><br/>b gives
                // a, an empty line, then b.
                flushNewline();
                out.append('\n');
            }
            // Every tag, inline or not, is pushed so endElement pops in matching order.
            Element element = new Element(tag, out.length());
            stack.push(element);

            switch (tag)
            {
                case "b": case "strong": element.add(new StyleSpan(Typeface.BOLD), "b"); break;
                case "i": case "em": element.add(new StyleSpan(Typeface.ITALIC), "i"); break;
                case "u": element.add(new UnderlineSpan(), "u"); break;
                case "strike": case "s": case "del": element.add(new StrikethroughSpan(), "strike"); break;
                case "sup": element.add(new SuperscriptSpan(), "sup"); break;
                case "sub": element.add(new SubscriptSpan(), "sub"); break;
                case "li": element.paragraphSpan = StylingType.BULLET.newInstance(); break;
                case "a":
                    // Each href gets its own key, so adjacent links to different targets stay
                    // separate spans.
                    String href = attributes.getValue("href");
                    if (href != null)
                        element.add(new URLSpan(href), "a" + href);
                    break;
                case "font":
                    Integer color = parseColor(attributes.getValue("color"));
                    if (color != null)
                        element.add(new ForegroundColorSpan(color), "color" + color);
                    break;
            }
            // text-align in style overrides the align attribute because it is read later. The
            // other declarations become character spans, and all of them also go to the handlers
            // in the form property:value;.
            String align = attributes.getValue("align");
            List<String> declarations = new ArrayList<>();
            String style = attributes.getValue("style");
            if (style != null)
                for (String declaration : style.split(";"))
                {
                    int colon = declaration.indexOf(':');
                    if (colon < 0)
                        continue;
                    String property = declaration.substring(0, colon).trim().toLowerCase(Locale.US);
                    // Quotes are stripped from values, so font-family: 'Serif' gives Serif.
                    String value = declaration.substring(colon + 1).replaceAll("['\"]", "").trim();
                    declarations.add(property + ":" + value + ";");
                    if ("text-align".equals(property))
                        align = value;
                    else
                        addStyleSpan(element, property, value.toLowerCase(Locale.US));
                }
            // Only block elements get alignment; an unknown value gives null and so no span.
            if (block && align != null)
                element.alignSpan = getAlignmentSpan(align.toLowerCase(Locale.US));
            addHandlerSpans(element, tag, attributes, declarations);
        }

        /**
         * Keys include the value for colours and sizes, so only equal ones merge. A CSS colour
         * shares its key with a <font color> of the same value. font-weight from 600 to 900 counts
         * as bold.
         */
        private void addStyleSpan(Element element, String property, String value)
        {
            switch (property)
            {
                case "color":
                case "background-color":
                    Integer color = parseColor(value);
                    if (color != null)
                        element.add("color".equals(property) ? new ForegroundColorSpan(color) : new BackgroundColorSpan(color), property + color);
                    break;
                case "font-size":
                    Float size = parseSize(value);
                    if (size != null)
                        element.add(new RelativeSizeSpan(size), "size" + size);
                    break;
                case "font-weight":
                    if (value.equals("bold") || value.matches("[6-9]00"))
                        element.add(new StyleSpan(Typeface.BOLD), "b");
                    break;
                case "font-style":
                    if (value.equals("italic"))
                        element.add(new StyleSpan(Typeface.ITALIC), "i");
                    break;
                case "text-decoration":
                    if (value.contains("underline"))
                        element.add(new UnderlineSpan(), "u");
                    if (value.contains("line-through"))
                        element.add(new StrikethroughSpan(), "strike");
                    break;
            }
        }

        /**
         * Each handler gets the tag once with each single style declaration, then with the tag's own
         * attributes; its first match builds one span.
         */
        @SuppressWarnings("unchecked")
        private void addHandlerSpans(Element element, String tag, Attributes attributes, List<String> declarations)
        {
            // Handlers are tried on one variant per declaration, with style narrowed to that
            // declaration, and then on the untouched attributes. A handler stops at its first
            // variant with a context, even when that builds no span.
            List<Attributes> variants = new ArrayList<>();
            for (String declaration : declarations)
            {
                AttributesImpl a = new AttributesImpl(attributes);
                // The style index is valid here because declarations are only non-empty when a
                // style attribute exists.
                a.setValue(a.getIndex("style"), declaration);
                variants.add(a);
            }
            variants.add(attributes);
            for (SpanTagHandler handler : handlers)
                for (Attributes a : variants)
                {
                    String context = handler.findContextForTag(tag, a);
                    if (context == null)
                        continue;
                    Object span = handler.buildSpanForTag(tag, a, context);
                    // An image is not a span over enclosed text but one object character inserted
                    // right here, after any pending block newline. Other spans are keyed by
                    // handler class name plus context, so equal contexts from the same handler
                    // merge.
                    if (span instanceof TEImageSpan)
                    {
                        flushNewline();
                        images.add(new SpanRecord(span, out.length(), out.length() + 1));
                        out.append(TEImageSpan.SPANNED_OBJ_CHAR);
                    }
                    else if (span != null)
                        element.add(span, handler.getClass().getSimpleName() + context);
                    break;
                }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if (skipped > 0)
            {
                skipped--;
                return;
            }
            if (stack.isEmpty())
                return;
            Element element = stack.pop();
            int end = out.length();
            // Queued spans cover everything appended since the tag opened; addSpan drops empty
            // ranges.
            for (int i = 0; i < element.spans.size(); i++)
                addSpan(element.spans.get(i), element.keys.get(i), element.start, end);
            if (BLOCKS.contains(element.tag))
            {
                if (element.paragraphSpan != null)
                    paragraphs.add(new SpanRecord(element.paragraphSpan, element.start, end));
                if (element.alignSpan != null)
                    paragraphs.add(new SpanRecord(element.alignSpan, element.start, end));
                // The line end is only marked here and written later by flushNewline.
                pendingNewline = true;
            }
        }

        private void addSpan(Object span, String key, int start, int end)
        {
            if (start >= end)
                return;
            SpanRecord last = lastByKey.get(key);
            // Merging only moves end, so it needs a range starting at or after the recorded one,
            // with nothing but newlines in between. An overlapping range also merges, because
            // onlyNewlines over an empty span is true. For example, <p><b>a</b></p><p><b>b</b></p>
            // gives "a\nb", and bold 2..3 extends the record 0..1 to 0..3.
            if (last != null && start >= last.start && onlyNewlines(last.end, start))
            {
                last.end = Math.max(last.end, end);
                return;
            }
            SpanRecord record = new SpanRecord(span, start, end);
            records.add(record);
            lastByKey.put(key, record);
        }

        private boolean onlyNewlines(int from, int to)
        {
            for (int i = from; i < to; i++)
                if (out.charAt(i) != '\n')
                    return false;
            return true;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            if (skipped > 0 || stack.isEmpty())
                return;
            // The line break and indentation between </p> and <p>, or before any text, is dropped.
            // Whitespace without a line break, or inside running text, is kept.
            String s = new String(ch, start, length);
            // layout whitespace between blocks
            if ((pendingNewline || out.length() == 0) && s.trim().isEmpty() && s.indexOf('\n') >= 0)
                return;
            flushNewline();
            out.append(s);
        }

        SpannableStringBuilder finish()
        {
            // Spans are set only now, after all text is in, so appending cannot stretch
            // SPAN_EXCLUSIVE_INCLUSIVE spans that end at the current end.
            for (SpanRecord r : records)
                out.setSpan(r.span, r.start, r.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            for (SpanRecord r : images)
                out.setSpan(r.span, r.start, r.end, TEImageSpan.SPAN_FLAGS);
            for (SpanRecord r : paragraphs)
            {
                // A paragraph span takes in the newline that follows its block, because
                // SPAN_PARAGRAPH must end after a line break or at the text end. Ranges that do
                // not start and end on line boundaries are left out, since setSpan would reject
                // them. In "a\nb" the first p, 0..1, becomes 0..2.
                int end = r.end < out.length() && out.charAt(r.end) == '\n' ? r.end + 1 : r.end;
                boolean startsLine = r.start == 0 || out.charAt(r.start - 1) == '\n';
                boolean endsLine = end == out.length() || out.charAt(end - 1) == '\n';
                if (r.start < end && startsLine && endsLine)
                    out.setSpan(r.span, r.start, end, Spanned.SPAN_PARAGRAPH);
            }
            return out;
        }
    }

    /**
     * left and start give an explicit normal-alignment span; unknown values give null.
     */
    private static ExtStandardAlignmentSpan getAlignmentSpan(String align)
    {
        switch (align)
        {
            case "left": case "start": return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL);
            case "center": return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER);
            case "right": case "end": return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE);
            case "justify": return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY);
        }
        return null;
    }

    /**
     * #RGB, #RRGGBB, #RRGGBBAA, rgb(), rgba() or a colour name; null if it is none of those.
     */
    static Integer parseColor(String value)
    {
        if (value == null)
            return null;
        value = value.trim();
        try
        {
            // Three hex digits are doubled, so #abc is #aabbcc. #RRGGBBAA moves the trailing alpha
            // to the top byte, so #11223380 gives 0x80112233. Any other length gives null.
            if (value.startsWith("#"))
            {
                String hex = value.substring(1);
                if (hex.length() == 3)
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                if (hex.length() == 6)
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                if (hex.length() == 8)
                    return (int) ((Long.parseLong(hex.substring(6), 16) << 24) | Long.parseLong(hex.substring(0, 6), 16));
                return null;
            }
            // A decimal alpha is scaled to 0..255, so rgba(0, 0, 0, 0.5) gets alpha 128.
            Matcher m = RGB_PATTERN.matcher(value);
            if (m.matches())
            {
                int alpha = m.group(4) == null ? 255 : Math.round(Float.parseFloat(m.group(4)) * 255);
                return Color.argb(alpha, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            }
            // Anything else goes to Color.parseColor. Its IllegalArgumentException, like a
            // NumberFormatException from bad digits, gives null.
            return Color.parseColor(value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Size relative to the normal text: em as is, % / 100, px / 14.
     */
    static Float parseSize(String value)
    {
        // The whole value must be a number and a unit: 1.5em gives 1.5, 120% gives 1.2 and 21px
        // gives 1.5. A pt value, a bare number or a malformed number like 1.2.3em gives null.
        Matcher m = Pattern.compile("([\\d.]+)\\s*(em|%|px)").matcher(value);
        if (!m.matches())
            return null;
        try
        {
            float size = Float.parseFloat(m.group(1));
            return "em".equals(m.group(2)) ? size : "%".equals(m.group(2)) ? size / 100 : size / 14;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
