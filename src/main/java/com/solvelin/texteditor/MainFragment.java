/*
 * Hosts the editor tabs and turns drawer and menu actions into document operations: new, open,
 * share, save, save-as, close, undo/redo, font size, search and text wrap. Saving starts in
 * saveOrSaveAs, which saves in place when the tab has a local path and otherwise asks for a
 * location. That choice either writes into the default save directory at once or hands a proposed
 * path to a chooser over the apps list. The chooser's reply comes back later through
 * onSaveAsRequestResponse, which reports to the listener stored in onSaveAsFinishedListener by
 * browseSaveLocation.
 */
package com.solvelin.texteditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.solvelin.appsupport.activity.BasicTab;
import com.solvelin.appsupport.activity.BasicTabFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.texteditor.dialog.DialogSaveLocation;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BasicTabFragment<Tab, MainApplication, MainActivity> {
    /**
     * Apps offered by the chooser in browseSaveLocation; filled in onCreate, so it is null before
     * that.
     */
    protected List<App> apps;
    /**
     * Set by browseSaveLocation and read by onSaveAsRequestResponse; it keeps its value after use,
     * so a later response reports to the last stored listener.
     */
    Runnable1<Boolean> onSaveAsFinishedListener;

    /**
     * Sets base-class fields used when naming new tabs and drawing the tab strip without icons.
     */
    public MainFragment() {
        DEFAULT_TAB_NAME = "New file";
        tabsHaveIcons = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntegratedApps();
    }

    protected void initIntegratedApps() {
        apps = new ArrayList<App>();
        // Each entry pairs a label, a key, a package and an activity with the intent filters it
        // answers; both accept GET_CONTENT and POST_CONTENT for any MIME type, matching the
        // intents built by the open and browse actions.
        apps.add(new App("Computer File Explorer", "app_computer", "com.zalvotec.Computer", "com.zalvotec.Computer.ComputerActivity",
                new IFilter[] {
                        new IFilter("android.intent.action.GET_CONTENT","android.intent.category.DEFAULT","*/*"),
                        new IFilter("android.intent.action.POST_CONTENT","android.intent.category.DEFAULT","*/*"),
                }));
        apps.add(new App("Media File Manager", "app_manager", "com.zalvotec.Manager", "com.zalvotec.Manager.ManagerActivity",
                new IFilter[] {
                        new IFilter("android.intent.action.GET_CONTENT","android.intent.category.DEFAULT","*/*"),
                        new IFilter("android.intent.action.POST_CONTENT","android.intent.category.DEFAULT","*/*"),
                }));
    }

    @Override
    public void onDrawerItemSelected(int which) {
        if (which == R.id.actionNewTab) {
            // The next two lines rely on addNewDocument making the new tab current, so focus and
            // the keyboard go to its editor.
            addNewDocument();
            ((Tab) curTab).editor.requestFocusFromTouch();
            AH.showKeyboard((MainActivity) activity, ((Tab) curTab).editor);
        } else if (which == R.id.actionOpen) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            try {
                // Request code 1 tags the reply to this open request; any failure to start, such
                // as no app for the intent, goes to handleProcessError.
                startActivityForResult(intent, 1);
            } catch (Throwable t) {
                handleProcessError(t);
            }
        } else super.onDrawerItemSelected(which);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // With no open tab the item is reported unhandled and is not passed to the base class;
        // otherwise Done closes the tab only when saving reported success, Save As always asks for
        // a location, and the font factors 1.5 and 0.666 roughly undo each other (1.5 × 0.666 ≈
        // 1).
        if (curTab == null) handled = false;
        else if (item.getItemId() == R.id.actionShare)
            share();
        else if (item.getItemId() == R.id.actionDone)
            saveOrSaveAs(new Runnable1<Boolean>() { @Override public void run(Boolean saved) { if (saved) closeCurrentTabConfirmed(); } });
        else if (item.getItemId() == R.id.actionClose)
            closeCurrentTabConfirmed();
        else if (item.getItemId() == R.id.actionSave)
            saveOrSaveAs(null);
        else if (item.getItemId() == R.id.actionSaveAs)
            saveAs(null);
        else if (item.getItemId() == R.id.actionUndo)
            ((Tab) curTab).editHistory.undo();
        else if (item.getItemId() == R.id.actionRedo)
            ((Tab) curTab).editHistory.redo();
        else if (item.getItemId() == R.id.actionFontSizeIncrease)
            curTab.increaseFontSize(1.5f);
        else if (item.getItemId() == R.id.actionFontSizeDecrease)
            curTab.increaseFontSize(0.666f);
        else if (item.getItemId() == R.id.actionToggleSearch)
            ((Tab) curTab).searcherThread.toggleSearch();
        else if (item.getItemId() == R.id.actionToggleReplace)
            ((Tab) curTab).searcherThread.toggleReplace();
        else if (item.getItemId() == R.id.actionTextWrap) {
            ((MainActivity) activity).app.setTextWrapped(!((MainApplication)  ((MainActivity) activity).app).textWrapped);
            // The wrap flag is flipped on the application first, then the tab reads the new value
            // back from it.
            curTab.setTextWrap(((MainApplication)((MainActivity) activity).app).textWrapped);
        } else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    // SHARE
    protected void share() {
        // The text goes to a file first because the share intent carries a stream URI, not the
        // text; on any failure nothing is shared.
        Uri tmpPath = saveToTempFile(activity, getCurTab());
        if (tmpPath != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, tmpPath);
            shareIntent.setType("text/plain");
            activity.startActivity(Intent.createChooser(shareIntent, getString(R.string.Share)));
        }
    }

    /**
     * Writes the tab's text into the public Downloads directory and returns a file URI, or null
     * after a message when the directory is unusable, the write throws, or no file exists
     * afterwards; a tab named Notes with no local path is written as Notes.txt.
     */
    public static Uri saveToTempFile(Context context, Tab t) {
        Uri tmpPath = null;
        String fileName =
                t.localFilePath != null ?
                        t.localFilePath.getLastPathSegment() :
                        t.name + "." + "txt";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() || !dir.canWrite())
            AH.msg(context, "Can not write to temp dir=" + dir);
        else {
            File dstFile = new File(dir, fileName);
            try {
                Helper.saveToFile(dstFile.getAbsolutePath(), t.editor.getText(), context);
                // Catches a write that returned without throwing but left no file behind.
                if (!dstFile.exists())
                    AH.msg(context, "Error saving temp file " + dstFile.getAbsolutePath());
                else
                    tmpPath = Uri.fromFile(dstFile);
            } catch (IOException ex) {
                AH.msg(context, "Error saving temp file to " + dstFile.getAbsolutePath());
                ex.printStackTrace();
            }
        }
        return tmpPath;
    }

    @Override
    /** On text dropped by another app in the EditText */
    protected void onDropDraggedText(String text) {
        // Dropped text goes to the end of the editor, not to the cursor, and is ignored while no
        // tab is open.
        if (curTab != null)
            ((Tab) curTab).editor.append(text);
    }

    @Override
    protected void onInitFinishedFirstTime() {
        super.onInitFinishedFirstTime();
        // Runs once after the first init, so the intent that started the activity is loaded only
        // when the tabs are ready.
        activity.loadIntent(activity.getIntent());
    }

    @Override protected void inflateMenu() {
        D.i();
        // The document menu is inflated only while at least one tab exists.
        if (activity != null && tabs.size() > 0)
            activity.getMenuInflater().inflate(R.menu.menu_document, menu_2);
    }

    @Override public String getNewTabName() {
        // The name is made unique against files in the default save dir and the open tabs;
        // without a usable save dir the default tab name is used.
        File dir = getDefaultSaveDir();
        if (dir == null)
            return DEFAULT_TAB_NAME;
        // The name is generated from the save directory path and the open tabs, then passed
        // through extractFileTitle to give the tab's title.
        String name =
                Helper.extractFileTitle(
                        Helper.generateFileBaseName(
                                dir.getAbsolutePath(), DEFAULT_TAB_NAME, tabs));
        return name;
    }

    @Override
    protected Tab getNewTab(BasicTabFragment<Tab, MainApplication, MainActivity> frag, String name)   {
        // Throws ClassCastException if frag is not a MainFragment.
        return new Tab((MainFragment) frag, name);
    }

    /**
     * Closes at once when the tab is marked saved; otherwise closes only after the user confirms
     * losing the changes.
     */
    public void closeCurrentTabConfirmed() {
        if (((Tab) curTab).saved)
            closeCurrentTab();
        else
            DialogConfirm.show(
                    getActivity(),
                    "Unsaved changes",
                    "Are you sure you want to close? You will lose any unsaved changes.",
                    new Runnable1<Boolean>() { @Override public void run(Boolean can) { if (can) closeCurrentTab(); } });
    }

    @Override
    public void closeCurrentTab() {
        // Hides the soft keyboard using the window's root view token before the base class closes
        // the tab.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        super.closeCurrentTab();
    }

    /** After a document is closed, opens the drawer */
    @Override
    public void closeDocumentSync(BasicTab<?> tab) {
        super.closeDocumentSync(tab);
        ((MainActivity) activity).fragDrawer.openDrawer();
    }

    /**
     * With a local path the result reaches the listener at once; otherwise the save-as flow
     * reports it later.
     */
    private void saveOrSaveAs(Runnable1<Boolean> onFinishedListener) {
        if (((Tab) curTab).localFilePath != null) {
            boolean saved = curTab.save();
            if (onFinishedListener != null) onFinishedListener.run(saved);
        } else
            saveAs(onFinishedListener);
    }

    protected void saveAs(final Runnable1<Boolean> onFinishedListener) {
            DialogSaveLocation.show(
                    (MainActivity) activity,
                    getString(R.string.Save_location),
                    getString(R.string.Save_location_message),
                    curTab.getBaseFilename(),
                    new Runnable2<DialogSaveLocation.SaveLocationOption, Editable>() {
                        @Override public void run(DialogSaveLocation.SaveLocationOption option, Editable name) {
                            // DEVICE saves into the default directory immediately; BROWSE defers
                            // the result to onSaveAsRequestResponse; any other option leaves the
                            // listener uncalled. Appending "" turns the Editable into a String.
                            if (option == DialogSaveLocation.SaveLocationOption.DEVICE) {
                                boolean saved = saveAsNewLocalFile(name + "");
                                if (onFinishedListener != null) onFinishedListener.run(saved);
                            }
                            if (option == DialogSaveLocation.SaveLocationOption.BROWSE)
                                browseSaveLocation(name + "", onFinishedListener);
                        }
                    }
            );
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public File getDefaultSaveDir() {
        File dir = null;
        if (Build.VERSION.SDK_INT >= 19)
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null)
            dir = Environment.getExternalStorageDirectory();
        // The result of mkdirs is not checked; the exists test below covers a failed create.
        dir.mkdirs();
        if (!dir.exists() || !dir.canWrite()) {
            AH.msg(activity, "Unwritable dir: " + dir.getAbsolutePath());
            dir = null;
        }
        return dir;
    }

    /** Saves the current tab's file to the specified name.
     * The file is saved in the default application directory : /Documents, if Android 4.4 or above, or the external storage root otherwise.
     * @param baseName its name without path
     * @return true if file was saved, false otherwise */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean saveAsNewLocalFile(String baseName) {
        File dir = getDefaultSaveDir();
        boolean save = false;
        if (dir != null) {
            // generateFilename sets the tab's target path from the directory and base name, and
            // save then writes to it; with no usable directory false is returned and nothing is
            // written.
            curTab.generateFilename(dir.getAbsolutePath(), baseName);
            save = curTab.save();
        }
        return save;
    }

    protected void browseSaveLocation(String baseName, Runnable1<Boolean> onFinishedListener) {
        // A name with no dot gets .txt, so notes becomes notes.txt, while a name already holding
        // any dot, such as v1.2, is kept as is.
        String fileName = baseName;
        if (baseName.lastIndexOf(".") == -1)
            fileName += "." + "txt";
        // try to set the directory to current document directory
        // if that directory can not be written into, only the file name is passed
        if (((Tab) curTab).localFilePath != null) {
            File localFile = new File(((Tab) curTab).localFilePath.getPath());
            File dir = localFile.getParentFile();
            if (dir.exists() && dir.canWrite())
                fileName = dir.getAbsolutePath() + "/" + fileName;
        }
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction("android.intent.action.POST_CONTENT");
        // The extras carry an operation code and the proposed path for the receiving app; request
        // code 2 tags the reply.
        intent.putExtra("operation", 2);
        intent.putExtra("filepath", fileName);
        // Stored before the chooser starts so the reply handled in onSaveAsRequestResponse reports
        // to this caller.
        onSaveAsFinishedListener = onFinishedListener;
        AppChooser.startActivity(activity, apps, intent, 2, false, true);
    }

    /**
     * Finishes the activity only if canRestartActivity reports that it may.
     */
    protected void exit() {
        ((MainActivity) activity).canRestartActivity(new Runnable1<Boolean>() { @Override public void run(Boolean canRestart) { if (canRestart) activity.finish(); } });
    }

    public void loadFile(TextShare share) {
        // The URI is converted with getLocalUri first, and the file always opens in a new tab
        // rather than the current one.
        share.setUri(Helper.getLocalUri(activity, share.getUri()));
        addNewDocument();
        curTab.loadFile(share);
    }

    public void onSaveAsRequestResponse(Uri uri) {
        if (uri != null) {
            // Writes the current tab to the returned URI, so the tab that started the browse must
            // still be current.
            boolean saved = getCurTab().saveAs(uri);
            if (onSaveAsFinishedListener != null) onSaveAsFinishedListener.run(saved);
        } else {
            // A null URI means the browse was cancelled; the listener gets false, so a pending
            // Done does not close the tab.
            AH.msg(activity, "Save as file canceled");
            if (onSaveAsFinishedListener != null) onSaveAsFinishedListener.run(false);
        }
    }
}
