/*
 * Turns an HTML document string into an Android Spanned. Only the content between the body tags is
 * parsed, by ReaderHtmlToSpanned_SpannableStringGenerator.fromXhtml. When isEfmFormat is set,
 * base64 @font-face fonts embedded in the document are first registered with the tab through
 * FontListHelper. After parsing, the resulting Spanned and the tab's documentFonts are passed to
 * TEApplicationTab.addMissingTypefacesFromDocumentFonts. Parse failures are reported, shown to the
 * user and rethrown as XhtmlReadError, while IOException is wrapped in RuntimeException.
 */
package com.solvelin.texteditor.file;

import android.content.Context;
import android.text.Spanned;
import android.util.Base64;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.ReaderHtmlToSpanned_SpannableStringGenerator;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HtmlReader {


    /**
     * Passes a null tab together with isEfmFormat false. That flag skips both tab-dependent font
     * steps, so the null tab is never dereferenced.
     */
    public static Spanned getSpanned(Context context, String htmlContent) {


        return getSpanned(null, false, context, htmlContent);
    }

    /**
     * Uses addSpanStyles true by default.
     */
    public static Spanned getSpanned(final TabbedBaseApplicationTab tab, boolean isEfmFormat, Context context, String htmlContent) {
        return getSpanned(tab, isEfmFormat, context, htmlContent, true);
    }

    public static Spanned getSpanned(final TabbedBaseApplicationTab tab, boolean isEfmFormat, Context context, String htmlContent, boolean addSpanStyles) {


        // When isEfmFormat is true, tab must be non-null because both font steps use it.
        if (isEfmFormat) {
            addDocFontData(tab, context, htmlContent);
        }
        // (?s) lets .* cross newlines, and the lazy groups stop at the first <body...> and the
        // first </body>. For example, "<html><body class=x>Hi</body></html>" becomes "Hi". Input
        // without a body element does not match and is parsed unchanged.
        Spanned spanned = getBodySpanned(context, htmlContent.replaceAll("(?s)^.*?<body[^>]*>(.*?)<\\/body>.*$", "$1"), addSpanStyles);

        // Runs after parsing because it operates on the Spanned that was produced.
        if (isEfmFormat) {
            TEApplicationTab.addMissingTypefacesFromDocumentFonts(spanned, tab.documentFonts);
        }


        return spanned;
    }

    private static void addDocFontData(TabbedBaseApplicationTab tab, Context context, String htmlContent) {

        Map<String, Object> docFonts = new HashMap<>();
        // Each match must fall within one @font-face block, since [^}] cannot cross a closing
        // brace. Group 1 is the quoted family name and group 2 is the run of base64 characters
        // after "base64,".
        Pattern pattern = Pattern.compile("@font-face\\s*\\{[^}]*?font-family:\\s*['\"]([^'\"]+)['\"][^}]*?base64,\\s*([A-Za-z0-9+/=]+)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(htmlContent);
        while (matcher.find()) {
            String typefaceFamily = matcher.group(1).trim();
            // Android's Base64.decode throws IllegalArgumentException on malformed input, and this
            // loop does not catch it.
            Object docFont = FontListHelper.addDocumentFontFromBytes(context, tab, typefaceFamily, Base64.decode(matcher.group(2).trim(), Base64.DEFAULT));
            docFonts.put(typefaceFamily, docFont);
        }
    }


    public static Spanned getBodySpanned(Context context, String htmlContent, boolean addSpanStyles) {

        Spanned spanned;

        try {
            spanned = new ReaderHtmlToSpanned_SpannableStringGenerator(context, addSpanStyles).fromXhtml(htmlContent);
        } catch (ParserConfigurationException | SAXException |
                 ReaderHtmlToSpanned_SpannableStringGenerator.ParseError e) {
            // The root cause supplies both the user-visible message and the cause of the reported
            // and rethrown errors.
            final Throwable rootCause = AH.getRootError(e);
            // The report includes the content only as returned by AH.shrink with a limit of 100,
            // not the full document.
            final String errMessage = "parsing fail htmlContent=" + AH.shrink(htmlContent, 100);
            A.sendNonFatalException(new Error(errMessage, rootCause));
            D.e("ERR: " + errMessage);
            e.printStackTrace();

            // The message is shown through the application object before rethrowing, so the user
            // sees it even if a caller handles the error quietly.
            AH.showMessage(TabbedBaseApplication.getApp(), rootCause.getMessage());

            D.e("throwing XhtmlReadError");

            // XhtmlReadError extends Error, so callers catching only Exception will not intercept
            // it.
            throw new XhtmlReadError(rootCause.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return spanned;
    }


    public static class XhtmlReadError extends Error {

        public XhtmlReadError(String errMessage, Throwable cause) {
            super(errMessage, cause);
        }
    }
}
