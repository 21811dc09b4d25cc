package com.solvelin.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Opens the editor window as a user does: start page, new document (or what another app hands on). Test helper. */
public class EditorWindow {

	public final DEMainActivity main;
	public final ActivityController<DEEditorActivity> controller;
	public final DEEditorActivity activity;
	public final TEApplicationTab tab;
	public final HistoryEditText editor;

	/** New document from the start page */
	public EditorWindow() {
		this((Intent) null);
	}

	/** Opens the file from the start page through a VIEW intent with a content Uri, as a file manager hands it on */
	public EditorWindow(File file) {
		this(file == null ? null : new Intent(Intent.ACTION_VIEW, contentUri(file)));
	}

	/** Starts the program with the intent another app hands on (a file to view, text shared in) */
	public EditorWindow(Intent handedOn) {
		giveDeviceMemory();
		dropFileProviderRoots();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main = Robolectric.buildActivity(DEMainActivity.class, handedOn).setup().get();
		idle();
		if (handedOn == null) {
			main.menu2.performIdentifierAction(R.id.newDocument, 0);
			idle();
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(DEEditorActivity.class, intent).setup();
		activity = controller.get();
		waitFor(() -> activity.tab != null && !((TEApplicationTab) activity.tab).isProcessing
				&& (handedOn == null || ((TEApplicationTab) activity.tab).editor.length() > 0));
		tab = (TEApplicationTab) activity.tab;
		editor = tab.editor;
	}

	/** The file provider's Uri of the file */
	public static Uri contentUri(File file) {
		dropFileProviderRoots();
		return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.solvelin.texteditor.fileprovider", file);
	}

	/**
	 * The file provider caches its roots per process, and a thread left over from an earlier test can put that test's
	 * roots back while this test's provider starts; each test has its own app dirs, so the provider gets them anew.
	 */
	private static void dropFileProviderRoots() {
		String authority = "com.solvelin.texteditor.fileprovider";
		try {
			java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
			java.lang.reflect.Method rootsOf = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class, int.class);
			rootsOf.setAccessible(true);
			java.lang.reflect.Field strategy = FileProvider.class.getDeclaredField("mStrategy");
			strategy.setAccessible(true);
			try (android.content.ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(authority)) {
				strategy.set(client.getLocalContentProvider(), rootsOf.invoke(null, RuntimeEnvironment.getApplication(), authority, 0));
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A device reports its RAM (Robolectric's reads 0, which would make every file "large") */
	public static void giveDeviceMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = 4L << 30;
		info.availMem = 2L << 30;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/** Clicks a menu item of the editor window */
	public void menu(int id) {
		activity.menu.performIdentifierAction(id, 0);
		idle();
	}

	/** Types text at the caret, one key at a time */
	public void type(String text) {
		for (char c : text.toCharArray()) {
			editor.getText().replace(editor.getSelectionStart(), editor.getSelectionEnd(), String.valueOf(c));
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post to it) */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** The menu item with that title, in the menu or its sub-menus */
	public static android.view.MenuItem find(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			android.view.MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle()) && !item.hasSubMenu())
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	/** Clicks the item of the last popup menu shown */
	public static void clickPopupItem(String title) {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = findList(window.getContentView());
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(String.valueOf(((android.view.MenuItem) adapter.getItem(i)).getTitle()))) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
