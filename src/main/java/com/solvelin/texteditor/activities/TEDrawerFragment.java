/*
 * Builds the drawer's list of recently opened files and handles what the user does with it. The
 * list's ArrayAdapter reads the shared app.settLastOpened list directly, and most reads and
 * changes of that list happen while holding its monitor. A short tap on a row switches to the tab
 * that already shows the file, or loads the file. A long press starts a multi-select action mode
 * offering info, rename, hide and delete. After a change the adapter is notified, saveRecentsList
 * stores the list, and refreshLastOpened sets the ListView's height to the summed height of its
 * rows.
 */
package com.solvelin.texteditor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.components.LinearLayoutCompat;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.EH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.data.FileItem;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;

public class TEDrawerFragment<ACT extends TEEditorActivity> extends BaseDrawerFragment<ACT> {

	/**
	 * Extension used when renaming a recents entry that has no stored extension.
	 */
	public static final SaveFormat DEFAULT_RENAME_FORMAT = SaveFormat.TXT;

	ListView lastOpenedListView;
	public ArrayAdapter<FileItem> lastOpenedAdapter;
	ActionModeCompat actionModeCompat;

	/**
	 * Fixed fallbacks; onAttach replaces the accent and secondary colors with the current theme's
	 * values.
	 */
	int tintAccent = Color.BLUE, textColorSecondary = Color.BLACK, textColorWarning = Color.rgb(192, 0, 0);

	/**
	 * A valid text share in the launch intent keeps the drawer closed even when no tabs exist.
	 * With no tabs and no share it opens, and in any other case the base class decides.
	 */
	@Override
	protected boolean canOpenDrawerOnAppStart() {
		if(new TextShare(activity.getIntent(), activity).isValid())
			return false;
		if(activity.getTabs().size() == 0)
			return true;

		return super.canOpenDrawerOnAppStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Created after super.onAttach, because it is built from the fragment's activity field,
		// which that call sets.
		actionModeCompat = new ActionModeCompat(this.activity);

		tintAccent = AH.getCurrentThemeAttrColor(activity, R.attr.tintAccent);
		textColorSecondary = AH.getCurrentThemeAttrColor(activity, android.R.attr.textColorSecondary);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		if(TEEditorActivity.IS_ANDROID_TV) { // skip Open command on TV
			ViewGroup leftList = ret.findViewById(R.id.left_drawer);
			int actionOpenIndex = leftList.indexOfChild(ret.findViewById(R.id.actionOpen));
			// remove Open item and the view preceding it
			if(actionOpenIndex > -1) {
				// Open is removed first, so the view before it still sits at actionOpenIndex - 1.
				// Removing the earlier view first would shift Open's index down by one.
				leftList.removeViewAt(actionOpenIndex);
				leftList.removeViewAt(actionOpenIndex - 1);
			}
		}

		File externalDocuments = activity.getExternalFilesDir(EH.DIRECTORY_DOCUMENTS);
		if(externalDocuments != null)
			externalDocuments.getAbsolutePath();

		lastOpenedListView = (ListView) ret.findViewById(R.id.lastOpenedList);
		// The adapter wraps settLastOpened itself, so removals and renames made in this class show
		// up once notifyDataSetChanged is called.
		lastOpenedAdapter = new ArrayAdapter<FileItem>(activity, R.layout.item_drawer, R.id.filename, activity.app.settLastOpened) {

			@Override
			@NonNull
			public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

				final FileItem item;
				synchronized (activity.app.settLastOpened) { // terminate if updated while waiting for sync
					if(position >= activity.app.settLastOpened.size())
						return null;

					item = activity.app.settLastOpened.get(position);
				}
				// The parent adapter binds the item's text into R.id.filename; the next lines
				// overwrite it with the title alone.
				View ret = super.getView(position, convertView, parent);

				TextView title = ret.findViewById(R.id.filename);
				title.setText(Helper.extractFileTitle(item.name));

				// highlight opened
				TEApplicationTab openedTab = Helper.getTabByFilePath(activity, activity.getTabs(), item.uri);
				// The accent color marks files that are currently open in a tab; all other rows
				// use the secondary text color.
				title.setTextColor(openedTab != null ? tintAccent : textColorSecondary);

				((LinearLayoutCompat) ret.findViewById(R.id.item)).setChecked(item.selected);

				return ret;
			}

		};
		lastOpenedListView.setAdapter(lastOpenedAdapter);

		/**
		 * Short click opens the item
		 * Long click triggers multi select action menu
		 */
		actionModeCompat.prepareListViewForMultiSelect(new ListViewWrapper(lastOpenedListView),
			new ActionModeCompat.OnListItemClickListener<FileItem>() {
				@Override
				public void onListItemClick(FileItem item) {
					openLastOpened(item);
				}
			},
			new ListActionModeListener(actionModeCompat, lastOpenedListView, lastOpenedAdapter) {
				// Builds the action mode menu. Each action ends by closing the action mode and
				// clearing the selection, except a rename cancelled in its dialog.
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {

					MenuItem info = menu.add("File Info");
					info.setIcon(activity.getDrawableTintedMenuAction(R.drawable.info_black_24dp));
					info.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							synchronized (activity.app.settLastOpened) {
								// Only the first selected item is described, even when several
								// rows are selected.
								FileItem fileItem = getSelectedItems(FileItem.class).get(0);
								Uri uri = fileItem.uri;
								String sizeStr = DocumentHelper.getContentResolverUriSizeBytes(activity, uri);
								String message = "Name: " + fileItem.name;
								message += "\n\nFormat: " + fileItem.extension;
								// The size comes from the content resolver; when it returns null
								// the dialog shows "n/a".
								message += "\n\nSize: " + ((sizeStr != null) ? sizeStr + " bytes" : "n/a");

								message += "\n\nPath:\n" + (fileItem.uri != null ? fileItem.uri.getPath() : "n/a");
								message += "\n\nOpened from:\n" + (fileItem.uri != null ? fileItem.uri : "n/a");

								DialogInfo.display(TEDrawerFragment.this.activity, "File Info", message, "Close", null);
							}
							closeListActionModeAndDeselect();

							A.sendBehaviorEvent("lastOpenedLongClick", "info");

							return true;
						}
					});

					MenuItem rename = menu.add("Rename");
					rename.setIcon(activity.getDrawableTintedMenuAction(R.drawable.edit_black_24dp));
					rename.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							D.w();

							FileItem fileItem = getSelectedItems(FileItem.class).get(0);
							// The rename keeps the old extension and only replaces the name the
							// user types.
							String fileItemExtension = fileItem.extension != null ? fileItem.extension : DEFAULT_RENAME_FORMAT.getDefaultExtension();
							// The tab is found now, while fileItem.uri still points to the old
							// file, so it can be repointed after the rename.
							TEApplicationTab tabByPath = Helper.getTabByFilePath(activity, activity.getTabs(), fileItem.uri);

							// show rename dialog
							final String defaultValue = fileItem.name;
							DialogPrompt.show(activity, "Rename file", defaultValue, false, new Function1<Boolean, String>() {
								@Override
								public Boolean run(String newFilename) {
									// An empty name shows a message and returns false without
									// touching the file.
									if(newFilename.length() == 0) {
										AH.msg(activity, "Please fill in the name");
										return false;
									}

									// the file to rename must exist
									File oldPath = new File(fileItem.uri.getPath());
									D.w("file=" + oldPath);
									D.w("file.exists()=" + oldPath.exists());

									if(!oldPath.exists()) {
										AH.msg(activity, "File could not be renamed");

										closeListActionModeAndDeselect();
										return true;
									}

									// find a free name by appending " (n)" suffixes
									int suffix = 1;
									File filePath = null;

									// The first pass always builds the plain name, since filePath
									// is still null then. Later passes add " (2)", " (3)" and so
									// on while the candidate exists and is not the file itself.
									// Example: "notes" with "txt"
									// tries notes.txt, then "notes (2).txt". The loop stops once
									// suffix reaches 1000, so the " (999)" candidate is used even
									// if it exists.
									while(suffix == 1 || (suffix < 1000 && filePath.exists() && !filePath.equals(oldPath.getAbsoluteFile()))) {
										// Falls back to the root when the old file has no parent,
										// so the new name is still built as an absolute path.
										String existingParentContainerPathWithSlash = "/"; // file without parent
										if(oldPath.getParentFile() != null)
											existingParentContainerPathWithSlash = oldPath.getParentFile().getAbsolutePath() + "/";
										String suffixStr = suffix == 1 ? "" : " (" + suffix + ")";
										// With oldPath /docs/a.txt, newFilename "notes" and
										// extension "txt", the first candidate is /docs/notes.txt.
										filePath = new File(existingParentContainerPathWithSlash + newFilename + suffixStr + "." + fileItemExtension);
										suffix++;
									}
									D.w("newPath=" + filePath);

									// rename
									if(!oldPath.renameTo(filePath)) {
										AH.msg(activity, "File could not be renamed");

										closeListActionModeAndDeselect();
										return true;
									}
									// Name and extension are read back from the chosen path, so a
									// " (n)" suffix becomes part of the stored name.
									String filenameWithExtension = filePath.getName();
									fileItem.name = Helper.extractFileTitle(filenameWithExtension);
									fileItem.extension = Helper.getExtension(filenameWithExtension);
									// The URI is rebuilt from the new file, and an open tab for it
									// gets the new URI, name and extension.
									fileItem.uri = AH.getIntentFileUri(TEDrawerFragment.this.activity, filePath);
									if(tabByPath != null) {
										tabByPath.setUri(fileItem.uri);
										tabByPath.setNameAndExtension(fileItem.name, fileItem.extension);
									}
									lastOpenedAdapter.notifyDataSetChanged();
									synchronized (activity.app.settLastOpened) {
										activity.app.saveRecentsList();
									}

									closeListActionModeAndDeselect();
									return true;
								}
							});

							A.sendBehaviorEvent("lastOpenedLongClick", "rename");

							return true;
						}
					});

					MenuItem hide = menu.add("Hide");
					hide.setIcon(activity.getDrawableTintedMenuAction(R.drawable.visibility_off_black_24dp));
					hide.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							synchronized (activity.app.settLastOpened) {
								A.sendBehaviorEvent("lastOpenedLongClick", "hide");
								// Hide removes the entries only from the recents list; the files
								// stay on the device.
								for(FileItem fileItem : getSelectedItems(FileItem.class)) {
									activity.app.settLastOpened.remove(fileItem);
								}
								lastOpenedAdapter.notifyDataSetChanged();
								activity.app.saveRecentsList();

								// refresh drawer
								refreshLastOpened();
							}
							closeListActionModeAndDeselect();
							return true;
						}
					});

					MenuItem delete = menu.add("Delete");
					delete.setIcon(activity.getDrawableTintedMenuAction(R.drawable.delete_black_24dp));
					delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							A.sendBehaviorEvent("lastOpenedLongClick", "delete");
							// Files are deleted only after the user confirms. Any error is shown
							// as a toast, and the action mode closes whether or not the user
							// confirmed.
							DialogConfirm.show(activity, "Delete files", "Are you sure you want to delete these files from your device?", new Runnable1<Boolean>() {
								@Override
								public void run(Boolean yes) {
									if(yes)
										try {
											deleteAndRemoveFromRecents(getSelectedItems(FileItem.class));
										} catch (Throwable e) {
											e.printStackTrace();
											activity.toast("Error deleting file: " + e.getMessage());
										}
									closeListActionModeAndDeselect();
								}
							});
							return true;
						}
					});

					return true;
				}
			}
		);

		return ret;
	}

	/**
	 * Each item's recents entry is removed and any tab showing it is closed, but only through the
	 * success callback of deleteUri. The list is saved once, after every delete has been started.
	 */
	public void deleteAndRemoveFromRecents(ArrayList<FileItem> selectedItems) {
		synchronized (activity.app.settLastOpened) {
			for (final FileItem item : selectedItems) {

				deleteUri(item.uri, new Runnable() {
					@Override
					public void run() {
						activity.app.settLastOpened.remove(item);

						TEApplicationTab tabByPath = Helper.getTabByFilePath(activity, activity.getTabs(), item.uri);
						if(tabByPath != null)
							activity.removeTab(tabByPath);
					}
				});
			}

			lastOpenedAdapter.notifyDataSetChanged();
			activity.app.saveRecentsList();
		}

		// refresh drawer
		refreshLastOpened();
	}

	/**
	 * For file URIs the callback runs only if the file exists and File.delete returns true. Other
	 * schemes are handed, with the callback, to AH.deleteFromMediaProvider.
	 */
	private void deleteUri(Uri uri, Runnable onSuccess) {
		D.w("uri.getScheme()=" + uri.getScheme());
		if("file".equals(uri.getScheme())) {
			File oldPath = new File(uri.getPath());
			D.w("file=" + oldPath);
			D.w("file.exists()=" + oldPath.exists());

			if(oldPath.exists())
				if(oldPath.delete())
					onSuccess.run();

		} else {
			AH.deleteFromMediaProvider(activity, uri, onSuccess);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity results go to AH's handler for recoverable security exceptions; the callback
		// passed here does nothing.
		AH.handleOnActivityResultRecoverableSecurityException(activity, requestCode, resultCode, new Runnable() {
			@Override
			public void run() {
				// nothing to do here
			}
		});
	}

	protected void openLastOpened(FileItem item) {
		closeDrawer();

		TEApplicationTab openedTab = Helper.getTabByFilePath(activity, activity.getTabs(), item.uri);

		if(openedTab != null) // show opened tab, if still open
			activity.selectTab(openedTab);

		else {
			// The entry's position in the recents list is passed along with its URI, title and
			// extension to build the TextShare that loadFile opens.
			int lastOpenedPos = activity.app.settLastOpened.indexOf(item);
			TextShare shared = new TextShare(item.uri, lastOpenedPos, activity);
			shared.setTitle(item.name);
			shared.setExtension(item.extension);
			activity.loadFile(shared);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshLastOpened();
	}

	@Override
	public void onResume() {
		// Rows are rebound before resuming so the open-tab highlight matches the current tabs.
		lastOpenedAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void openDrawer() {
		// Rebinding before opening refreshes which rows are highlighted as open.
		lastOpenedAdapter.notifyDataSetChanged();

		super.openDrawer();
	}

	/** refresh last opened list */
	public void refreshLastOpened() {
		// activity is null while the fragment is not attached; then nothing is refreshed.
		if(activity == null)
			return;

		refreshLastOpenedSync();
	}

	/** refresh last opened list */
	protected void refreshLastOpenedSync() {
		if(activity == null)
			return;

		lastOpenedAdapter.notifyDataSetChanged();

		ViewGroup.LayoutParams lp = lastOpenedListView.getLayoutParams();
		//Force adjust of listview based on count
		int hh = getItemHeightOfListView(lastOpenedListView);
		lp.height = hh + ((TEEditorActivity) activity).px(2);
		lastOpenedListView.setLayoutParams(lp);
	}

	/**
	 * Measures the height the list needs to show every row. Each row is built with getView and no
	 * recycled view, then measured without limits. One divider height is added per row, including
	 * the last. Example: two rows of 40 px and 1 px dividers return 82. An empty adapter returns
	 * 0.
	 */
	public static int getItemHeightOfListView(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalItemsHeight = 0;

		//Must add divider to total height
		int divHeight = AH.px(1);
		int count = adapter.getCount();

		for(int itemPos = 0; itemPos < count; itemPos++) {
			View item = adapter.getView(itemPos, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalItemsHeight += item.getMeasuredHeight() + divHeight;
		}
		return totalItemsHeight;
	}

}
