/*
 * Starts DEMainActivity as the launcher or a launcher shortcut would, then checks the jobs reached
 * from it: the start page texts and menu, the manifest's shortcuts, the settings screen and the
 * effect of changed settings, restoring open documents from the state file, and the dialog shown
 * for a failing handler. startMain accepts a first-run consent dialog when one is showing, so
 * every test begins on the start page itself. Robolectric records started activities instead of
 * launching them, so the tests read the next started intent and build that activity themselves.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorWindow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.texteditor.activities.app.TEApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;

/** The framework jobs, each started from DEMainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkJobsTest
{
	/** Starts the main screen as a new user does: the first-run consent screen is accepted. */
	private static ActivityController<DEMainActivity> startMain()
	{
		// ACTION_MAIN is the intent the launcher sends.
		return startMain(new Intent(Intent.ACTION_MAIN));
	}

	private static ActivityController<DEMainActivity> startMain(Intent intent)
	{
		ActivityController<DEMainActivity> c = Robolectric.buildActivity(DEMainActivity.class, intent).setup();
		idle();
		Dialog consent = ShadowDialog.getLatestDialog();
		// The accept button is clicked only when a showing dialog has one, so a run where consent
		// is already given goes on untouched.
		if(consent != null && consent.isShowing() && consent.findViewById(R.id.acceptButton) != null)
			consent.findViewById(R.id.acceptButton).performClick();
		idle();
		return c;
	}

	/**
	 * Collects, depth first, the text of every visible TextView, buttons included; a hidden view
	 * is skipped together with all of its children.
	 */
	private static void texts(View v, ArrayList<String> out)
	{
		if(v.getVisibility() != View.VISIBLE)
			return;
		if(v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void startPageShowsTitleOpenDocumentsAndMainMenu()
	{
		DEMainActivity a = startMain().get();
		for(int id : new int[]{R.id.newDocument, R.id.chooseFormat, R.id.chooseTemplate, R.id.actionOpen, R.id.actionOpenAs, R.id.actionRecoverFile})
			assertTrue(a.menu.findItem(id).isVisible());
		a.menu.performIdentifierAction(R.id.newDocument, 0);
		idle();
		ArrayList<String> shown = new ArrayList<>();
		texts(a.getWindow().getDecorView(), shown);
		// The app title, the editing label and the new document's name "New" are expected among
		// the shown texts.
		assertTrue(shown.toString(), shown.contains("Text Editor"));
		assertTrue(shown.toString(), shown.contains("Editing"));
		assertTrue(shown.toString(), shown.contains("New"));
	}

	/** A long press on the launcher icon offers the manifest's shortcuts; each starts its job */
	@Test
	public void launcherShortcutsStartANewDocumentAndTheFilePicker() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, DEMainActivity.class), PackageManager.GET_META_DATA);
		// The shortcuts XML is the resource named in the activity's "android.app.shortcuts"
		// meta-data.
		XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("android.app.shortcuts"));
		ArrayList<String> started = new ArrayList<>();
		for(int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next())
		{
			// Only intent elements make a shortcut; every other event and tag is skipped.
			if(e != XmlPullParser.START_TAG || !xml.getName().equals("intent"))
				continue;
			String ns = "http://schemas.android.com/apk/res/android";
			Intent shortcut = new Intent(xml.getAttributeValue(ns, "action")).setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
			DEMainActivity a = startMain(shortcut).get();
			Intent next = shadowOf(a).getNextStartedActivity();
			// Records the shortcut's action and what the main screen started next: the short class
			// name when the intent names a component, otherwise its action, as for the system file
			// picker.
			started.add(shortcut.getAction() + " -> " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
		}
		// The new shortcut opens the editor and the open shortcut starts the document picker, in
		// that order.
		assertEquals("[new -> .DEEditorActivity, open -> " + Intent.ACTION_OPEN_DOCUMENT + "]", started.toString());
	}

	@Test
	public void settingsOpenFromTheMainMenuWithEachPreference()
	{
		ActivityController<DEMainActivity> main = startMain();
		DEMainActivity a = main.get();
		a.menu.performIdentifierAction(R.id.actionSettings, 0);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(DEPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		// The main screen is paused and stopped, as when the settings screen covers it.
		main.pause().stop();
		ActivityController<DEPreferenceActivity> pc = Robolectric.buildActivity(DEPreferenceActivity.class, settings).setup();
		DEPreferenceActivity p = pc.get();
		idle();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentByTag("frag");
		for(String key : new String[]{"default_format", "default_charset", "openLargeFiles", "sett_choose_save_path", "app_store_page", "report", "credits", "version"})
		{
			Preference pref = f.findPreference(key);
			assertTrue(key, pref != null && pref.isVisible());
		}
		// Rows in the list show the preference screen was actually laid out.
		assertTrue(f.getListView().getChildCount() > 0);
		assertEquals("Settings", String.valueOf(p.menuToolbar.getTitle()));
		assertNull(p.speedDialFAB);
		// The default format and the language are changed the way the list dialog would change
		// them.
		choose(f.findPreference("default_format"), "TXT");
		choose(f.findPreference("sett_language"), "de");
		idle();
		// Closing the settings and restarting the main screen is the return path on which the new
		// settings take effect.
		pc.pause().stop().destroy();
		main.restart().resume();
		idle();
		assertEquals("de", BaseApplication.app.settLanguage);
		main.get().menu.performIdentifierAction(R.id.newDocument, 0);
		idle();
		// The new document takes the chosen default format, stored as "TXT" and shown as the
		// lowercase extension "txt".
		assertEquals("txt", ((DEApplication) BaseApplication.app).getTabs().get(0).getNameExtension());
	}

	/** Picks a value of a list setting as the user does in its dialog */
	private static void choose(Preference pref, String value)
	{
		// The value is stored only if the change listener accepts it, as a ListPreference's dialog
		// does.
		if(pref.callChangeListener(value))
			((ListPreference) pref).setValue(value);
	}

	@Test
	public void openDocumentsAreRestoredWhenTheAppIsRecreated() throws Exception
	{
		ActivityController<DEMainActivity> c = startMain();
		c.get().menu.performIdentifierAction(R.id.newDocument, 0);
		idle();
		// Pausing writes the state file in the background.
		c.pause();
		File stateFile = BaseApplication.app.getStateFile();
		// Polls for up to 50 × 100 ms, five seconds, without failing on its own; the assertions
		// below fail if the file never appears.
		for(int i = 0; i < 50 && !stateFile.exists(); i++)
			Thread.sleep(100);
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		// A second application instance on the same base context loads the saved state as a fresh
		// process would; attachBaseContext is protected, so it is called by reflection.
		DEApplication recreated = new DEApplication();
		ReflectionHelpers.callInstanceMethod(recreated, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context.class, base));
		recreated.onCreate();
		TEApplicationState state = recreated.getState();
		assertEquals(1, state.getTabs().size());
		assertEquals("New", state.getTabs().get(0).name);
	}

	@Test
	public void anExceptionInAHandlerShowsTheExceptionDialog()
	{
		DEMainActivity a = startMain().get();
		// The exception is thrown inside runHandled, and its message has to reach the dialog's
		// text.
		a.runHandled(() -> { throw new IllegalStateException("handler failed"); });
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		TextView message = d.findViewById(android.R.id.message);
		assertNotNull(message);
		assertTrue(message.getText().toString(), message.getText().toString().contains("handler failed"));
	}
}
