package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorWindow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Share, clipboard, browser, print, paste and image jobs of the editor, and the start page's recent list. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndRecentJobsTest {

	/** The file provider caches its roots per process: drops those of an earlier test's app dirs */
	@Before
	public void dropFileProviderRoots() {
		EditorWindow.contentUri(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "any"));
	}

	/** Puts an app on the device that takes the action for the given mime types (and an https browser) */
	private static void installApp(String action, String... mimeTypes) throws Exception {
		ComponentName app = new ComponentName("com.example." + action.hashCode(), "Receiver");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if(mimeTypes.length == 0) {
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			filter.addDataScheme("https");
		}
		for(String type : mimeTypes)
			filter.addDataType(type);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** The intent inside the chooser started last */
	private static Intent chosen(EditorWindow w) {
		Intent started = shadowOf(w.activity).getNextStartedActivity();
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	private static String read(Uri uri) throws Exception {
		return new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
	}

	@Test
	public void sharePlainFormattedAndFile() throws Exception {
		installApp(Intent.ACTION_SEND, "text/plain", "text/html");
		EditorWindow w = new EditorWindow();
		w.type("Hi there");

		w.menu(R.id.actionSharePlainText);
		assertEquals("Hi there", chosen(w).getStringExtra(Intent.EXTRA_TEXT));

		w.menu(R.id.actionShareFormattedText);
		assertTrue(chosen(w).getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Hi there"));

		w.menu(R.id.actionShareFile);
		assertTrue(read(chosen(w).getParcelableExtra(Intent.EXTRA_STREAM)).contains("Hi there"));
	}

	@Test
	public void copyPlainAndHtmlToClipboard() {
		EditorWindow w = new EditorWindow();
		w.type("Hi there");
		ClipboardManager clipboard = (ClipboardManager) w.activity.getSystemService(Context.CLIPBOARD_SERVICE);

		w.menu(R.id.actionClipboardCopyPlainText);
		assertEquals("Hi there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		w.menu(R.id.actionClipboardCopyHtmlText);
		ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
		assertTrue(item.getHtmlText(), item.getHtmlText().contains("Hi there"));
	}

	@Test
	public void viewInBrowser() throws Exception {
		installApp(Intent.ACTION_VIEW);
		installApp(Intent.ACTION_VIEW, "text/html");
		EditorWindow w = new EditorWindow();
		w.type("Hi there");

		w.menu(R.id.actionViewInBrowser);
		Intent view = chosen(w);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(read(view.getData()).contains("Hi there"));
	}

	/** A WebView that finishes loading its page, as a device's does; it keeps the page it loaded last */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		static String page;

		@Implementation
		protected void setWebViewClient(WebViewClient client) {
			performSuccessfulPageLoadClientCallbacks();
			super.setWebViewClient(client);
		}

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			page = data;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	/** The device's print service: it keeps the jobs started */
	@Implements(PrintManager.class)
	public static class PrintService {
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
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
		assertTrue(PrintService.jobs.get(0), PrintService.jobs.get(0).matches("(?s)New: .*Hi there.*"));
	}
}
