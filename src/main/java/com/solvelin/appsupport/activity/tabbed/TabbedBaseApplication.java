/*
 * Keeps the open document tabs in a persisted application state and opens each tab in its own
 * document-task window through intents. It also keeps a recent-files list that is stored in
 * numbered SharedPreferences keys. It builds the font list from assets plus an optional downloaded
 * pack. After a restart it recovers tabs, and asks the user first when the last recovery attempt
 * was under a minute ago. Tabs are added and removed under a lock on the tab list, and each
 * removal persists the remaining tabs and deletes leftover temp folders in the background. getTabs
 * needs the state loaded first, which getTabsSafe or recoverTabsAndPromptIfNecessary do.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.Formatter;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.components.helper.FontParams;
import com.solvelin.appsupport.components.helper.PackManager;
import com.solvelin.appsupport.components.menulistview.LastOpenedItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.FileHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.ThreadHelper;
import com.solvelin.appsupport.payment.AdManager;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * S is the state that owns the tab list, and T is the tab type. createTab builds T by reflection,
 * so T needs a public constructor taking (int, String).
 */
public abstract class TabbedBaseApplication<S extends TabbedBaseApplicationState<T>, T extends TabbedBaseApplicationTab> extends BaseApplication<S> {

    private static final String settShowTabsDropdownKey = "showTabsDropdown";
    /**
     * Static and not final, so a subclass can change it. It is read both when this instance's
     * field is initialised and as the fallback in loadSettings.
     */
    protected static boolean settShowTabsDropdownDefault = true;
    private boolean settShowTabsDropdown = settShowTabsDropdownDefault;

    public boolean getShowTabsDropdown() {
        return settShowTabsDropdown;
    }
    public void setShowTabsDropdown(boolean settShowTabsDropdown) {
        this.settShowTabsDropdown = settShowTabsDropdown;
        // apply() writes the preference in the background; the in-memory field is already updated,
        // so getShowTabsDropdown reflects the change at once.
        getSettings().edit().putBoolean(settShowTabsDropdownKey, this.settShowTabsDropdown).apply();
    }


    /**
     * Set this boolean to true to have the document title file extension removed (if known file extension)
     */
    public static boolean removeFilenameExtension = false;


    /**
     * Delay between user actions, after which a prompt is shown for possible save operation.
     **/
    public static long savePromptMs = 1000 * 60 * 15;


    @Override
    public void loadSettings() {
        super.loadSettings();

        // Falls back to settShowTabsDropdownDefault when the key has never been written.
        settShowTabsDropdown = AH.getSettings(this).getBoolean(settShowTabsDropdownKey, settShowTabsDropdownDefault);
    }


    /**
     * Anonymous tabs are named this prefix plus a counter, for example "<default name> 1", then
     * "<default name> 2".
     */
    public static final String TAB_ANONYMOUS_NAME_PREFIX = TabbedBaseApplicationTab.DEFAULT_TAB_NAME + " ";
    /**
     * Static and only ever incremented here, so anonymous names keep counting up for the life of
     * the process, even after tabs are closed.
     */
    public static int nextTabAnonymousNameId = 1;

    /**
     * May be null whenever no main activity is attached; every use in this class checks for null
     * first.
     */
    public TabbedBaseMainActivity mainActivity;


    /**
     * Recovery timeout; within this time after the last recovery attempt, a confirm dialog is shown, instead of automatic recovery
     */
    public static final long RECOVERY_CONFIRM_TIMEOUT_MS = 1000 * 60;

    public boolean tabsWereRecovered = false;


    public static String ACTION_OPEN_TAB = "com.oojao.OPEN_TAB";
    public static String INTENT_EXTRA_TAB_ID = "TAB_ID";


    /**
     * Used by recoverTabsAndPromptIfNecessary for the dialog title, for example "2 open projects"
     * or "1 open project".
     */
    public String TAB_SUBJECT = "project";
    public String TAB_SUBJECTS = "projects";


    @Override
    public void onCreate() {
        super.onCreate();

        // Recent files are loaded before anything else so the list is ready for the first screen.
        reloadLastOpenedItems();

        // packManager must exist before initFontsIfNecessary, because with a fonts pack that
        // method calls packManager.checkPackState.
        if (hasFontsPack() || hasSamplesPack()) {
            packManager = new PackManager();
        }

        if (hasFonts())
            initFontsIfNecessary();

        if (DEBUG_SAVE_WARNING) {
            // 10 seconds instead of the default 15 minutes (900000 ms), so the save prompt can be
            // seen quickly.
            savePromptMs = 10000;
            D.d("reduced for debugging: >savePromptMs=" + savePromptMs);
        }
    }


    // PACK
    protected boolean hasSamplesPack() {
        return false;
    }

    public static final String PACK_SAMPLES = "pack_samples";
    public static final String PACK_FONT = "pack_fonts";
    public PackManager packManager;


    // FONT

    protected boolean hasFonts() {
        return false;
    }

    /** Override this to add fonts pack support **/
    protected boolean hasFontsPack() {
        return false;
    }

    public ArrayList<FontItem> fontInfoList = new ArrayList<>();
    HashMap<String, FontParams> fontsParams;

    /**
     * The asset params map is read only once. The list is rebuilt only when it is empty, which is
     * the case at startup and after updateFontList clears it.
     */
    public void initFontsIfNecessary() {
        if (fontsParams == null) {
            fontsParams = FontListHelper.getFontsParams(getAssets());
        }

        boolean sync = fontInfoList.isEmpty();
        if (sync) {
            // Built-in fonts are added and matched to their params first; pack fonts are appended
            // later, only when the pack reports onReady.
            FontListHelper.addFonts(this, fontInfoList);
            onFontsUpdated();

            if (hasFontsPack())
                packManager.checkPackState(PACK_FONT, new PackManager.Listener() {
                    @Override
                    public void onReady() {
                        TabbedBaseApplication.this.addPackFonts();
                    }

                    @Override
                    public void onError(String message) {
                    }

                    @Override
                    public void onIdle(long packSize) {
                    }

                    @Override
                    public void onProgress(int percent) {
                    }

                    @Override
                    public void onWaiting() {
                    }
                });
        }
    }


    /** Font names or params have already been updated in fontInfoList **/
    private void onFontsUpdated() {
        // Runs over the whole list, including pack fonts appended since the last call, so every
        // item gets its params looked up again by name.
        for (FontItem item : fontInfoList) {
            item.fontParams = fontsParams.get(item.name);
            logMissingFontParam(item);
        }
    }

    private void logMissingFontParam(FontItem item) {
        // User fonts are expected to have no asset params, so only built-in and pack fonts without
        // params are logged and reported.
        if (item.fontParams == null && !item.isUserFont) {
            D.w("No params for font: " + item.name);
            A.sendNonFatalException(new Error("No params for font: " + item.name));
        }
    }

    public void updateFontList() {
        // Resetting the flag lets addPackFonts append the pack fonts again once the list has been
        // rebuilt.
        if (hasFontsPack())
            packFontsAdded = false;
        fontInfoList.clear();
        initFontsIfNecessary();
    }

    public ArrayList<FontItem> getFontInfoList() {
        if (fontInfoList == null)
            throw new Error("Invalid state: fontInfoList==null initFontsIfNecessary() not called in app.onCreate()");
        return fontInfoList;
    }
    public FontItem getFontInfo(String fontName) {
        return FontListHelper.getFontInfo(getFontInfoList(), fontName);
    }

    public boolean packFontsAdded;


    // TABS

    @SuppressWarnings("unchecked")
    public T createTab(String name) {
        try {
            if (name == null)
                name = TAB_ANONYMOUS_NAME_PREFIX + (nextTabAnonymousNameId++);

            // Index 1 of the resolved type arguments is T, the concrete tab class of the subclass.
            // getConstructor only finds public constructors.
            Class<? extends TabbedBaseApplicationTab> tabClass = (Class<? extends TabbedBaseApplicationTab>) GenericClasses.resolveRawArguments(TabbedBaseApplication.class, this)[1];

            Constructor<? extends TabbedBaseApplicationTab> constructor = tabClass.getConstructor(int.class, String.class);
            // The id is the smallest free one from getNewTabId. Any reflection failure is wrapped
            // in a RuntimeException.
            T ret = (T) constructor.newInstance(getNewTabId(), name);
            return ret;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected int getUnsavedTabsCount() {
        int ret = 0;
        // Counts every tab whose isSaved() is false, whether it was just created or has edits.
        for (final T tab : getTabs()) {
            D.v();
            if (!tab.isSaved())
                ret++;
        }
        return ret;
    }

    private static String pickByCount(String singular, String plural, int count) {
        // Any count other than 1, including 0, picks the plural.
        return count == 1 ? singular : plural;
    }

    /** Persists every tab, then the application state **/
    public void onPersistState() {
        // Iterating over a copy while holding the list's lock means tabs added or removed during
        // persistence cannot disturb the loop.
        synchronized (getTabs()) {
            for (final T tab : new ArrayList<>(getTabs())) {
                ThreadHelper.runHandled(this, new Runnable() {
                    public void run() {
                        tab.onPersistState();
                    }
                });
            }
        }

        // Runs after all tabs have persisted, so the saved application state refers to up-to-date
        // tab data.
        persistState(true);
    }


    public void _updateMainActionBar() {
        if (mainActivity != null)
            mainActivity._updateActionBarAsync();
    }


    /**
     * Starts the tab's window, or brings it to the front if it already exists. From an Application
     * context, Android requires FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    public void focusOrStartTabTaskActivity(final Context contextToStartActivity, T tab) {
        // Sequence of events: start new window or restore current window
        Intent intent = getTabIntent(tab);

        boolean isTaskNeeded = contextToStartActivity instanceof Application;
        if (isTaskNeeded)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TabbedBaseTaskActivity activity = tab.getActivityIfAny();
        Intent activityIntent;

        // No activity yet, or an inactive one: the tab intent creates the window.
        if (activity == null || !activity.isActive())
            contextToStartActivity.startActivity(intent); // open activity
        else if (isTabIntent(activityIntent = activity.getIntent())) { // currently active
            contextToStartActivity.startActivity(intent); // focus activity
        } else { // not an document activity
            if (isTaskNeeded)
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {

                // The activity was started some other way, so its own intent is reused to focus
                // it. If access to that intent's document was lost, Android throws
                // SecurityException, handled below.
                contextToStartActivity.startActivity(activity.getIntent()); // focus activity

            } catch (SecurityException ex) {
                ex.printStackTrace();
                A.sendNonFatalException(ex);
                String message = AH.getErrorFullMessage(ex) + "\n\nPermission lost to access document, so cannot focus window. Open Recent apps/tasks (swipe up from the bottom, and hold), and press the '" + tab.getName() + "' document window.";
                // A dialog needs an activity; from the Application or another non-activity context
                // a plain message is shown instead.
                if (contextToStartActivity instanceof BaseActivity)
                    DialogInfo.show((BaseActivity) contextToStartActivity, "Cannot focus window", message);
                else
                    AH.showMessage(this, message);
            }
        }
    }

    private boolean isTabIntent(Intent intent) {
        return ACTION_OPEN_TAB.equals(intent.getAction());
    }


    public abstract Class<?> getTaskActivityClass();

    public Intent getTabIntent(T tab) {
        Intent intent = getTaskIntent(ACTION_OPEN_TAB);
        intent.putExtra(INTENT_EXTRA_TAB_ID, tab.tabId);
        // The data URI scheme differs per tab id (for example "tab_3" for id 3). That makes each
        // tab's intent unique, so each tab gets its own document task and recents entry.
        intent.setData(Uri.fromParts("tab_" + tab.tabId, "", ""));
        return intent;
    }
    public Intent getTaskIntent(String action) {
        Intent intent = new Intent(this, getTaskActivityClass());
        intent.setAction(action);
        // Gives every started task activity its own entry in the recent-apps screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }


    /**
     * Linear search for the lowest id no tab uses. For example, with tabs 1, 2 and 4 it returns 3.
     * It returns 0 only if every positive int is taken.
     */
    public int getNewTabId() {
        for (int i = 1; i < Integer.MAX_VALUE; i++)
            if (getTabById(i) == null)
                return i;
        return 0;
    }
    public T getTabById(int tabId) {
        for (final T tab : getTabs())
            if (tab.tabId == tabId)
                return tab;
        return null;
    }
    /**
     * A null URI never matches. Otherwise the first tab whose getUri() equals it is returned.
     */
    public T getTabByUri(Uri uri) {
        if (uri == null)
            return null;

        for (final T tab : getTabs())
            if (uri.equals(tab.getUri()))
                return tab;
        return null;
    }


    public void openFileInNewOrExistingWindow(Context context, Uri uri) {
        // Opening a file that is already in a tab focuses that tab instead of creating a
        // duplicate.
        T existingTab = getTabByUri(uri);
        if (existingTab != null)
            focusOrStartTabTaskActivity(context, existingTab);
        else
            openFileInNewTabInOwnWindow(uri);
    }

    public void openFileInNewTabInOwnWindow(Uri uri) {
        T tab = createNewTabAndOpenFile(uri);
        // Started from the application context, so focusOrStartTabTaskActivity adds
        // FLAG_ACTIVITY_NEW_TASK.
        focusOrStartTabTaskActivity(this, tab); // start intent in own window
    }

    public T createNewTabAndOpenFile(Uri uri) {
        // New Tab
        final T newTab = createTab(null);
        // The URI is set before the tab is added, so getTabByUri can find the tab as soon as it is
        // in the list.
        newTab.setUri(this, uri);
        addTab(TabbedBaseApplication.INDEX_NONE, newTab);

        // Open in own tab
        newTab.runOnUIReady(new Runnable() {
            public void run() {
                newTab.loadContentAsync();
            }
        });
        return newTab;
    }

    public void openNewTabInOwnWindow() {
        final T newTab = createTab(null);
        // Marked as an unsaved new file, so it has no URI and counts in getUnsavedTabsCount until
        // saved.
        newTab.isUnsavedNewFile(true);
        addTab(newTab);

        // Open in own tab
        newTab.runOnUIReady(new Runnable() {
            public void run() {
                newTab.onReady();
            }
        });

        TabbedBaseApplication.this.focusOrStartTabTaskActivity(TabbedBaseApplication.this, newTab);

    }

    public void updateTabs() {
        if (mainActivity != null)
            mainActivity.updateTabs();
    }


    /** Prefix for setting names **/
    private static String SETT_LAST_OPENED_PREFIX = "sett_last_opened_";

    /**
     * The Last Opened list of files.
     * These should allow to be reopened even if application has been restarted.
     **/
    public final ArrayList<LastOpenedItem> lastOpenedItems = new ArrayList<>();

    /**
     * How many last opened files to remember.
     * Application settings strings will be used for this (i.e. SharedPreferences)
     **/
    public static final int SET_LAST_OPENED_MAX = 50;

    /**
     * Reads keys sett_last_opened_1 to sett_last_opened_50 in order and skips empty slots. Entries
     * that are invalid, or content URIs that can no longer be read, are deleted from the settings
     * straight away with commit().
     */
    public void reloadLastOpenedItems() {
        SharedPreferences settings = AH.getSettings(this);

        synchronized (lastOpenedItems) {
            lastOpenedItems.clear();

            for (int i = 0; i < SET_LAST_OPENED_MAX; i++) {

                String key = SETT_LAST_OPENED_PREFIX + (i + 1);
                String uriStr = settings.getString(key, null);

                if (uriStr == null)
                    continue;

                if (!LastOpenedItem.isValidFilepathOrUriString(uriStr)) { // Invalid URI
                    D.w("REMOVED RECENT invalid uriString: " + (key + "=" + uriStr));
                    settings.edit().remove(key).commit();
                    continue;
                }

                if (!DocumentHelper.isContentUri(uriStr)) {
                    // Plain file paths are kept without a permission check; only content URIs need
                    // a check of read access.
                    lastOpenedItems.add(new LastOpenedItem(getFileItemPattern(), uriStr));
                } else {
                    Uri pathUri = IS.getPathUri(uriStr);

                    // Check permission on content:
                    if (!IS.canReadFromUri(this, pathUri)) {
                        D.w("SKIP RECENT no permission: " + uriStr);
                        settings.edit().remove(key).commit();
                        continue;
                    }

                    lastOpenedItems.add(new LastOpenedItem(getFileItemPattern(), pathUri, getApplicationContext()));
                }
            }
        }
    }

    public Pattern getFileItemPattern() {
        // Group 1 is an optional folder part up to the last slash or backslash, group 2 the base
        // name, group 3 an optional extension without dots or slashes. For example
        // "/docs/report.tar.gz" gives "/docs/", "report.tar" and ".gz". A new Pattern is compiled
        // on each call.
        Pattern p = Pattern.compile("^(.*[/\\\\])?+(.*?)([.][^./\\\\]+)?$", Pattern.CASE_INSENSITIVE);
        return p;

    }

    /** Stores the list in the settings and removes the keys of unused positions **/
    public void saveLastOpenedList() {
        synchronized (lastOpenedItems) {
        // Item i goes to key i+1, and every remaining slot up to 50 is removed. For example, 3
        // items set keys 1 to 3 and remove keys 4 to 50; items past 50 are not stored.
        for (int i = 0; i < SET_LAST_OPENED_MAX; i++) {

            String key = SETT_LAST_OPENED_PREFIX + (i + 1);
            if (i < lastOpenedItems.size())
                AH.setSetting(this, key, lastOpenedItems.get(i).uri.toString());
            else
                AH.getSettings(this).edit().remove(key).commit();
        }
        }
    }


    public LastOpenedItem getLastOpenedItem(Uri uri) {
        synchronized (lastOpenedItems) {
        // Returns the first item with a non-null URI equal to the given one, or null.
        for (LastOpenedItem item : lastOpenedItems)
            if (item.uri != null)
                if (item.uri.equals(uri))
                    return item;
        }
        return null;
    }

    public void removeLastOpenedItem(LastOpenedItem selectedItem) {
        synchronized (lastOpenedItems) {
            // ArrayList.remove(Object) removes only the first equal item. Nothing is saved here;
            // callers persist it with saveLastOpenedList.
            lastOpenedItems.remove(selectedItem);
        }
    }

    public void addToLastOpenedListAndRefreshAsync(Uri uri) {
        addToLastOpenedListAndRefreshAsync(uri, null);
    }

    /**
     * The listener runs right away on the calling thread, and its item is null when the URI is
     * invalid. Refreshing the list view and saving the settings are posted to the UI thread.
     */
    public void addToLastOpenedListAndRefreshAsync(Uri uri, OnLastOpenedAddedListener listener) {
        if (uri == null) {
            // A null URI usually means the document was never saved to a location, so the user is
            // told and the call is reported instead of adding an entry.
            AH.showMessage(this, "File not saved? Could not add it to Last Opened");
            A.sendNonFatalException(new Error("File not saved? Could not add it to Last Opened"));
            D.printCallers();
            return;
        }

        LastOpenedItem item = addToLastOpenedList(uri);
        if (listener != null)
            listener.onLastOpenedAdded(item);

        AH.runOnUI(new Runnable() {
            public void run() {
                updateLastOpenedList();
                saveLastOpenedList();
            }
        });
    }

    public LastOpenedItem addToLastOpenedList(Uri uri) {
        Context context = getApplicationContext();
        // An invalid URI returns null and leaves the list unchanged.
        if (!LastOpenedItem.isValidUri(uri))
            return null;

        LastOpenedItem item;
        synchronized (lastOpenedItems) {
            item = new LastOpenedItem(getFileItemPattern(), uri, context);
            // Remove duplicates, then put it first
            while (lastOpenedItems.remove(item))
                ;
            lastOpenedItems.add(0, item);
        }
        return item;
    }

    public void removeFromLastOpenedList(Uri uri) {
        removeFromLastOpenedList(uri, true);
    }

    public void removeFromLastOpenedList(Uri uri, boolean refresh) {
        LastOpenedItem item = getLastOpenedItem(uri);
        if (item != null)
            removeFromLastOpenedList(item, refresh);
    }

    public void removeFromLastOpenedList(LastOpenedItem item) {
        removeFromLastOpenedList(item, true);
    }

    public void removeFromLastOpenedList(LastOpenedItem item, boolean refresh) {
        // The cached thumbnail is deleted first, then the entry. The settings are rewritten so a
        // restart does not bring the entry back.
        item.deleteThumbCache(this);
        removeLastOpenedItem(item);
        saveLastOpenedList();
        if (refresh)
            updateLastOpenedList();
    }

    private void updateLastOpenedList() {
        if (mainActivity != null)
            mainActivity.updateLastOpenedList();
    }

    public void switchToMainActivity(Activity activity) {
        // Restarts the main activity with its own intent, which brings it forward. Nothing happens
        // when no main activity is attached.
        if (mainActivity != null)
            activity.startActivity(mainActivity.getIntent());
    }

    public static String getLostFileInstructions(Context context) {
        return "1. If you have opened or created it from this app, press 'Open', navigate to the location on the storage where the file was saved, and select it.\nPossible issue: If you press the top-left icon to open the drawer, and in the list select your device, but there are no files or folders, just restart your device and try again.\n\n2. If you have opened it from a file manager app, open that app and re-open the file from there.\n";
    }

    public static TabbedBaseApplication<?, ?> getApp() {
        // app is the static instance held by the base class; this throws if it has not been set
        // yet.
        if (app == null)
            throw new Error("app=null");
        return (TabbedBaseApplication<?, ?>) app;
    }


    public interface OnLastOpenedAddedListener {
        /**
         * Called on the caller's thread before the list view refreshes; the item may be null.
         */
        void onLastOpenedAdded(LastOpenedItem lastOpenedItem);
    }


    /** Fonts pack manager and methods **/
    public static final String FONTS_DIR = "fonts";

    /**
     * A null folder returns null, which addPackFonts treats as "pack not available". A missing
     * fonts folder gives null from listFiles and so an empty list.
     */
    public List<FontItem> getDownloadedPackFonts(File documentsDir) {
        if (documentsDir == null)
            return null;

        List<FontItem> items = new ArrayList<>();

        File fontsDir = new File(documentsDir, FONTS_DIR);

        File[] files = fontsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Locale.ROOT keeps the extension check the same in every device language, so
                // ".TTF" and ".otf" are both accepted.
                filename = filename.toLowerCase(Locale.ROOT);
                return filename.endsWith(".ttf") || filename.endsWith(".otf");
            }
        });
        if (files != null) {
            // Sorted by path, so pack fonts appear in alphabetical file-name order.
            Arrays.sort(files);
            for (File file : files)
                try {
                    String fontName = getBaseFilename(file.getName());
                    Typeface typeface = Typeface.createFromFile(file);

                    FontItem item = new FontItem(fontName);
                    item.typefaceNormal = typeface;
                    item.isPackFont = true;
                    item.filepath = file.getAbsolutePath();

                    items.add(item);
                } catch (RuntimeException ex) {
                    D.e("Cannot load " + file.getName(), ex);
                }
        }

        return items;
    }

    public boolean addPackFonts() {
        D.i("packFontsAdded=" + packFontsAdded);

        // Returns true when pack fonts are already in the list or were just added, and false only
        // when the pack folder is unknown. An empty font list still counts as added.
        if (!packFontsAdded) {
            List<FontItem> items = getDownloadedPackFonts(packManager.getAssetsDir(PACK_FONT));
            if (items != null) {
                packFontsAdded = true;

                // The separator goes in before the pack fonts so they are visually apart from the
                // built-in ones.
                FontListHelper.addLastItemSeparator(fontInfoList);
                fontInfoList.addAll(items);
                onFontsUpdated();
                return true;
            }
        } else
            return true;

        return false;
    }

    public void removePackFontsFromList() {
        // Removes from a copy of the list, so the loop is not iterating over the list it changes.
        List<FontItem> lst = new ArrayList<>(fontInfoList);
        for (FontItem item : lst)
            if (item.isPackFont)
                fontInfoList.remove(item);

        getApp().packFontsAdded = false;
    }

    private static String getBaseFilename(String fileName) {
        // pos > 0 keeps names that start with a dot, such as ".hidden", whole. For example
        // "Roboto.ttf" gives "Roboto".
        int pos = fileName.lastIndexOf('.');
        if (pos > 0)
            fileName = fileName.substring(0, pos);
        return fileName;
    }

    public static String getBeforeFirst(String text, String chars) {
        int pos = text.indexOf(chars);
        // A match at index 0 or no match leaves the text unchanged. For example
        // getBeforeFirst("a-b", "-") gives "a".
        if (pos > 0)
            text = text.substring(0, pos);
        return text;
    }

    public void ensurePackReadyAndPromptToInstallIfNecessary(final BaseActivity activity, final String packName, final String packNameShort, final Runnable onPackReady) {
        // Needs packManager, which onCreate creates only when the app has a fonts or samples pack.
        // Each listener callback turns one pack state into a message, an install prompt, or
        // running onPackReady.
        packManager.checkPackState(packName, new PackManager.Listener() {
            public void onWaiting() {
                D.i();
                activity.showMessage("Waiting for Wi-Fi or user confirmation…");
            }

            public void onIdle(long packSize) {
                D.i();

                // Unboxed in the message below, so the ad hint appears only when ads can ever be
                // shown to an unpaid user.
                Boolean adsEver = AdManager.canShowAdsEverIfNotPaid(getApp());
                // The button shows the pack size only when it is known (above 0), for example
                // "Download (12 MB)".
                DialogConfirm.show(activity, "Premium content",
                        packNameShort + " pack needs to be downloaded." +
                                (adsEver ? "\n\nYou can view ads to use Premium content." : ""),
                        "Download" + (packSize > 0 ? " (" + Formatter.formatShortFileSize(activity, packSize) + ")" : ""), "Cancel",
                        new DialogConfirm.Listener() {
                            public void onFinished(boolean confirm) {
                                D.i();
                                if (confirm) {
                                    A.sendPremiumEvent("Pressed Download packName=" + packName);
                                    // Installation is started only if the user confirms;
                                    // cancelling leaves the pack idle.
                                    packManager.install(activity, packName);
                                }
                            }
                        });
            }

            public void onProgress(int percent) {
                D.i("percent=" + percent);

                activity.showMessage("Downloading samples pack: " + percent + "%");
            }

            public void onReady() {
                D.i();
                onPackReady.run();
            }

            public void onError(String message) {
                D.wc("message=" + message);
                activity.showMessage(message);
            }
        });
    }


    public static final int INDEX_NONE = -1;

    public static final String PREFS_LAST_RECOVERY_ATTEMPT_KEY = "persistence_last_recovery_attempt_stamp";

    /**
     * Loads the state (clearing it on a read error), then restores tabs at once, or asks first
     * when the activity was suspended on destroy and the last recovery attempt is under
     * RECOVERY_CONFIRM_TIMEOUT_MS old. With no tabs, onTabsReady is called directly.
     */
    public void recoverTabsAndPromptIfNecessary(final BaseActivity activity, boolean suspendedOnDestroy) {
        List<T> recoverTabs = getTabsSafe(activity);
        if (!recoverTabs.isEmpty()) {

            final int count = getState().getTabs().size();
            final SharedPreferences prefs = activity.getSettings();

            // Prompt only if the previous recovery attempt was within the timeout
            if (!suspendedOnDestroy
                    || System.currentTimeMillis() - prefs.getLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, 0) > RECOVERY_CONFIRM_TIMEOUT_MS
            ) {
                recoverTabs(activity, prefs);
            } else {
                A.sendNonFatalException(new Error("recovery, confirm msg shown"));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = count + " open " + pickByCount(TAB_SUBJECT, TAB_SUBJECTS, count);
                        String subtitle = "If you close " + pickByCount("it", "them", count) + " without saving, you will lose unsaved changes.";

                        DialogConfirm.show(activity, title, subtitle, "Restore", "Close", true, new DialogConfirm.Listener() {
                            @Override
                            public void onFinished(boolean recover) {
                                A.log("recoverTabsAndPromptIfNecessary onFinished recover=" + recover);

                                if (recover) {
                                    A.sendNonFatalException(new Error("recovery: confirm recover"));
                                    recoverTabs(activity, prefs);
                                } else {
                                    A.sendNonFatalException(new Error("recovery: confirm delete"));
                                    // Close tabs
                                    TabbedBaseApplication.this.resetState();
                                    activity.onTabsReset();
                                }
                            }
                        });
                    }
                });
            }
        } else
            activity.onTabsReady();
    }

    @Override
    public void resetState() {
        super.resetState();

    }

    protected void recoverTabs(BaseActivity activity, SharedPreferences prefs) {
        A.log("recoverTabs");
        // The timestamp is stored synchronously before any tab is restored. If a restore then
        // throws, the stamp is already saved, and another attempt within a minute will ask the
        // user first.
        prefs.edit().putLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis()).commit();
        for (final T tab : getTabs()) {
            tab.restore();
        }

        activity.onTabsJustRecovered();
    }


    /**
     * Removes recursively temp data for tabs which are closed for sure.
     */
    public void removeUnusedDataAsync() {
        new Thread(new Runnable() {
            public void run() {
                removeUnusedTempData();
            }
        }).start();
    }

    /**
     * Any folder in the documents dir whose name is not a current tab id is deleted. For example,
     * with tabs 1 and 3, the folders "1", "2" and "3" leave only "2" deleted. Any throwable is
     * caught and reported, so the background thread does not stop the app.
     */
    private void removeUnusedTempData() {
        try {
            ArrayList<String> usedIds = new ArrayList<>();

            // Copies the tab list first, so tabs added or removed on other threads do not affect
            // the loop.
            for (T tab : new ArrayList<T>(getTabs())) {
                if (tab != null)
                    usedIds.add(String.valueOf(tab.tabId));
            }

            File[] files = TabbedBaseApplicationTab.getDocumentsDir(this).listFiles();

            for (File docDir : files) {
                if (!usedIds.contains(docDir.getName())) {
                    boolean deleted = FileHelper.deleteDirectory(docDir);
                    D.w("closed docDir=" + docDir + ": deleted=" + deleted);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            A.sendNonFatalException(ex);
        }
    }


    /**
     * If reading the state throws, for example because the saved state no longer matches the state
     * class, the state file and autopersist files are deleted, the tabs are cleared, and the state
     * is read again. An error on that second read is passed on.
     */
    public ArrayList<T> getTabsSafe(BaseActivity activity) {
        S state;
        try {
            state = getState();
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (ex instanceof ClassCastException)
                D.e("ERROR maybe you have not set correct Application in Activity, or the same State class, or you changed the State and the previous saved state was read");
            BaseActivity.logNonFatalException(ex);

            File stateFile = getStateFile();
            if (stateFile.exists()) {
                D.w("Deleting stateFile=" + stateFile);
                stateFile.delete();
            }

            clearTabsSafe(activity);

            state = getState();
        }
        return state.getTabs();
    }
    @SuppressWarnings("unchecked")
    public ArrayList<T> getTabs() {
        BaseApplicationState state = this.state;
        BaseApplicationState state2 = this.state;

        // Throws instead of returning an empty list, so code that runs before the state is loaded
        // fails loudly.
        if (state == null)
            throw new Error("Invalid state=" + state2 + ". Must call recoverTabsAndPromptIfNecessary() first.");

        return ((S) state2).getTabs();
    }


    public void clearTabsSafe(BaseActivity activity) {
        try {
            // Persist files are deleted before the in-memory list is cleared. A failure in either
            // step is caught and the user gets a different message.
            AutoPersistable.deleteAllPersistFiles(this);
            clearTabsIfInitialized();

            activity.showActionMessage("Documents were closed due to error. Please open file again.", "OK", null);
        } catch (Throwable ex) {
            BaseActivity.logNonFatalException(ex);
            activity.showActionMessage("Error. We recommend you close and re-open all opened documents.", "OK", null);
        }
    }

    private void clearTabsIfInitialized() {
        // getStateIfAny is used so clearing never starts loading a state that is not there yet.
        S state = getStateIfAny();
        if (state == null)
            return;
        ArrayList<T> tabs = state.getTabs();
        if (tabs == null)
            return;
        tabs.clear();
    }

    public void addTab(T tab) {
        addTab(INDEX_NONE, tab);
    }

    /**
     * A position above INDEX_NONE inserts there (ArrayList throws if it is past the end);
     * INDEX_NONE or any negative value appends. The action bar is refreshed after the lock is
     * released.
     */
    public void addTab(int position, final T tab) {
        if (tab == null)
            throw new Error("Invalid tab=" + tab);

        synchronized (getTabs()) {
            if (position > INDEX_NONE)
                getTabs().add(position, tab);
            else
                getTabs().add(tab);
        }

        _updateMainActionBar();
    }

    public boolean removeTab(T tab) {
        boolean removedPreviously = true;

        ArrayList<T> tabs = getTabs();

        synchronized (tabs) {
            // A tab not in the list is reported and false is returned, so closing the same tab
            // twice does not destroy it twice.
            int index = tabs.indexOf(tab);
            if (index >= 0) {
                tabs.remove(tab);
                tab.isClosed = true;
            } else {
                removedPreviously = false;

                A.sendNonFatalException(new Error("TabbedBaseActivity.removeTab() not in tabs, tab=" + tab + ", tabs.size=" + tabs.size()));
            }
        }
        if (!removedPreviously)
            return false;

        // Destroyed outside the lock, after isClosed is set, so other threads see the tab as
        // closed before its resources go away.
        tab.destroy();

        _updateMainActionBar();

        // If is last tab, delete autopersist files
        if (tabs.isEmpty())
            AutoPersistable.deleteAllPersistFiles(this);

        // Save other tabs
        onPersistState();


        removeUnusedDataAsync();

        return true;
    }

}
