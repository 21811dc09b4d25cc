/*
 * Adds document features to the shared editor activity: menu toggles that show or hide each tab's
 * styling and speech toolbars, a save dialog offering RTD, RTF, HTML, native HTML and TXT, a
 * warning before saving styled or image content into a format that cannot hold it, and tab menu
 * actions for word count, date and time insertion, paste, image and link. Each toolbar toggle
 * calls updateMenuState afterwards, so the checked marks follow the controllers' visibility.
 * onInflateSaveDialog fills radioButtonList and sets the first selection, and getSaveDialogFormat
 * later reads the result from the same dialog view. onTabsReady gives tabs their controllers
 * before the base class continues, and the menu handlers dereference those controllers.
 */
package com.solvelin.texteditor;

import android.net.Uri;
import android.text.Editable;
import android.text.Layout;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.controllers.SpeechController;
import com.solvelin.texteditor.controllers.StylingController;
import com.solvelin.texteditor.dialogs.DialogLink;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.Helper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class DEEditorActivity extends TEEditorActivity<DEApplication> {

    /* Menu */

    @Override
    protected void addExtraMenuItems() {
        // Flips the selected tab's styling toolbar and does nothing while isProcessing() is true.
        // updateMenuState then moves the item's check mark to the new visibility. The keyboard is
        // hidden only when the helper judges the screen height small.
        menu.findItem(R.id.toggleStylingToolbar).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
            @Override public void onClick(MenuItem item) {
                if (isProcessing()) return;
                sendMenuEvent("styling");
                StylingController stylingController = ((DEApplicationTab)getSelectedTab()).stylingController;
                stylingController.setVisibility(!stylingController.getVisibility());
                updateMenuState();
                Helper.hideKeyboardIfSmallScreenHeight(DEEditorActivity.this);
            } });
        // Mirrors the styling toggle for the speech toolbar, with the same processing guard, menu
        // resync and keyboard handling.
        menu.findItem(R.id.toggleSpeechToolbar).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
            @Override public void onClick(MenuItem item) {
                if (isProcessing()) return;
                sendMenuEvent("speech");
                SpeechController speechController = ((DEApplicationTab)getSelectedTab()).speechController;
                speechController.setVisibility(!speechController.getVisibility());
                updateMenuState();
                Helper.hideKeyboardIfSmallScreenHeight(DEEditorActivity.this);
            } });
    }

    /** Syncs the checked state of the toolbar toggles with the controllers' visibility */
    @Override
    public void updateMenuState() {
        // Any Throwable here is logged as non-fatal and the tabs are then cleared through
        // clearTabsSafe, so a broken tab state ends the update instead of crashing the activity.
        try {
            super.updateMenuState();
            // super has already updated the shared items. This returns early when the menu is not
            // yet inflated or no tab is attached, because the casts and lookups below need both.
            if (menu == null || (DEApplicationTab)tab == null) return;

            DEApplicationTab tab = (DEApplicationTab)this.tab;
            MenuItem styleItem = menu.findItem(R.id.toggleStylingToolbar);
            // Each item is updated only when it exists in this menu and its controller is set,
            // since controllers stay null until onTabsReady creates them.
            if (styleItem != null && tab.stylingController != null) styleItem.setChecked(tab.stylingController.getVisibility());
            MenuItem speakItem = menu.findItem(R.id.toggleSpeechToolbar);
            if (speakItem != null && tab.speechController != null) speakItem.setChecked(tab.speechController.getVisibility());
        } catch (Throwable t) {
            logNonFatalException(t);
            TEApplication.getApp().clearTabsSafe(this);
        }
    }

    /**
     * Only the styling toolbar follows show, and the speech toolbar keeps its current visibility.
     */
    @Override
    public void showExtraBottomToolbars(boolean show) {
        ((DEApplicationTab)getSelectedTab()).stylingController.setVisibility(show);
    }

    /* Save */

    @Override
    public String getSaveDialogFileName(String currentNameWithouExtension) {
        // The proposed name drops an extension SaveFormat recognizes. For an already-saved file it
        // keeps an unrecognized one: base "report" with extension "xyz" gives "report.xyz" if
        // SaveFormat does not know "xyz". A new unsaved file always gets just "report".
        String saveDialogFileName;
        { // saveDialogFileName: keep the extension if it is unknown and the file is not new
            String extension = tab.getNameExtension();
            // A null extension means the current name has none, so the bare name is used.
            if(extension == null) saveDialogFileName = currentNameWithouExtension;
            else {
                SaveFormat saveFormat = SaveFormat.getByExtension(extension);
                D.w("saveFormat=" + saveFormat);
                if(saveFormat != null || tab.isUnsavedNewFile()) saveDialogFileName = currentNameWithouExtension;
                else saveDialogFileName = currentNameWithouExtension + "." + extension;
            }
        }
        return saveDialogFileName;
    }

    /**
     * Lets uncheck clear every other option when one is clicked, so at most one stays checked. It
     * is rebuilt each time a save dialog is inflated.
     */
    ArrayList<RadioButton> radioButtonList;

    @Override
    public void onInflateSaveDialog(View dialogView) {
        RadioButton htmlRadioButton = (RadioButton)dialogView.findViewById(R.id.htmlRadioButton);
        RadioButton rtdRadioButton = (RadioButton)dialogView.findViewById(R.id.rtdRadioButton);
        RadioButton rtfRadioButton = (RadioButton)dialogView.findViewById(R.id.rtfRadioButton);
        RadioButton htmlNativeRadioButton = (RadioButton)dialogView.findViewById(R.id.htmlNativeRadioButton);
        RadioButton txtRadioButton = (RadioButton)dialogView.findViewById(R.id.txtRadioButton);

        radioButtonList = new ArrayList<>();
        radioButtonList.add(rtdRadioButton);
        radioButtonList.add(rtfRadioButton);
        radioButtonList.add(htmlRadioButton);
        radioButtonList.add(htmlNativeRadioButton);
        radioButtonList.add(txtRadioButton);
        // Listeners are attached before the initial check is set. A programmatic setChecked does
        // not fire the click listener, so the buttons are not unchecked here.
        initRadioButtons();

        // The first selection comes from the tab's current extension. If that extension is not
        // recognized, a new unsaved file uses NEW_FILE_FORMAT and any other file uses
        // UNKNOWN_FORMAT. Any format outside the four named cases selects TXT.
        SaveFormat sf = SaveFormat.getByExtension(tab.getNameExtension());
        D.w("saveFormat=" + sf);
        if(sf == null) {
            if(tab.isUnsavedNewFile()) sf = TEApplication.NEW_FILE_FORMAT;
            else sf = TEApplication.UNKNOWN_FORMAT;
        }
        if(sf == SaveFormat.RTD) rtdRadioButton.setChecked(true);
        else if(sf == SaveFormat.RTF) rtfRadioButton.setChecked(true);
        else if(sf == SaveFormat.HTML) htmlRadioButton.setChecked(true);
        else if(sf == SaveFormat.HTML_NATIVE) htmlNativeRadioButton.setChecked(true);
        else txtRadioButton.setChecked(true);

        // Each info button beside an option only opens an explanatory dialog and leaves the
        // selection unchanged.
        dialogView.findViewById(R.id.htmlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInfo.show(DEEditorActivity.this, "Recommended format", "The HTML format is a plain-text file containing document plain-text, formatting, fonts and images.\n\nIt can be opened and printed in any browser, on any device (even if this app is not installed).", null);
            }
        });
        dialogView.findViewById(R.id.rtfButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInfo.show(DEEditorActivity.this, "Warning", "The RTF format is a plain-text file containing document plain-text, formatting, fonts and images.\n\nIt can be opened and printed in some apps, on most devices (even if this app is not installed).", null);
            }
        });
        dialogView.findViewById(R.id.rtdButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The RTD text is built from SAVE_FORMAT_RTD_DOC and RTD_RECOVER_INFO, so it
                // matches the recovery text shown in the main activity.
                DialogInfo.show(DEEditorActivity.this, "Warning", "The RTD (Rich Text Document) format is a zip archive file containing:\n"
                        + "• " + TEApplicationTab.SAVE_FORMAT_RTD_DOC + " (document plain text and formatting)\n• *.ttf for each document font\n• *.png for each document image\n\n" + DEPreferenceActivity.RTD_RECOVER_INFO, null);
            }
        });
        dialogView.findViewById(R.id.htmlNativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInfo.show(DEEditorActivity.this, "Not recommended", "The font data, and not even the font name, are not saved in this format. Size and align are not read correctly when opening the file saved in this format.", null);
            }
        });
        dialogView.findViewById(R.id.txtButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInfo.show(DEEditorActivity.this, "Warning", "The TXT (TEXT) format is a plain-text file containing only document plain-text. Document formatting, fonts and images are not included.", null);
            }
        });
    }

    /**
     * Needs radioButtonList to be filled first, since it only wires the buttons already in the
     * list.
     */
    private void initRadioButtons() {
        for (final RadioButton rb:radioButtonList) {
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uncheck(v);
                }
            });
        }
    }

    /**
     * Matches by reference. The clicked button keeps whatever state its own click gave it, and
     * every other button in the list is set unchecked.
     */
    private void uncheck(View currentlyClicked) {
        for (RadioButton rb:radioButtonList) {
            if(rb == currentlyClicked) continue;
            rb.setChecked(false);
        }
    }

    /**
     * Looks the buttons up in the given dialog view rather than radioButtonList. It returns the
     * first checked one in the order HTML, RTD, RTF, native HTML, TXT, and returns TXT when none
     * is checked.
     */
    @Override
    public SaveFormat getSaveDialogFormat(View dialogView) {
        D.w();
        RadioButton htmlRadioButton = (RadioButton)dialogView.findViewById(R.id.htmlRadioButton);
        if(htmlRadioButton.isChecked()) return SaveFormat.HTML;
        RadioButton rtdRadioButton = (RadioButton)dialogView.findViewById(R.id.rtdRadioButton);
        if(rtdRadioButton.isChecked()) return SaveFormat.RTD;
        RadioButton rtfRadioButton = (RadioButton)dialogView.findViewById(R.id.rtfRadioButton);
        if(rtfRadioButton.isChecked()) return SaveFormat.RTF;
        RadioButton htmlNativeRadioButton = (RadioButton)dialogView.findViewById(R.id.htmlNativeRadioButton);
        if(htmlNativeRadioButton.isChecked()) return SaveFormat.HTML_NATIVE;
        RadioButton txtRadioButton = (RadioButton)dialogView.findViewById(R.id.txtRadioButton);
        if(txtRadioButton.isChecked()) return SaveFormat.TXT;
        return SaveFormat.TXT;
    }

    /** Returns null when no lose styling and content message, message otherwise */
    String getSaveWarning() {
        // Judges the format of the tab's existing extension, not a format picked in a dialog. An
        // unrecognized or missing extension counts as neither rich nor image-capable. The styling
        // check comes first, so a plain format with images gets the first message. A rich format
        // without image support and a document with images gets the second.
        boolean hasStyling = tab.hasStyling();
        boolean hasImages = tab.hasImages();
        SaveFormat savedFormat = SaveFormat.getByExtension(tab.getNameExtension());
        boolean saveFormatRich = savedFormat != null ? savedFormat.isRich() : false;
        boolean saveFormatImages = savedFormat != null ? savedFormat.supportsImages() : false;
        if(!saveFormatRich && (hasStyling || hasImages))
            return "Save the document in text-only format and remove all fonts?\n\nTo save with fonts, click 'Change format' and choose HTML or RTD format.";
        if(!saveFormatImages && hasImages)
            return "Save the document in rich-text-only format and remove all images?\n\nTo save with images, click 'Change format' and choose HTML or RTD format.";
        return null;
    }

    @Override
    public void saveOver(boolean copyToFileProviderIfPublic, LIS.OnFinishedSerializableListener onDocumentSavedListener) {
        A.log("saveOver");
    	// A tab with no URI has never been saved and goes to Save As. Otherwise a pending loss
    	// warning routes through the confirm dialog, and without one the save runs asynchronously
    	// straight away.
    	if (tab.getUri() != null) {
            String sm = getSaveWarning();
            if(sm != null) showConfirmLoseStylingDialogAndSave((TEApplicationTab)tab, sm, onDocumentSavedListener);
            else saveOverAsync(onDocumentSavedListener);
        } else showSaveAsNew(onDocumentSavedListener);
    }


    /* Overrides */

    @Override
    protected void updateTabMenu() {
        super.updateTabMenu();
        if (menu == null) return;
        // Both names refer to the tab selected at this moment, and the final locals are captured
        // by the listeners below. Those handlers keep acting on this tab until updateTabMenu runs
        // again.
        final DEApplicationTab selectedTab = (DEApplicationTab)this.tab, tab = selectedTab;
        if (tab == null) return;
        final StylingController sc = tab.stylingController;

        menu.findItem(R.id.actionWordCount).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) {
            if (isProcessing()) return;
            sendMenuEvent("wordCount");
            Layout layout = tab.editor.getLayout();
            // The line count is 0 while the editor has no layout yet, and the character count is 0
            // for null text.
            int LinesCount = layout == null ? 0 : layout.getLineCount();
            Editable editable = tab.editor.getText();
            int CharsCount = editable == null ? 0 : editable.length();
            // Words are counted at each change from a character isEnSp accepts to one it rejects,
            // so leading or repeated separators add none. CharsnoNlCount skips only '\n', and
            // charsnoSpCount skips every isEnSp character.
            int WordsCount = 0, charsnoSpCount = 0, CharsnoNlCount = 0;
            boolean inWord = false;
            char c;
            for (int i = 0; i < CharsCount; i++) {
                c = editable.charAt(i);
                if(c != '\n') CharsnoNlCount ++;
                if(!isEnSp(c)) charsnoSpCount ++;
                if (!isEnSp(c) && !inWord) { WordsCount ++; inWord = true; }
                else if (isEnSp(c)) inWord = false;
            }

            String info = getString(R.string.t_Words) + ":\n" + WordsCount + "\n\n";
            info += getString(R.string.t_Characters) + ":\n" + CharsnoNlCount + "\n\n";
            info += getString(R.string.t_Characters_excluding_spaces) + ":\n" + charsnoSpCount + "\n\n";
            info += "Characters including new-lines:\n" + CharsCount + "\n\n";
            info += "Lines (separated by new-lines):\n" + LinesCount + "\n\n";
            DialogInfo.show(DEEditorActivity.this, getString(R.string.t_Word_Count), info, getString(R.string.t_Close), null);

        } });

        // Each date or time item inserts the TH-formatted current value through the captured
        // styling controller, at the cursor or in place of the selection.
        menu.findItem(R.id.actionFullDate).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date full"); sc.insertOrReplaceSelection(TH.getFullDate()); } });
        menu.findItem(R.id.actionLongDate).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date long"); sc.insertOrReplaceSelection(TH.getLongDate()); } });
        menu.findItem(R.id.actionMediumDate).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date medium"); sc.insertOrReplaceSelection(TH.getMediumDate()); } });
        menu.findItem(R.id.actionShortDate).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date short"); sc.insertOrReplaceSelection(TH.getShortDate()); } });
        menu.findItem(R.id.actionDatabaseDate).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date db"); sc.insertOrReplaceSelection(TH.getDbDate()); } });
        menu.findItem(R.id.actionTime12h).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date 12h"); sc.insertOrReplaceSelection(TH.get12hTime()); } });
        menu.findItem(R.id.actionTime24h).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("date 24h"); sc.insertOrReplaceSelection(TH.get24hTime()); } });

        // Paste goes through the tab's own asynchronous clipboard read instead of the editor's
        // default paste.
        menu.findItem(R.id.actionPaste).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) { sendMenuEvent("Paste"); selectedTab.pasteFromClipboardAsync(); } });

        menu.findItem(R.id.actionAddImage).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) {
            sendMenuEvent("Add image");
            // The picker listener is built in a static method, so the anonymous serializable
            // listener holds no hidden reference to this activity instance.
            _showQuickPhotoPickerAndAddImage(DEEditorActivity.this);
        } });

        menu.findItem(R.id.actionAddLink).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { @Override public void onClick(MenuItem item) {
            sendMenuEvent("Add link");
            // The dialog gets the selected text and any URL the styling controller extracts from
            // the selection. On confirm, the link and text are applied to the current selection.
            String hint = selectedTab.editor.getSelectedText();
            String selection = sc.getUrlFromSelection();
            DialogLink.show(DEEditorActivity.this, hint, selection, new DialogLink.OnConfirmListener() { @Override public boolean onConfirm(String link, String text) {
                sc.applyLinkToSelection(link, text);
                return true;
            } });
        } });
    }

    private static void _showQuickPhotoPickerAndAddImage(final DEEditorActivity activity) {
        activity.showQuickPhotoPicker(new BaseActivityState.OnDocumentSelectedSerializableListener() {
            @Override
            public void onFileSelected(BaseActivity _activity, Uri uri) {
                // The tab is looked up again from the activity, since it may have changed while picking
                TEEditorActivity activity = (TEEditorActivity) _activity;
                // If no tab is selected when the picker returns, the chosen image is ignored.
                DEApplicationTab selectedTab = (DEApplicationTab) activity.getSelectedTab();
                if (selectedTab != null)
                    StylingController.insertImageAndOpenMenu(activity, selectedTab, selectedTab.editor, uri);
            }
        });
    }

    /* State */

    @Override
    public void onTabsReady() { A.log("onTabsReady");
    	// Make sure every tab has its controllers
		for(TEApplicationTab tab : getTabs()) {
            // The cast assumes every tab is a DEApplicationTab. Controllers are only created when
            // missing, so restored ones are kept, and they exist before super.onTabsReady runs.
            DEApplicationTab tab2 = (DEApplicationTab)tab;
	    	if(tab2.stylingController == null) tab2.stylingController = new StylingController();
	    	if(tab2.speechController == null) tab2.speechController = new SpeechController();
	    }
		super.onTabsReady();
    }

}
