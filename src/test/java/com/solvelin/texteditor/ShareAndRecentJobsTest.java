/*
 * Drives the editor through EditorWindow and the start page DEMainActivity under Robolectric, then
 * checks what left the app: the intent inside the last chooser, the clipboard's primary clip,
 * dialog texts, files in the cache dir, and print jobs recorded by a shadow. Helpers register
 * receiving apps in the shadow package manager, write files to the cache dir and reach them
 * through EditorWindow.contentUri, and walk view trees to collect texts or find the recent list's
 * MenuGridView. Recent-list tests first open a file so it lands on the list, then click its first
 * item's popup menu and answer the dialogs that follow. The two rename tests differ in where the
 * Uri comes from: the app's own provider, or a documents provider the test registers.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorWindow.idle;
import static com.solvelin.texteditor.EditorWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.components.menulistview.MenuGridView;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Share, clipboard, browser, print, paste and image jobs of the editor, and the start page's recent list. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndRecentJobsTest {

	/** The file provider caches its roots per process: drops those of an earlier test's app dirs */
	@Before
	public void dropFileProviderRoots() {
		// The returned Uri is thrown away; only the call's effect matters. Running it before every
		// test means later contentUri calls serve this test's cache dir.
		EditorWindow.contentUri(new File(RuntimeEnvironment.getApplication().getCacheDir(), "any"));
	}

	/** Puts an app on the device that takes the action for the given mime types (none: https links, a browser) */
	private static void installApp(String action, String... mimeTypes) throws Exception {
		// The package name comes from the action's hash. Two calls with the same action share one
		// component and add a second filter to it, while different actions get different packages.
		ComponentName app = new ComponentName("com.example." + action.hashCode(), "Receiver");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// With no mime types, the filter matches browsable https links, as a browser declares
		// them. With types, it matches data of those types instead, and no scheme is added.
		if(mimeTypes.length == 0) {
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			filter.addDataScheme("https");
		}
		// All types go into one filter, so this one app takes any of them.
		for(String type : mimeTypes)
			filter.addDataType(type);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** The intent inside the chooser started last */
	private static Intent chosen(EditorWindow w) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
		// start that followed the previous check. A chooser is unwrapped to the intent it offers;
		// a direct start is returned as it is.
		Intent started = shadowOf(w.activity).getNextStartedActivity();
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	/** All the text the latest dialog shows */
	private static String dialogText() {
		// Only the most recent dialog is read, so the dialog under test must be the last one
		// shown.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String texts(View v) {
		// Depth-first walk: a TextView's text comes first, then each child's in order, and every
		// text ends with a newline. A view that is neither a TextView nor a ViewGroup adds an
		// empty string.
		String text = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			text += texts(((ViewGroup) v).getChildAt(i));
		return text;
	}

	private static String read(Uri uri) throws Exception {
		// Reads the whole stream through the app's content resolver and decodes it as UTF-8.
		return new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
	}

	@Test
	public void sharePlainFormattedAndFile() throws Exception {
		// One app takes both plain and HTML sends, so each share menu item has a receiver.
		installApp(Intent.ACTION_SEND, "text/plain", "text/html");
		EditorWindow w = new EditorWindow();
		w.type("Hi there");

		w.menu(R.id.actionSharePlainText);
		// Plain share must put the typed text, unchanged, in EXTRA_TEXT.
		assertEquals("Hi there", chosen(w).getStringExtra(Intent.EXTRA_TEXT));

		w.menu(R.id.actionShareFormattedText);
		// Formatted share carries HTML markup, so only containment of the text is checked.
		assertTrue(chosen(w).getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Hi there"));

		w.menu(R.id.actionShareFile);
		// File share hands over a stream Uri. Reading it back through the resolver shows the saved
		// document holds the text.
		assertTrue(read(chosen(w).getParcelableExtra(Intent.EXTRA_STREAM)).contains("Hi there"));
	}

	/** Another app shares plain or HTML text in (the share sheet starts the start page): each opens as a new document */
	@Test
	public void shareTextIn() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Note");
		// putExtra changes the intent in place and returns it, so this intent carries the subject
		// and the text. The subject is expected as the action bar title.
		EditorWindow plain = new EditorWindow(send.putExtra(Intent.EXTRA_TEXT, "Hi there"));
		assertEquals("Hi there", plain.editor.getText().toString());
		assertEquals("Note", plain.activity.getActionbarTitle());

		// A fresh intent is built here because the first one was changed in place. Both EXTRA_TEXT
		// and EXTRA_HTML_TEXT are set, and only the HTML one can yield the bold span checked
		// below.
		send = new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_SUBJECT, "Page").putExtra(Intent.EXTRA_TEXT, "Bold");
		EditorWindow html = new EditorWindow(send.putExtra(Intent.EXTRA_HTML_TEXT, "<b>Bold</b>"));
		// trim ignores whitespace the HTML conversion may add around the word.
		assertEquals("Bold", html.editor.getText().toString().trim());
		// The first StyleSpan at the start must be bold, which shows the markup came through as
		// well as the text.
		assertEquals(Typeface.BOLD, html.editor.getText().getSpans(0, 1, StyleSpan.class)[0].getStyle());
		assertEquals("Page", html.activity.getActionbarTitle());
	}

	@Test
	public void copyPlainAndHtmlToClipboard() {
		EditorWindow w = new EditorWindow();
		w.type("Hi there");
		ClipboardManager clipboard = (ClipboardManager) w.activity.getSystemService(Context.CLIPBOARD_SERVICE);

		w.menu(R.id.actionClipboardCopyPlainText);
		assertEquals("Hi there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The HTML copy replaces the plain clip. If the text is missing, the assertion message
		// prints the HTML found.
		w.menu(R.id.actionClipboardCopyHtmlText);
		ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
		assertTrue(item.getHtmlText(), item.getHtmlText().contains("Hi there"));
	}

	@Test
	public void viewInBrowser() throws Exception {
		// Both calls share one component, since the action is the same. The first call gives it an
		// https browser filter; the second adds a text/html filter.
		installApp(Intent.ACTION_VIEW);
		installApp(Intent.ACTION_VIEW, "text/html");
		EditorWindow w = new EditorWindow();
		w.type("Hi there");

		w.menu(R.id.actionViewInBrowser);
		// The chosen intent must be a view whose data Uri reads back as a page containing the
		// document's text.
		Intent view = chosen(w);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(read(view.getData()).contains("Hi there"));
	}

	/** A WebView that finishes loading its page, as a device's does; it keeps the page it loaded last */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		/**
		 * Static, so PrintService can read the last loaded page without a handle on the WebView.
		 */
		static String page;

		@Implementation
		protected void setWebViewClient(WebViewClient client) {
			// Has the shadow report a successful page load to the client, so the client's
			// page-finished callbacks run as they would on a device.
			performSuccessfulPageLoadClientCallbacks();
			super.setWebViewClient(client);
		}

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Records the HTML before passing it on, so a print job can be tied to the page that
			// was loaded.
			page = data;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	/** The device's print service: it keeps the jobs started */
	@Implements(PrintManager.class)
	public static class PrintService {
		/**
		 * Static and kept for the whole run; the one test that installs this shadow expects
		 * exactly one entry.
		 */
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			// Each job is recorded as its name, a colon and the page the WebView loaded last. This
			// is how the test sees that the document's text reached the print.
			jobs.add(name + ": " + LoadingWebView.page);
			return null;
		}
	}

	@Test
	@Config(shadows = {LoadingWebView.class, PrintService.class})
	public void printStartsAJobWithTheDocument() {
		EditorWindow w = new EditorWindow();
		w.type("Hi there");
		w.menu(R.id.actionPrint);
		assertEquals(1, PrintService.jobs.size());
		// (?s) lets .* cross the page's newlines. The job is expected to be named New, the name of
		// the unsaved document here.
		assertTrue(PrintService.jobs.get(0), PrintService.jobs.get(0).matches("(?s)New: .*Hi there.*"));
	}

	/** A PNG image file and its content Uri */
	private static Uri image() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream os = new FileOutputStream(file)) {
			// A blank 40 by 30 ARGB bitmap compressed as PNG. The quality value 100 has no effect
			// for PNG, which is lossless.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// Served through the same content Uri helper as the documents, as a picked or copied image
		// would be.
		return EditorWindow.contentUri(file);
	}

	private static void paste(EditorWindow w, ClipData clip) {
		((ClipboardManager) w.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
		// Uses the editor's Paste menu item, not the text context menu, so the app's own paste
		// handling runs.
		w.menu(R.id.actionPaste);
	}

	@Test
	public void pasteImageHtmlAndText() throws Exception {
		EditorWindow w = new EditorWindow();
		// An image Uri clip. The image is inserted asynchronously, hence the wait until exactly
		// one image span exists.
		paste(w, ClipData.newUri(w.activity.getContentResolver(), "image", image()));
		waitFor(() -> w.editor.getText().getSpans(0, w.editor.length(), TEImageSpan.class).length == 1);

		// The clip's plain form is also Bold, so only the span looked up below proves the HTML
		// form was pasted.
		paste(w, ClipData.newHtmlText("html", "Bold", "<b>Bold</b>"));
		waitFor(() -> w.editor.getText().toString().contains("Bold"));
		// The word's position is looked up because the image pasted earlier sits before it.
		int at = w.editor.getText().toString().indexOf("Bold");
		assertEquals(Typeface.BOLD, w.editor.getText().getSpans(at, at + 1, StyleSpan.class)[0].getStyle());

		// Only containment is checked, so the earlier pastes may remain in the text.
		paste(w, ClipData.newPlainText("text", "plain"));
		waitFor(() -> w.editor.getText().toString().contains("plain"));
	}

	/** The system's paste (the text's context menu) turns pasted fonts into the editor's font spans */
	@Test
	public void systemPasteOfAFont() {
		EditorWindow w = new EditorWindow();
		SpannableString copied = new SpannableString("Serif"); // styled text another app copied
		// A framework TypefaceSpan with family serif over all five chars.
		copied.setSpan(new TypefaceSpan("serif"), 0, 5, 0);
		((ClipboardManager) w.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", copied));
		// Goes through TextView's own paste item, not the app's menu.
		w.editor.onTextContextMenuItem(android.R.id.paste);
		idle();
		assertEquals("Serif", w.editor.getText().toString());
		// The pasted span must come back as the app's TETypefaceSpan with the same family.
		assertEquals("serif", w.editor.getText().getSpans(0, 5, TETypefaceSpan.class)[0].getFamily());
	}

	@Test
	public void addImageFromThePhotoPicker() throws Exception {
		EditorWindow w = new EditorWindow();
		w.menu(R.id.actionAddImage);
		// Add Image starts an activity for a result. The test takes that request and answers it
		// with the image Uri, as a picker would.
		Intent pick = shadowOf(w.activity).getNextStartedActivityForResult().intent;
		shadowOf(w.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image()));
		waitFor(() -> w.editor.getText().getSpans(0, w.editor.length(), TEImageSpan.class).length == 1);
	}

	/** Opens a document from a file, so it is on the start page's recent list */
	private static EditorWindow openRecent(String name, String content) throws Exception {
		// EditorWindow opens the file, which puts it on the start page's recent list.
		return new EditorWindow(writeFile(name, content));
	}

	private static File writeFile(String name, String content) throws Exception {
		// Written in the cache dir, where contentUri serves files; a file of the same name is
		// overwritten.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream os = new FileOutputStream(file)) {
			os.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	private static MenuGridView recentList(View v) {
		// Returns the first MenuGridView found depth-first, or null if the tree has none.
		if(v instanceof MenuGridView)
			return (MenuGridView) v;
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if(recentList(((ViewGroup) v).getChildAt(i)) != null)
				return recentList(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Clicks the recent list's first item's menu item */
	private static void recentMenu(DEMainActivity main, String title) {
		// Builds the first item's view from the adapter and clicks its button to open the popup.
		// The idle lets the popup show before the item with this exact title is clicked.
		MenuGridView list = recentList(main.getWindow().getDecorView());
		list.getAdapter().getView(0, null, list).findViewById(R.id.materialButton).performClick();
		idle();
		EditorWindow.clickPopupItem(title);
	}

	@Test
	public void recentListShareCopyInfoAndViewInBrowser() throws Exception {
		// Same receivers as viewInBrowser: an https browser and a text/html viewer in one app.
		installApp(Intent.ACTION_VIEW);
		installApp(Intent.ACTION_VIEW, "text/html");
		EditorWindow w = openRecent("notes.html", "<html><body><div>Hi there</div></body></html>");
		// The Uri the editor opened the file with. Every recent-list action below is expected to
		// use it.
		Uri uri = w.tab.getUri();

		recentMenu(w.main, "Share");
		// The start page starts a chooser, and the stream it shares must be the document's own
		// Uri.
		Intent share = shadowOf(w.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

		recentMenu(w.main, "Copy to clipboard");
		// Copy places a Uri item on the clipboard, not text.
		assertEquals(uri, ((ClipboardManager) w.main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getUri());

		recentMenu(w.main, "File info");
		// The info dialog must name the file. Containment of notes holds with or without the
		// extension.
		assertTrue(dialogText().contains("notes"));

		recentMenu(w.main, "View in browser");
		// View in browser starts the view directly, with no chooser, so the data Uri is read
		// straight from the started intent.
		assertEquals(uri, shadowOf(w.main).getNextStartedActivity().getData());
	}

	/**
	 * Clicks the given button of the latest dialog, then idles so the work of the click finishes
	 * before the test checks its result.
	 */
	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	@Test
	public void recentListOpenAndHide() throws Exception {
		EditorWindow w = openRecent("notes.html", "<html><body><div>Hi there</div></body></html>");
		MenuGridView list = recentList(w.main.getWindow().getDecorView());
		// A click on the first item must start DEEditorActivity for it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertEquals(DEEditorActivity.class.getName(), shadowOf(w.main).getNextStartedActivity().getComponent().getClassName());

		recentMenu(w.main, "Hide from list");
		// Hiding empties the list's adapter; the file itself is not checked here.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void recentListDelete() throws Exception {
		EditorWindow w = openRecent("notes.html", "<html><body><div>Hi there</div></body></html>");
		recentMenu(w.main, "Delete");
		// Delete asks for confirmation first; the positive button confirms it.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After confirmation, the file must be gone from the cache dir and its entry gone from the
		// list.
		assertFalse(new File(w.main.getCacheDir(), "notes.html").exists());
		assertEquals(0, recentList(w.main.getWindow().getDecorView()).getAdapter().getCount());
	}

	/** Hands back the file the user picks in the create-document screen the start page started */
	private static void pickNewFile(EditorWindow w, String name) throws Exception {
		// Creates the empty target first, so the Uri handed back names an existing file. It then
		// answers the create-document request the start page started, with that Uri.
		File file = new File(w.main.getCacheDir(), name);
		file.createNewFile();
		Intent create = shadowOf(w.main).getNextStartedActivityForResult().intent;
		shadowOf(w.main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(EditorWindow.contentUri(file)));
		idle();
	}

	private static String readFile(String name) throws Exception {
		// Reads the cache file directly and decodes it as UTF-8, so the bytes must match the
		// content exactly.
		return new String(java.nio.file.Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath()), "UTF-8");
	}

	@Test
	public void recentListMoveAndDuplicate() throws Exception {
		String content = "<html><body><div>Hi there</div></body></html>";
		EditorWindow w = openRecent("notes.html", content);
		recentMenu(w.main, "Move");
		// Move writes the content to the picked file, and the original must then be gone.
		pickNewFile(w, "moved.html");
		assertEquals(content, readFile("moved.html"));
		assertFalse(new File(w.main.getCacheDir(), "notes.html").exists());

		recentMenu(w.main, "Duplicate");
		// Duplicate asks for confirmation in a dialog before it requests the target file.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		pickNewFile(w, "copy.html");
		assertEquals(content, readFile("copy.html"));
	}

	@Test
	public void recentListOpenAsFormat() throws Exception {
		// The .txt name and the HTML content disagree, so the expected result depends on the
		// format picked below.
		EditorWindow w = openRecent("notes.txt", "<html><body><div><b>Bold</b></div></body></html>");
		recentMenu(w.main, "Open as\u2026");
		ListView formats = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// The position clicked is HTML's index in SaveFormat's declared order. The test relies on
		// the dialog listing every format in that order.
		formats.performItemClick(null, java.util.Arrays.asList(SaveFormat.values()).indexOf(SaveFormat.HTML), 0);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Robolectric only records started activities, so the editor is built here from the
		// recorded intent.
		DEEditorActivity editor = Robolectric.buildActivity(DEEditorActivity.class, shadowOf(w.main).getNextStartedActivity()).setup().get();
		// Loading is asynchronous: the test waits until the tab exists and its editor holds text.
		waitFor(() -> editor.tab != null && ((TEApplicationTab) editor.tab).editor.length() > 0);
		assertEquals("Bold", ((TEApplicationTab) editor.tab).editor.getText().toString().trim());
	}

	/** A file manager's content Uri allows no renaming: the user is offered a file manager app */
	@Test
	public void recentListRenameOfferedToAFileManager() throws Exception {
		EditorWindow w = openRecent("notes.html", "<html><body><div>Hi there</div></body></html>");
		// Rename opens a name prompt, and the name is typed without an extension.
		recentMenu(w.main, "Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_value)).setText("renamed");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// openRecent gives a Uri from the app's own provider. For it, the expected outcome is this
		// message, not a renamed file.
		assertTrue(dialogText().contains("Use a File Manager app instead to rename the file."));
	}

	/** A documents app (a storage access framework provider) serving the files of the cache dir */
	public static class FilesDocuments extends ContentProvider {
		/**
		 * Document ids are taken as file names inside the cache dir.
		 */
		private File file(String id) {
			return new File(getContext().getCacheDir(), id);
		}

		@Override public boolean onCreate() {
			return true;
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			File file = file(DocumentsContract.getDocumentId(uri));
			// Uses the requested columns, or display name and size when none are asked. A missing
			// file gives an empty cursor; an existing one gives one row.
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
			if(file.exists())
				cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, file.getName()).add(Document.COLUMN_SIZE, file.length());
			return cursor;
		}

		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the cache file in the mode the caller asked for, converted by parseMode.
			return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		/** DocumentsContract.renameDocument's call */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Renames the file to the new display name, which also becomes the new document id.
			// The new document Uri is returned under EXTRA_URI, where renameDocument reads it.
			Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
			String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
			file(DocumentsContract.getDocumentId(uri)).renameTo(file(name));
			Bundle out = new Bundle();
			out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri(uri.getAuthority(), name));
			return out;
		}

		@Override public String getType(Uri uri) {
			// Every document reports text/html, matching the html files these tests serve.
			return "text/html";
		}

		/**
		 * Insert, delete and update do nothing; the tests only query, open and rename through this
		 * provider.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Renames a file opened through the documents app, from the recent list */
	@Test
	public void recentListRename() throws Exception {
		String authority = "com.example.documents";
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.packageName = "com.example.documents";
		info.name = FilesDocuments.class.getName();
		// Creates FilesDocuments with the provider info and makes it known to the package manager.
		// The PROVIDER_INTERFACE filter then advertises it as a documents provider, so
		// DocumentsContract calls reach it.
		Robolectric.buildContentProvider(FilesDocuments.class).create(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		// The file the provider serves, written before the start page opens it.
		writeFile("notes.html", "<html><body><div>Hi there</div></body></html>");

		// the start page's Open: the documents app hands back its Uri of the file
		EditorWindow.giveDeviceMemory();
		// The start page is built directly, because the file must arrive through its Open action
		// rather than through EditorWindow.
		DEMainActivity main = Robolectric.buildActivity(DEMainActivity.class).setup().get();
		// Triggers Open from the second menu. The request it starts is answered with the documents
		// Uri of the file.
		main.menu2.performIdentifierAction(R.id.actionOpen, 0);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(authority, "notes.html")));
		idle();
		// The started editor is built and awaited, so the document is on the recent list before
		// its menu is used.
		DEEditorActivity editor = Robolectric.buildActivity(DEEditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> editor.tab != null && ((TEApplicationTab) editor.tab).editor.length() > 0);
		recentMenu(main, "Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_value)).setText("renamed");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The provider renamed the file to renamed.html, so the app added the extension to the
		// typed name.
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "renamed.html").exists());
		MenuGridView list = recentList(main.getWindow().getDecorView());
		// The list entry must show the new name without its extension.
		assertEquals("renamed", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString());
	}
}
