/*
 * Text editor activity that plugs MainFragment and MainDrawerFragment into the tabbed base
 * activity. New intents and open-file results are wrapped in a TextShare and loaded into the
 * fragment, and the back key closes the current tab or exits. It also keeps the recently-opened
 * list held by MainApplication. registerLastOpened moves a path to the front, drops duplicates and
 * blanks, caps the list at settLastOpenedMax, then refreshes the drawer and persists the list.
 * canRestartActivity asks for confirmation when any tab is unsaved.
 */
package com.solvelin.texteditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.activity.BasicActivityState;
import com.solvelin.appsupport.activity.BasicTabActivity;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.texteditor.data.FileItem;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class MainActivity extends BasicTabActivity<MainApplication, Tab, MainFragment, MainDrawerFragment, BasicActivityState>
{
    /**
     * The empty body means the base implementation does not run.
     */
    @Override
    protected void showActionbarIcon()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        D.i("");
        super.onCreate(savedInstanceState);
    }

    /**
     * Process intents
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        D.i("");
        super.onNewIntent(intent);
        loadIntent(intent);
    }

    // Process create options menu activity.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();
        if (fragDrawer != null)
        {
            fragDrawer.refreshLastOpened();
        }
    }

    /**
     * Returns true if it can recognise the action and process it
     */
    @Override
    public boolean processActivityResult(int requestCode, int resultCode, Intent data)
    {
        D.i("requestCode=" + requestCode);

        // The base result is ignored; this method returns true only for request codes 1 and 2.
        super.processActivityResult(requestCode, resultCode, data);
        boolean processed = false;

        if (requestCode == 1)// Drawer openfile
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A picked file comes back as an intent and goes through the same path as an
                // incoming share.
                loadIntent(data);
            } else
            {
                AH.msg(this, "Open file canceled");
            }
            processed = true;
        } else if (requestCode == 2)// Action bar SaveAs
        {
            // On cancel the fragment still gets called, with a null Uri, so the save-as flow
            // always receives an answer.
            Uri selection = null;
            if (resultCode == Activity.RESULT_OK)
            {
                selection = data.getData();
            }
            frag.onSaveAsRequestResponse(selection);

            processed = true;
        }
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        D.i("");

        // The fragment gets the first chance to handle the item; the base class sees it only if
        // the fragment declines.
        if (frag.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean processed;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is always consumed: it closes the current tab through the fragment's
            // confirmed-close path, or exits when no tab is open.
            if (frag.hasCurTab())
                frag.closeCurrentTabConfirmed();
            else
                frag.exit();
            processed = true;
        } else
        {
            processed = super.onKeyUp(keyCode, event);
        }
        return processed;
    }

    @Override
    public Class<?> getPreferenceClass()
    {
        return MainPreferenceActivity.class;
    }

    @Override
    protected MainFragment getNewFragment()
    {
        return new MainFragment();
    }

    @Override
    protected MainDrawerFragment getNewDrawerFragment()
    {
        return new MainDrawerFragment();
    }

    @Override
    public void canRestartActivity(final Runnable1<Boolean> onConfirmListener)
    {
        D.w("");
        boolean allSaved = true;
        for (Tab tab : frag.tabs)
        {
            // A single unsaved tab is enough to require confirmation; the loop does not stop
            // early, but the outcome is the same.
            if (!tab.saved)
            {
                allSaved = false;
            }
        }
        if (allSaved)
        {
            onConfirmListener.run(true);
            return;
        } else
        {
            DialogConfirm.show(this, "Projects unsaved", "Are you sure you want to exit?", new Runnable1<Boolean>()
            {
                @Override
                public void run(Boolean result)
                {
                    // The user's answer is passed through unchanged, so false blocks the restart.
                    onConfirmListener.run(result);
                }
            });
        }
    }

    public void loadIntent(Intent data)
    {
        if (data != null)
        {
            TextShare share = new TextShare(data);
            // An intent that TextShare rejects is logged and otherwise ignored; nothing is opened.
            if (share.isValid())
            {
                setTitle(share.getTitle());
                frag.loadFile(share);
                fragDrawer.closeDrawer();
            } else
            {
                D.e("Invalid share: " + share);
            }
        }
    }

    public void registerLastOpened(String filePath)
    {
        if (filePath == null || filePath.length() == 0)
            return;

        // Already the most recent entry
        if (app.settLastOpened.size() > 0 && filePath.equals(app.settLastOpened.get(0).filePath))
            return;

        // The new path goes first, followed by older unique non-empty paths. For example, with [b,
        // a, c] stored, opening a gives [a, b, c].
        ArrayList<String> uniques = new ArrayList<String>();
        uniques.add(filePath);

        for (int i = 0; i < app.settLastOpened.size(); i++)
        {
            final String fp = app.settLastOpened.get(i).filePath;
            if (fp.length() > 0 && uniques.indexOf(fp) == -1)
            {
                uniques.add(fp);
            }
        }

        app.settLastOpened.clear();
        // The list is rebuilt with at most settLastOpenedMax entries, so with a limit of 50 and 51
        // unique paths the oldest one is dropped.
        for (int i = 0; i < app.settLastOpenedMax; i++)
        {
            if (i < uniques.size())
                app.settLastOpened.add(new FileItem(uniques.get(i)));
        }
        fragDrawer.refreshLastOpened();
        app.saveLastOpened();
    }

    public void removeDrawerItem(int position)
    {
        // position indexes settLastOpened directly, so a position out of range throws before
        // anything is saved.
        app.settLastOpened.remove(position);
        app.saveLastOpened();
        fragDrawer.refreshLastOpened();
    }
}
