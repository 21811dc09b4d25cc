/*
 * Turns a PDF, given as bytes or as a file, into a styled Spanned with one centered gray header
 * line and one full-page image span per page. Each page is opened through PdfRenderer, drawn onto
 * a white ARGB bitmap at twice its PDF point size, and wrapped in a TEImageSpan that also carries
 * the page as PNG data. The byte-array entry writes a temporary file in the cache directory and
 * runs the page loop inline. The file entry delegates to renderPages, which calls appendPageHeader
 * and then renderPageAsImageSpan for each page. Exceptions are logged and appended as bracketed
 * error text instead of being thrown.
 */
package com.solvelin.texteditor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.helpers.OnFileLoadingListener;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.zalvotec.debug.D;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <b>NOT USED ANYMORE. </b>
 * <p>
 * Read-only PDF reader.
 * <p>
 * Renders each PDF page as a {@link TEImageSpan} using {@link PdfRenderer}.
 * Page headers are styled with alignment, size and color.
 */
public class ReadOnlyImagePdfReader_NOT_USED {

    /**
     * Mutable switch that only gates the D.w log lines for page count and per-page sizes; it does
     * not change output.
     */
    public static boolean DEBUG_PDF_READ = false;

    /** 1 PDF point = 1/72 inch. 144 DPI = 2x for crisp rendering. */
    private static final int RENDER_DPI = 144;
    /**
     * Evaluates to 2.0, so a 612 x 792 point page becomes a 1224 x 1584 pixel bitmap.
     */
    private static final float DPI_SCALE = RENDER_DPI / 72f;


    /**
     * Returns an empty builder for null or empty input, never null; on failure it returns whatever
     * pages were built, followed by the error text.
     */
    public static Spanned getSpanned(Context c, TabbedBaseApplicationTab v, byte[] data, OnFileLoadingListener loadingListener) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (data == null || data.length == 0) {
            return ssb;
        }

        // PdfRenderer needs a ParcelFileDescriptor — write bytes to a temp file
        File tempFile = null;
        PdfRenderer renderer = null;
        try {
            // Created in the app cache directory; if this throws, tempFile stays null and the
            // finally block skips deletion.
            tempFile = File.createTempFile("pdf_reader_", ".pdf", c.getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(data);
            }

            // Once PdfRenderer is constructed it owns this descriptor and closes it on close, so
            // the descriptor is closed by hand only when construction fails.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                renderer = new PdfRenderer(pfd);
            } catch (IOException | RuntimeException e) {
                pfd.close();
                throw e;
            }
            int pageCount = renderer.getPageCount();
            if (DEBUG_PDF_READ) {
                D.w("pageCount=" + pageCount);
            }

            for (int i = 0; i < pageCount; i++) {
                if (loadingListener != null) {
                    // Reports progress before each page: with 4 pages this gives 0, 25, 50, 75,
                    // and the final 100 comes after the loop.
                    loadingListener.onFileLoading((int) Math.round((double) i / pageCount * 100));
                }

                // A newline separates each page block from the previous image; the first page gets
                // none.
                if (i > 0) {
                    ssb.append("\n");
                }

                // Page header
                int headerStart = ssb.length();
                ssb.append("\u2014 Page " + (i + 1) + " of " + pageCount + " \u2014");
                int headerEnd = ssb.length();
                // SPAN_EXCLUSIVE_INCLUSIVE lets the newline appended right after the header fall
                // inside these spans, so the alignment paragraph ends on a line break.
                ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), headerStart, headerEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ssb.setSpan(new RelativeSizeSpan(0.75f), headerStart, headerEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.GRAY), headerStart, headerEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ssb.append("\n");

                // Render page as TEImageSpan
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int pointWidth = page.getWidth();
                    int pointHeight = page.getHeight();
                    // Rounding of points times DPI_SCALE; a very large page makes a large bitmap,
                    // since ARGB_8888 uses 4 bytes per pixel (1224 x 1584 is about 7.7 MB).
                    int bitmapWidth = Math.round(pointWidth * DPI_SCALE);
                    int bitmapHeight = Math.round(pointHeight * DPI_SCALE);

                    if (DEBUG_PDF_READ) D.w("page " + i + ": pts=" + pointWidth + "x" + pointHeight + " -> bitmap=" + bitmapWidth + "x" + bitmapHeight);

                    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    // PdfRenderer draws only page content, so without a white fill the unpainted
                    // areas would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    int spanStart = ssb.length();
                    // The single object character is the text the image span replaces; spanStart
                    // and spanEnd bracket exactly that character.
                    ssb.append(TEImageSpan.SPANNED_OBJ_CHAR);
                    int spanEnd = ssb.length();
                    Drawable d = new BitmapDrawable(TEApplication.getApp().getResources(), bitmap);
                    d.setBounds(0, 0, bitmapWidth, bitmapHeight);
                    // The same bitmap is compressed to PNG here, so each page is held both as
                    // pixels in the drawable and as encoded bytes.
                    String src = TEImageSpan.getSrcData(bitmapToBytes(bitmap));
                    TEImageSpan is = new TEImageSpan(d, src);
                    ssb.setSpan(is, spanStart, spanEnd, TEImageSpan.SPAN_FLAGS);
                } finally {
                    page.close();
                }
            }

            if (loadingListener != null) {
                loadingListener.onFileLoading(100);
            }
        } catch (IOException e) {
            // An IOException from writing, opening or parsing the PDF ends the loop; pages already
            // appended stay in the result.
            D.w("Failed to parse PDF: " + e.getMessage());
            ssb.append("[Error reading PDF: " + e.getMessage() + "]");
        } catch (Exception e) {
            D.w("Unexpected error parsing PDF: " + e.getMessage());
            ssb.append("[Error reading PDF: " + e.getMessage() + "]");
        } finally {
            // Closing the renderer also releases the descriptor it owns; close errors are
            // swallowed so deletion of the temporary file still runs.
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Exception ignored) {}
            }
            if (tempFile != null) {
                // The delete result is ignored, so a failed delete leaves the file in the cache
                // directory.
                tempFile.delete();
            }
        }

        return ssb;
    }



    /**
     * Reads the file in place, so no temporary copy is made; a missing or zero-length file yields
     * an empty result.
     */
    public static Spanned getSpanned(Context c, TabbedBaseApplicationTab v, File file, OnFileLoadingListener loadingListener) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (file == null || !file.exists() || file.length() == 0) {
            return ssb;
        }

        PdfRenderer renderer = null;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                renderer = new PdfRenderer(pfd);
            } catch (IOException | RuntimeException e) {
                pfd.close();
                throw e;
            }
            int pageCount = renderer.getPageCount();
            if (DEBUG_PDF_READ) {
                D.w("pageCount=" + pageCount);
            }

            // Does the same per-page work as the byte-array overload, split into helpers.
            renderPages(renderer, pageCount, ssb, loadingListener);
        } catch (IOException e) {
            D.w("Failed to parse PDF: " + e.getMessage());
            ssb.append("[Error reading PDF: " + e.getMessage() + "]");
        } catch (Exception e) {
            D.w("Unexpected error parsing PDF: " + e.getMessage());
            ssb.append("[Error reading PDF: " + e.getMessage() + "]");
        } finally {
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Exception ignored) {}
            }
        }

        return ssb;
    }



    /**
     * Each page is opened and closed before the next one is opened, because PdfRenderer allows one
     * open page at a time; page.close runs even when rendering throws.
     */
    private static void renderPages(PdfRenderer renderer, int pageCount, SpannableStringBuilder ssb, OnFileLoadingListener loadingListener) {
        for (int i = 0; i < pageCount; i++) {
            if (loadingListener != null) {
                loadingListener.onFileLoading((int) Math.round((double) i / pageCount * 100));
            }

            if (i > 0) {
                ssb.append("\n");
            }

            appendPageHeader(ssb, i, pageCount);
            ssb.append("\n");

            PdfRenderer.Page page = renderer.openPage(i);
            try {
                renderPageAsImageSpan(page, i, ssb);
            } finally {
                page.close();
            }
        }

        // With a page count of zero the loop is skipped and only this 100 is reported.
        if (loadingListener != null) {
            loadingListener.onFileLoading(100);
        }
    }



    /**
     * Header text is one based, so index 0 of 3 reads "— Page 1 of 3 —".
     */
    private static void appendPageHeader(SpannableStringBuilder ssb, int pageIndex, int pageCount) {
        int headerStart = ssb.length();
        ssb.append("\u2014 Page " + (pageIndex + 1) + " of " + pageCount + " \u2014");
        int headerEnd = ssb.length();
        // Relative size 0.75 shrinks the header to three quarters of the surrounding text size.
        ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), headerStart, headerEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(0.75f), headerStart, headerEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.GRAY), headerStart, headerEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }



    /**
     * Appends one object character carrying a TEImageSpan whose drawable shows the rendered page.
     */
    private static void renderPageAsImageSpan(PdfRenderer.Page page, int pageIndex, SpannableStringBuilder ssb) {
        int pointWidth = page.getWidth();
        int pointHeight = page.getHeight();
        // DPI_SCALE converts PDF points at 72 per inch to pixels at 144 per inch.
        int bitmapWidth = Math.round(pointWidth * DPI_SCALE);
        int bitmapHeight = Math.round(pointHeight * DPI_SCALE);

        if (DEBUG_PDF_READ) {
            D.w("page " + pageIndex + ": pts=" + pointWidth + "x" + pointHeight + " -> bitmap=" + bitmapWidth + "x" + bitmapHeight);
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // Null clip and transform render the whole page scaled to fill the bitmap.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        int spanStart = ssb.length();
        ssb.append(TEImageSpan.SPANNED_OBJ_CHAR);
        int spanEnd = ssb.length();
        Drawable d = new BitmapDrawable(TEApplication.getApp().getResources(), bitmap);
        // Bounds are set to the full bitmap size in pixels; any scaling to the view is left to the
        // span.
        d.setBounds(0, 0, bitmapWidth, bitmapHeight);
        String src = TEImageSpan.getSrcData(bitmapToBytes(bitmap));
        TEImageSpan is = new TEImageSpan(d, src);
        ssb.setSpan(is, spanStart, spanEnd, TEImageSpan.SPAN_FLAGS);
    }



    /**
     * Encodes the bitmap as PNG into memory and returns the bytes.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
