/*
 * Drives the translation screen in Robolectric as a user would, with a local TranslationServer for
 * the import and send steps. setUp fixes the device id, grants storage, runs AsyncTasks inline and
 * records each created TranslationActivity in the activity field, so helpers such as edit, menu
 * and done act on the screen started last. start must run before any helper that reads activity,
 * and startServer before start whenever the test expects server traffic, since the server URL is
 * read from the settings. Results are read back from the list adapter, the settings, the snackbar
 * text and the server's store.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.adapter.worker.TranslationImportFromServerTask;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Properties;

import translationserver.TranslationServer;

@RunWith(RobolectricTestRunner.class)
public class TranslationActivityTest
{
	/**
	 * The ANDROID_ID set in setUp; the server keys its entries by it, so tests build and look up
	 * keys with this value.
	 */
	static final String DEVICE = "device-1";
	Application app;
	String pkg;
	/**
	 * Backing file for the server; setUp reserves its path, but the file only exists once a test
	 * or the server writes it, and tearDown removes it.
	 */
	File store;
	/**
	 * Null unless startServer ran, which tearDown checks before stopping it.
	 */
	TranslationServer server;
	TranslationActivity activity;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// the user allows the storage access the screen asks for
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the server tasks run at once; their answers come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// start drops the controller from Robolectric.buildActivity, so the instance is caught
		// here instead; each new TranslationActivity overwrites the field.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			public void onActivityCreated(Activity a, Bundle b) { if(a instanceof TranslationActivity) activity = (TranslationActivity) a; }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// createTempFile gives a unique path, and deleting the file at once leaves only that path,
		// so a server starts with no stored translations unless a test writes the file first.
		store = File.createTempFile("translations", ".properties");
		store.delete();
	}

	@After
	public void tearDown()
	{
		if(server != null)
			server.stop();
		store.delete();
	}

	void startServer() throws Exception
	{
		server = new TranslationServer(store);
		server.start(0);
		useServer(server.getBaseUrl());
	}

	void useServer(String url)
	{
		// commit writes synchronously, so the URL is in place before the screen or its tasks read
		// it.
		AH.getSettings(app).edit().putString(TranslationImportFromServerTask.SETT_TRANSLATION_SERVER, url).commit();
	}

	static void idle()
	{
		// Runs everything queued on the main looper, including the answers the inline AsyncTasks
		// post back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen for the app language, closes the notice on the translations folder, answers the import offer if one comes (null: none) */
	void start(String lang, Boolean acceptImport)
	{
		// The app language decides which column the screen translates into; "de" gives the DEUTSCH
		// header checked in one of the tests.
		AH.getSettings(app).edit().putString("sett_language", lang).commit();
		Robolectric.buildActivity(TranslationActivity.class, new Intent(app, TranslationActivity.class)).setup();
		idle();
		click(AlertDialog.BUTTON_POSITIVE);
		if(acceptImport != null)
			click(acceptImport ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
	}

	/** The done button: saves, exports, sends, closes */
	void done()
	{
		activity.findViewById(R.id.doneFloatingActionButton).performClick();
		idle();
	}

	/**
	 * Acts on the latest dialog, so that dialog must be an AlertDialog.
	 */
	static void click(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Follows a path of menu titles: each title is matched in the current level, an item with a
	 * submenu becomes the level for the next title, and the item matched last is performed from
	 * the root menu. For example "Import your translations...", "...saved to local file" enters
	 * the first item's submenu and fires the second.
	 */
	void menu(String... titles)
	{
		Menu m = activity.menu;
		MenuItem item = null;
		for(String title : titles)
		{
			// Titles are CharSequences, hence contentEquals; with duplicate titles the last match
			// wins.
			for(int i = 0; i < m.size(); i++)
				if(title.contentEquals(m.getItem(i).getTitle()))
					item = m.getItem(i);
			if(item.hasSubMenu())
				m = item.getSubMenu();
		}
		((MenuBuilder) activity.menu).performItemAction(item, 0);
		idle();
	}

	ListView list()
	{
		return activity.findViewById(R.id.language_strings);
	}

	int row(String name)
	{
		// Searches the adapter, which after a search query holds only the matching rows; the
		// AssertionError names the missing string.
		for(int i = 0; i < list().getAdapter().getCount(); i++)
			if(((TranslationItem) list().getAdapter().getItem(i)).name.equals(name))
				return i;
		throw new AssertionError(name);
	}

	/** Types a translation into the row's field, as the user does */
	void edit(String name, String text)
	{
		ListView lv = list();
		int position = row(name);
		// The ListView builds views only for visible rows, so the row is scrolled to and laid out
		// first; the child index is relative to the first visible row, e.g. position 40 with row
		// 38 first visible is child 2.
		lv.setSelection(position);
		shadowOf(lv).populateItems();
		EditText field = lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.to_language);
		field.setText(text);
	}

	String shownMessage()
	{
		// a snackbar waits for the one before it to go
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		// Null when no snackbar is showing.
		TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return snackbar == null ? null : snackbar.getText().toString();
	}

	String saved(String lang, String name)
	{
		// User translations are kept in the settings under "ut_<language>_<name>", e.g.
		// "ut_de_Warning".
		return AH.getSettings(app).getString("ut_" + lang + "_" + name, null);
	}

	/**
	 * With English as the app language, done asks which language the new translations are for;
	 * picking "de" must store them under it, switch the app to it and close the screen.
	 */
	@Test
	public void chooseLanguageForEnglishSavesUnderIt() throws Exception
	{
		startServer();
		start("en", false);
		edit("Warning", "Achtung");
		done();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner languages = dialog.findViewById(R.id.languagesSpinner);
		// Rows are matched by language code rather than position, so the spinner's order does not
		// matter.
		for(int i = 0; i < languages.getCount(); i++)
			if("de".equals(((LanguageItem) languages.getItemAtPosition(i)).code))
				languages.setSelection(i);
		idle();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Achtung", saved("de", "Warning"));
		assertEquals("de", activity.app.settLanguage);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Every R.string field starting with "t_" counts as translatable, and the list must show
	 * exactly one row per such string.
	 */
	@Test
	public void stringsListShowsTheAppStringsWithTheLanguageHeader()
	{
		start("de", false);
		int translatable = 0;
		for(java.lang.reflect.Field f : R.string.class.getFields())
			if(f.getName().startsWith("t_"))
				translatable++;
		assertEquals(translatable, list().getAdapter().getCount());
		assertEquals("Warning", ((TranslationItem) list().getAdapter().getItem(row("Warning"))).englishString);
		assertEquals("DEUTSCH", ((TextView) activity.findViewById(R.id.from_language_column_name)).getText().toString());
	}

	/**
	 * The query is lower case while the typed text is "Achtung", so the search must match foreign
	 * strings regardless of case.
	 */
	@Test
	public void editSearchAndUndo()
	{
		start("de", false);
		edit("Warning", "Achtung");
		assertTrue(activity.isAtLeastOneChange());

		// The search view is the action view of the first menu item.
		SearchView search = (SearchView) activity.menu.getItem(0).getActionView();
		search.setIconified(false);
		search.setQuery("achtung", true);
		idle();
		assertEquals(1, list().getAdapter().getCount());

		// Undo asks for confirmation, answered by the positive click that follows.
		menu("Undo");
		click(AlertDialog.BUTTON_POSITIVE);
		// the screen is built again from the saved translations (the search stays)
		for(TranslationItem item : activity.allTranslationItems)
			if(item.name.equals("Warning"))
				assertEquals("Warning", item.foreignString);
		assertTrue(!activity.isAtLeastOneChange());
	}

	/**
	 * done writes translation_<package>_<language>.json into the translations folder, and
	 * importing that file later must restore the exported text over a newer edit.
	 */
	@Test
	public void exportToJsonAndImportItBack() throws Exception
	{
		startServer();
		start("de", false);
		edit("Warning", "Achtung");
		done();
		assertTrue(TranslationActivity.getTranslationsDir(activity).findFile("translation_" + pkg + "_de.json").length() > 0);
		// A second screen for the same language; null because no import offer is expected here.
		start("de", null);
		// The item is taken before the import and checked after it, so the import must change the
		// existing TranslationItem in place; only the one differing row counts as changed.
		TranslationItem item = (TranslationItem) list().getAdapter().getItem(row("Warning"));
		edit("Warning", "Vorsicht");
		menu("Import your translations...", "...saved to local file");
		assertEquals("Achtung", item.foreignString);
		assertEquals("1 translations changed", shownMessage());
	}

	/**
	 * The server store is written before the server starts, with one key of the form
	 * t|package|language|device|name, and accepting the offer at start must bring that text into
	 * the list.
	 */
	@Test
	public void importFromServerWhenOfferedAtStart() throws Exception
	{
		Properties p = new Properties();
		p.setProperty("t|" + pkg + "|de|" + DEVICE + "|Warning", "Achtung");
		try(FileOutputStream out = new FileOutputStream(store))
		{
			p.store(out, null);
		}
		startServer();
		start("de", true);
		assertEquals("Achtung", ((TranslationItem) list().getAdapter().getItem(row("Warning"))).foreignString);
		assertEquals("1 translations changed", shownMessage());
	}

	/**
	 * Sending stores both the translation ("t") and the English original ("e") under the same
	 * package, language, device and name.
	 */
	@Test
	public void sentChangesAreStoredOnTheServer() throws Exception
	{
		startServer();
		start("de", false);
		edit("Warning", "Achtung");
		done();
		assertEquals("Achtung", server.getStored("t", pkg, "de", DEVICE, "Warning"));
		assertEquals("Warning", server.getStored("e", pkg, "de", DEVICE, "Warning"));
		assertEquals("Your translations have also been sent to developers", shownMessage());
	}

	/**
	 * The first server answers 200 with length -1, which sends no body, so the import offered at
	 * start cannot read a back-up; once it stops, sending cannot connect at all.
	 */
	@Test
	public void emptyOrFailedServerAnswerShowsItsMessage() throws Exception
	{
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		empty.start();
		useServer("http://127.0.0.1:" + empty.getAddress().getPort() + "/");
		start("de", true);
		assertEquals("Error opening translation back-up", shownMessage());
		empty.stop(0);

		// nothing listens there any more
		edit("Warning", "Achtung");
		done();
		assertEquals("Error sending translations to developers", shownMessage());
	}

	/**
	 * A translation already in the settings must be applied to the app's own strings under the app
	 * language, and must stop applying once the language becomes "fr", where the English text
	 * returns.
	 */
	@Test
	public void storedUserTranslationsAreAppliedWithTheAppLanguage()
	{
		AH.getSettings(app).edit().putString("ut_de_Warning", "Achtung").commit();
		start("de", null);
		assertEquals("Achtung", activity.getString(R.string.t_Warning));
		assertEquals("Achtung", ((TranslationItem) list().getAdapter().getItem(row("Warning"))).savedForeignString);
		// Both the app and this activity's context are switched, since the getString that follows
		// is called on the activity.
		activity.app.setLanguageAndUpdateContext("fr");
		com.solvelin.appsupport.helper.LG.setContextLanguage(activity, "fr");
		assertEquals("Warning", activity.getString(R.string.t_Warning));
	}
}
