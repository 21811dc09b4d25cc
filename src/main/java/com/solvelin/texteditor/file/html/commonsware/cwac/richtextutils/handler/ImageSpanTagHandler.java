/*
 * Turns HTML img tags into TEImageSpan objects and serializes them back into img tags. On input,
 * the src attribute builds the span, and width and height, read as dp, are converted to pixels to
 * size its drawable. On output, the drawable bounds are converted back to dp and rounded. The src
 * written out is either the stored path or the image's inline data, depending on
 * separateDataFiles.
 */
package com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler;

import android.content.Context;
import android.graphics.Rect;

import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.SpanTagHandler;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.zalvotec.debug.DIM;

import org.xml.sax.Attributes;

public class ImageSpanTagHandler extends SpanTagHandler<TEImageSpan>
{
    public static String INLINE_IMAGE_DATA_SCHEME = "data";
    public static String INLINE_IMAGE_DATA_PREF = INLINE_IMAGE_DATA_SCHEME + ":";
    public static String INLINE_IMAGE_DATA_HEADER_PNG = "image/png;base64,";
    public static String INLINE_IMAGE_DATA_HEADER_GIF = "image/gif;base64,";

    /**
     * The inline data header defaults to the PNG variant.
     */
    public static String INLINE_IMAGE_DATA_HEADER = INLINE_IMAGE_DATA_HEADER_PNG;

    public static final String img = "img";
    private static final String src = "src";
    private static final String width = "width";
    private static final String height = "height";

    Context _context;
    boolean separateDataFiles = false;

    public ImageSpanTagHandler(Context context, boolean separateDataFiles)
    {
        _context = context;
        this.separateDataFiles = separateDataFiles;
    }

    @Override
    public Class getSupportedCharacterStyle()
    {
        return (TEImageSpan.class);
    }

    @Override
    public String findContextForTag(String tag, Attributes attributes)
    {
        if (img.equals(tag))
        {
            // Returning the tag name gives every img tag a non-null context, so each one gets a
            // span whatever its attributes.
            return tag;
        }
        return null;
    }

    @Override
    public TEImageSpan buildSpanForTag(String tag, Attributes attributes,
                                       String context)
    {
        String imagePath = attributes.getValue(src);
        TEImageSpan ret = TEImageSpan.getNewTEImageSpan(_context, imagePath, separateDataFiles);
        // Keeps the raw src text so getStartTagForSpan can write the same value back.
        ret.src = imagePath;

        try
        {
            String sWidth = attributes.getValue(width);
            String sHeight = attributes.getValue(height);
            // If either attribute is missing, the drawable keeps whatever bounds TEImageSpan gave
            // it.
            if (sWidth != null && sHeight != null)
            {
                // Values such as "100px" or "50%" make parseInt throw; the catch below logs the
                // error and the bounds stay unchanged.
                int tagWidth = Integer.parseInt(sWidth);
                int tagHeight = Integer.parseInt(sHeight);
                int realWidth = DIM.pxFromDp(TEApplication.getApp(), tagWidth);
                int realHeight = DIM.pxFromDp(TEApplication.getApp(), tagHeight);
                ret.getDrawable().setBounds(0, 0, realWidth, realHeight);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return (ret);
    }

    @Override
    public String getStartTagForSpan(TEImageSpan span)
    {
        // Falls back to the span's own source when no src was recorded, such as for spans not
        // built from a tag.
        String attributeSrc = span.src;
        if (attributeSrc == null)
        {
            attributeSrc = span.getSource();
        }
        // embed the image data inline unless data files are kept separate
        if (!separateDataFiles)
        {
            // With inline data, this replaces any path chosen above.
            attributeSrc = span.getSrcData();
        }

        // Pixel bounds go back to dp with rounding, so a size read from a tag comes back within
        // rounding of the original numbers.
        Rect bounds = span.getDrawable().getBounds();
        int width = bounds.width();
        int height = bounds.height();
        String ret = "<" + img
                + " " + src + "=\"" + attributeSrc
                + "\" " + ImageSpanTagHandler.width + "=\"" + Math.round(DIM.dpFromPx(TEApplication.getApp(), width))
                + "\" " + ImageSpanTagHandler.height + "=\"" + Math.round(DIM.dpFromPx(TEApplication.getApp(), height))
                + "\" />";
        return ret;
    }

    @Override
    public String getEndTagForSpan(TEImageSpan span)
    {
        // The start tag already closes itself, so no end tag is emitted.
        return "";
    }
}
