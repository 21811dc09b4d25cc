/*
 * Base main screen of a tabbed document app. It shows the open tabs in the app bar and a "Recent"
 * grid of last-opened files below them, and it sends new-tab, open-file and sample requests to the
 * shared application object. The tab list and the last-opened list both live on app; this activity
 * stores itself in app.mainActivity during settings init and redraws from those lists through
 * updateTabs and updateLastOpenedList. File actions that wait on a document picker use
 * serializable listeners, which get the activity passed back on result and cast it instead of
 * capturing this. Samples come from bundled assets or from an installable pack; subclasses supply
 * the asset extension, tab creation and the file format for an extension.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.adapter.assetsample.AssetFile;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.components.TasksAdapter;
import com.solvelin.appsupport.components.menulistview.LastOpenedItem;
import com.solvelin.appsupport.components.menulistview.MenuGridView;
import com.solvelin.appsupport.components.menulistview.UriItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogDuplicateFile;
import com.solvelin.appsupport.dialogs.DialogSamples;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.payment.AdManagerHelper;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class TabbedBaseMainActivity<APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>, T>, T extends TabbedBaseApplicationTab, AS extends TabbedBaseActivityState> extends BaseActivity<APP, AS> {
	/**
	 * Computed once when the class loads and used as both the maximum width and the maximum height
	 * of last-opened thumbnails.
	 */
	public static int LAST_OPENED_THUMB_MAX_WH = DIM.px(200);

	/**
	 * Wraps the app's live tab list; it stays null until initTabAdapter runs, which is why
	 * updateTabs checks it.
	 */
	public TasksAdapter<T> tabsAdapter;
	protected ListView<View> tabsListView;
	/**
	 * Read only in initLastOpened, so a subclass must set it before initContentLayout runs. True
	 * gives 160-wide grid cells with spacing and padding; false gives 420-wide cells with no
	 * spacing.
	 */
	protected boolean hasLastOpenedThumbnails = false;
	LinearLayout lastOpenedImageView;
	MenuGridView lastOpenedMenuListView;
	TextView tabsTextView, lastOpenedTextView;
	/**
	 * Set by the rewarded callback and reset to false when the ad finishes, so one reward opens
	 * one sample.
	 */
	boolean premiumSampleAdRewarded = false;


	@Override
	protected void initSettings() {
		// App
		app.mainActivity = this;

		// app.mainActivity is assigned before super runs, so the reference is already in place
		// during the superclass's settings setup.
		super.initSettings();
	}

	@Override
	protected void initLaunchers() {
		// Super is not called, so only these four launcher setups run for this activity.
		initStartActivityForResultLauncher();
		initStartIntentSenderForResultLauncher();
		initCreateDocumentLauncher();
		initCreateMimeTypeDocumentLauncher();
	}

	@Override
	public void onDrawerItemSelected(int id) {
		// A Resources.NotFoundException from these ids or actions is swallowed, and super still
		// handles the id afterwards.
		try {
			if(id == R.id.actionNew)
				app.openNewTabInOwnWindow();
			if(id == R.id.actionOpen)
				startFilePickerToOpenFile();
		} catch(Resources.NotFoundException e) {
			// ignore missing resources
		}
		super.onDrawerItemSelected(id);
	}

	public void startFilePickerToOpenFile() {
		startFilePickerToOpenFile(this);
	}
	/**
	 * Static so any main activity can start the picker. The listener gets the activity back on
	 * result and casts its app to open the chosen Uri in a new or existing window.
	 */
	public static void startFilePickerToOpenFile(TabbedBaseMainActivity _activity) {
		_activity.startFilePickerToOpenFile(new BaseActivityState.OnDocumentSelectedSerializableListener() {
			@Override
			public void onFileSelected(BaseActivity _activity, Uri uri) {
				((TabbedBaseApplication) _activity.app).openFileInNewOrExistingWindow(_activity, uri);
			}
		});
	}

	/* MENU */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Super builds the menu first; updateTabMenu then inflates menu_main only if that left the
		// menu empty.
		boolean ret = super.onCreateOptionsMenu(menu);
		updateTabMenu();
		return ret;
	}

	@Override
	public void onPersistState() {
		// Locks the shared tab list and iterates a copy, passing each tab's onPersistState to
		// runHandled before the activity's own state is persisted.
		synchronized(getTabs()) {
			ArrayList<T> tasksList = new ArrayList<>(getTabs());
			for(T task : tasksList) {
				final T task_f = task;
				runHandled(new Runnable() {
					@Override
					public void run() {
						task_f.onPersistState();
					}
				});
			}
		}
		super.onPersistState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initState(Bundle savedInstanceState, Intent intent) {
		super.initState(savedInstanceState, intent);

		// With no tabs left after state restore, all persisted files are deleted through
		// AutoPersistable.
		if(getTabs().isEmpty())
			AutoPersistable.deleteAllPersistFiles(app);
	}

	/* TABS */
	public ArrayList<T> getTabs() {
		return app.getTabs();
	}

	public void selectTab(T tab) {
		// Marks the tab as opened from the open list before the app focuses its task or starts
		// one.
		tab.openedFromOpenList = true;
		app.focusOrStartTabTaskActivity(this, tab);
	}

	@Override
	protected void onResume() {
		try {
			// Any throwable from super.onResume is logged as non-fatal and the app's tabs are
			// cleared, instead of the error propagating.
			super.onResume();
		} catch(Throwable e) {
			logNonFatalException(e);
			app.clearTabsSafe(this);
		}
	}

	protected void _updateActionBarAsync() {
		// The refresh is handed to AH.runOnUiThread with this activity rather than run inline.
		AH.runOnUiThread(this, () -> updateTabs());
	}

	public void updateTabs() {
		// A failure to notify the adapter is reported and shown only in debug builds, so the
		// header text below is still updated: "Editing" while any tab exists, blank otherwise.
		if(tabsAdapter != null)
			try {
				tabsAdapter.notifyDataSetChanged();
			} catch(Throwable e) {
				e.printStackTrace();
				A.sendNonFatalException(e);
				if(D.DEBUG)
					AH.msg(this, "tabsAdapter notify: " + e.getMessage());
			}

		if(tabsTextView != null) {
			boolean noTabs = app.getTabs().isEmpty();
			if(noTabs)
				tabsTextView.setText(""); else
				tabsTextView.setText("Editing");
		}
	}

	protected void updateTabMenu() {
		// Inflates only when the menu exists and is still empty, so repeated calls from
		// onCreateOptionsMenu and onTabsReset do not add items twice. initMenu is the subclass
		// hook that runs after inflation.
		if(menu != null && menu.size() == 0) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_main, menu);
			initMenu();
		}
	}

	public void showRecoverFileDialog() {
		// The buttons are numbered as steps: negative "1. Open" starts the file picker, and
		// positive "2. Open Files app" calls AH.openFileManagerApp. Subclasses can add text
		// through getLostFileInstructionsExtra.
		new MaterialAlertDialogBuilder(this)
				.setTitle("Recover document")
				.setMessage("You can recover your document only if you have saved it (as a file in your device). All unsaved changes can be permanently lost.\n\n" + TabbedBaseApplication.getLostFileInstructions(this) + "\n" + getLostFileInstructionsExtra())
				.setPositiveButton("2. Open Files app", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AH.openFileManagerApp(TabbedBaseMainActivity.this);
					}
				})
				.setNegativeButton("1. Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startFilePickerToOpenFile();
					}
				})
				.show();
	}

	protected String getLostFileInstructionsExtra() {
		return "";
	}

	/* COMPOSE: top bar */

	@Override protected void initTabLayout() {
		super.initTabLayout();

		// The tab block is appended as the last child of the top container. Any container that is
		// not an AppBarLayout stops init with an Error.
		ViewGroup appbarAndButtons = findViewById(R.id.top_container);
		if(!(appbarAndButtons instanceof AppBarLayout))
			throw new Error("Not AppBarLayout: topToolbarContainer=" + appbarAndButtons);

		// Builds a vertical block with the "Open" label above the tab ListView and a minimum
		// height of DIM.px(101).
		final LinearLayout llTabsList = new LinearLayout(this);
		llTabsList.setPadding(DIM.px(16), DIM.px(16), 0, DIM.px(8));
		llTabsList.setOrientation(LinearLayout.VERTICAL);
		llTabsList.setMinimumHeight(DIM.px(101));

		tabsTextView = new TextView(this);
		tabsTextView.setText("Open");
		tabsTextView.setPadding(0, 0, 0, DIM.px(8));
		llTabsList.addView(tabsTextView);

		tabsListView = new ListView<>(this);
		llTabsList.addView(tabsListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		appbarAndButtons.addView(llTabsList, appbarAndButtons.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams editTextLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editTextLL.topMargin = DIM.px(16);
		editTextLL.bottomMargin = DIM.px(16);


		// Must come after tabsListView is created, because the adapter is attached to that view.
		initTabAdapter();
	}

	public void initTabAdapter() {
		// Uses the app's list itself, not a copy, and forwards the position of a tapped row to
		// onTabSelected. onTabsReset calls this again to rebuild the adapter.
		tabsAdapter = new TasksAdapter<T>(this, getTabs(), new TasksAdapter.OnSelectListener() {
			@Override
			public void onSelect(int position) {
				onTabSelected(position);
			}
		});
		tabsAdapter.setListView(tabsListView);
	}

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		// Needs rootLayout, so it runs after the superclass has built the content layout.
		initLastOpened();
	}

	@Override protected void onCreateFinished() {
		super.onCreateFinished();

		// Tabs are recovered here only when app.settHasPPConsent is set; otherwise
		// onConsentDialogClosed starts the same recovery later.
		if(app.settHasPPConsent)
			app.recoverTabsAndPromptIfNecessary(this, true);
	}

	protected void initLastOpened() {
		lastOpenedTextView = new TextView(this);
		lastOpenedTextView.setPadding(DIM.px(16), DIM.px(16), 0, 0);
		rootLayout.addView(lastOpenedTextView);

		lastOpenedMenuListView = new MenuGridView(this);
		lastOpenedMenuListView.setItemWidth(hasLastOpenedThumbnails ? 160 : 420);
		lastOpenedMenuListView.setSpacing(hasLastOpenedThumbnails ? 8 : 0);
		// A tap opens the item by position. The menu callback locks the list and checks the
		// position first, because the list may have shrunk since the menu opened, and always
		// reports the event as handled.
		lastOpenedMenuListView.setItems(app.lastOpenedItems, hasLastOpenedThumbnails, (parent, view, position, id) -> {
			openLastOpenedItem(app.lastOpenedItems.get(position));
		}, (position, menuItemId) -> {
			synchronized(app.lastOpenedItems) {
				if(position < app.lastOpenedItems.size()) {
					LastOpenedItem selectedItem = app.lastOpenedItems.get(position);
					onLastOpenedMenuClick(selectedItem, menuItemId);
				}
			}
			return true;
		});
		lastOpenedMenuListView.setOnThumbLoadingListener(getLastOpenedNewOnThumbLoadingListener());
		// Weight 1 with zero height makes the grid fill the remaining space in rootLayout. With
		// thumbnails, the large bottom padding and disabled clipping let the last row scroll clear
		// of the bottom edge.
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		llp.weight = 1;
		if(hasLastOpenedThumbnails) {
			final int p = DIM.px(16);
			lastOpenedMenuListView.setPadding(p, p, p, DIM.px(90));
			lastOpenedMenuListView.setClipToPadding(false);
		}
		rootLayout.addView(lastOpenedMenuListView, llp);

		// The faint logo splash takes the same weighted space; updateLastOpenedList shows it only
		// while the recent list is empty.
		if(hasLastOpenedSplash()) {
			lastOpenedImageView = new LinearLayout(this);
			lastOpenedImageView.setGravity(Gravity.CENTER);
			lastOpenedImageView.setVisibility(View.GONE);
			ImageView im = new ImageView(this);
			im.setImageResource(R.drawable.app_monochrome);
			im.setAlpha(0.05f);
			final int s = DIM.px(300);
			lastOpenedImageView.addView(im, new LinearLayout.LayoutParams(s, s));
			final LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			llp2.weight = 1;
			rootLayout.addView(lastOpenedImageView, llp2);
		}

		// Sets the initial label text and the visibility of the grid and the splash.
		updateLastOpenedList();
	}

	protected boolean hasLastOpenedSplash() {
		return true;
	}

	protected LastOpenedItem.OnThumbLoadingListener getLastOpenedNewOnThumbLoadingListener() {
		// Requests a thumbnail for the item's Uri, bounded on both sides by
		// LAST_OPENED_THUMB_MAX_WH; subclasses can replace this listener.
		return (fileItem) -> {
			long lastModified = 0;
			return IS.getNativeThumbnail(this, fileItem.uri, lastModified, LAST_OPENED_THUMB_MAX_WH, LAST_OPENED_THUMB_MAX_WH);
		};
	}

	/**
	 * Every event from this screen uses the "main page" category, and the action names the menu
	 * entry or step that fired it.
	 */
	protected void sendMainEvent(String _action) { A.sendEvent("main page", _action); }

	protected void onLastOpenedMenuClick(final LastOpenedItem fileItem, int menuItemId) {
		// Each branch logs an event and then acts. "hide" only drops the entry from the list,
		// while "delete" removes the entry only after the confirmed deletion reports success.
		if(menuItemId == R.id.share) {
			sendMainEvent("lastopened share");
			Uri uri = (fileItem.uri);
			DocumentHelper.shareFile(this, uri, fileItem.getExtension());
		}
		if(menuItemId == R.id.rename) {
			sendMainEvent("lastopened rename");
			rename(fileItem);
		}
		if(menuItemId == R.id.move) {
			sendMainEvent("lastopened move");
			// Move reuses the create-document picker with the current file name;
			// OnMoveDocumentSelectedSerializableListener copies the file and then deletes the
			// original.
			showCreateDocumentLauncher(fileItem.getFilename(), new OnMoveDocumentSelectedSerializableListener(fileItem));
		}
		if(menuItemId == R.id.duplicate) {
			sendMainEvent("lastopened duplicate");
			duplicateFile(fileItem);
		}
		if(menuItemId == R.id.copyToClipboard) {
			sendMainEvent("lastopened copyToClipboard");
			CB.setClipboardUri(this, fileItem.uri);
		}
		if(menuItemId == R.id.hide) {
			sendMainEvent("lastopened hide");
			app.removeFromLastOpenedList(fileItem);
			showMessage("Removed from recently opened");
		}
		if(menuItemId == R.id.delete) {
			sendMainEvent("lastopened delete");
			DocumentHelper.confirmAndDeleteDocument(this, fileItem.name, fileItem.uri, success -> {
				D.w("'success=" + success);
				if(success)
					app.removeFromLastOpenedList(fileItem);
			});
		}
		if(menuItemId == R.id.fileInfo) {
			sendMainEvent("lastopened fileInfo");
			AH.showFileInfoDialog(this, fileItem.uri, null);
		}
	}

	private void rename(LastOpenedItem fileItem) {
		runWithReadWritePermissions((granted, permissions) -> {
			DocumentHelper.promptAndRenameDocument(this, fileItem.getBaseName(), fileItem.getExtension(), fileItem.uri, (newUri, error) -> {
				D.v("newUri=" + newUri + ", error=" + error);
				sendMainEvent("lastopened rename confirmed");
				// There are three outcomes. A new Uri updates the item; a FileNotFoundException
				// drops the stale entry; any other failure points the user to a file manager.
				if(newUri != null) {
					fileItem.set(this, newUri, true);

					// A null name after re-reading the item is treated as lost access to the
					// renamed file, so the entry is removed and saved, and the user can re-open
					// the file.
					if(fileItem.name == null) {
						app.removeLastOpenedItem(fileItem);
						app.saveLastOpenedList();
						updateLastOpenedList();
						DialogConfirm.showActionAndCancel(this, "File was renamed, but permission to it was lost.\n\nRemoved from 'Last opened'. Press Open to re-open the renamed file.",
								"Open", this::startFilePickerToOpenFile);
					} else
						updateLastOpenedList();
				} else if(error instanceof FileNotFoundException) {
					app.removeLastOpenedItem(fileItem);
					app.saveLastOpenedList();
					updateLastOpenedList();
					DialogConfirm.showActionAndCancel(this, "File not found, it might have been already renamed, moved or deleted.\n\nRemoved from 'Last opened'. If not deleted, press Open to re-open and re-add it to the list.",
							"Open", this::startFilePickerToOpenFile);
				} else {
					String msg = error != null ? "There was an error renaming the file:\n" + error : "Rename failed.";
					msg += "\n\nUse a File Manager app instead to rename the file.";
					DialogConfirm.showActionAndCancel(this, msg, "Open file manager", () -> AH.openFileManagerApp(this));
				}
			});
		});
	}

	/* DUPLICATE */
	private static void promptUserToChooseDstFileAndDuplicate(TabbedBaseMainActivity _this, String newValue, final String origExtension, Uri uri) {
		// The source Uri is kept in an ObjectSerializable and read back with get() when the picker
		// returns.
		ObjectSerializable<Uri> srcUriSerializable = new ObjectSerializable<>(uri);
		BaseActivityState.OnDocumentSelectedSerializableListener onDocumentSelectedListener = new BaseActivityState.OnDocumentSelectedSerializableListener() {
			@Override
			public void onFileSelected(BaseActivity _activity, Uri newUri) {
				TabbedBaseMainActivity mainActivity = (TabbedBaseMainActivity) _activity;
				mainActivity.duplicateFile(srcUriSerializable.get(), newUri);
			}
		};
		D.w("newValue=" + newValue + ", origExtension=" + origExtension);
		// For example, newValue "notes - copy.txt" with origExtension "txt" gives "notes - copy".
		// fixFilenameIfAlreadyExists uses that name when the chosen file name already exists.
		String baseName = origExtension != null ? Str.cutSuffix(newValue, "." + origExtension) : newValue;
		D.w("baseName=" + baseName);
		_this.showCreateDocumentLauncher(newValue, new BaseActivityState.OnDocumentSelectedSerializableListener() {
			@Override
			public void onFileSelected(BaseActivity _activity, Uri newUri) {
				D.w("newUri=" + newUri);
				if(newUri != null)
					try {
						// Errors from fixing the name or copying go to the app's handler instead
						// of escaping the picker callback.
						Uri fixedNewUri = SaveLocationHelper.fixFilenameIfAlreadyExists(_activity, newUri, baseName, origExtension);
						onDocumentSelectedListener.onFileSelected(_activity, fixedNewUri);
					} catch(Throwable e) {
						_activity.app.handleException(_activity, e, false);
					}
			}
		});
	}

	/**
	 * Static and serializable so it can be stored with the pending create-document request. It
	 * holds the item to move and gets the activity passed in on result.
	 */
	public static class OnMoveDocumentSelectedSerializableListener extends BaseActivityState.OnDocumentSelectedSerializableListener {
		private static final long serialVersionUID = -8548483467577746938L;
		UriItem fileItem;

		public OnMoveDocumentSelectedSerializableListener(UriItem _fileItem) {
			fileItem = _fileItem;
		}

		@Override
		public void onFileSelected(BaseActivity _activity, Uri newUri) {
			D.w("move to newUri=" + newUri);
			if(newUri != null)
				try {
					TabbedBaseMainActivity activity = (TabbedBaseMainActivity) _activity;
					// The destination is adjusted with the item's own base name and extension when
					// the chosen name already exists.
					Uri fixedNewUri = SaveLocationHelper.fixFilenameIfAlreadyExists(_activity, newUri, fileItem.getBaseName(), fileItem.getExtension());
					D.w(">newUri=" + fixedNewUri);
					// Keep the original if the copy failed
					if(!activity.duplicateFile(fileItem.uri, fixedNewUri))
						return;
					// The original is deleted only after a successful copy. If deletion is
					// granted, a last-opened entry is removed; otherwise the user is told that
					// only the copy exists. The list is refreshed in both cases.
					DocumentHelper.deleteAndPromptUserForPermissionIfNecessary(_activity, fileItem.uri, (granted, error) -> {
						if(granted) {
							if(fileItem instanceof LastOpenedItem) {
								LastOpenedItem lastOpenedItem = (LastOpenedItem) fileItem;
								((TabbedBaseApplication<?, ?>) activity.app).removeLastOpenedItem(lastOpenedItem);
							}
							activity.showMessage("File moved");
						} else
							activity.showMessage("File copied, but could not delete original");
						((TabbedBaseMainActivity) _activity).updateLastOpenedList();
					});
				} catch(Throwable e) {
					_activity.app.handleException(_activity, e, false);
				}
		}
	}

	/**
	 * Returns the display name only when its extension starts with origExtension followed by " (".
	 * For example, "doc.txt (1)" with "txt" gives "txt (1)", which matches; "doc.txt" returns
	 * null.
	 */
	public static String getFileNameIfWrongExtension(Context context, Uri uri, String origExtension) {
		D.w("origExtension=" + origExtension);
		String nameWithExtension = DocumentHelper.getUriDisplayName(context, uri);
		D.w("nameWithExtension=" + nameWithExtension);
		if(nameWithExtension != null) {
			String newExtension = extractExtension(nameWithExtension);
			D.w("newExtension=" + newExtension);
			if(newExtension != null) {
				if(newExtension.startsWith(origExtension + " (")) {
					D.w("wrong ext for " + nameWithExtension);
					return nameWithExtension;
				}
			}
		}
		return null;
	}

	/**
	 * Takes everything after the first dot, not the last: "a.b.txt" gives "b.txt", ".txt" gives
	 * "txt", and "notes" or null give null.
	 */
	public static String extractExtension(String nameOrPath) {
		if(nameOrPath == null)
			return null;
		String seppar = ".";
		int firstPointIndex = nameOrPath.indexOf(seppar);
		if(firstPointIndex >= 0)
			return nameOrPath.substring(firstPointIndex + seppar.length());
		else
			return null;
	}

	public void duplicateFile(final UriItem fileItem) {
		D.i("fileItem=" + fileItem);
		String baseFileName = fileItem.getBaseName();
		String origExtension = fileItem.getExtension();
		D.w("removeFilenameExtension=" + TabbedBaseApplication.removeFilenameExtension);
		// For example, base name "notes" and extension "txt" give "notes - copy.txt". With
		// removeFilenameExtension set they give "notes - copy", and the extension is added back
		// after the dialog.
		String defaultName = !TabbedBaseApplication.removeFilenameExtension && origExtension != null ? baseFileName + " - copy." + origExtension : baseFileName + " - copy";

		// Select suggested location
		D.w("defaultName=" + defaultName);
		SaveLocationHelper.FileFormat saveFormat = getFormatByExtension(origExtension);
		D.w("saveFormat=" + saveFormat);
		if(saveFormat != null)
			D.w("saveFormat.androidImageFormat=" + saveFormat.androidImageFormat);
		// Label for the neutral button: Documents for document formats, then Gallery for image
		// formats, and Downloads otherwise, including when the format is unknown.
		String defaultLocationName = saveFormat != null && saveFormat.androidImageFormat ? "Save to Gallery" : "Save to Downloads";
		String androidLocationName = saveFormat != null && saveFormat.androidDocumentFormat ? "Save to Documents" : defaultLocationName;
		runWithReadWritePermissions((granted2, permissions) -> {
			DialogDuplicateFile.show(this, "Duplicate file", fileItem.name, defaultName, 0, null, null, "Save to…", androidLocationName, (which, newValue) -> {
				D.w("which=" + which + ", newValue=" + newValue);
				// Positive lets the user choose a destination in the picker. Neutral saves
				// straight to a library folder under the next free name. Any other button throws
				// an Error.
				if(which == DialogInterface.BUTTON_POSITIVE) {
					sendMainEvent("lastopened duplicate to choose location");

					D.w("removeFilenameExtension=" + TabbedBaseApplication.removeFilenameExtension);
					if(TabbedBaseApplication.removeFilenameExtension) {
						D.w("extension=" + origExtension);
						if(origExtension != null) {
							newValue += "." + origExtension;
							D.w(">newValue=" + newValue);
						}
					}

					promptUserToChooseDstFileAndDuplicate(this, newValue, origExtension, fileItem.uri);
				} else if(which == DialogInterface.BUTTON_NEUTRAL) {
					sendMainEvent("lastopened duplicate to library");
					// Library save
					String extension = saveFormat != null ? saveFormat.getDefaultExtension() : null;
					newValue = saveFormat != null ? Str.cutSuffix(newValue, "." + extension) : newValue;
					Uri newUri = null;
					if(saveFormat != null && saveFormat.androidImageFormat) {
						newUri = SaveLocationHelper.createNextNonExistentImageFile(this, newValue, saveFormat);
						D.w("images: newUri=" + newUri);
					} else if(saveFormat != null && saveFormat.androidDocumentFormat) {
						newUri = SaveLocationHelper.createNextNonExistentDocumentFile(this, newValue, saveFormat);
						D.w("documents: newUri=" + newUri);
					} else {
						newUri = SaveLocationHelper.createNextNonExistentDownloadsFile(this, newValue, saveFormat);
						D.w("downloads: newUri=" + newUri);
					}
					duplicateFile(fileItem.uri, newUri);
				} else {
					throw new Error("Unknown which=" + which);
				}
				return true;
			}, null);
		});
	}

	/**
	 * Returns true only if the copy and the list updates finish without throwing; the move
	 * listener relies on this to keep the original. Once the new entry is added, it takes the
	 * source entry's cached thumbnail.
	 */
	private boolean duplicateFile(Uri srcUri, Uri dstUri) {
		try {
			AH.copyFile(this, srcUri, dstUri);
			app.addToLastOpenedListAndRefreshAsync(dstUri, (lastOpenedItem2) -> {
				LastOpenedItem srcLastOpenedItem = app.getLastOpenedItem(srcUri);
				D.w("srcLastOpenedItem=" + srcLastOpenedItem);
				if(srcLastOpenedItem != null) {
					Bitmap thumb = srcLastOpenedItem.getCachedThumbnail(this);
					D.w("cachedThumbnail=" + DH.info(thumb));
					lastOpenedItem2.setThumbnailCache(app, thumb);
				}
				showMessage("Saved to " + lastOpenedItem2.name);
			});
			app.saveLastOpenedList();
			updateLastOpenedList();
			return true;
		} catch(SecurityException e) {
			e.printStackTrace();
			DialogConfirm.show(this, "Permission expired", "Re-open the file to get permission again.", "Open", "Cancel", new LIS.OnFinishedListener() {
				@Override
				public void onFinished(boolean positiveBtnPressed) {
					if(positiveBtnPressed)
						startFilePickerToOpenFile();
				}
			});
		} catch(Throwable e) {
			e.printStackTrace();
			showMessage("Error: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Counts the entries with exactly this base name in a snapshot of the list; a null name counts
	 * as 0.
	 */
	private int countBaseName(String _baseName) {
		if(_baseName == null)
			return 0;
		int cnt = 0;
		ArrayList<LastOpenedItem> list2 = new ArrayList<>(app.lastOpenedItems);
		for(LastOpenedItem item : list2) {
			String baseName = item.getBaseName();
			if(baseName != null && baseName.equals(_baseName))
				cnt++;
		}
		return cnt;
	}

	/***********************************************************************************************
	 * Open last opened content
	 **********************************************************************************************/

	protected void openLastOpenedItem(LastOpenedItem item) {
		// The drawer is closed first, then the app opens the Uri in a new or existing window.
		closeDrawer();
		Uri uri = item.uri;
		app.openFileInNewOrExistingWindow(this, uri);
	}

	public void updateLastOpenedList() {
		// Only when extensions are hidden: names are refreshed, then any base name shared by two
		// or more entries gets " (ext)". For example, "report" as txt and pdf shows "report (txt)"
		// and "report (pdf)", while a unique "report" stays as it is.
		if(TabbedBaseApplication.removeFilenameExtension) {
			{
				// Update for changed file name
				ArrayList<LastOpenedItem> list2 = new ArrayList<>(app.lastOpenedItems);
				for(LastOpenedItem fileItem : list2)
					fileItem.updateNameAndRelated(this);
			}

			{
				// If 2+ items with same baseName in lastOpenedList, and has extension, append " (ext)"
				ArrayList<LastOpenedItem> list2 = new ArrayList<>(app.lastOpenedItems);
				for(LastOpenedItem fileItem : list2) {
					String name = fileItem.getBaseName();
					String extension = fileItem.getExtension();
					if(countBaseName(name) >= 2)
						name += extension != null ? " (" + extension + ")" : "";
					fileItem.name = name;
				}
			}
		}

		lastOpenedMenuListView.notifyDataSetChanged();

		// An empty list clears the label, hides the grid and shows the splash if it was built.
		boolean isListEmpty = app.lastOpenedItems.isEmpty();
		lastOpenedTextView.setText(isListEmpty ? "" : "Recent");
		lastOpenedMenuListView.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
		if(lastOpenedImageView != null)
			lastOpenedImageView.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
	}


	/***********************************************************************************************
	 * Other
	 **********************************************************************************************/
	@Override
	public void onConsentDialogClosed() {
		super.onConsentDialogClosed();

		// Runs the tab recovery that onCreateFinished skipped while consent was missing.
		app.recoverTabsAndPromptIfNecessary(this, true);
	}

	@Override
	public void onTabsReady() {
		A.log("onTabsReady this=" + this);
		super.onTabsReady();
		// Refreshes the tab list once tabs are ready, then calls app.removeUnusedDataAsync.
		_updateActionBarAsync();
		app.removeUnusedDataAsync();
	}

	@Override
	public void onTabsReset() {
		super.onTabsReset();
		// The adapter is rebuilt over whatever getTabs now returns, then the list and the menu are
		// refreshed.
		initTabAdapter();
		updateTabs();
		updateTabMenu();
	}

	public void onTabSelected(int position) {
		T tab = null;
		ArrayList<T> t = getTabs();
		// Reads under the list lock, so a stale position past the end yields no tab instead of
		// throwing.
		synchronized(t) {
			if(position < t.size())
				tab = t.get(position);
		}
		if(tab != null)
			selectTab(tab);
	}


	/***********************************************************************************************
	 * Title
	 **********************************************************************************************/

	@Override
	public String getActionbarTitle() { return null; }

	@Override public void updateTitle() {
		if(hasToolbar()) {
			String title = null;
			// With hideSingleTab, a single tab shows its own name when
			// canShowSingleTabTitleInActionbar allows it; otherwise the default title is used. In
			// landscape with two or more tabs the title is cleared.
			if(hideSingleTab()) {
				int size = getTabs().size();
				if(size > 1)
					title = getActionbarTitle();
				else if(size > 0 && canShowSingleTabTitleInActionbar())
					title = getTabs().get(0).name;
				else
					title = getActionbarTitle();
			} else
				title = getActionbarTitle();
			if(AH.isLandscapeOrientation(this) && getTabs().size() > 1)
				title = null;
			menuToolbar.setTitle(title);
		}
	}

	@Override public void updateNavigationIcon() {
		// Adds the logo and the main title string as views inside the toolbar.
		ImageView im = new ImageView(this);
		im.setImageResource(R.drawable.logo);
		menuToolbar.addView(im);

		TextView titleTextView = new TextView(this);
		titleTextView.setText(R.string.t_app_title_main);

		titleTextView.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);

		titleTextView.setPadding(DIM.px(7), 0, 0, DIM.px(3));

		menuToolbar.addView(titleTextView);
	}

	protected boolean hideSingleTab() { return false; }

	/***********************************************************************************************
	 * Speeddial
	 **********************************************************************************************/

	@Override
	protected void addSpeedDialFABs() {
		// "New" opens a new tab in its own window, and "Open" starts the file picker.
		speedDialFAB.addExtendedFAB("New", R.drawable.add_24px, view -> {
			app.openNewTabInOwnWindow();
		});

		speedDialFAB.addExtendedFAB("Open", R.drawable.edit_24px, view -> {
			startFilePickerToOpenFile();
		});
	}


	/***********************************************************************************************
	 * Samples
	 **********************************************************************************************/

	public void showSamplesList() {
		// Bundled samples are the names under samples/ that contain a dot, each with the thumbnail
		// samples/thumbnails/<label>.jpg; names without a dot, such as the thumbnail folders, are
		// skipped.
		AssetManager am = getAssets();
		final ArrayList<AssetFile> assetFiles = new ArrayList<>();

		String[] samples = null;
		try {
			samples = am.list("samples/");
		} catch(IOException e) {
			e.printStackTrace();
		}
		if(samples != null)
			for(int i = 0; i < samples.length; i++) {
				String fileName = samples[i];
				String label;
				if(fileName.contains(".")) {
					label = getSamplesLabel(fileName);
					AssetFile assetFile = new AssetFile(label, "samples/" + fileName);
					assetFile.thumbnailPath = "samples/thumbnails/" + label + ".jpg";
					assetFiles.add(assetFile);
				}
			}

		// Pack samples are found through their thumbnails. With the default getSamplesLabel, the
		// thumbnail "a.jpg" gives the sample path samples/a.jpg plus getAssetDotExtension, which
		// openPackSample resolves inside the installed pack.
		if(app.hasSamplesPack()) {
			// Add samples from pack
			{
				String[] packSamples = null;
				try {
					packSamples = am.list("samples/pack_thumbnails/");
					D.w("packSamples.length=" + packSamples.length);
				} catch(IOException e) {
					e.printStackTrace();
				}
				if(packSamples != null)
					for(int i = 0; i < packSamples.length; i++) {
						String fileName = packSamples[i];
						String label;
						if(fileName.contains(".")) {
							D.w("path=" + fileName);
							label = getSamplesLabel(fileName);
							AssetFile assetFile = new AssetFile(label, "samples/" + label + getAssetDotExtension());
							assetFile.isPackSample = true;
							assetFile.thumbnailPath = "samples/pack_thumbnails/" + fileName;
							assetFiles.add(assetFile);
						}
					}
			}
		}

		if(!assetFiles.isEmpty()) {
			// The first entry is preselected, and isPackSample decides whether the choice goes to
			// the pack opener or the embedded opener.
			new DialogSamples().show(this, getSamplesTitle(), assetFiles, assetFiles.get(0), getSampleThumbnailHeightPx(), (asset) -> {
				sendMainEvent("open sample");
				sendMainEvent("open sample " + asset.assetPath);
				if(asset.isPackSample) {
					openPackSample(asset.assetPath);
				} else {
					openEmbeddedSample(asset.assetPath);
				}
				return true;
			});
		} else {
			showMessage("No samples");
		}
	}

	protected String getSamplesTitle() { return "Templates"; }

	/**
	 * Appended directly to pack sample labels, so the value must include its leading dot.
	 */
	protected abstract String getAssetDotExtension();

	private void openEmbeddedSample(final String path) {
		// The extension comes from the asset path, and the stream is opened only inside
		// openSample.
		String ext = StorageHelper.getExtension(path);
		D.w("ext=" + ext);
		openSample(ext, () -> {
			return getAssets().open(path);
		});
	}

	private void openPackSample(final File file) {
		String ext = StorageHelper.getExtension(file.getName());
		D.w("ext=" + ext);
		openSample(ext, () -> {
			return new FileInputStream(file);
		});
	}

	public interface InputStreamGetter {
		InputStream getInputStream() throws IOException;
	}

	/**
	 * Reads the whole stream into a string, creates a tab with that extension and focuses it. An
	 * IOException is handled as non-fatal, and the stream is closed in the finally block.
	 */
	public void openSample(String ext, InputStreamGetter inputStream) {
		InputStream inputStream1 = null;
		String content = null;
		try {
			inputStream1 = inputStream.getInputStream();
			content = IS.getStringFromStream(inputStream1);
			if(content != null) {
				T task = createNewFileTab(ext, content);
				app.focusOrStartTabTaskActivity(this, task);
			}
		} catch(IOException e) {
			handleNonFatalException(e);
		} finally {
			IS.close(inputStream1);
		}
		D.w("content=" + content);
	}

	protected int getSampleThumbnailHeightPx() { return 0; }

	private void openPackSample(String path) {
		D.i("assetPath=" + path);
		// The pack must be installed first, with a prompt if it is not; then the path is resolved
		// inside the pack's asset folder, and a missing file is reported.
		app.ensurePackReadyAndPromptToInstallIfNecessary(this, "pack_samples", "Templates", () -> {
			D.i();
			File dir = app.packManager.getAssetsDir("pack_samples");
			File sampleFile = new File(dir, path);
			D.v("sampleFile=" + sampleFile);
			D.v("sampleFile.exists()=" + sampleFile.exists());
			if(sampleFile.exists()) {
				// When premium sample ads apply, the sample opens only after a rewarded ad;
				// otherwise it opens straight away.
				boolean showAds = DialogSamples.showPremiumSampleAds();
				boolean notPaidForThisSample = showAds;
				if(notPaidForThisSample) {
					A.sendPremiumEvent("Sel Premium sample not paid");
					showPremiumSampleAd(sampleFile);
				} else {
					A.sendPremiumEvent("Sel Premium sample paid");
					openPackSample(sampleFile);
				}
			} else {
				D.wc("Pack sample not found: " + path);
				A.sendNonFatalException(new Error("Pack sample not found: " + path));
				showMessage("Pack sample not found: " + path);
			}
		});
	}

	private void showPremiumSampleAd(File sampleFile) {
		D.i("sampleFile=" + sampleFile);
		// onInterstitialAdRewarded sets the flag. onInterstitialAdFinished with status -1 opens
		// the sample only if the flag was set; status 3 shows the "No ad available" message, and
		// any other status shows the load-error message.
		app.adManager.showFullscreenAdWithProgressIfCanShowAdsEver(this, app.getNewAdInfo(AdType.Rewarded, false, false), new FullscreenAd.FullscreenAdListener() {
			@Override public void onInterstitialAdOpened() {
				D.i();
			}
			@Override public void onInterstitialAdLeftApplication(String _adUnit, int _repeatedClicks) {
				D.i("adUnitId=" + _adUnit + ", repeatedClickIndex=" + _repeatedClicks);
			}
			@Override public void onInterstitialAdFinished(int _status) {
				D.i("statusCode=" + _status);
				if(_status == -1) {
					D.v("premiumSampleAdRewarded=" + premiumSampleAdRewarded);
					if(premiumSampleAdRewarded) {
						premiumSampleAdRewarded = false;
						openPackSample(sampleFile);
					} else
						showMessage("No reward received. Try again later.");
				} else {
					if(_status == 3)
						showMessage("No ad available. Try again later.");
					else
						showMessage("Error loading ad. Try again later.");
				}
			}
			@Override public void onInterstitialAdRewarded() {
				D.i();
				premiumSampleAdRewarded = true;
				D.v(">premiumSampleAdRewarded=" + premiumSampleAdRewarded);
			}
			@Override public void onAdError(int _errorCode, String _errorMessage, String _errorDetails) {
				D.e("errorCode=" + _errorCode + ", errorMessage=" + _errorMessage);
				AdManagerHelper.handleAdError(TabbedBaseMainActivity.this, _errorCode, _errorMessage, _errorDetails);
			}
		});
	}

	/**
	 * openSample calls this to build a tab from sample text, then focuses the returned tab.
	 */
	public abstract T createNewFileTab(String extension, final CharSequence content);

	/**
	 * Null means an unknown format; duplicateFile then offers Downloads and leaves the name's
	 * extension unchanged.
	 */
	protected abstract SaveLocationHelper.FileFormat getFormatByExtension(String extension);

	/**
	 * Maps a sample file name to its label; the default keeps the whole name, extension included.
	 */
	public String getSamplesLabel(String path) {
		return path;
	}

	/***********************************************************************************************
	 * Other
	 */

	protected void initMenu() {
	}
}
