/*
 * Shows the shared list of recently opened files (activity.app.settLastOpened) in the navigation
 * drawer and lets the user open, rename, hide or delete them. The adapter reads that list
 * directly, so each change to it is followed by notifyDataSetChanged, saveLastOpened and usually
 * refreshLastOpened. refreshLastOpened then resizes the ListView to the summed height of its rows.
 * Tapping a row switches to the tab already showing that file, or loads the file if no tab shows
 * it. A long press starts multi-select through ActionModeCompat, which offers the three edit
 * actions; that helper is created in onAttach, which Android runs before onCreateView uses it.
 */
package com.solvelin.texteditor;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BasicDrawerFragment;
import com.solvelin.appsupport.components.LinearLayoutCompat;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.texteditor.data.FileItem;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.debug.D;

import java.io.File;

public class MainDrawerFragment extends BasicDrawerFragment<MainActivity> {

	ActionModeCompat actionModeCompat;
	public ArrayAdapter<FileItem> lastOpenedAdapter;
	ListView lastOpenedListView;
	/**
	 * Placeholder colours until onAttach reads the theme; the accent marks files that are
	 * currently open in a tab.
	 */
	int tintAccent = Color.BLUE;
	int textColorSecondary = Color.BLACK;

    @Override
    protected boolean canOpenDrawerOnAppStart() {
        D.w("");
        // The drawer opens at app start only when the launching intent does not hold valid shared
        // content as judged by TextShare.
        return !new TextShare(activity.getIntent()).isValid();
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		actionModeCompat = new ActionModeCompat((AppCompatActivity) activity);
		
		tintAccent = AH.getCurrentThemeAttrColor(activity, R.attr.tintAccent);
		textColorSecondary = AH.getCurrentThemeAttrColor(activity, android.R.attr.textColorSecondary);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Last opened
		D.e("activity.app.settLastOpened.size()=" + activity.app.settLastOpened.size());
		lastOpenedListView = (ListView)view.findViewById(R.id.lastOpenedList);
		lastOpenedAdapter = new ArrayAdapter<FileItem>(activity, R.layout.item_drawer, R.id.filename,
				activity.app.settLastOpened) {
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				// Gives no view for positions past the end of the shared list, which Hide and
				// Delete shrink before the adapter is notified.
				if (position >= activity.app.settLastOpened.size()) return null;
				final FileItem item = activity.app.settLastOpened.get(position);
				
				v = super.getView(position, v, parent);

				final TextView tv = (TextView) v.findViewById(R.id.filename);				
				final String filepath = activity.app.settLastOpened.get(position).filePath;
				D.w("filepath=" + filepath);
				tv.setText(Helper.extractFileTitle(filepath));
				
				final Tab tab = Helper.getTabByFilePath(activity.frag.tabs, item.filePath);
				// A row is drawn in the accent colour when some tab in activity.frag.tabs has the
				// same file path, otherwise in the secondary text colour.
				tv.setTextColor(tab != null ? tintAccent : textColorSecondary);

				LinearLayoutCompat ll = (LinearLayoutCompat) v.findViewById(R.id.item);
				// Mirrors the item's multi-select flag on the row so selected rows appear checked.
				ll.setChecked(item.selected);
					
				return v;
			}
		};
		lastOpenedListView.setAdapter(lastOpenedAdapter);
		
		
		// Actionbar
		actionModeCompat.prepareListViewForMultiSelect(new ListViewWrapper(lastOpenedListView),
				new ActionModeCompat.OnListItemClickListener<FileItem>() {
					@Override
					public void onListItemClick(FileItem item) {
						D.w("item=" + item);
						openLastOpened(item.filePath);
					}
				},
				new ListActionModeListener(actionModeCompat, lastOpenedListView, lastOpenedAdapter) {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						// Rename
						MenuItem mi = menu.add("Rename");
						mi.setIcon(activity.getDrawableTintedMenuAction(R.drawable.ic_edit_black_32dp));
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem mi) {
								// Rename acts only on the first selected item, even when several
								// are selected.
								final FileItem item = getSelectedItems(FileItem.class).get(0);
								final String curExt = Helper.getExtention(item.filePath);
	                            final Tab curTab = Helper.getTabByFilePath(activity.frag.tabs, item.filePath);
								
								DialogPrompt.show(activity, "Rename file", item.name,
										new Function1<Boolean, String>() {
											@Override
											public Boolean run(String newName) {
												// An empty name is refused with a message and the
												// callback returns false; a non-empty name returns
												// true only after the rename succeeds.
												if (newName.length() == 0) {
													AH.msg(activity, "Please fill in the name");
													return false;
												}
												else {
													String ext = Helper.getExtention(newName);
													// A name with no extension borrows the current one
													// or falls back to txt. For example, entering notes
													// for /sdcard/a.md gives notes.md, while for an
													// extensionless file it gives notes.txt.
													if (ext == null) {
														if(curExt == null)
															ext = "txt";
														else
															ext = curExt;
														newName = newName + "." + ext;
													}
													D.w("item.filePath=" + item.filePath);
													File file = new File(item.filePath);
													// The new file stays in the same directory as the
													// old one; only the file name changes.
													File newPath = new File(file.getParentFile().getAbsolutePath() + "/" + newName);
													D.w("newPath.getAbsolutePath()=" + newPath.getAbsolutePath());
													if (!file.renameTo(newPath)) {
														AH.msg(activity, "Could not rename file");
														return false;
													}
													
													// The item and any open tab are updated only after
													// renameTo succeeds, so a failed rename leaves them
													// pointing at the old path.
													item.name = Helper.extractFileTitle(newName);
													item.filePath = newPath.getAbsolutePath();
													
													if(curTab != null) {
														curTab.setLocalFilePath(Uri.parse(item.filePath));
														curTab.setName(Helper.extractFileTitle(newName));
													}

													// Redraws the list, persists the new path and leaves
													// selection mode.
													lastOpenedAdapter.notifyDataSetChanged();
													activity.app.saveLastOpened();
													
													closeListActionModeAndDeselect();
													return true;
												}
											}
										});
								
								return true;
							}
						});
						
						// Hide
						mi = menu.add("Hide");
						mi.setIcon(activity.getDrawableTintedMenuAction(R.drawable.ic_visibility_off_black_32dp));
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem mi) {
								// Hide removes entries from the recent list only; the files on
								// disk are left in place.
								for (FileItem item : getSelectedItems(FileItem.class)) {
									activity.app.settLastOpened.remove(item);
								}
								
								lastOpenedAdapter.notifyDataSetChanged();
								activity.app.saveLastOpened();
								
								// Also resizes the list to its now smaller row count.
								refreshLastOpened();
								closeListActionModeAndDeselect();
								
								return true;
							}
						});
						
						// Delete
						mi = menu.add("Delete");
						mi.setIcon(activity.getDrawableTintedMenuAction(R.drawable.ic_delete_black_32dp));
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem mi) {
								DialogConfirm.show(activity, "Delete files", "Are you sure you want to delete these files from your device?", new Runnable1<Boolean>() {
									@Override
									public void run(Boolean confirmed) {
										if (confirmed) {
											// For each confirmed item, deletes the file, drops its
											// entry and closes any tab showing that path.
											for (FileItem item : getSelectedItems(FileItem.class)) {
												new File(item.filePath).delete();
												activity.app.settLastOpened.remove(item);
												
												// Close tab just in case is open
												final Tab tab = Helper.getTabByFilePath(activity.frag.tabs, item.filePath);
												if (tab != null) activity.frag.closeDocument(tab);
											}
											
											lastOpenedAdapter.notifyDataSetChanged();
											activity.app.saveLastOpened();
											
											refreshLastOpened();
										}
										
										// Selection mode ends whether or not the user confirmed
										// the deletion.
										closeListActionModeAndDeselect();
									}
								});
								
								return true;
							}
						});
						
						return true;
					}
				});
		
		return view;
	}
	
	/**
	 * Closes the drawer first. An open tab for the path is preferred; otherwise the path's index
	 * in the shared list is used to load it.
	 */
	protected void openLastOpened(String path) {
		closeDrawer();
		
		final Tab tab = Helper.getTabByFilePath(activity.frag.tabs, path);
		if (tab != null)
			activity.frag.selectDocument(tab);
		else
			openLastOpened(activity.app.indexOfLastOpenned(path));
	}
	
	protected void openLastOpened(int position) {
		D.w("position=" + position);
		final String path = activity.app.settLastOpened.get(position).filePath;
		final Uri uri = Uri.parse(path);
		// The list position travels with the URI inside the TextShare passed to loadFile.
		activity.frag.loadFile(new TextShare(uri, position));
	}

	@Override
	public void onStart() {
		super.onStart();

		refreshLastOpened();
	}

	@Override
	public void onResume() {
		D.w();

		// Rebinds the rows so the tab highlighting matches the tabs that are open now.
		lastOpenedAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void openDrawer() {
		D.w();

		// Refreshed before opening so the highlighting matches the current tabs.
		lastOpenedAdapter.notifyDataSetChanged();

		super.openDrawer();
	}

	/**
	 * Can be called from any thread; the view work is done on the UI thread.
	 */
	public void refreshLastOpened() {
		D.w();

		// Nothing to refresh while the fragment is detached from its activity.
		if (activity == null) return;

		D.w("activity.app.settLastOpened.size()=" + activity.app.settLastOpened.size());
		D.w("lastOpenedAdapter.getCount()=" + lastOpenedAdapter.getCount());

		// Runs at once on the main thread, and otherwise posts the work to the UI thread, because
		// views may only be changed there.
		if (Looper.myLooper() == Looper.getMainLooper()) refreshLastOpenedSync();
		else activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshLastOpenedSync();
			}
		});
	}

	protected void refreshLastOpenedSync() {
		D.w();

		if (activity == null) return;

		lastOpenedAdapter.notifyDataSetChanged();

		if (activity.app.settLastOpened != null) {
			ViewGroup.LayoutParams params = lastOpenedListView.getLayoutParams();
			int itemHeighTofListView = getItemHeighTofListView(lastOpenedListView);
			// Sets the list height to the sum of all row heights plus activity.px(2), so every row
			// fits at once. For example, three 48 px rows give 144 plus px(2).
			params.height = itemHeighTofListView + activity.px(2);
			lastOpenedListView.setLayoutParams(params);
		}
	}
	
	/**
	 * Builds a fresh view for each adapter row and measures it with UNSPECIFIED specs, so each row
	 * reports its natural height; the heights are then summed. Divider heights and list padding
	 * are not included.
	 */
	public static int getItemHeighTofListView(ListView listView) {

	    ListAdapter mAdapter = listView.getAdapter();

	    int listviewElementsHeight = 0;
	    for (int i = 0; i < mAdapter.getCount(); i++) {
	        View childView = mAdapter.getView(i, null, listView);
	        childView.measure(
	                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
	                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	        listviewElementsHeight += childView.getMeasuredHeight();
	    }

	    int totalHeight = listviewElementsHeight;

	    return totalHeight;
	}
}
