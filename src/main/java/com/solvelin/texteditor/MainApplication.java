/*
 * Holds app-wide settings read from default shared preferences: the text-wrap flag and the
 * recently-opened file paths. The paths are stored under the numbered keys "sett_last_opened_1" up
 * to settLastOpenedMax. An empty string marks an unused slot, and loadSettings and saveLastOpened
 * read and write the same keys.
 */
package com.solvelin.texteditor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.activity.BasicApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.data.FileItem;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class MainApplication extends BasicApplication
{
    protected ArrayList<FileItem> settLastOpened = new ArrayList<FileItem>();
    int settLastOpenedMax = 50;

    public boolean textWrapped = true;

    @Override
    public void loadSettings(boolean initialised, boolean initialisedFirstTime)
    {
        super.loadSettings(initialised, initialisedFirstTime);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        textWrapped = sPrefs.getBoolean("textWrapped", true);
        D.w("textWrapped=" + textWrapped);

        // Clearing first keeps repeated loads from duplicating entries; empty slots are skipped,
        // so the loaded list has no gaps.
        settLastOpened.clear();
        for (int i = 0; i < settLastOpenedMax; i++)
        {
            String path = sPrefs.getString("sett_last_opened_" + (i + 1), "");
            D.w("path=" + path);
            if (path.length() > 0)
            {
                settLastOpened.add(new FileItem(path));
            }
        }
    }

    public void setTextWrapped(boolean newValue)
    {
        textWrapped = newValue;
        D.w("textWrapped=" + textWrapped);
        AH.saveSetting(getApplicationContext(), "textWrapped", textWrapped);
        // The field is re-read after saving, so it ends up holding whatever the preferences
        // contain.
        textWrapped = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("textWrapped", true);
        D.w("textWrapped=" + textWrapped);
    }

    public void saveLastOpened()
    {
        // Every slot is written, and those past the list's size get an empty string, so removed
        // entries do not come back on the next load. For example, with 3 entries, slots 1 to 3 get
        // paths and slots 4 to 50 are blanked.
        for (int i = 0; i < settLastOpenedMax; i++)
        {
            String s = i < settLastOpened.size() ? settLastOpened.get(i).filePath : "";
            AH.saveSetting(this, "sett_last_opened_" + (i + 1), s);
        }
    }

    public int indexOfLastOpenned(String filePath)
    {
        int index = -1;
        for (int i = 0; i < settLastOpened.size(); i++)
        {
            FileItem item = settLastOpened.get(i);
            // Exact string comparison; the first match wins, and -1 means the path is not in the
            // list.
            if (item.filePath.equals(filePath))
            {
                index = i;
                break;
            }
        }
        return index;
    }

}
