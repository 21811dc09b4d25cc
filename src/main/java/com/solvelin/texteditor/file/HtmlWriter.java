/*
 * Serializes an Editable into a complete HTML document. The document has a style block with one
 * @font-face rule per usable font in WriterData's font table, a div min-height rule, and a body
 * produced by WriterSpannedToHtml_SpannedXhtmlGenerator. linkFontFiles chooses whether fonts are
 * referenced by file name or embedded as base64 data URLs, and the same flag is passed to the body
 * generator. The print variant always embeds fonts.
 */
package com.solvelin.texteditor.file;

import android.content.Context;
import android.text.Editable;
import android.util.Base64;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.WriterSpannedToHtml_SpannedXhtmlGenerator;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class HtmlWriter {


    /**
     * Passing false embeds the font bytes, so the printed page needs no separate font files.
     */
    public static String getPrintDocumentHtmlContent(Context context, Editable editable) {
        return getHtmlContent(context, editable, false);
    }

    public static String getHtmlContent(final Context context, final Editable editable, boolean linkFontFiles) {


        WriterData wd = new WriterData(editable);


        // before building html, we inject the styles, which are derived from the spans
        String htmlContent = "<html>\n<style>\n";

        for (int i = 0; i < wd.fontTable.size(); i++) {
            WriterData.FontData fontData = wd.fontTable.get(i);
            String typefaceFamily = fontData.name;

            FontItem fontInfo = fontData.fontInfo;

            if (fontInfo != null) {

                String linkForFontFile;
                if (linkFontFiles) {
                    // The file name is wrapped in single quotes so it stays one url() argument
                    // even if it contains spaces.
                    linkForFontFile = "'" + fontInfo.getFileName() + "'";
                } else {
                    byte[] fontData2 = fontInfo.getBytes(TabbedBaseApplication.getApp());
                    // When no bytes are available, the font gets no @font-face rule at all, and
                    // the loop moves on to the next entry.
                    if (fontData2 == null)
                        continue;
                    // NO_WRAP keeps the encoded bytes on one line, so no newlines end up inside
                    // url().
                    linkForFontFile = "data:application/octet-stream;base64," + Base64.encodeToString(fontData2, Base64.NO_WRAP);
                }

                // Every declared face is marked normal weight and style, whatever the span used.
                htmlContent += "   @font-face {\n" +
                        "       font-family: '" + typefaceFamily + "';\n" +
                        "       src: url(" + linkForFontFile + ");\n" +
                        "       font-weight: normal;\n" +
                        "       font-style: normal;\n" +
                        "   }\n";
            } else {
                // A missing FontItem is expected for the default family and is skipped silently.
                // Any other name is reported as a non-fatal error, and no rule is emitted for it.
                if (!FontListHelper.DEFAULT_FONT_FAMILY.equals(fontData.name)) {
                    A.sendNonFatalException(new Error("FontInfo=null for typefaceSpan.getFamily()=fontData.name=" + fontData.name));
                }
            }
        }

        // Gives every div a height of at least one line, so a div with no content does not
        // collapse to zero height.
        String fontMinHeightRemedy = "   div{min-height:1em;}\n";

        htmlContent += fontMinHeightRemedy + "</style>\n";

        // The benchmark times only the body generation, not the style block.
        D.startBenchmark("toXhtml");
        String bodyXhtml = getBodyHtml(context, editable, linkFontFiles);
        D.endBenchmark("toXhtml");
        htmlContent += "<body>" + bodyXhtml + "</body>\n";

        htmlContent += "</html>";


        return htmlContent;
    }

    public static String getBodyHtml(Context context, Editable editable, boolean linkFontFiles) {
        WriterSpannedToHtml_SpannedXhtmlGenerator writer = new WriterSpannedToHtml_SpannedXhtmlGenerator(context, linkFontFiles);
        return writer.toXhtml(editable);
    }

}
