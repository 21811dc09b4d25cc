/*
 * Builds one styled sample document, writes it with HtmlWriter or RtfWriter, reads it back with
 * HtmlReader or RtfReader, and checks the result with assertSameDocument. assertSameDocument
 * probes each span at offsets known from TEXT. Further tests check a bullet and centring on one
 * HTML line, files from other programs, and the errors the readers raise on input they can't take.
 */
package com.solvelin.texteditor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.solvelin.texteditor.DEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The readers give back what the writers write: text (spaces, tabs, markup characters, empty and
 * last lines), character styles, links, alignment, bullets and images.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatRoundTripTest
{
    /**
     * Offsets matter: "Bold" is 0..4, "<b>" is 5..8, and 13..16 is the closing quote, the first
     * line break and a space. U+FFFC holds the image, "link" is its own line, and an empty line
     * precedes the non-ASCII last line, which has no final line break.
     */
    private static final String TEXT = "Bold <b> & \"x\"\n  two  spaces\tand tab\n\uFFFC\nlink\n\ncentered \u00e9\u20ac";

    private SpannableStringBuilder sample() throws Exception
    {
        DEApplication app = (DEApplication) RuntimeEnvironment.getApplication();
        SpannableStringBuilder s = new SpannableStringBuilder(TEXT);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The colour covers the markup characters "<b>", so escaping inside a styled run is
        // exercised.
        s.setSpan(new ForegroundColorSpan(0xFFFF0000), 5, 8, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // This size span crosses the end of the first line, so a size that continues past a line
        // break must survive.
        s.setSpan(new RelativeSizeSpan(1.5f), 13, 16, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        int centered = TEXT.indexOf("centered"), image = TEXT.indexOf('\uFFFC'), link = TEXT.indexOf("link");
        // Paragraph spans must start and end on paragraph boundaries; the end of the text
        // qualifies here.
        s.setSpan(new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER), centered, TEXT.length(), Spanned.SPAN_PARAGRAPH);
        // link + 5 includes the line break after "link", so the bullet covers the whole paragraph.
        s.setSpan(new BulletSpan(), link, link + 5, Spanned.SPAN_PARAGRAPH);
        s.setSpan(new URLSpan("https://example.com/?a=1&b=2"), link, link + 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        File png = new File(app.getCacheDir(), "red.png");
        try (FileOutputStream os = new FileOutputStream(png))
        {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The image span sits on the single U+FFFC character and uses TEImageSpan's own flags.
        s.setSpan(TEImageSpan.getNewTEImageSpan(app, Uri.fromFile(png), null, 0, 0), image, image + 1, TEImageSpan.SPAN_FLAGS);
        return s;
    }

    private static void assertSameDocument(Spanned expected, Spanned actual)
    {
        assertEquals(expected.toString(), actual.toString());
        // Probes by position: the bold span found at offset 0 must end at 4, and each span below
        // is looked up inside its range.
        StyleSpan bold = actual.getSpans(0, 1, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(4, actual.getSpanEnd(bold));
        assertEquals(0xFFFF0000, actual.getSpans(6, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        // Offset 14 is the line break inside the size span.
        assertEquals(1.5f, actual.getSpans(14, 15, RelativeSizeSpan.class)[0].getSizeChange(), 0.01f);
        int centered = TEXT.indexOf("centered"), link = TEXT.indexOf("link");
        AlignmentSpan align = actual.getSpans(centered, centered + 1, AlignmentSpan.class)[0];
        assertEquals(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER, ((ExtStandardAlignmentSpan) align).getExtAlignment());
        assertEquals(centered, actual.getSpanStart(align));
        // No alignment may spill into the first paragraph.
        assertEquals(0, actual.getSpans(0, 1, AlignmentSpan.class).length);
        assertEquals(1, actual.getSpans(link, link + 1, BulletSpan.class).length);
        assertEquals("https://example.com/?a=1&b=2", actual.getSpans(link, link + 1, URLSpan.class)[0].getURL());
        TEImageSpan[] images = actual.getSpans(0, actual.length(), TEImageSpan.class);
        assertEquals(1, images.length);
        assertEquals(TEXT.indexOf('\uFFFC'), actual.getSpanStart(images[0]));
        // A positive width shows that the image was loaded, not only that the span was placed.
        assertTrue(images[0].getDrawable().getBounds().width() > 0);
    }

    @Test
    public void htmlKeepsTextStylesAlignmentLinksAndImages() throws Exception
    {
        SpannableStringBuilder s = sample();
        String html = HtmlWriter.getHtmlContent(RuntimeEnvironment.getApplication(), s, false);
        assertSameDocument(s, HtmlReader.getSpanned(RuntimeEnvironment.getApplication(), html));
    }

    @Test
    public void rtfKeepsTextStylesAlignmentLinksAndImages() throws Exception
    {
        DEApplication app = (DEApplication) RuntimeEnvironment.getApplication();
        SpannableStringBuilder s = sample();
        String rtf = RtfWriter.getRtfContent(s);
        // The RTF reader takes a tab, so one is created on the application first.
        TEApplicationTab tab = app.createTab(null);
        assertSameDocument(s, (Spanned) RtfReader.getSpanned(app, tab, rtf, null));
    }

    @Test
    public void htmlKeepsTheBulletOfACentredLine()
    {
        SpannableStringBuilder s = new SpannableStringBuilder("item\nnext");
        s.setSpan(new BulletSpan(), 0, 5, Spanned.SPAN_PARAGRAPH);
        s.setSpan(new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER), 0, 5, Spanned.SPAN_PARAGRAPH);
        Spanned read = HtmlReader.getSpanned(RuntimeEnvironment.getApplication(), HtmlWriter.getHtmlContent(RuntimeEnvironment.getApplication(), s, false));
        // A bullet and a centring on the same paragraph must both come back.
        assertEquals(1, read.getSpans(0, 1, BulletSpan.class).length);
        assertEquals(1, read.getSpans(0, 1, AlignmentSpan.class).length);
    }

    /** Word's optional font group in RTF, and a dollar sign in sized HTML text */
    @Test
    public void otherProgramsFilesReadRight() throws Exception
    {
        DEApplication app = (DEApplication) RuntimeEnvironment.getApplication();
        // Font 1 carries an optional starred panose group before its name; the text "Hi" uses font
        // 1, so the family must read as "Arial", with the group skipped.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times;}{\\f1\\fswiss{\\*\\panose 020b0604020202020204}Arial;}}\\f1 Hi\\par}";
        Spanned read = (Spanned) RtfReader.getSpanned(app, app.createTab(null), rtf, null);
        assertEquals("Arial", read.getSpans(0, 2, TypefaceSpan.class)[0].getFamily());
        // The dollar sign in text with a font size must come through unchanged; trim drops line
        // breaks around the paragraph.
        assertEquals("US$ 5", TextShare.fromHtmlNative(app, "<p><span style=\"font-size:21px;\">US$ 5</span></p>").toString().trim());
    }

    @Test(expected = java.io.IOException.class)
    public void rtfReaderRejectsOtherText() throws Exception
    {
        DEApplication app = (DEApplication) RuntimeEnvironment.getApplication();
        // Text without an RTF header must raise an IOException.
        RtfReader.getSpanned(app, app.createTab(null), "plain text", null);
    }

    @Test(expected = HtmlReader.XhtmlReadError.class)
    public void brokenXhtmlIsAReadError()
    {
        // An unclosed <br> is not well-formed XHTML and must raise XhtmlReadError.
        HtmlReader.getSpanned(RuntimeEnvironment.getApplication(), "<html><body><div>a<br></div></body></html>");
    }
}
