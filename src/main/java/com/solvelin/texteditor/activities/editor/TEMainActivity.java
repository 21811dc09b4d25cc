/*
 * Serves as the abstract tabbed main activity of the text editor. It turns launch and new intents
 * into a blank tab, a file picker or a shared-content load, and wires the new, template, format,
 * open, open-as and recover menu items. onCreate sets the keyboard mode, the default tab name and
 * the menu presets database before super.onCreate. onFirstStart then handles the launching intent
 * unless the activity was recreated, and onNewIntent handles later ones. Errors flow through
 * handleProcessError, which sends an enriched report to A and then picks a known-error dialog, a
 * short message or a full exception dialog.
 */
package com.solvelin.texteditor.activities.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseMainActivity;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.components.menulistview.LastOpenedItem;
import com.solvelin.appsupport.dialogs.DialogChoose;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TEMainActivity extends TabbedBaseMainActivity<TEApplication, TEApplicationTab, TabbedBaseActivityState> {

    /**
     * Assigned before super.onCreate, so it is already set while the base class runs its creation
     * steps.
     */
    MenuPresetsDB menuPresetsDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pan the content when the keyboard is active on short screens, resize it otherwise
        if (Helper.isSmallScreenHeight(this))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        else
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Static and set before any tab exists, so every blank tab created below gets base name
        // "New", e.g. "New.txt".
        TabbedBaseApplicationTab.DEFAULT_TAB_NAME = "New";

        menuPresetsDB = new MenuPresetsDB(this);
        super.onCreate(savedInstanceState);

        Thread.currentThread().setName("TEEditorActivityThread");

        initIntegratedApps();
    }

    @Override
    public void onFirstStart() {
        super.onFirstStart();
        // Skipping recreated activities keeps a restore, such as after rotation, from replaying
        // the launching intent and opening a second tab or picker.
        if (! state.recreated)
            processIntent(getIntent());
    }

    /**
     * Action "new" makes a blank tab and "open" starts the picker. Any other action, including a
     * null one (equals is called on the constant), is treated as content to load.
     */
    public void processIntent(Intent intent)
    {
        String action = intent.getAction();
        if (ACTION_NEW.equals(action))
            createNewFileTab();
        else if (ACTION_OPEN.equals(action))
            startFilePickerToOpenFile();
        else
            loadIntent(intent);
    }

    public static final String ACTION_NEW = "new";
    public static final String ACTION_OPEN = "open";

    public TEApplicationTab createNewFileTab()
    {
        // Uses the default extension of the new-file format and null content, then focuses the tab
        // or starts its task activity.
        TEApplicationTab tab = createNewFileTab(TEApplication.NEW_FILE_FORMAT.getDefaultExtension(), null);
        app.focusOrStartTabTaskActivity(this, tab);
        return tab;
    }

    @Override
    public TEApplicationTab createNewFileTab(final String extension, final CharSequence content)
    {
        // Created without a source and flagged as an unsaved new file, so it has no file behind it
        // until saved.
        final TEApplicationTab newTab = (TEApplicationTab) app.createTab(null);
        newTab.isUnsavedNewFile(true);
        // With extension "md" the full name is "New.md", the base name "New" and the extension
        // "md".
        final String filenameExtension = TabbedBaseApplicationTab.DEFAULT_TAB_NAME + "." + extension;
        newTab.setNameAndExtension(filenameExtension, TabbedBaseApplicationTab.DEFAULT_TAB_NAME, extension);
        app.addTab(newTab);
        // Content is applied only once the tab reports its UI ready. The tab is added to the app
        // first, so it exists in the list before it has text.
        newTab.runOnUIReady(new Runnable() { @Override public void run() {
            newTab.finishAndSetContent(content);
        }});
        return newTab;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        D.i("");
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // loadSettings can run before the navigation menu exists, so the last-opened list is
        // refreshed only when it does.
        if (navigationMenu != null)
            updateLastOpenedList();
    }

    @Deprecated
    public void removeDrawerItem(final int position)
    {
        // The removal runs on the UI thread and locks the shared list. Removing, saving and
        // refreshing the drawer therefore happen as one step against concurrent changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (app.lastOpenedItems) {
                    // The position was captured before the post and may be stale. An index at or
                    // past the current size is reported to analytics instead of throwing.
                    if (position < app.lastOpenedItems.size()) {
                        app.lastOpenedItems.remove(position);
                        app.saveLastOpenedList();
                        updateLastOpenedList();
                    }
                    else
                        A.sendNonFatalException(new Error("TEEditorActivity.removeDrawerItem() out-of-range position, position=" + position + ", app.settLastOpened.size()=" + app.lastOpenedItems.size()));
                }
            }
        });
    }


    // ------------------ Load Intent ----------------

    public void loadIntent(final Intent intent) {
        // Defers to the UI thread through the handled runner, since loading touches the title,
        // tabs and drawer.
        runOnUiThreadHandled(new Runnable() { @Override public void run() {
            loadIntentUI(intent);
        }});
    }

    public void loadIntentUI(final Intent intent) {
        // A null intent, or one TextShare cannot turn into valid content, is ignored without any
        // message.
        if (intent != null) {
            TextShare textShare = new TextShare(intent, this);
            if (textShare.isValid()) {
                setTitle(textShare.getTitle());
                // The app chooses whether an existing tab or a new one receives the content. The
                // drawer is closed afterwards.
                app.loadFileInNewOrExistingTab(this, textShare);
                closeDrawer();
            }
        }
    }

    // ----------------------- error handling --------------------------

    public void handleException(Throwable th) {
        // Reports with no extra context, so the exception goes to analytics unchanged.
        handleProcessError(th, null);
    }

    public void handleProcessError(Throwable exception, String extra) {
        D.e(exception);

        if (extra != null) {
            String info = getExceptionInfo(exception, extra);
            // Only the enriched path checks whether analytics is running and starts it for this
            // activity before sending.
            if (A.isOn() == null)
                A.activityStart(this);
            A.sendNonFatalException(new Exception(info, exception));
        }
        else
            A.sendNonFatalException(exception);

        // show UI info/error message
        if (! isFinishingOrDestroyed() && ! informIfKnownError(exception)) {
            // Reached only when the activity is still alive and informIfKnownError has shown no
            // dialog of its own.
            D.e("--- USER ERROR: " + exception + "[st=" + exception.getStackTrace().length + "] ---, trace=" + D.getTrace());
            exception.printStackTrace();
            // A root IOException gets a short message with the outer exception's text. Anything
            // else gets the full exception dialog.
            if (AH.getRootError(exception) instanceof IOException)
                showMessage("Error: " + exception.getMessage());
            else
                showExceptionDialog(exception);
        }
    }

    /**
     * Builds "[TEEditorActivity], extra=…" and, for messages about free space or EACCES, appends
     * free-space figures for the storage and cache locations. The result goes to
     * D.getExceptionInfo.
     */
    protected String getExceptionInfo(Throwable exception, String extra) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("[TEEditorActivity]");
            if (extra != null) {
                builder.append(", extra=");
                builder.append(extra);
            }

            String msg = exception.getMessage();
            if (msg != null) {
                try {
                    if (msg.contains("Insufficient free space left on device") || msg.contains("open failed: EACCES")) {
                        DocumentFile df = StorageHelper.getStorageDocumentFile(this);
                        DocumentFile df2 = StorageHelper.getCacheDocumentFile(this);
                        builder.append(", space[");
                        builder.append(df);
                        builder.append("]=");
                        builder.append(AH.getFreeSpaceInfo(df.getUri().toString()));
                        builder.append(", space[");
                        builder.append(df2);
                        builder.append("]=");
                        builder.append(AH.getFreeSpaceInfo(df2.getUri().toString()));
                    }
                }
                catch (Throwable ee) {
                    appendShortError(builder, "##space:", ee);
                }
            }

            return D.getExceptionInfo(exception, builder.toString());
        }
        catch (Throwable ee) {
            appendShortError(builder, "##", ee);
            return builder.toString();
        }
    }

    /**
     * Appends the marker, then "message@trace" for the throwable, or "[null]" when there is none.
     * A failure during this formatting is caught and its message appended after "####".
     */
    public static void appendShortError(StringBuilder builder, String start, Throwable ee) {
        try {
            builder.append(start);
            if (ee != null) {
                builder.append(ee.getMessage());
                builder.append('@');
                builder.append(D.getTrace(ee.getStackTrace()));
            }
            else
                builder.append("[null]");
        }
        catch (Throwable iiii) {
            builder.append("####");
            builder.append(iiii.getMessage());
        }
    }

    /**
     * Returns true only when it showed a dialog, which tells handleProcessError to skip its
     * generic message. Matching uses the root cause, not the wrapper.
     */
    public boolean informIfKnownError(Throwable exception){
        Throwable rerror = AH.getRootError(exception);
        if (rerror instanceof OutOfMemoryError)
            dialogInfo("Out of RAM memory", "There is not enough RAM memory to complete this operation.\n\nPlease try again, and if the issue persists try restarting the app.");
        else if (rerror instanceof IOException && rerror.getMessage() != null && rerror.getMessage().matches(".*\\b(?i:(no|not enough) space)\\b.*"))
            dialogInfo("Out of device memory", "There is not enough space left on the sd-card to complete this operation.\n\nPlease free up some device memory and try again.");
        else
            return false;
        return true;
    }

    // --------------- apps services -----------------

    private List<App> apps;

    /**
     * Registers two App entries, each with GET_CONTENT and POST_CONTENT filters in the default
     * category for any MIME type.
     */
    private void initIntegratedApps() {
        apps = new ArrayList<App>();
        apps.add(new App("Computer File Explorer", "app_computer", "com.zalvotec.Computer", "com.zalvotec.Computer.ComputerActivity", new IFilter[] {
                new IFilter("android.intent.action.GET_CONTENT", "android.intent.category.DEFAULT", "*/*"),
                new IFilter("android.intent.action.POST_CONTENT", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Media File Manager", "app_manager", "com.zalvotec.Manager", "com.zalvotec.Manager.ManagerActivity", new IFilter[] {
                new IFilter("android.intent.action.GET_CONTENT", "android.intent.category.DEFAULT", "*/*"),
                new IFilter("android.intent.action.POST_CONTENT", "android.intent.category.DEFAULT", "*/*")
        }));
    }

    // ------------------- menu -----------------------

    public void createNewFile(SaveFormat saveFormat) {
        final String ext = saveFormat.getDefaultExtension();
        D.w("ext=" + ext);
        TEApplicationTab tab = createNewFileTab(ext, null);
        app.focusOrStartTabTaskActivity(this, tab);
    }

    /**
     * Offers every SaveFormat in declaration order with the given one preselected; null selects
     * none. The listener receives the chosen format.
     */
    public void showSaveFormatsList(String title, SaveFormat selected, final Function1<Boolean, SaveFormat> listener) {
        final ArrayList<SaveFormat> list = new ArrayList<>();
        for (SaveFormat f : SaveFormat.values())
            list.add(f);

        DialogChoose.show(this, title, list, selected, listener);
    }


    @Override
    protected void initMenu() {
        super.initMenu();
        // Each menu handler sends a named analytics event before acting and returns true to
        // consume the click.
        menu2.findItem(R.id.newDocument).setOnMenuItemClickListener(item -> {
            sendMainEvent("new document");
            createNewFileTab();
            return true;
        });

        menu2.findItem(R.id.chooseTemplate).setOnMenuItemClickListener(item -> {
            sendMainEvent("choose template");
            showSamplesList();
            return true;
        });

        menu2.findItem(R.id.chooseFormat).setOnMenuItemClickListener(item -> {
            sendMainEvent("choose format");
            // Preselects the new-file format. The chosen format creates a blank tab with that
            // format's default extension.
            showSaveFormatsList( "Save format", TEApplication.NEW_FILE_FORMAT, saveFormat -> {
                sendMainEvent("choose format " + saveFormat.settValue);
                createNewFile(saveFormat);
                return true;
            });
            return true;
        });

        MenuItem menu = menu2.findItem(R.id.actionOpenAs);
        menu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sendMainEvent("open as");
                // Nothing is preselected here. The chosen format goes to the picker so the
                // selected file is opened as that format.
                showSaveFormatsList("open as", null, saveFormat -> {
                    sendMainEvent("open as " + saveFormat.settValue);
                    startFilePickerToOpenAsFile(TEMainActivity.this, saveFormat);
                    return true;
                });
                return true;
            }
        });

        menu2.findItem(R.id.actionOpen).setOnMenuItemClickListener(item -> {
            sendMainEvent("open");
            startFilePickerToOpenFile();
            return true;
        });

        menu2.findItem(R.id.actionRecoverFile).setOnMenuItemClickListener(item -> {
            sendMainEvent("recover file");
            showRecoverFileDialog();
            return true;
        });
    }

    @Override
    public boolean useCustomLandscapeToolbarHeight() { return true; }

    /**
     * Asset file names are built with the ".html" extension.
     */
    @Override
    protected String getAssetDotExtension() { return ".html"; }

    @Override
    public boolean hasFABs() { return false; }


    /**
     * Being static, the anonymous listener holds only the chosen format and no activity. The
     * activity that gets the result is passed to onFileSelected and cast back.
     */
    private static void startFilePickerToOpenAsFile(final TEMainActivity activity, final SaveFormat selectedSaveFormat) {
        activity.startFilePickerToOpenFile(new BaseActivityState.OnDocumentSelectedSerializableListener() {
            @Override
            public void onFileSelected(BaseActivity baseActivity, Uri intentUri) {
                TEMainActivity activity1 = (TEMainActivity) baseActivity;
                activity1.openFileAsFormat(intentUri, selectedSaveFormat);
            }
        });

    }


    /**
     * Loads the recent item from offset 0 with the requested format, carrying over its display
     * name and base name.
     */
    public void openFileAsFormat(LastOpenedItem lastOpenedItem, SaveFormat saveFormat) {
        D.w("saveFormat=" + saveFormat);
        TextShare ts = new TextShare(lastOpenedItem.uri, 0, this);
        ts.setTitle(lastOpenedItem.getName(this));
        ts.setBaseName(lastOpenedItem.getBaseName());
        ts.saveFormat = saveFormat;
        TEApplication.getApp().loadFile(ts);
    }

    /**
     * The Uri variant sets only the format, leaving name and base name to what TextShare derives
     * from the Uri.
     */
    public void openFileAsFormat(Uri intentUri, SaveFormat saveFormat) {
        D.w("saveFormat=" + saveFormat);
        TextShare ts = new TextShare(intentUri, 0, this);
        ts.saveFormat = saveFormat;
        TEApplication.getApp().loadFile(ts);
    }
}
