/*
 * Opens and saves documents the way the app's screens do, with the EditorWindow helper handling
 * windows and idling. Test files are written to the cache directory, either raw or as an rtd zip.
 * A file is either opened directly through EditorWindow or handed to the start page, and the
 * editor window that page starts is then built from the recorded intent. System pickers and the
 * create-document screen are answered through Robolectric's recorded startActivityForResult calls.
 * Checks read the editor's text and spans or the saved file's bytes.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorWindow.idle;
import static com.solvelin.texteditor.EditorWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.spans.TEImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Opening and saving documents in the five formats, and the start page's file jobs, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFilesJobsTest {

	/**
	 * Two paragraphs, the first starting in bold and the second centred; every format must read
	 * this back as "Bold text\ncentre".
	 */
	private static final String BODY = "<div><b>Bold</b> text</div><div align=\"center\">centre</div>";

	/**
	 * Writes the bytes into the cache directory, replacing any earlier file of that name.
	 */
	private static File file(String name, byte[] bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(bytes);
		}
		return f;
	}

	/**
	 * An rtd is a zip whose document entry holds the HTML; an image goes in as image_0.png, the
	 * name the HTML refers to.
	 */
	private static File rtd(String name, String html, byte[] png) throws Exception {
		File rtd = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rtd))) {
			zip.putNextEntry(new ZipEntry(TEApplicationTab.SAVE_FORMAT_RTD_DOC));
			zip.write(("<html><body>" + html + "</body></html>").getBytes("UTF-8"));
			if (png != null) {
				zip.putNextEntry(new ZipEntry("image_0.png"));
				zip.write(png);
			}
		}
		return rtd;
	}

	private static TEApplicationTab open(File f) {
		return new EditorWindow(f).tab;
	}

	/**
	 * True when any bold StyleSpan covers the character at this index.
	 */
	private static boolean isBold(Spanned s, int at) {
		for (StyleSpan span : s.getSpans(at, at + 1, StyleSpan.class))
			if (span.getStyle() == Typeface.BOLD)
				return true;
		return false;
	}

	/** A VIEW intent for the file, as a file manager hands it on */
	private static Intent view(File f) {
		// Uses the content URI that EditorWindow gives for the file, not a file path.
		return new Intent(Intent.ACTION_VIEW, EditorWindow.contentUri(f));
	}

	private static DEMainActivity startPage(Intent intent) {
		// The started-activity record is cleared so startedWindow sees only the windows this start
		// page starts.
		EditorWindow.giveDeviceMemory();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		DEMainActivity main = Robolectric.buildActivity(DEMainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** The editor window the program started last */
	private static TEApplicationTab startedWindow() {
		// Takes the next recorded start, so it must follow the action that starts a window; the
		// tab can still be null after setup, hence the wait.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		DEEditorActivity activity = Robolectric.buildActivity(DEEditorActivity.class, intent).setup().get();
		waitFor(() -> activity.tab != null);
		return (TEApplicationTab) activity.tab;
	}

	private static void waitForText(TEApplicationTab tab, String text) {
		// startsWith is used because some readers leave newlines after the text.
		waitFor(() -> tab.editor != null && tab.editor.getText().toString().startsWith(text));
	}

	/** Answers the document picker the activity started, with the file */
	private static void pick(Activity activity, File f) {
		// The activity's pending startActivityForResult is answered with RESULT_OK and the file's
		// URI, as the system picker would answer it.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(EditorWindow.contentUri(f)));
		idle();
	}

	/** The latest alert dialog, or null while the latest dialog is another (e.g. the loading one) */
	private static AlertDialog dialog() {
		// Also null when no dialog has been shown yet.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog d ? d : null;
	}

	private static String dialogMessage() {
		return String.valueOf(((TextView) dialog().findViewById(android.R.id.message)).getText());
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Selects the item in the list dialog shown last and confirms it */
	private static void choose(Object item) {
		// The item is found by equals, e.g. a SaveFormat value, and clicked before confirming; if
		// it is absent, the dialog is confirmed as it stands.
		ListView list = dialog().findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(item))
				list.performItemClick(null, i, i);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * The bytes are windows-1252 and no charset is set, so the reader must detect it itself.
	 */
	@Test
	public void openTxtDetectsCharset() throws Exception {
		TEApplicationTab tab = open(file("a.txt", "caf\u00e9 na\u00efve \u00fcber \u00e0 la gr\u00e8ve".getBytes(Charset.forName("windows-1252"))));
		assertEquals("caf\u00e9 na\u00efve \u00fcber \u00e0 la gr\u00e8ve", tab.editor.getText().toString());
	}

	@Test
	public void openTxtInTheCharsetChosenInSettings() throws Exception {
		// With a charset set in the settings, the file is read in that charset even when another
		// would fit the bytes: the expected text is the same bytes decoded as ISO-8859-7.
		AH.setSetting(RuntimeEnvironment.getApplication(), TEPreferenceActivity.KEY_default_charset, "ISO-8859-7");
		byte[] bytes = "caf\u00e9 na\u00efve".getBytes(Charset.forName("windows-1252"));
		TEApplicationTab tab = open(file("greek.txt", bytes));
		assertEquals(new String(bytes, "ISO-8859-7"), tab.editor.getText().toString());
	}

	@Test
	public void openHtmlRtfRtdAndNativeHtmlWithStyles() throws Exception {
		TEApplicationTab html = open(file("a.html", ("<html><body>" + BODY + "</body></html>").getBytes("UTF-8")));
		assertEquals("Bold text\ncentre", html.editor.getText().toString());
		assertTrue(isBold(html.editor.getText(), 0));

		TEApplicationTab rtf = open(file("a.rtf", "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 sans-serif;}}{\\b Bold} text\\par centre}".getBytes("UTF-8")));
		assertEquals("Bold text\ncentre", rtf.editor.getText().toString());
		assertTrue(isBold(rtf.editor.getText(), 0));

		TEApplicationTab doc = open(rtd("a.rtd", BODY, null));
		assertEquals("Bold text\ncentre", doc.editor.getText().toString());
		assertTrue(isBold(doc.editor.getText(), 0));

		// Native HTML is opened through the xhtml extension; only the start is checked because
		// trailing newlines may follow.
		TEApplicationTab xhtml = open(file("a.xhtml", "<p><b>Bold</b> text</p>".getBytes("UTF-8")));
		assertTrue(xhtml.editor.getText().toString().startsWith("Bold text"));
		assertTrue(isBold(xhtml.editor.getText(), 0));
	}

	@Test
	public void openAsChosenFormatFromTheStartPage() throws Exception {
		// Opening as TXT must keep the HTML markup as plain text.
		DEMainActivity main = startPage(null);
		main.menu2.performIdentifierAction(R.id.actionOpenAs, 0);
		idle();
		choose(SaveFormat.TXT);
		pick(main, file("page.html", "<b>Bold</b>".getBytes("UTF-8")));
		TEApplicationTab tab = startedWindow();
		waitForText(tab, "<b>Bold</b>");
	}

	@Test
	public void newDocumentInTheDefaultAndInAChosenFormat() {
		EditorWindow w = new EditorWindow();
		// A new window uses the default extension of NEW_FILE_FORMAT; choosing RTF from the menu
		// starts another window in that format.
		assertEquals(TEApplication.NEW_FILE_FORMAT.getDefaultExtension(), w.tab.getNameExtension());

		w.main.menu2.performIdentifierAction(R.id.chooseFormat, 0);
		idle();
		choose(SaveFormat.RTF);
		TEApplicationTab tab = startedWindow();
		assertEquals("rtf", tab.getNameExtension());
		assertEquals(SaveFormat.RTF, tab.getSaveFormatOrDefault());
	}

	@Test
	public void templateOpensInANewDocument() throws Exception {
		DEMainActivity main = startPage(null);
		main.menu2.performIdentifierAction(R.id.chooseTemplate, 0);
		idle();
		click(AlertDialog.BUTTON_POSITIVE); // the first template, Letter
		TEApplicationTab tab = startedWindow();
		String html = new String(main.getAssets().open("samples/Letter.html").readAllBytes(), "UTF-8");
		// The first ten characters of the template's body text, with tags removed, must show up in
		// the new window.
		String firstWords = html.replaceAll("(?s).*<body[^>]*>", "").replaceAll("<[^>]+>", "").trim().substring(0, 10);
		waitForText(tab, firstWords);
		// A template opens as an unsaved new document rather than as the asset file.
		assertTrue(tab.isUnsavedNewFile());
	}

	@Test
	public void recoverDocumentOpensThePickedFile() throws Exception {
		DEMainActivity main = startPage(null);
		main.menu2.performIdentifierAction(R.id.actionRecoverFile, 0);
		idle();
		assertTrue(dialogMessage().contains("You can recover your document only if you have saved it"));
		click(AlertDialog.BUTTON_NEGATIVE); // "1. Open"
		pick(main, file("lost.txt", "saved words".getBytes("UTF-8")));
		waitForText(startedWindow(), "saved words");
	}

	@Test
	public void invalidHtmlOffersNativeHtmlAndBrokenRtdOffersTxt() throws Exception {
		// Unclosed HTML is rejected with an offer to read it as native HTML, which keeps the line
		// break.
		startPage(view(file("b.html", "<p>Hello<br>world".getBytes("UTF-8"))));
		TEApplicationTab html = startedWindow();
		waitFor(() -> dialog() != null && dialog().isShowing() && "Invalid HTML file".equals(dialogMessage()));
		click(AlertDialog.BUTTON_POSITIVE); // "Try to open as native HTML format"
		waitForText(html, "Hello\nworld");

		// Text that is not a zip is an invalid rtd, and the offer reads it as TXT.
		startPage(view(file("b.rtd", "plain words".getBytes("UTF-8"))));
		TEApplicationTab rtd = startedWindow();
		waitFor(() -> dialog() != null && dialog().isShowing() && "Invalid RTD file".equals(dialogMessage()));
		click(AlertDialog.BUTTON_POSITIVE); // "Try to open as TXT (plain text) format"
		waitForText(rtd, "plain words");

		// A valid rtd with twenty bytes flipped must also be rejected; only the dialog is awaited
		// here.
		byte[] damaged = Files.readAllBytes(rtd("good.rtd", BODY + BODY + BODY, null).toPath());
		for (int i = 50; i < 70; i++)
			damaged[i] ^= 0x55; // the document's compressed data
		startPage(view(file("damaged.rtd", damaged)));
		startedWindow();
		waitFor(() -> dialog() != null && dialog().isShowing() && "Invalid RTD file".equals(dialogMessage()));
	}

	/**
	 * The image bytes stored as image_0.png in the rtd that the save test builds.
	 */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/** Save as: the Save dialog's format, charset and name, then the system's create-document screen answered with a file */
	private static File saveAs(EditorWindow w, int formatButton, String charset, String name) {
		w.menu(R.id.actionNewSave);
		AlertDialog d = dialog();
		d.findViewById(formatButton).performClick();
		((TextView) d.findViewById(R.id.fileNameEditText)).setText(name);
		// The spinner index comes from the charset list's entry values; indexOf gives -1 for a
		// charset not in that list.
		if (charset != null)
			((android.widget.Spinner) d.findViewById(R.id.charsetSpinner)).setSelection(java.util.Arrays.asList(com.solvelin.texteditor.helpers.CHR.getAvailableCharsets().entryValues).indexOf(charset));
		click(AlertDialog.BUTTON_POSITIVE); // "Save to…"
		// The name in the create-document request is the typed name plus the format's extension;
		// the file is created under that name in the cache directory and its URI is returned.
		Intent request = shadowOf(w.activity).getNextStartedActivityForResult().intent;
		File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), request.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(w.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(EditorWindow.contentUri(saved)));
		// Saving finishes later, so the test waits until the file has content.
		waitFor(() -> saved.length() > 0);
		return saved;
	}

	@Test
	public void saveAsThroughTheSaveDialogInEachFormatAndReopen() throws Exception {
		EditorWindow w = new EditorWindow(rtd("doc.rtd", "<div><b>Bold</b> <a href=\"https://example.com/\">link</a></div>"
				+ "<div><img src=\"image_0.png\" width=\"8\" height=\"8\" /></div><div align=\"center\">centre</div>", PNG));
		String text = w.editor.getText().toString();
		assertEquals("Bold link\n\uFFFC\ncentre", text.replaceAll("\n+$", ""));
		// The two arrays line up: each format's radio button, and the extension its saved file
		// must get.
		int[] buttons = {R.id.htmlRadioButton, R.id.rtdRadioButton, R.id.rtfRadioButton, R.id.htmlNativeRadioButton, R.id.txtRadioButton};
		String[] extensions = {"html", "rtd", "rtf", "html", "txt"};
		for (int i = 0; i < buttons.length; i++) {
			// Only TXT takes a charset, UTF-16, and it is checked by decoding the bytes in that
			// charset; the loop ends there.
			File saved = saveAs(w, buttons[i], i == 4 ? "UTF-16" : null, "saved" + i);
			assertEquals("saved" + i + "." + extensions[i], saved.getName());
			if (i == 4) { // TXT: the text in the chosen charset
				assertEquals(text, new String(Files.readAllBytes(saved.toPath()), "UTF-16"));
				break;
			}
			// a copy, as the saved file is open in this window; native HTML is reopened under its other extension
			Spanned r = open(file("copy" + i + "." + (i == 3 ? "xhtml" : extensions[i]), Files.readAllBytes(saved.toPath()))).editor.getText();
			String format = saved.getName(), reopened = r.toString();
			// native HTML reads paragraphs with blank lines between them (Html.fromHtml)
			assertEquals(format, "Bold link\n\uFFFC\ncentre", reopened.replaceAll("\n+", "\n").replaceAll("\n$", ""));
			assertTrue(format, isBold(r, 0));
			// Index 5 is the first letter of "link", after "Bold ".
			assertEquals(format, "https://example.com/", r.getSpans(5, 6, URLSpan.class)[0].getURL());
			int centre = reopened.indexOf("centre"), image = reopened.indexOf('\uFFFC');
			assertEquals(format, Layout.Alignment.ALIGN_CENTER, r.getSpans(centre, centre + 1, AlignmentSpan.class)[0].getAlignment());
			// The image must come back as exactly one TEImageSpan on its placeholder.
			assertEquals(format, 1, r.getSpans(image, image + 1, TEImageSpan.class).length);
		}
	}

	/**
	 * Saving bold text over a .txt must warn that the styling will be lost, then write only the
	 * plain text "words more", ten bytes.
	 */
	@Test
	public void saveStyledTextAsTxtWarnsOfLosingTheStyling() throws Exception {
		File f = file("plain.txt", "words".getBytes("UTF-8"));
		EditorWindow w = new EditorWindow(f);
		w.editor.getText().append(" more");
		w.editor.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		idle();
		w.menu(R.id.actionSaveOver);
		assertTrue(dialogMessage().startsWith("Save the document in text-only format"));
		click(AlertDialog.BUTTON_POSITIVE); // "Save changes"
		waitFor(() -> f.length() == "words more".length());
		assertEquals("words more", new String(Files.readAllBytes(f.toPath()), "UTF-8"));

		// a save over reports its result once
		java.util.List<Boolean> reports = new java.util.ArrayList<>();
		// A second save over, confirmed the same way, must call the listener exactly once, with
		// true.
		w.activity.saveOver(false, new LIS.OnFinishedSerializableListener() {
			@Override public void onFinished(BaseActivity a, boolean saved) {
				reports.add(saved);
			}
		});
		click(AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals(java.util.List.of(true), reports);
	}

	@Test
	public void revertReopensTheLastSave() throws Exception {
		// Reverting after an unsaved edit must start a new window holding the text last saved.
		EditorWindow w = new EditorWindow(file("r.txt", "first".getBytes("UTF-8")));
		w.editor.getText().append(" second");
		idle();
		w.menu(R.id.actionRevert);
		click(AlertDialog.BUTTON_POSITIVE); // "Reopen to undo changes"
		TEApplicationTab tab = startedWindow();
		waitForText(tab, "first");
		assertEquals("first", tab.editor.getText().toString());
	}
}
