package com.solvelin.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Opens the editor window as a user does: start page, new document. Test helper. */
public class EditorWindow {

	public final DEMainActivity main;
	public final ActivityController<DEEditorActivity> controller;
	public final DEEditorActivity activity;
	public final TEApplicationTab tab;
	public final HistoryEditText editor;

	public EditorWindow() {
		main = Robolectric.buildActivity(DEMainActivity.class).setup().get();
		idle();
		main.menu2.performIdentifierAction(R.id.newDocument, 0);
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(DEEditorActivity.class, intent).setup();
		activity = controller.get();
		waitFor(() -> activity.tab != null && !((TEApplicationTab) activity.tab).isProcessing);
		tab = (TEApplicationTab) activity.tab;
		editor = tab.editor;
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
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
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
