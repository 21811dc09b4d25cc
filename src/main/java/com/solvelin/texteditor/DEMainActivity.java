/*
 * Specializes the start screen. It makes sure restored tabs have styling and speech controllers,
 * lists sample files as "Templates" and opens one as a new tab read as HTML, and appends RTD
 * recovery advice to the lost-file instructions. It also handles the "open as format" and "view in
 * browser" actions of the last-opened list, with extension lookups resolved through SaveFormat.
 */
package com.solvelin.texteditor;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseMainActivity;
import com.solvelin.appsupport.components.menulistview.LastOpenedItem;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AppHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEMainActivity;
import com.solvelin.texteditor.controllers.SpeechController;
import com.solvelin.texteditor.controllers.StylingController;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.DIM;

import java.io.IOException;
import java.io.InputStream;

public class DEMainActivity extends TEMainActivity {


    /* Restore on start */

    @Override
    public void onTabsReady() {
        // Fills missing controllers before super.onTabsReady, as the editor activity does, so
        // restored tabs have them however they were reopened.
        A.log("onTabsReady");
        // Make sure every tab has its controllers
        for(TEApplicationTab tab : getTabs()) {
            DEApplicationTab tab2 = (DEApplicationTab)tab;
            if(tab2.stylingController == null) tab2.stylingController = new StylingController();
            if(tab2.speechController == null) tab2.speechController = new SpeechController();
        }
        super.onTabsReady();
    }


    /* Samples */

    @Override protected String getSamplesTitle() { return "Templates"; }

    @Override protected int getSampleThumbnailHeightPx() { return DIM.px(256); }

    @Override
    public String getSamplesLabel(String fileName) { // "Fallen Leaves.txt" => "Fallen Leaves"
        // Cuts at the first dot, so "My.Notes.txt" becomes "My", and a name without a dot is
        // returned unchanged.
        int iDot = fileName.indexOf('.');
        if(iDot != -1) fileName = fileName.substring(0, iDot);
        return fileName;
    }

    @Override
    public void openSample(String fileName, TabbedBaseMainActivity.InputStreamGetter inputStreamGetter) {
        // The sample stream is read as HTML while the tab is being created. Content and extension
        // are applied only once the tab's UI is ready, and the stream is always closed in finally.
        // Only IOException is handled here.
        InputStream is = null;
        try {
            is = inputStreamGetter.getInputStream();
            final TEApplicationTab tab = createNewFileTab(fileName, null);
            final CharSequence text = TextShare.readHtml(tab, this, is, true, tab);
            tab.runOnUIReady(new Runnable() { public void run() {
                tab.finishAndSetContent(text);
                // The opened sample gets NEW_FILE_FORMAT as its extension, so it is treated like a
                // new document in that format.
                tab.setExtension(TEApplication.NEW_FILE_FORMAT);
            } });
            ((TEApplication)app).focusOrStartTabTaskActivity(this, tab);
        } catch (IOException ex) { handleNonFatalException(ex); }
        finally { IS.close(is); }
    }


    /* Latest crash */

    @Override
    protected String getLostFileInstructionsExtra() {
        return "\n" + DEPreferenceActivity.RTD_RECOVER_INFO;
    }


    /* Last opened */

    @Override
    protected void onLastOpenedMenuClick(LastOpenedItem item, int position) {
        // position carries the clicked menu item's id here. super handles the shared actions
        // first, and this method adds the two format-specific ones.
        super.onLastOpenedMenuClick(item, position);
        if(position == R.id.openAsFormat) {
            sendMainEvent("lastopened open as");
            SaveFormat saveFormat = SaveFormat.getByExtensionOrDefault(item.getExtension());
            // The chosen format is logged by its settValue and passed to openFileAsFormat. An
            // unknown extension falls back to getByExtensionOrDefault's default as the preselected
            // choice.
            showSaveFormatsList("Open " + item.name + " as", saveFormat, saveFormat1 -> {
                sendMainEvent("lastopened open as " + saveFormat1.settValue);
                openFileAsFormat(item, saveFormat1);
                return Boolean.TRUE;
            });
        }
        if(position == R.id.viewInBrowser) { // View in Browser
            sendMainEvent("lastopened viewInBrowser");
            SaveFormat saveFormat = SaveFormat.getByExtensionOrDefault(item.getExtension());
            // Only formats that report canBeOpenedInBrowser are sent to the browser, and every
            // other format gets an info dialog instead.
            if(saveFormat.canBeOpenedInBrowser()) AppHelper.openHtmlInBrowserOnly(this, item.uri);
            else DialogInfo.show(this, saveFormat.getName() + " files cannot be viewed in browsers");
        }
    }

    @Override protected SaveLocationHelper.FileFormat getFormatByExtension(String extension) { return SaveFormat.getByExtension(extension); }
}
