package com.solvelin.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.file.SaveFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Opening and saving documents in the five formats, from the start page as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFilesJobsTest {

	private static File file(String name, byte[] bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(bytes);
		}
		return f;
	}

	private static TEApplicationTab open(File f) {
		return new EditorWindow(f).tab;
	}

	private static boolean isBold(Spanned s, int at) {
		for (StyleSpan span : s.getSpans(at, at + 1, StyleSpan.class))
			if (span.getStyle() == Typeface.BOLD)
				return true;
		return false;
	}

	@Test
	public void openTxtDetectsCharset() throws Exception {
		TEApplicationTab tab = open(file("a.txt", "caf\u00e9 na\u00efve \u00fcber \u00e0 la gr\u00e8ve".getBytes(Charset.forName("windows-1252"))));
		assertEquals("caf\u00e9 na\u00efve \u00fcber \u00e0 la gr\u00e8ve", tab.editor.getText().toString());
	}

	@Test
	public void openHtmlRtfRtdAndNativeHtmlWithStyles() throws Exception {
		String body = "<div><b>Bold</b> text</div><div align=\"center\">centre</div>";
		TEApplicationTab html = open(file("a.html", ("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
		assertEquals("Bold text\ncentre", html.editor.getText().toString());
		assertTrue(isBold(html.editor.getText(), 0));

		TEApplicationTab rtf = open(file("a.rtf", "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 sans-serif;}}{\\b Bold} text\\par centre}".getBytes("UTF-8")));
		assertEquals("Bold text\ncentre", rtf.editor.getText().toString());
		assertTrue(isBold(rtf.editor.getText(), 0));

		File rtd = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.rtd");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rtd))) {
			zip.putNextEntry(new ZipEntry(TEApplicationTab.SAVE_FORMAT_RTD_DOC));
			zip.write(("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
		}
		TEApplicationTab doc = open(rtd);
		assertEquals("Bold text\ncentre", doc.editor.getText().toString());
		assertTrue(isBold(doc.editor.getText(), 0));

		TEApplicationTab xhtml = open(file("a.xhtml", "<p><b>Bold</b> text</p>".getBytes("UTF-8")));
		assertTrue(xhtml.editor.getText().toString().startsWith("Bold text"));
		assertTrue(isBold(xhtml.editor.getText(), 0));
	}

	@Test
	public void saveInEachFormatAndReopen() throws Exception {
		TEApplicationTab tab = open(file("start.html", "<html><body><div><b>Bold</b> text</div><div>second</div></body></html>".getBytes("UTF-8")));
		for (SaveFormat format : SaveFormat.values()) {
			File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), format.getName() + "." + format.getDefaultExtension());
			tab.setUri(EditorWindow.contentUri(saved));
			tab.save(format, null);
			EditorWindow.idle();
			// a copy, as the saved file itself is still open in its window; an .html file is read as XHTML
			// first, so native HTML is reopened under its own other extension
			String copy = format == SaveFormat.HTML_NATIVE ? "copy.xhtml" : "copy-" + saved.getName();
			TEApplicationTab reopened = open(file(copy, java.nio.file.Files.readAllBytes(saved.toPath())));
			assertEquals(format.toString(), "Bold text\nsecond", reopened.editor.getText().toString().replaceAll("\n+$", ""));
			assertEquals(format.toString(), format != SaveFormat.TXT, isBold(reopened.editor.getText(), 0));
		}
	}
}
