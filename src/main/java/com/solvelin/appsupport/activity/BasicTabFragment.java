/*
 * Keeps an ordered list of tabs and one current tab, and mirrors that list to a tabs adapter and
 * the options menu. Adding a tab builds its views into the tabs holder, appends it and selects it.
 * Closing a tab destroys it, removes it and selects the last remaining tab; if none remain, it
 * resets the title and opens the drawer. The fragment instance is retained, so when its views are
 * recreated the existing tabs can rebuild their views into the new holder. curTab and curTabIndex
 * are always set together through setCurTab.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;

import java.util.ArrayList;

public abstract class BasicTabFragment<
        T extends BasicTab<?>,
        APP extends BasicApplication,
        ACT extends BasicTabActivity<?, ?, ?, ?, ?>
        >
        extends BasicFragment<APP, ACT>
{
    /**
     * Constants
     */
    public static String DEFAULT_TAB_NAME = "Untitled";

    /**
     * Objects, Variables
     */
    public TabsAdapter<T> tabsAdapter;
    protected ViewGroup tabsHolder;
    public ArrayList<T> tabs = new ArrayList<T>();

    protected int curTabIndex = -1;
    protected T curTab;

    public BasicTabFragment()
    {
        // Retaining the instance keeps the tabs list and current tab alive while the fragment's
        // views are destroyed and recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new adapter is built on each view creation, but it wraps the same tabs list, so it
        // shows the tabs the retained fragment already holds.
        tabsAdapter = getNewTabAdapter();
        if (initialisedFirstTime)
        {
            // When initialisedFirstTime is set, each existing tab rebuilds its views under the
            // newly found holder and the action bar is refreshed; otherwise only the adapter is
            // notified.
            for (BasicTab<?> tab : tabs)
                tab.rebuildViews(tabsHolder);

            updateActionBar();
        } else
        {
            tabsAdapter.notifyDataSetChanged();
        }

        return fragRootLayout;
    }

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container)
    {
        super.createView(inflater, container);

        // tabsHolder is the parent view into which every tab rebuilds its views.
        tabsHolder = (ViewGroup) fragRootLayout.findViewById(R.id.tabsHolder);
    }

    @Override
    public void onDrawerItemSelected(int itemId)
    {
        try
        {
            // An error while creating a tab is logged and swallowed, so the super call below still
            // runs for every item.
            if (itemId == R.id.actionNewTab)
                addNewDocument();
        } catch (Throwable e)
        {
            Log.e("BasicTabFragment", "Could not create new tab", e);
        }
        super.onDrawerItemSelected(itemId);
    }

    /***************************************************************************
     * New + Cur tab/document
     **************************************************************************/

    /**
     * Get new default tab name
     */
    public String getNewTabName()
    {
        // The number comes from the current tab count: with 2 open tabs the name is "Untitled 3".
        // After tabs are closed, the same name can appear again.
        return DEFAULT_TAB_NAME + " " + (tabs.size() + 1);
    }

    /**
     * Create new empty tab
     */
    public void addNewDocument()
    {
        T newTab = getNewTab(this, getNewTabName());
        // Views are built before the tab joins the list, and the adapter is notified before
        // selection, so the adapter already lists the new tab when it becomes current.
        newTab.rebuildViews(tabsHolder);
        tabs.add(newTab);
        tabsAdapter.notifyDataSetChanged();
        selectDocument(newTab);
    }

    /**
     * Close a document on the UI thread and move to another document.
     * If the last document is closed, the drawer is opened.
     */
    public void closeDocument(BasicTab<?> doc)
    {
        // Posting to the UI thread lets callers on any thread close a tab; closeDocumentSync does
        // the work on the calling thread.
        AH.runOnUiThread(activity, new Runnable()
        {
            @Override
            public void run()
            {
                closeDocumentSync(doc);
            }
        });
    }

    public void closeDocumentSync(BasicTab<?> doc)
    {
        doc.destroy();
        // The tab is removed before any reindexing, so the indexOf lookup in setCurTab sees the
        // shortened list.
        tabs.remove(doc);

        if (doc == curTab)
        {
            // Closing the current tab selects the last tab in the list, not a neighbour. For
            // example, with A, B, C open and B current, closing B selects C.
            setCurTab(null);
            if (tabs.size() > 0)
                selectPreviousTab();
        } else
        {
            // The current tab is re-set so that curTabIndex is recomputed after the shift. For
            // example, if C is current at index 2, closing A moves it to index 1.
            setCurTab(curTab);
            tabsAdapter.notifyDataSetChanged();
        }

        if (tabs.size() == 0)
        {
            ((BasicTabActivity<?, ?, ?, ?, ?>) activity).getSupportActionBar().setTitle(R.string.app_name);
            ((BasicTabActivity<?, ?, ?, ?, ?>) activity).fragDrawer.openDrawer();
            updateActionBar();
        }
    }


    /**
     * Switch to another document
     */
    public void selectDocument(T newTab)
    {
        // Set page visible
        setCurTab(newTab);

        // Each tab is told whether it is the selected one; if newTab is in the list, exactly one
        // gets true.
        for (BasicTab<?> tab : tabs)
            tab.setSelected(tab == newTab);

        updateActionBar();
    }

    /**
     * Close with no writes
     */
    public void closeCurrentTab()
    {
        closeDocument(curTab);
    }

    /**
     * Move to previous tab
     */
    protected void selectPreviousTab()
    {
        // This takes the last element, so tabs must be non-empty or get throws; the null check
        // only matters if null was added to the list.
        T prevDoc = tabs.get(tabs.size() - 1);
        if (prevDoc != null)
            selectDocument(prevDoc);
    }

    /***************************************************************************
     * Getters / Setters
     **************************************************************************/

    public final boolean hasCurTab()
    {
        return curTab != null;
    }

    public final T getCurTab()
    {
        return curTab;
    }

    public void setCurTab(T newDoc)
    {
        curTab = newDoc;
        // curTabIndex is -1 when no tab is given, and also when the tab is not in the list,
        // because indexOf returns -1.
        if (newDoc != null)
            curTabIndex = tabs.indexOf(curTab);
        else
            curTabIndex = -1;
    }


    /***************************************************************************
     * Abstract methods
     **************************************************************************/
    protected abstract T getNewTab(BasicTabFragment<T, APP, ACT> frag, String title);


    /***************************************************************************
     * Tab methods
     **************************************************************************/

    protected void updateActionBar()
    {
        tabsAdapter.notifyDataSetChanged();
        if (menu != null)
        {
            // The menu is cleared and re-inflated so that the document menu appears or disappears
            // as the tab count changes.
            menu.clear();
            inflateMenu();
        }
    }

    /**
     * Created new tab adapter
     */
    protected TabsAdapter<T> getNewTabAdapter()
    {
        return new ActionBarTabsAdapter<T>(tabs, tabsHaveIcons, activity, actionBar,
                new Action1<Integer>()
                {
                    @Override
                    public void call(Integer index)
                    {
                        // The adapter reports a position, which is mapped into the shared tabs
                        // list.
                        selectDocument(tabs.get(index));
                    }
                }, null);
    }

    /**
     * Tabs
     */
    @Override
    protected void inflateMenu()
    {
        if (activity != null)
        {
            // Document actions are inflated only while at least one tab exists; the base items are
            // added after them in either case.
            if (tabs.size() > 0)
                ((BasicTabActivity<?, ?, ?, ?, ?>) activity).getMenuInflater().inflate(R.menu.menu_document, menu);
            super.inflateMenu();
        }
    }
}
