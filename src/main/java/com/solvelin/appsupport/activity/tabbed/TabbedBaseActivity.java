/*
 * Keeps an ordered list of tabs and the selected tab inside the application state, and keeps the
 * tab strip or task list, tab visibility and the close menu item in step with them. addTab and
 * removeTab change the shared list while holding a lock on it, and selectTab then records the
 * selection, shows only that tab, attaches any pending content view and schedules a strip refresh
 * through _updateActionBarAsync. When the app runs in multi-task mode, the main activity shows no
 * tab content and starts a separate task activity for the selected tab. If the stored state cannot
 * be read, getTabs deletes the state file, clears the tabs and reads the state again. The tab
 * class is taken at runtime from the second generic argument, so a subclass must bind T to a
 * concrete class.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.components.TasksAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BAH;
import com.google.android.material.tabs.TabLayout;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class TabbedBaseActivity<APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>>, T extends TabbedBaseActivityTab, AS extends TabbedBaseActivityState>
        extends BaseActivity<APP,AS> {

	/**
	 * Passed to addTab to mean "append at the end"; any value above it is an insert position.
	 */
	public static final int INDEX_NONE = -1;

    /**
     * Static, so every instance in the process shares it; each anonymous tab takes the current
     * value and increments it.
     */
    public static int nextTabAnonymousNameId = 1;
	/**
	 * Set in initContentLayout from R.id.tabsHolder; tab content views are attached here, and it
	 * is null before that method runs.
	 */
	protected ViewGroup tabsContentsHolder;
    /**
     * Set in initTabAdapter to a TabsAdapter or a TasksAdapter; it stays null in a task activity
     * of a multi-task app, and updateTabs allows for that.
     */
    public TabbedBaseAdapter<T> tabbedBaseAdapter;

    public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";


    // tabbed
    //----------------------------------------------------------------------------------------------
    private void clearTabsIfInitialized() {
        // If the app has no state object yet, there is nothing to clear and nothing is done.
        TabbedBaseApplicationState appState = app.getStateIfAny();
        if(appState != null) {
            ArrayList<T> ts = appState.getTabs();
            if(ts != null)
                ts.clear();
            appState.setSelectedTab(null);
        }
    }

    /**
     * Builds a T through its public (String, int) constructor; every reflection failure is
     * rethrown as an unchecked RuntimeException.
     */
    private T createTab(final String name, int drawableResId) {
        try {
            // A null name takes the shared counter: with the counter at 3 the tab is named
            // "Untitled 3" and the counter becomes 4.
            final String tn = name != null ? name
                    : TAB_ANONYMOUS_NAME_PREFIX + nextTabAnonymousNameId++;
            // Index 1 is T among the class parameters APP, T and AS.
            Class<T> tabClass = (Class<T>) GenericClasses.resolveRawArguments(TabbedBaseActivity.class, this)[1];
            D.e("## tabClass=" + tabClass);
            return tabClass.getConstructor(String.class, int.class).newInstance(tn, drawableResId);
        } catch (final InstantiationException e) {
            throw new RuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps an adapter position to a tab; a position at or past the end of the list, which happens
     * when the list shrank meanwhile, selects nothing.
     */
    private void onTabSelected(int position) {
        ArrayList<T> ts = getTabs();
        T tab;
        synchronized (ts) {
            tab = position < ts.size() ? ts.get(position) : null;
        }
        if (tab != null)
            selectTab(tab);
    }


    // protected
    //----------------------------------------------------------------------------------------------
    protected void _updateActionBarAsync() {
        // Hands the refresh to AH.runOnUiThread with this activity: the adapter is refreshed, the
        // stored selection is re-applied to the strip, and the close menu item is updated.
        AH.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                updateTabs();
                // open previous saved tab
                if (tabbedBaseAdapter instanceof TabsAdapter) {
                    // setSelectedOnly suppresses the strip's listener; a plain select would call
                    // onTabSelected and then selectTab, which schedules this refresh again.
                    TabsAdapter ta = (TabsAdapter) tabbedBaseAdapter;
                    synchronized (getTabs()) {
                        int position = getTabs().indexOf(getSelectedTab());
                        // The getTabAt check covers a strip that has fewer tabs than the list.
                        if (position != -1 && ta.tabLayout.getTabAt(position) != null)
                            ((TabsAdapter<?>) tabbedBaseAdapter).setSelectedOnly(position);
                    }
                }
                updateTabMenu();
            }
        });
    }

    /**
     * Tabs are compared by identity with the selected tab, so only that one stays visible.
     */
    protected void _updateTabsVisibility() {
        synchronized (getTabs()) {
            for (T tabbed : getTabs())
                tabbed.setVisible(tabbed == getSelectedTab());
        }
    }

    /**
     * The content view is attached at once rather than marked pending, and the new tab then
     * becomes the selection.
     */
    public void addTab(int position, T tab) {
        synchronized (getTabs()) {
            if (position > TabbedBaseActivity.INDEX_NONE)
                getTabs().add(position, tab);
            else
                getTabs().add(tab);
        }
        // Runs after the lock on the list is released.
        tab.addContentView(this, tabsContentsHolder);
        registerOnBackPressedWhenAddingTab();
        selectTab(tab);
    }

    public void addTab(T tab) {
        addTab(INDEX_NONE, tab);
    }

    @Override
    public void applySettings(boolean force) {
        super.applySettings(force);
        T selectedTab = getSelectedTab();
        if (selectedTab != null)
            selectedTab.applySettings();
    }

    /**
     * Deletes persisted files, empties the list and clears the selection, then tells the user; if
     * any step throws, the error is logged and a different message is shown.
     */
    public void clearTabsSafe() {
        try {
            AutoPersistable.deleteAllPersistFiles(app);
            clearTabsIfInitialized();
            showActionMessage("Documents were closed due to error. Please open file again.", "OK", null);
        } catch (final Throwable e) {
            logNonFatalException(e);
            showActionMessage("Error. We recommend you close and re-open all opened documents.", "OK", null);
        }
    } // clearTabsSafe()

    /**
     * Subclasses can override this; the default strip adapter routes taps to onTabSelected and
     * hides the strip per hideSingleTab.
     */
    protected TabbedBaseAdapter<T> createTabAdapter(TabLayout tabLayout) {
        return new TabsAdapter<T>(tabLayout, getTabs(), hideSingleTab(), this, new TabsAdapter.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                onTabSelected(position);
            }
        });
    }

    @Nullable
    public T getSelectedTab() {
        TabbedBaseApplicationState<T> state = app.getState();
        T selectedTab = state.getSelectedTab();
        return selectedTab;
    }

    /**
     * If app.getState throws anything (a ClassCastException when the stored state does not match
     * the classes in use, for example), the state file is deleted, the tabs are cleared and
     * getState is called once more; a second failure propagates.
     */
    @NonNull
    public ArrayList<T> getTabs() {
        TabbedBaseApplicationState<T> state;
        try {
            state = app.getState();
        } catch (Throwable e) {
            if (e instanceof ClassCastException)
                D.e("ERROR maybe you have not set correct Application in Activity, or the same State class, or you changed the State and the previous saved state was read");
            logNonFatalException(e);

            // delete state file
            File stateFile = app.getStateFile();
            if (stateFile.exists()) {
                D.w("Deleting stateFile=" + stateFile);
                stateFile.delete();
            }

            clearTabsSafe();
            state = app.getState();
        }
        ArrayList<T> tabs = state.getTabs();
        return tabs;
    }

    /**
     * With true, the strip is hidden for zero or one tab and a single tab's name can become the
     * title.
     */
    protected boolean hideSingleTab() {
        return true;
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        // Inflated without a parent; the loop always takes child 0 because each removal shifts the
        // rest down.
        ViewGroup tabLayoutGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
        // move the inflated children into the root layout
        while (tabLayoutGroup.getChildCount() > 0) {
            View child = tabLayoutGroup.getChildAt(0);
            tabLayoutGroup.removeView(child);
            rootLayout.addView(child);
        }
        tabsContentsHolder = (ViewGroup) findViewById(R.id.tabsHolder);
        // Tabs already present in the state are recovered only once the contents holder exists.
        if (getTabs().size() > 0)
            app.recoverTabsSafe(this, app.promptToAutoRecoverTabs);
    }

    @Override
    protected void initState(Bundle savedInstanceState, Intent intent) {
        super.initState(savedInstanceState, intent);
        // With no tabs, leftover persist files are deleted so no stale data survives.
        if (getTabs().size() == 0)
            AutoPersistable.deleteAllPersistFiles(app);
    }

    /**
     * A multi-task main activity lists tasks, a task activity gets no adapter, and a
     * single-activity app gets the tab strip.
     */
    public void initTabAdapter() {
        if (app.isMultiTasks()) {
            if (!isTask()) {
                TasksAdapter tasksAdapter = new TasksAdapter<>(this, getTabs(), new TasksAdapter.OnSelectListener() {
                    @Override
                    public void onSelect(int position) {
                        D.w("position=" + position);
                        onTabSelected(position);
                    }
                });
                tabbedBaseAdapter = tasksAdapter;
                BAH.insertTasksListView(this).setAdapter(tasksAdapter);
            }
        } else {
            tabbedBaseAdapter = createTabAdapter(insertTabLayout());
        }
        D.w("tabbedBaseAdapter=" + tabbedBaseAdapter);
    }

    @Override
    protected void initTabLayout() {
        super.initTabLayout();
        initTabAdapter();
    }

    public TabLayout insertTabLayout() {
        return BAH.insertTabLayout(this);
    }


    @Override
    public boolean isMainAppActivity() {
        return true;
    }


    /**
     * True only for the activity that is not a task in a multi-task app; subclasses mark task
     * activities by overriding isTask.
     */
    public boolean isMultiTasksMainActivity() {
        return app.isMultiTasks() && !isTask();
    }

    public boolean isTask() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Runs after super so the close item is added to a menu that already exists.
        updateTabMenu();
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDrawerItemSelected(int id) {
        try {
            // The new tab's icon alternates with the count: 0 tabs gives the edit icon, 1 gives
            // save, 2 gives edit again; a missing resource is ignored, and super still receives
            // the id.
            if (id == R.id.actionNewTab)
                addTab(createTab(null, getTabs().size() % 2 == 0 ? R.drawable.baseline_edit_24 : R.drawable.baseline_save_24));
        } catch (Resources.NotFoundException e) {
            // missing resources are ignored
        }
        super.onDrawerItemSelected(id);
    }

    @Override
    public void onPersistState() {
        synchronized (getTabs()) {
            // Iterates over a copy so that a tab changing the list while it persists does not
            // break the loop.
            for (final T tab : new ArrayList<>(getTabs())) {
                runHandled(new Runnable() {
                    @Override
                    public void run() {
                        tab.onPersistState();
                    }
                });
            }
        }
        super.onPersistState();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            T selectedTab = getSelectedTab();
            if (selectedTab != null)
                selectedTab.callOnResumeIfNotJustCalled();
        } catch (Throwable e) {
            // Any failure while resuming clears all tabs.
            logNonFatalException(e);
            clearTabsSafe();
        }
    }

    @Override
    public void onTabsReset() {
        super.onTabsReset();
        updateTabMenu();
    }

    @Override
    public void recoverTabs() {
        // Every tab is marked pendingAddContentView so its view is attached only when first
        // selected; apart from the multi-task main activity, which only refreshes visibility and
        // the strip, the stored tab is re-selected.
        super.recoverTabs();
        registerOnBackPressedWhenAddingTab();
        for (T tab : getTabs())
            tab.pendingAddContentView = true;
        if (isMultiTasksMainActivity()) {
            if (isMultiTasksMainActivity()) {
                _updateTabsVisibility();
                _updateActionBarAsync();
                return;
            }
            T selectedTab = getSelectedTab();
            _updateTabsVisibility();
            if (selectedTab != null && selectedTab.pendingAddContentView) {
                selectedTab.pendingAddContentView = false;
                selectedTab.addContentView(this, tabsContentsHolder);
            }
            _updateActionBarAsync();
            if (selectedTab != null)
                selectedTab.onSelected();
            return;
        }
        selectTab(getSelectedTab());
    }

    public void registerOnBackPressedWhenAddingTab() {
        registerOnBackPressed();
    }

    /**
     * Returns false if the tab is not in the list. If the removed tab was selected, the tab now at
     * the same index becomes the selection, or the one before it when the last tab was removed:
     * with [a,b,c], removing c (index 2) leaves size 2, so index 1 selects b.
     */
    public boolean removeTab(T tab) {
        D.w("tab=" + tab);
        ArrayList<T> tabs = getTabs();
        synchronized (tabs) {
            int index = tabs.indexOf(tab);
            if (index < 0) {
                A.sendNonFatalException(new Error("TabbedBaseActivity.removeTab() not in tabs, tab=" + tab + ", tabs.size=" + tabs.size()));
                return false;
            }
            tabs.remove(tab);
            if (app.isMultiTasks()) {
                // The multi-task main activity only stores the new selection, because selectTab
                // here would start a task activity.
                if (!isTask()) {
                    if (tab == getSelectedTab()) {
                        int size = tabs.size();
                        if (size == 0) {
                            app.getState().setSelectedTab(null);
                        } else {
                            if (index >= size)
                                index--;
                            T nextTab = tabs.get(index);
                            try {
                                app.getState().setSelectedTab(nextTab);
                            } catch (Throwable e) {
                                A.sendNonFatalException(e);
                                showMessage("Error selecting tab '" + nextTab.name + "' on index=" + index);
                                app.getState().setSelectedTab(null);
                            }
                        }
                    }
                    _updateActionBarAsync();
                } else {
                    // A task activity clears the selection, since it finishes below.
                    app.getState().setSelectedTab(null);
                }
            } else if (tab == getSelectedTab()) {
                int size = tabs.size();
                if (size == 0) {
                    selectTab(null);
                } else {
                    if (index >= size)
                        index--;
                    T nextTab = tabs.get(index);
                    try {
                        selectTab(nextTab);
                    } catch (Throwable e) {
                        A.sendNonFatalException(e);
                        showMessage("Error selecting tab '" + nextTab.name + "' on index=" + index);
                        selectTab(null);
                    }
                }
            }
        }
        // Runs after the lock is released.
        tab.destroy();
        // After the last tab is removed, back-press handling is dropped, the strip is refreshed
        // and the persist files are deleted.
        if (tabs.size() == 0) {
            unregisterOnBackPressedWhenAllTabsRemoved();
            _updateActionBarAsync();
            AutoPersistable.deleteAllPersistFiles(app);
        }
        onPersistState();
        // A task activity closes itself once its tab is gone.
        if (isTask())
            finish();
        return true;
    }

    /**
     * A null tab clears the selection and hides every tab.
     */
    public void selectTab(T tab) {
        D.printCallers();
        D.w("tab=" + tab);
        if (isMultiTasksMainActivity()) {
            if (isMultiTasksMainActivity()) {
                // Only the selection is stored here, and the tab's content is shown by a separate
                // task activity.
                app.getState().setSelectedTab(tab);
                if (tab != null)
                    startNewTaskActivity(tab);
            }
        } else {
            app.getState().setSelectedTab(tab);
            _updateTabsVisibility();
            // The flag is cleared first, so the content view is attached only once.
            if (tab != null && tab.pendingAddContentView) {
                tab.pendingAddContentView = false;
                tab.addContentView(this, tabsContentsHolder);
            }
            _updateActionBarAsync();
            if (tab != null)
                tab.onSelected();
        }
    }

    public void startNewTaskActivity(T tab) {
        // The task activity receives the tab's URI as its intent data.
        Intent intent = new Intent(this, app.getTaskActivityClass());
        AH.setNewTaskActivityFlags(intent, false);
        intent.setData(tab.getUri());
        startActivity(intent);
    }

    public boolean tabsOnTop() {
        return false;
    }

    public void unregisterOnBackPressedWhenAllTabsRemoved() {
        unregisterOnBackPressed();
    }

    /**
     * Adds the close item by inflating menu_document when tabs exist and the item is missing, and
     * removes the item when no tabs are left; a click closes the selected tab and returns false.
     */
    protected void updateTabMenu() {
        if (menu_2 != null) {
            final ArrayList<T> tabs = getTabs();
            if (menu_2.findItem(R.id.actionClose) == null) {
                if (tabs.size() > 0) {
                    MenuInflater menuInflater = getMenuInflater();
                    D.w("menuInflater=" + menuInflater);
                    menuInflater.inflate(R.menu.menu_document, menu_2);
                    menu_2.findItem(R.id.actionClose).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            T selectedTab = getSelectedTab();
                            if (selectedTab != null)
                                removeTab(selectedTab);
                            else
                                A.sendNonFatalException(new Error("close clicked without selected tab, tabs=" + String.valueOf(tabs)));
                            return false;
                        }
                    });
                }
            } else if (tabs.size() == 0) {
                menu_2.removeItem(R.id.actionClose);
            }
        }
    }

    public void updateTabs() {
        D.w();
        // Reads the field once so that the null check and the call use the same adapter.
        TabbedBaseAdapter<T> adapter = tabbedBaseAdapter;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void updateTitle() {
        String title;
        if (hideSingleTab()) {
            int size = getTabs().size();
            if (size > 1)
                title = getActionbarTitle();
            else if (size > 0 && canShowSingleTabTitleInActionbar())
                title = getTabs().get(0).name;
            else
                title = getActionbarTitle();
        } else {
            title = getActionbarTitle();
        }
        // no title in landscape while several tabs are shown
        String shownTitle = AH.isLandscapeOrientation(this) && getTabs().size() > 1 ? null : title;
        menuToolbar.setTitle(shownTitle);
    }
} // TabbedBaseActivity
