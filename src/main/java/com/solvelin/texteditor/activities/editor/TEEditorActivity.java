/*
 * Base activity for a tabbed text editor. It fills the document menu (menu_2) once per tab with
 * handlers for sharing, copying, printing, saving, undo/redo, zoom, search, fullscreen and
 * keyboard settings, and wraps each in HandledOnMenuItemClickListener so a thrown error reaches
 * handleException instead of the framework. An incoming intent becomes a TextShare on the UI
 * thread, and a valid one opens a new tab that loads its file in the background. saveOver
 * overwrites a tab that has a Uri on a worker thread and reports back on the UI thread; a tab
 * without one goes through the save dialog. That dialog stores the chosen format and charset on
 * the activity, and onNewSaveFileSelected reads them once a location Uri comes back. The
 * fullscreen flag lives in the application state, so onTabsReady, the back handlers and
 * setFullscreen all read and write the same value.
 */
package com.solvelin.texteditor.activities.editor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.text.HtmlCompat;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseTaskActivity;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AppHelper;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationState;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.dialog.DialogConfirmLoseStyling;
import com.solvelin.texteditor.dialog.DialogSave;
import com.solvelin.texteditor.file.HtmlWriter;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.CHR;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.spans.SD;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Base editor activity handling tabs, the document menu, saving and sharing
 */
public abstract class TEEditorActivity<APP extends TEApplication> extends TabbedBaseTaskActivity<APP, TEApplicationTab, TabbedBaseActivityState> {

	/**
	 * Created in onCreate before super.onCreate; getMenuPresetsDB throws while this is still null.
	 */
	MenuPresetsDB menuPresetsDB;

	/**
	 * Written by the save dialog callback and copied into tab.charset by onNewSaveFileSelected, so
	 * it keeps the value from the most recent dialog.
	 */
	public String userChosenCharset;

	/**
	 * Null until a save dialog is confirmed; while null, onNewSaveFileSelected falls back to the
	 * tab's recommended format.
	 */
	public SaveFormat userChosenSaveFormat;

	/**
	 * Delegates with position -1, leaving the placement to app.addTab.
	 */
	public TEApplicationTab createTabAndLoadFile(TextShare textShare) {
		return createTabAndLoadFile(-1, textShare);
	}

	/**
	 * The tab is bound to this activity and its share, added and selected before the asynchronous
	 * load starts, so the load runs against a tab that is already shown.
	 */
	public TEApplicationTab createTabAndLoadFile(int position, TextShare textShare) {
		TEApplicationTab newTab = app.createTab(null);
		newTab.set(this, textShare);
		app.addTab(position, newTab);
		setTab(newTab);
		newTab._startLoadFileAsync(textShare);
		return newTab;
	}

	/* Window */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On short screens the window pans to keep the cursor visible instead of shrinking the
		// layout under the soft keyboard.
		if(Helper.isSmallScreenHeight(this)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// A static field, so the name applies to every tab created afterwards in the process, not
		// only to this activity's tabs.
		TabbedBaseApplicationTab.DEFAULT_TAB_NAME = "New";

		// Created before super.onCreate, because getMenuPresetsDB throws on a null field.
		menuPresetsDB = new MenuPresetsDB(this);

		super.onCreate(savedInstanceState);

		// Renames the UI thread so log lines and traces from it can be told apart.
		Thread.currentThread().setName("TEEditorActivityThread");

		// Runs after super.onCreate has finished, filling the apps list from scratch on each
		// creation.
		initIntegratedApps();
	}

	@Override
	public void onTabsReady() {
		A.log("onTabsReady");
		super.onTabsReady();

		// The flag outlives the activity because it is held in the application state, so a
		// recreated activity re-applies fullscreen here once its tabs exist.
		if(((TEApplicationState)app.getState()).isFullscreen) {
			setFullscreen((TEApplicationTab) tab, true);
		}
	}

	/* Events.. */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no tab selected, returns false so the item is not consumed and no tab-bound handler
		// runs on a null tab.
		if(tab == null) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateOnBackPressed() {
		// While in fullscreen, a back callback is always registered so Back leaves fullscreen
		// instead of following the base behaviour.
		if(((TEApplicationState)app.getState()).isFullscreen) {
			registerOnBackPressed();
		}
		else {
			super.updateOnBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		A.log("onBackPressed");

		// Back works in priority order: first it hides a visible keyboard, then it leaves
		// fullscreen, and only then does it close the current tab.
		View rootView = KB.getRootView(this);
		if(KB.isKeyboardVisible(rootView)) {
			D.v("hiding keyboard");
			KB.hideKeyboard(rootView);
		}
		else if(((TEApplicationState)app.getState()).isFullscreen) {
			setFullscreen((TEApplicationTab) tab, false);
		}
		else {
			closeCurrentTabConfirmed();
		}
	}

	/* Load intent */

	@Override public boolean handleIntent(Intent intent) {
		// Any intent the base class does not take is passed to loadIntent, and true is returned
		// even when loadIntent later finds the share invalid and does nothing.
		if(super.handleIntent(intent)) {
			return true;
		}

		loadIntent(intent);
		return true;
	}

	/* Tab menu */

	@Override
	protected void updateTabMenu() {
		// The menu is built only into an empty menu_2; once items are inflated, later calls return
		// here, and nothing is bound while no tab exists.
		if(menu_2 == null || menu_2.size() != 0 || tab == null) {
			return;
		}
		/* Save as */
		getMenuInflater().inflate(R.menu.menu_document, menu_2);
		// Opening the save submenu refreshes Save over, enabling it only when the tab already has
		// a Uri to write to.
		menu_2.findItem(R.id.saveSubmenu).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(MenuItem menuItem) {
				if(tab == null) {
					// A missing tab is reported as a non-fatal error and the submenu state is left
					// untouched.
					A.sendNonFatalException(new Error("Invalid tab=" + tab + ", getIntent()=" + getIntent()));
					return;
				}
				menu_2.findItem(R.id.actionSaveOver).setEnabled(tab.getUri() != null);
			}
		});
		/* Share text */
		menu_2.findItem(R.id.actionSharePlainText).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				// Like most handlers here, it ignores the tap while isProcessing() reports work in
				// progress.
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("share plain text");

				sharePlainText(tab.editor.getPlainText());
			}
		});
		// findItem returns null when the inflated menu lacks this item, so formatted sharing is
		// wired only when the menu defines it.
		MenuItem actionShareFormattedText = menu_2.findItem(R.id.actionShareFormattedText);
		if(actionShareFormattedText != null) {
			actionShareFormattedText.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

				@Override public void onClick(MenuItem menuItem) {
					if(isProcessing()) {
						return;
					}
					sendMenuEvent("share formatted text");

					shareFormattedText(tab.editor.getText());
				}
			});
		}
		/* Copy text */
		menu_2.findItem(R.id.actionClipboardCopyPlainText).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("copy plain text");

				CB.setClipboardPlainText(TEEditorActivity.this, tab.editor.getPlainText());
				showTextCopiedToClipboardInstructions();
			}
		});
		MenuItem actionClipboardCopyHtmlText = menu_2.findItem(R.id.actionClipboardCopyHtmlText);
		if(actionClipboardCopyHtmlText != null) {
			actionClipboardCopyHtmlText.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

				@Override public void onClick(MenuItem menuItem) {
					if(isProcessing()) {
						return;
					}
					sendMenuEvent("copy formatted text");

					// Puts both the styled Editable and its HTML source on the clipboard, so the
					// pasting app can pick the richer format.
					CB.setClipboardHtmlText(TEEditorActivity.this, tab.editor.getText(), tab.editor.getHtmlSource());
					showTextCopiedToClipboardInstructions();
				}
			});
		}
		menu_2.findItem(R.id.actionShareFile).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("share file");

				shareFile();
			}
		});
		/* View other */
		menu_2.findItem(R.id.actionViewInBrowser).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("view in browser");

				actionViewInBrowser();
			}
		});
		/* Print */
		menu_2.findItem(R.id.actionPrint).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("print");

				print();
			}
		});
		/* Save as */
		menu_2.findItem(R.id.actionNewSave).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("new save");

				showSaveAsNew(null);
			}
		});

		/* Save */
		menu_2.findItem(R.id.actionSaveOver).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("save over");

				// saveOver chooses between overwriting and save-as from the tab's Uri; no
				// completion listener is needed from the menu.
				saveOver(false, null);
			}
		});

		/* Undo */
		menu_2.findItem(R.id.actionUndo).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("undo");

				// undo returns false when there is nothing to undo; the message then offers a
				// Reopen action that prompts to revert to the saved file.
				if(!tab.editor.undo()) {
					showTemporaryActionMessage(getString(R.string.t_Nothing_to_undo), "Reopen", new View.OnClickListener() {

						@Override public void onClick(View view) {
							A.sendBehaviorEvent("no undo revert");

							tab.promptToRevertToSaved();
						}
					});
				}
			}
		});

		/* Redo */
		menu_2.findItem(R.id.actionRedo).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("redo");

				if(!tab.editor.redo()) {
					showMessage(getString(R.string.t_Nothing_to_redo));
				}
			}
		});

		/* Revert */
		menu_2.findItem(R.id.actionRevert).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				// Unlike the other tab actions, this one runs without the isProcessing guard.
				sendMenuEvent("revert");

				tab.promptToRevertToSaved();
			}
		});

		/* Zoom in */
		menu_2.findItem(R.id.actionZoomIn).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("zoom in");

				// Each step passes a factor of 1.1; zoom out passes 1/1.1, about 0.909.
				app.increaseZoom(1.1f);
			}
		});
		/* Zoom out */
		menu_2.findItem(R.id.actionZoomOut).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("zoom out");

				// inverse of the zoom in factor
				app.increaseZoom(1f / 1.1f);
			}
		});

		/* Search */
		menu_2.findItem(R.id.actionToggleSearch).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("search");

				// updateMenuState runs after the toggle so the Search and Replace check marks
				// follow the tab's new SearchReplaceMode.
				tab.toggleSearch();

				updateMenuState();
			}
		});
		/* Replace */
		menu_2.findItem(R.id.actionToggleReplace).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("replace");

				tab.toggleReplace();

				updateMenuState();
			}
		});

		/* Fullscreen */
		menu_2.findItem(R.id.fullscreen).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("fullscreen");

				setFullscreen((TEApplicationTab) tab, true);
			}
		});

		/* Show KB */
		menu_2.findItem(R.id.actionShowKb).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("showKb");

				// Showing the keyboard by hand clears the auto-show check mark.
				menu_2.findItem(R.id.actionToggleKbAutoShow).setChecked(false);
				KB.showKeyboardIfNotShown(TEEditorActivity.this, tab.editor);
			}
		});

		/* Hide KB */
		menu_2.findItem(R.id.actionHideShowKb).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("hideKb");

				// Turning off show-on-focus stops the keyboard from reappearing the next time the
				// editor gains focus.
				tab.editor.setShowSoftInputOnFocus(false);
				menu_2.findItem(R.id.actionToggleKbAutoShow).setChecked(false);
				KB.hideKeyboard(TEEditorActivity.this);
			}
		});

		/* Toggle show Keyboard */
		menu_2.findItem(R.id.actionToggleKbAutoShow).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("kbAutoShow");

				// Passes the inverse of the current check; setKbAutoShow then calls
				// updateMenuState, which re-reads the check from the editor rather than trusting
				// this item.
				setKbAutoShow((TEApplicationTab) tab, !menuItem.isChecked());
			}
		});

		/* Grammar check */
		menu_2.findItem(R.id.actionGrammarCheck).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("grammarCheck");

				tab.showGrammarCheckDialog();
			}
		});

		MenuItem showTabsDropdown = menu_2.findItem(R.id.showTabsDropdown);
		// The check starts from the application setting; a click flips it, stores it and rebuilds
		// the title bar to match.
		showTabsDropdown.setChecked(app.getShowTabsDropdown());
		showTabsDropdown.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("showTabsDropdown");

				menuItem.setChecked(!menuItem.isChecked());
				app.setShowTabsDropdown(menuItem.isChecked());
				initTitleBar(app.getShowTabsDropdown());
			}
		});

		MenuItem sideScrolling = menu_2.findItem(R.id.sideScrolling);
		// Side scrolling is stored per tab, so the check mark shows the tab that was current when
		// the menu was built.
		sideScrolling.setChecked(tab.sideScrollingEnabled);
		sideScrolling.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("sideScrolling");

				menuItem.setChecked(!menuItem.isChecked());
				tab.sideScrollingEnabled = menuItem.isChecked();

				tab.editor.setSideScrollingEnabled(tab.sideScrollingEnabled);
			}
		});

		// Subclass items are added before the info item and before updateMenuState syncs the check
		// marks.
		addExtraMenuItems();

		/* Show file information to user */
		menu_2.findItem(R.id.actionInfo).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {

			@Override public void onClick(final MenuItem menuItem) {
				if(isProcessing()) {
					return;
				}
				sendMenuEvent("info");

				Uri docUri = tab.getUri();
				String message = "Title:\n" + tab.baseName;
				message += "\n\nFormat:\n" + tab.getNameExtension();
				// With tab.charset "UTF-8" this yields "UTF-8 (" plus its regional name and ")";
				// with a null charset it yields "default (" plus the platform default charset and
				// ")", since the closing parenthesis is appended after either branch.
				message += "\n\nCharset/Encoding:\n" + (tab.charset != null ? tab.charset + " (" + CHR.getRegionalName(tab.charset) : "default (" + Charset.defaultCharset()) + ")";
				AH.showFileInfoDialog(TEEditorActivity.this, docUri, message);

				// Span dumps are logged only in debug builds.
				if(D.DEBUG) {
					D.w("editor.getText()=\n" + SD.getSpannedDebug(tab.editor.getText()));
				}
			}
		});

		// Syncs the check marks once, after every item has been wired.
		updateMenuState();
	}

	/**
	 * Inform user that text has been copied, and what to do next on how to paste the text on another app
	 */
	private void showTextCopiedToClipboardInstructions() {
		DialogInfo.show(this, "Text copied to clipboard", "Open desired app, long-press where you want to place the text, and select 'Paste' from the popup menu.");
	}

	/**
	 * The setting lives on the editor; updateMenuState then copies it into the menu check mark.
	 */
	public void setKbAutoShow(TEApplicationTab tab, boolean on) {
		tab.editor.setShowSoftInputOnFocus(on);

		updateMenuState();
	}

	/**
	 * Stores the flag in the application state, hides or shows the top container, and tells the
	 * tab, which may be null.
	 */
	private void setFullscreen(TEApplicationTab tab, boolean enable) {
		((TEApplicationState)app.getState()).isFullscreen = enable;
		getTopContainer().setVisibility(enable ? View.GONE : View.VISIBLE);

		if(tab != null) {
			tab.setFullscreen(enable);
		}

		// The hint is shown only when entering fullscreen; a failure to show it is reported but
		// not rethrown, so fullscreen stays applied.
		if(enable) {
			try {
				showMessage("Press Back to exit full screen");
			}
			catch(Throwable t) {
				t.printStackTrace();
				A.sendNonFatalException(t);
			}
		}
	}

	private View getTopContainer() {
		return findViewById(R.id.top_container);
	}

	/**
	 * Print document from a dummy webview with current content
	 */
	private void print() {
		// Builds an off-screen WebView with the document as HTML; the print job can only start in
		// onPageFinished, once the content is loaded for the print adapter.
		final TEApplicationTab tab = (TEApplicationTab) getSelectedTab();
		if(tab != null) {
			final WebView myWebView = new WebView(this);
			myWebView.setWebViewClient(new WebViewClient() {

				@Override public void onPageFinished(WebView view, String url) {
					PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
					String printName = tab.getUsableName();
					// A null or empty tab name falls back to "newPrintJob", because the name is
					// used both for the job and the adapter.
					if(printName == null || printName.length() == 0) {
						printName = "newPrintJob";
					}
					manager.print(printName, view.createPrintDocumentAdapter(printName), new PrintAttributes.Builder().build());
				}
			});
			String content = HtmlWriter.getPrintDocumentHtmlContent(this, tab.editor.getText());
			// A null base URL with UTF-8 encoding loads the generated HTML as standalone content.
			myWebView.loadDataWithBaseURL(null, content, "text/HTML", "UTF-8", null);
		}
	}

	/**
	 * Character.isSpaceChar does not count '\n', '\r' or a tab '\t', so these are tested explicitly.
	 */
	public boolean isEnSp(char c) {
		// For example '\t' is matched by the explicit test, a no-break space (U+00A0) by
		// isSpaceChar, and 'x' returns false.
		return c == '\n' || c == '\r' || c == '\t' || Character.isSpaceChar(c);
	}

	/**
	 * May require user-interaction, then calls onFinished
	 */
	@Override
	public void saveOver(boolean async, final LIS.OnFinishedSerializableListener listener) {
		A.log("saveOver");

		// A tab with a Uri is overwritten in the background; otherwise the save-as dialog takes
		// over and reports to the same listener.
		if(tab.getUri() != null) {
			saveOverAsync(listener);
		}
		else {
			// Save as new
			showSaveAsNew(listener);
		}
	}

	/**
	 * Saves document by using a background thread
	 */
	@Override
	public void saveOverAsync(final LIS.OnFinishedSerializableListener onFinishedListener) {
		D.w();

		// The progress info appears only if saving runs long, and _saveOver's callback calls
		// hideLoading when saving ends.
		tab.showProcessingInfoIfTakesTime("Saving\u2026");
		AH.runOnWT(new Runnable() {

			@Override public void run() {
				D.w();

				_saveOver(tab, onFinishedListener);
			}
		});
	}

	/**
	 * Internally called
	 */
	private static void _saveOver(final TEApplicationTab tab, final LIS.OnFinishedSerializableListener onFinishedListener) {
		// Static, so it captures no activity; the activity arrives through the save callback.
		tab.save(new LIS.OnFinishedSerializableListener() {

			@Override public void onFinished(final BaseActivity activity, final boolean saved) {
				// runOnUiThread moves hideLoading and the caller's listener onto the UI thread,
				// whatever thread save reports from.
				activity.runOnUiThread(() -> {
					D.w("saved=" + saved);
					tab.hideLoading();
					LIS.run(onFinishedListener, activity, saved);
				});
			}
		});
	}

	@Override
	public boolean removeTab(TEApplicationTab textEditorTab) {
		// Hides the keyboard first so it does not stay up over the next tab or the emptied editor.
		KB.hideKeyboard(this);
		return super.removeTab(textEditorTab);
	}

	@Deprecated
	public void removeDrawerItem(final int position) {
		runOnUiThread(new Runnable() {

			@Override public void run() {
				// Holds the list's monitor across the size check and the removal, so both act on
				// the same state for code that also synchronizes on it.
				synchronized(app.lastOpenedItems) {
					if(position < app.lastOpenedItems.size()) {
						app.lastOpenedItems.remove(position);
						app.saveLastOpenedList();
						app.updateLastOpenedList();
					}
					else {
						// An index past the end, for example position 3 with three items, removes
						// nothing and is reported as a non-fatal error.
						A.sendNonFatalException(new Error("TEEditorActivity.removeDrawerItem() out-of-range position, position=" + position + ", app.settLastOpened.size()=" + app.lastOpenedItems.size()));
					}
				}
			}
		});
	}

	/* Tab - file operations */

	/**
	 * on UI, may delay, then loads the intent data with a textShare
	 */
	public void loadIntent(final Intent intent) {
		// Always posts to the UI thread, so callers on any thread can use it, and the load may run
		// after this call returns.
		runOnUiThreadHandled(new Runnable() {

			@Override public void run() {
				loadIntentUI(intent);
			}
		});
	}

	/**
	 * On UI thread
	 */
	public void loadIntentUI(Intent intent) {
		if(intent != null) {
			// An invalid share is dropped without a message to the user.
			TextShare textShare = new TextShare(intent, this);
			if(textShare.isValid()) {
				/* Windows title */
				setTitle(textShare.getTitle());

				createTabAndLoadFile(textShare);

				closeDrawer();
			}
		}
	}

	/* Error handling */

	public void handleException(Throwable exception) {
		// With no extended message, the raw exception is reported as it is.
		handleProcessError(exception, null);
	}

	public void handleProcessError(Throwable exception, String extendedMessage) {
		D.e(exception);

		// With an extended message, the report wraps the exception in a new Exception whose text
		// comes from getExceptionInfo; the analytics session is started for this activity first
		// when A.isOn() returns null.
		if(extendedMessage != null) {
			String messageNotification = getExceptionInfo(exception, extendedMessage);
			if(A.isOn() == null) {
				A.activityStart(this);
			}
			A.sendNonFatalException(new Exception(messageNotification, exception));
		}
		else {
			A.sendNonFatalException(exception);
		}

		// The user is told only while the activity is alive and when no known-error dialog was
		// shown: an IO root cause gives a short message, anything else a full exception dialog.
		if(!isFinishingOrDestroyed() && !informIfKnownError(exception)) {
			D.e("--- USER ERROR: " + exception + "[st=" + exception.getStackTrace().length + "] ---" + ", trace=" + D.getTrace());
			exception.printStackTrace();

			Throwable cause = AH.getRootError(exception);
			if(cause instanceof IOException) {
				showMessage("Error: " + exception.getMessage());
			}
			else {
				showExceptionDialog(exception);
			}
		}
	}

	/**
	 * Builds a detailed error report, adding free space info for disk errors
	 */
	protected String getExceptionInfo(Throwable e, String extendedMessage) {
		// Free-space figures are added only for messages about insufficient space or EACCES; a
		// failure looking them up is appended under "##space:", and any other failure returns the
		// partial text with "##".
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("[TEEditorActivity]");
			if(extendedMessage != null) {
				sb.append(", extra=");
				sb.append(extendedMessage);
			}

			String errorMessage = e.getMessage();
			if(errorMessage != null) {
				try {
					if(errorMessage.contains("Insufficient free space left on device") || errorMessage.contains("open failed: EACCES")) {
						DocumentFile spaceDf = StorageHelper.getStorageDocumentFile(this);
						DocumentFile spaceDf2 = StorageHelper.getCacheDocumentFile(this);
						// Reports free space for both the storage location and the cache location,
						// since either may be where the write failed.
						sb.append(", space[").append(spaceDf).append("]=").append(AH.getFreeSpaceInfo(spaceDf.getUri().toString()));
						sb.append(", space[").append(spaceDf2).append("]=").append(AH.getFreeSpaceInfo(spaceDf2.getUri().toString()));
					}
				}
				catch(Throwable si) {
					appendShortError(sb, "##space:", si);
				}
			}

			return D.getExceptionInfo(e, sb.toString());
		}
		catch(Throwable ai) {
			appendShortError(sb, "##", ai);
			return sb.toString();
		}
	}

	/**
	 * Appends intro, then the message and trace joined by '@', or "[null]" for no throwable; if
	 * formatting fails, "####" and that failure's message are appended instead.
	 */
	public static void appendShortError(StringBuilder sb, String intro, Throwable tt) {
		try {
			sb.append(intro);
			if(tt != null) {
				sb.append(tt.getMessage());
				sb.append('@');
				sb.append(D.getTrace(tt.getStackTrace()));
			}
			else {
				sb.append("[null]");
			}
		}
		catch(Throwable ttt) {
			sb.append("####").append(ttt.getMessage());
		}
	}

	/**
	 * Display specific instructions for specific known errors
	 */
	public boolean informIfKnownError(Throwable e) {
		// Returns true only when a dialog was shown. The regex is case-insensitive on the root
		// cause message, so "No space left on device" and "not enough space" both match, while
		// "nospace" does not, because of the word boundaries.
		Throwable cause = AH.getRootError(e);
		if(cause instanceof OutOfMemoryError) {
			dialogInfo("Out of RAM memory", "There is not enough RAM memory to complete this operation.\n\nPlease try again, and if the issue persists try restarting the app.");
		}
		else if(cause instanceof IOException && cause.getMessage() != null && cause.getMessage().matches(".*\\b(?i:(no|not enough) space)\\b.*")) {
			dialogInfo("Out of device memory", "There is not enough space left on the sd-card to complete this operation.\n\nPlease free up some device memory and try again.");
		}
		else {
			return false;
		}
		return true;
	}

	/* Integrated apps */

	private List<App> apps;

	/**
	 * Rebuilt on each creation as two App entries, each declaring filters for GET_CONTENT and
	 * POST_CONTENT on every MIME type.
	 */
	private void initIntegratedApps() {
		apps = new ArrayList<>();
		App computer = new App("Computer File Explorer", "app_computer", "com.zalvotec.Computer", "com.zalvotec.Computer.ComputerActivity",
				new IFilter[] {
						new IFilter(Intent.ACTION_GET_CONTENT, Intent.CATEGORY_DEFAULT, "*/*"),
						new IFilter("android.intent.action.POST_CONTENT", Intent.CATEGORY_DEFAULT, "*/*")});
		apps.add(computer);
		App manager = new App("Media File Manager", "app_manager", "com.zalvotec.Manager", "com.zalvotec.Manager.ManagerActivity",
				new IFilter[] {
						new IFilter(Intent.ACTION_GET_CONTENT, Intent.CATEGORY_DEFAULT, "*/*"),
						new IFilter("android.intent.action.POST_CONTENT", Intent.CATEGORY_DEFAULT, "*/*")});
		apps.add(manager);
	}

	/* Save dialog */

	@Override
	protected void onNewSaveFileSelected(Uri uri, LIS.OnFinishedSerializableListener onFinishedListener) {
		A.log("onNewSaveFileSelected");

		// A null Uri means the picker was cancelled: a message is shown and the listener gets
		// false.
		if(uri != null) {
			// A non-null result is a file name, meaning the created document ended up with an
			// extension other than the one asked for; that document is deleted and the user is
			// asked to pick another name.
			String wrongNextAvailableFilename = SaveFormat.getFileNameIfWrongExtension(this, uri);
			D.w("wrongNextAvailableFilename=" + wrongNextAvailableFilename);
			if(wrongNextAvailableFilename != null) {
				A.log("onNewSaveFileSelected wrong wrongNextAvailableFilename=" + wrongNextAvailableFilename);

				D.w("deleting wrong filename: " + uri);
				boolean deleted = DocumentHelper.deleteUriSafe(this, uri);
				D.w("deleted=" + deleted);

				/* Ask user to save with another name */
				DialogConfirm.show(this, "Not saved", "Another file exists with the same name. "
								+ "You must save with another name.\n\n"
								+ "To save over an existing file, you must press it, then press Save, "
								+ "then press Replace in the 'Replace file' dialog."
								+ (deleted ? "" : "\n\nEmpty file '" + wrongNextAvailableFilename + "' was created by Android with wrong extension. You can delete it from your files manager app."),
						"New save", "Cancel", new LIS.OnFinishedListener() {

							@Override public void onFinished(boolean accepted) {
								A.log("onNewSaveFileSelected wrong onFinished accepted=" + accepted);
								if(accepted) {
									/* Re-open the new save dialog */
									showSaveAsNew(onFinishedListener);
								}
								else {
									if(onFinishedListener != null) {
										onFinishedListener.onFinished(TEEditorActivity.this, false);
									}
								}
							}
						});
			}
			else {
				tab.setUri(uri);
				// The charset from the dialog is copied in before saving, so the write uses the
				// user's choice.
				tab.charset = userChosenCharset;
				D.w(">tab.charset=" + tab.charset);
				/* Now that we have a filename, save as usual */
				SaveFormat format = userChosenSaveFormat == null ? tab.getRecommendedSaveFormat() : userChosenSaveFormat;
				tab.save(format, onFinishedListener);
			}
		}
		else {
			showMessage("Save as file canceled");
			if(onFinishedListener != null) {
				onFinishedListener.onFinished(this, false);
			}
		}
	}

	/**
	 * Lets the user choose among apps accepting HTML, sending both plain and HTML text
	 */
	private void sharePlainText() {
		// Queries activities that accept an HTML send, builds one intent per package carrying both
		// plain text and native HTML, and makes the first the chooser target with the rest as
		// initial intents.
		runHandled(new Runnable() {

			@Override public void run() {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/html");

				List<ResolveInfo> compatibleAppsResolveInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
				D.w("compatibleAppsResolveInfoList.size()=" + compatibleAppsResolveInfoList.size());
				D.w("compatibleAppsResolveInfoList=" + compatibleAppsResolveInfoList);

				List<Intent> allSendIntents = new ArrayList<>();
				if(!compatibleAppsResolveInfoList.isEmpty()) {
					for(ResolveInfo resolveInfo : compatibleAppsResolveInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;

						Intent individualShareIntent = new Intent(Intent.ACTION_SEND);
						individualShareIntent.setPackage(packageName);
						individualShareIntent.setType("text/html");
						individualShareIntent.putExtra(Intent.EXTRA_TEXT, tab.editor.getPlainText());
						individualShareIntent.putExtra(Intent.EXTRA_HTML_TEXT, tab.editor.getHtmlNativeSource());

						allSendIntents.add(individualShareIntent);
					}
				}

				Intent openInChooser = Intent.createChooser(allSendIntents.remove(0), TEEditorActivity.this.getString(R.string.t_Share));

				openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, allSendIntents.toArray(new Parcelable[] {}));
				startActivity(openInChooser);
			}
		});
	}

	/**
	 * resolveActivity returns null when no installed app accepts the intent; the check avoids
	 * starting a chooser with no targets and shows a message instead.
	 */
	public void sharePlainText(String txt) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
		shareIntent.setType("text/plain");

		if(shareIntent.resolveActivity(getPackageManager()) != null) {
			Intent chooser = Intent.createChooser(shareIntent, null);
			startActivity(chooser);
		}
		else {
			showMessage("No app to share text to.");
		}
	}

	private void shareFormattedText(Editable editable) {
		if(editable == null) {
			return;
		}
		// TO_HTML_PARAGRAPH_LINES_CONSECUTIVE turns each newline-separated line into its own
		// paragraph element.
		String htmlText = HtmlCompat.toHtml(editable, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);

		/* Sends both html and plain text; the receiver picks the best format */
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, editable.toString());
		shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
		shareIntent.setType("text/html");

		// safety check
		if(shareIntent.resolveActivity(getPackageManager()) != null) {
			// The chooser is titled so the user sees that formatted text is being shared.
			Intent downloadSystemUiIntent = Intent.createChooser(shareIntent, "Sharing formatted Text");
			startActivity(downloadSystemUiIntent);
		}
		else {
			showMessage("No app to share HTML to.");
		}
	}

	private void shareFile() {
		runHandled(() -> {
			Uri shareableUri;
			try {
				// Checked write errors are wrapped in an Error so runHandled receives them like
				// any other failure.
				shareableUri = genTempFile(this, (TEApplicationTab) getSelectedTab());
			}
			catch(IOException | JSONException e) {
				throw new Error(e);
			}

			if(shareableUri != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				// The cache file's Uri is converted for sharing, then read and write grants let
				// the receiving app open it; the type is always text/plain, whatever the save
				// format.
				Uri finalUri = AH.getShareableUri(this, shareableUri);
				shareIntent.putExtra(Intent.EXTRA_STREAM, finalUri);
				shareIntent.setType("text/plain");
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent finalIntent = Intent.createChooser(shareIntent, null);
				startActivity(finalIntent);
			}
		});
	}

	private void actionViewInBrowser() {
		runHandled(() -> {
			Uri tempFileUri = null;
			try {
				// Writes the same cache copy that shareFile uses and opens it with a browser.
				tempFileUri = genTempFile(this, (TEApplicationTab) getSelectedTab());
				D.w("tmpUri=" + tempFileUri);
			}
			catch(IOException | JSONException e) {
				throw new Error(e);
			}

			if(tempFileUri != null) {
				AppHelper.openHtmlInBrowserOnly(this, tempFileUri);
			}
		});
	}

	private Uri genTempFile(Context context, TEApplicationTab tab) throws IOException, JSONException {
		SaveFormat format = tab.getSaveFormatOrDefault();
		D.w("format=" + format);
		// The tab name plus the format's default extension, for example "notes" and "html" giving
		// "notes.html" in the cache directory, so repeated calls for a tab reuse one path.
		String tmpName = tab.name + "." + format.getDefaultExtension();
		File dstFile = new File(context.getCacheDir(), tmpName);
		D.w("dstFile=" + dstFile);
		Uri tmpUri = AH.getIntentFileUri(this, dstFile);
		D.w("uri=" + tmpUri);

		tab.writeToUri(this, tmpUri, format);
		// A write that leaves no file at that path is turned into a RuntimeException instead of
		// returning an unusable Uri.
		if(!dstFile.exists()) {
			throw new RuntimeException("Error saving temp file " + dstFile);
		}
		return tmpUri;
	}

	@Override
	public void showSaveAsNew(LIS.OnFinishedSerializableListener listener) {
		D.w();

		A.log("showSaveAsNew");

		// Hides the keyboard so it does not cover the dialog.
		KB.hideKeyboard(this);

		// The dialog is prefilled with the tab's base filename and the name of its charset, or of
		// the default charset when the tab has none.
		DialogSave.show(this, tab.getSaveBaseFilename(), tab.getCharsetOrDefault(tab.charset).name(), new DialogSave.OnInflateListener() {

			@Override public void onInflate(View root) {
				onInflateSaveDialog(root);
			}

			@Override public String getDefaultFileName(String editTextEditDialog) {
				return getSaveDialogFileName(editTextEditDialog);
			}
		}, new DialogSave.GetSaveFormatListener() {

			@Override public SaveFormat getSaveFormat(View root) {
				SaveFormat saveFormat = getSaveDialogFormat(root);
				D.w("saveFormat=" + saveFormat);
				return saveFormat;
			}
		}, listener, (option, fileNameNoExtension, saveFormat, charset) -> {
			// Stored on the activity because the location is chosen later, and
			// onNewSaveFileSelected reads these values when it receives the Uri.
			userChosenSaveFormat = saveFormat;
			userChosenCharset = charset;

			String saveFileName = getSaveFilename(tab, fileNameNoExtension, saveFormat);
			D.w("saveFileName=" + saveFileName);

			/* Show system UI to select save location */
			if(option == DialogSave.NewSaveLocationOption.BROWSE) {
				/* This flow allows for new files, and existing ones */
				startNewSaveActivity(saveFileName, listener);
			}

			if(option == DialogSave.NewSaveLocationOption.DOWNLOADS) {
				// After the permission request, the next unused name in the default location is
				// created and handed on; any failure is reported and the listener gets false.
				runWithReadWritePermissions((granted, denied) -> {
					try {
						Uri uri = SaveLocationHelper.createNextNonExistentDocumentFile(this, saveFileName, saveFormat);
						D.w("uri=" + uri);

						onNewSaveFileSelected(uri, listener);
					}
					catch(Throwable e) {
						handleException(e);

						LIS.run(listener, this, false);
					}
				});
			}
		});
	}

	/**
	 * For example "report" with a default extension of "txt" gives "report.txt", while "report.md"
	 * is returned as is, because any dot counts as an extension.
	 */
	public String getSaveFilename(TEApplicationTab tab, String fileNameWithoutExtension, SaveFormat saveFormat) {
		if(fileNameWithoutExtension.contains(".")) {
			return fileNameWithoutExtension;
		}
		return fileNameWithoutExtension + "." + saveFormat.getDefaultExtension();
	}

	/**
	 * Override to fetch the selected format.
	 *
	 * @param root save dialog view
	 * @return the save format
	 */
	public SaveFormat getSaveDialogFormat(View root) {
		// The default ignores the dialog view and always returns the new-file format.
		return TEApplication.NEW_FILE_FORMAT;
	}

	/**
	 * Hook that returns the dialog's name unchanged unless a subclass adjusts it.
	 */
	public String getSaveDialogFileName(String fileName) {
		return fileName;
	}

	public void onInflateSaveDialog(View root) {
		/* */
	}

	/**
	 * Asks the user to confirm losing styling, then saves or shows the save as dialog
	 */
	protected void showConfirmLoseStylingDialogAndSave(final TEApplicationTab tab, String titleAlert, final LIS.OnFinishedSerializableListener onFinishedListener) {
		A.log("showConfirmLoseStylingDialogAndSave");

		// SAVE writes only when the tab has a Uri; SAVE without a Uri, and any other option, match
		// neither branch, so nothing is saved here.
		DialogConfirmLoseStyling.show(this, titleAlert, onFinishedListener, new DialogConfirmLoseStyling.OnConfirmListener() {

			@Override public void onConfirm(DialogConfirmLoseStyling.SaveFormatOption option) {
				A.log("showConfirmLoseStylingDialogAndSave onConfirm option=" + option);
				/* Save */
				if(option == DialogConfirmLoseStyling.SaveFormatOption.SAVE && tab.getUri() != null) {
					tab.save(onFinishedListener);
				}
				else if(option == DialogConfirmLoseStyling.SaveFormatOption.SAVE_AS) {
					/* Show the save as dialog */
					showSaveAsNew(onFinishedListener);
				}
			}
		});
	}

	public void updateMenuState() {
		// Returns early before the menu or a tab exists, so it can be called at any point.
		if(menu_2 == null || tab == null) {
			return;
		}

		TEApplicationTab.SearchReplaceMode srMode = ((TEApplicationTab) tab).getSearchReplaceMode();
		MenuItem actionToggleSearch = menu_2.findItem(R.id.actionToggleSearch);
		if(actionToggleSearch != null) {
			// Search is checked in any mode but HIDDEN, while Replace is checked only in
			// SEARCH_REPLACE.
			actionToggleSearch.setChecked(srMode != TEApplicationTab.SearchReplaceMode.HIDDEN);
		}
		MenuItem actionToggleReplace = menu_2.findItem(R.id.actionToggleReplace);
		if(actionToggleReplace != null) {
			actionToggleReplace.setChecked(srMode == TEApplicationTab.SearchReplaceMode.SEARCH_REPLACE);
		}
		MenuItem actionToggleKbAutoShow = menu_2.findItem(R.id.actionToggleKbAutoShow);
		if(actionToggleKbAutoShow != null) {
			// Without an editor the auto-show item is shown as checked.
			actionToggleKbAutoShow.setChecked(tab.editor != null ? tab.editor.getShowSoftInputOnFocus() : true);
		}
	}

	public MenuPresetsDB getMenuPresetsDB() {
		if(menuPresetsDB == null) {
			throw new Error("Invalid menuPresetsDB=" + menuPresetsDB);
		}
		return menuPresetsDB;
	}

	@Override
	public boolean useCustomLandscapeToolbarHeight() {
		return true;
	}

	@Override
	protected boolean showToolbarTitle() {
		return false;
	}

	/* Main Activity related */

	public void updateTabs() {
		// Forwards to the application's main activity when one is registered and does nothing
		// otherwise.
		if(TEApplication.getApp().mainActivity != null) {
			TEApplication.getApp().mainActivity.updateTabs();
		}
	}

	/**
	 * No-op hook for subclasses that have extra bottom toolbars.
	 */
	public void showExtraBottomToolbars(boolean show) {
		// override
	}

	/**
	 * Every click is reported as consumed, even one that threw; the throwable goes to
	 * handleException so a menu action cannot crash the activity.
	 */
	public abstract class HandledOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override public boolean onMenuItemClick(MenuItem menuItem) {
			try {
				onClick(menuItem);
			}
			catch(Throwable t) {
				handleException(t);
			}
			return true;
		}

		public abstract void onClick(MenuItem menuItem);
	}

	/**
	 * Called from updateTabMenu after the shared items are wired and before the info item and the
	 * check-mark sync.
	 */
	protected abstract void addExtraMenuItems();
}
