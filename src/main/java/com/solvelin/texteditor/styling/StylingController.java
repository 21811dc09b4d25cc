/*
 * Keeps a rich-text editor's character and paragraph styling in step with a styling toolbar.
 * initTransients must run first: it wires the editor and view fields, builds the toolbar menu
 * tree, and registers two listeners. The selection listener reads spans back into menu states, and
 * the text watcher stamps pending menu states onto newly typed text. Menu callbacks add or strip
 * spans through shared helpers that split spans at range borders, while _getApplicableSpans and
 * _allCharsMatchStyle decide which spans count for a range. Only two boolean instance fields
 * survive serialization; all other instance fields are transient and are rebuilt by
 * initTransients.
 */
package com.solvelin.texteditor.styling;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ActionMode;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.PresetsSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.components.menu.TextMenu;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.texteditor.DEApplicationTab;
import com.solvelin.texteditor.DEEditorActivity;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.editor.HtmlImageLoader;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StylingController implements Serializable {
    /**
     * Prefix shown in the link editor when the selection has no URL. An entry left equal to it is
     * treated as empty, so the link is removed instead of being set to the bare prefix.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final long serialVersionUID = -1407761924905124619L;
    /**
     * Shared by all instances, and used only by _DEBUG_SPANS: it stores the last text it was
     * given, so a later call with null dumps that same text again.
     */
    private static Spannable _text;
    /**
     * Time of the latest _recreateLayoutAsync request, read by the waiting background thread to
     * decide when the quiet period has passed; each new request pushes that point back.
     */
    transient long lastRlaMs;
    /**
     * Size submenu for the selected image. insertImage opens it right after placing an image, and
     * its shown listener copies the image's current bounds into the width and height seekbars.
     */
    transient SeekbarsSubMenu sizeSeekbarsSubMenu;
    transient DEEditorActivity activity;
    transient DEApplicationTab tab;
    transient SeekbarMenu imageWidthSeekbarMenu;
    transient SeekbarMenu imageHeightSeekbarMenu;
    transient CheckMenu imageRatioCheckMenu;

    /**
     * Non-null while a debounce thread exists; it is cleared on the UI thread after the relayout,
     * so a request made after that point starts a new thread.
     */
    transient Thread rlaThread;
    /**
     * Selection action mode started only when the compat preference is on. Its destroy callback
     * clears it, and it is finished when the selection collapses or one of its items is used.
     */
    transient ActionMode compatSelectionActionMode;
    private transient HistoryEditText editor;
    private transient MenuToolbar stylingOptions;
    private transient RelativeLayout stylingOptionsHolder;
    /**
     * Set when a styling menu is used while the cursor is collapsed; the next pure insertion
     * receives the menu states and resets it. It is not transient, so a pending request survives
     * serialization.
     */
    private boolean matchNextSimpleInputStyling = false;

    private transient CheckMenu menuBold;
    private transient CheckMenu menuItalic;
    private transient CheckMenu menuUnderline;
    private transient CheckMenu menuStrikethrough;
    private transient SeekbarMenu menuSize;
    private transient FontFamilyListMenu menuFontFamily;
    private transient ColorMenu menuForegroundColor;
    private transient ColorMenu menuBackgroundColor;
    /**
     * Alignment spinner whose items are added as Left, Center, Right, Justify; the selection
     * listener and the item callback both rely on indices 0 to 3 in that order.
     */
    private transient AbstractSpinnerMenu<String> menuAlign;

    /**
     * Built once by createToolbarMenuBuilder and handed to the toolbar lazily, the first time the
     * options are shown while the toolbar menu has no visible items.
     */
    private transient MenuBuilder stylingOptionsBuilder;
    /**
     * Toolbar visibility flag, kept across serialization; change it through setShowStylingOptions
     * so the holder view's visibility is updated with it.
     */
    public boolean showStylingOptions = false;

    /**
     * Must be called before any other instance method, including after deserialization, because
     * the editor, views and menus are transient. The menus are created before the listeners are
     * registered, since the selection listener dereferences every menu field on its first call.
     * Throws an Error when the tab has no editor.
     */
    public void initTransients(DEApplicationTab tab) {
        if (tab.editor == null) throw new Error("Invalid tab.editor=null");
        this.tab = tab;
        activity = (DEEditorActivity)tab.getActivity();

        editor = tab.editor;
        stylingOptionsHolder = tab.getContentView().findViewById(R.id.stylingOptionsHolder);
        stylingOptions = tab.getContentView().findViewById(R.id.stylingOptions);
        stylingOptions.setActivity(activity);
        // The toolbar height is changed here only when the activity asks for a custom height;
        // otherwise it is left as it is.
        if (activity.useCustomToolbarHeight())
            AH.setHeightInPx(stylingOptions, activity.getToolbarHeightPx());
        createToolbarMenuBuilder(tab);
        editor.addSelectionChangedListener(new HistoryEditText.SelectionChangedListener() {
            // Reads the spans at the new selection back into every menu, so the toolbar reflects
            // the text under the cursor or selection; an inverted range is ignored.
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                if (selStart > selEnd)
                    return;

                menuBold.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.BOLD));
                menuItalic.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.ITALIC));
                menuUnderline.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.UNDERLINE));
                menuStrikethrough.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.STRIKETHROUGH));

                // The span stores a scale and the seekbar works in percent: a RelativeSizeSpan of
                // 1.5 shows as 150, and unsized or mixed-size text shows 100.
                float size = getFontSize(selStart, selEnd);
                menuSize.setValue(size * 100);

                // The font family is read only from the first selected char, so a selection mixing
                // fonts shows the font at its start.
                String fontFamily = getCharFontFamily(selStart);
                menuFontFamily.selectedFontName = fontFamily;

                int foreColor = getForegroundColor(selStart, selEnd);
                menuForegroundColor.setColor(activity, foreColor);

                int backColor = getBackgroundColor(selStart, selEnd);
                menuBackgroundColor.setColor(activity, backColor);

                // The first alignment whose spans cover the whole range wins. ALIGN_LEFT also
                // matches when no alignment span is present at all, and a range matching none of
                // the four falls back to index 0.
                if (_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_LEFT))
                    menuAlign.selectRadioButton(0);
                else if (_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_CENTER))
                    menuAlign.selectRadioButton(1);
                else if (_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_RIGHT))
                    menuAlign.selectRadioButton(2);
                else if (_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_JUSTIFY))
                    menuAlign.selectRadioButton(3);
                else
                    menuAlign.selectRadioButton(0);

                // A non-empty selection opens the styling toolbar and, with the compat preference
                // on, a floating action mode holding clipboard items; collapsing the selection
                // finishes that mode.
                if (selStart < selEnd) {
                    onTextSelected();

                    if (TEPreferenceActivity.useCompatSelectionActionMode(activity)) {
                        compatSelectionActionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // Each item forwards a platform context menu id to the editor, so
                                // select all, cut, copy and paste reuse the editor's own handling
                                // of those ids.
                                addCompatSelectionMenuItem(menu, "Select all", android.R.id.selectAll, R.drawable.baseline_select_all_24);
                                addCompatSelectionMenuItem(menu, "Cut", android.R.id.cut, R.drawable.baseline_content_cut_24);
                                addCompatSelectionMenuItem(menu, "Copy", android.R.id.copy, R.drawable.baseline_content_copy_24);
                                addCompatSelectionMenuItem(menu, "Paste", android.R.id.paste, R.drawable.baseline_content_paste_24);
                                return true;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                compatSelectionActionMode = null;
                            }

                            // Clicks are served by the per-item listeners set in
                            // addCompatSelectionMenuItem; this callback handles no item itself.
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                return false;
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }
                        });


                    }
                } else {
                    if (compatSelectionActionMode != null)
                        compatSelectionActionMode.finish();
                }
            }
        });
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

            // Skips all work while the tab is loading, so loaded content neither receives pending
            // menu styles nor goes through the empty alignment span cleanup.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isLoadingTab = tab.isLoading;
                if (isLoadingTab) {
                    D.i("tab is loading, ignore: s.len=" + s.length() + ", start=" + start
                        + ", before=" + before + ", count=" + count + ", matchNextSimpleInputStyling=" + matchNextSimpleInputStyling);
                    return;
                }
                // Pending styles apply only to pure insertions (before == 0); a deletion or
                // replacement leaves the flag set for the next insertion. Example: typing one char
                // at 7 gives start 7 and count 1, so every menu state is compared against the
                // range 7..8.
                if (matchNextSimpleInputStyling && before == 0) {
                    // determine which styling to apply
                    int end = start + count;

                    // A style is added or removed only where the inserted text differs from the
                    // menu's check state, so text that already inherits bold from a neighbouring
                    // span gets no second bold span.
                    if (_allCharsMatchStyle(start, end, StylingType.BOLD) != menuBold.getChecked())
                        applyStyle(start, end, StylingType.BOLD, menuBold.getChecked());

                    if (_allCharsMatchStyle(start, end, StylingType.ITALIC) != menuItalic.getChecked())
                        applyStyle(start, end, StylingType.ITALIC, menuItalic.getChecked());

                    if (_allCharsMatchStyle(start, end, StylingType.UNDERLINE) != menuUnderline.getChecked())
                        applyStyle(start, end, StylingType.UNDERLINE, menuUnderline.getChecked());

                    if (_allCharsMatchStyle(start, end, StylingType.STRIKETHROUGH) != menuStrikethrough.getChecked())
                        applyStyle(start, end, StylingType.STRIKETHROUGH, menuStrikethrough.getChecked());

                    // Turns the percent value back into a scale: 150 becomes 1.5, while 100
                    // becomes 1, which applyFontSize treats as removing any size span from the
                    // inserted text.
                    float size = (float)(menuSize.getValue() / 100.0);
                    if (size != getFontSize(start, end))
                        applyFontSize(start, end, size);

                    String fontFamily = menuFontFamily.getSelectedFontFamily();
                    // A null family from the menu means no font was chosen, so the inserted text
                    // keeps whatever family it inherited.
                    if (fontFamily != null && !fontFamily.equals(getCharFontFamily(start)))
                        applyFontFamily(start, end, fontFamily);

                    // getForegroundColor reports black where no span exists, so a black menu color
                    // counts as matching and adds no span; a menu color of 0 only strips spans.
                    if (getForegroundColor(start, end) != menuForegroundColor.getColor())
                        applyForegroundColor(start, end, menuForegroundColor.getColor());

                    // Color.TRANSPARENT is 0, so a transparent highlight menu color only strips
                    // highlight spans from the inserted text.
                    if (getBackgroundColor(start, end) != menuBackgroundColor.getColor())
                        applyBackgroundColor(start, end, menuBackgroundColor.getColor());

                    // Cleared after one insertion, so later typing follows the spans already
                    // present in the text.
                    matchNextSimpleInputStyling = false;
                }

                // After each change, alignment spans that have shrunk to zero length are removed,
                // for example after all text they covered was deleted.
                Editable text = editor.getText();
                if (text != null) {
                    int textLen = text.length();
                    if (textLen > 0) {
                        for (ExtStandardAlignmentSpan _span : SpannedHelper.getSpans(text, ExtStandardAlignmentSpan.class)) {
                            int spanStart = text.getSpanStart(_span);
                            if (spanStart == text.getSpanEnd(_span)) {
                                try {
                                    text.removeSpan(_span);
                                } catch (IndexOutOfBoundsException ex) {
                                    // The end-of-text case is only reported to the user through
                                    // showMessage; an empty span at any other position rethrows.
                                    if (spanStart != textLen)
                                        throw ex; // ignore index == len error, as if it was an invisible span at end of text
                                    else
                                        activity.showMessage(ex.toString());
                                }
                            }
                        }
                    }
                }

                boolean isLoadingTab2 = tab.isLoading;
            }
        });

    }

    /**
     * Debounces relayout. Each call records the time, and at most one waiting thread exists at
     * once. The thread sleeps in editor.rlaSleep steps until editor.rlaDelay ms have passed since
     * the latest call, then runs _recreateLayout on the UI thread. Example with a 500 ms delay:
     * calls at 0 and 300 ms lead to a single relayout at about 800 ms.
     */
    private void _recreateLayoutAsync() {
        lastRlaMs = System.currentTimeMillis();
        if (rlaThread == null) {
            rlaThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - lastRlaMs < editor.rlaDelay)
                        try {
                            Thread.sleep(editor.rlaSleep);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _recreateLayout();
                            // Cleared on the UI thread, where rlaThread is also checked, so the
                            // next request after this point starts a fresh thread.
                            rlaThread = null;
                        }
                    });
                }
            });
            rlaThread.start();
        }
    }

    /**
     * Adds an always-visible icon item. Clicking it runs the given platform context menu id on the
     * editor, then finishes the compat action mode if one is open.
     */
    private void addCompatSelectionMenuItem(Menu menu, String title, int id, int icon) {
        MenuItem item = menu.add(title);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                editor.onTextContextMenuItem(id);
                if (compatSelectionActionMode != null)
                    compatSelectionActionMode.finish();
                return true;
            }
        });
    }

    /**
     * Called for each non-empty selection. On short screens the toolbar is not opened
     * automatically; otherwise it is opened only when it is currently hidden.
     */
    private void onTextSelected() {
        if (Helper.isSmallScreenHeight(editor.getContext())) {
            D.w("skip showStylingOptions: editor.getHeight()=" + editor.getHeight());
            return;
        }

        if (!showStylingOptions) {
            setShowStylingOptions(true);
        }
    }

    /**
     * Builds the toolbar tree, adding in this order a Style submenu, font size, font family, text
     * and highlight colors, alignment, then Link, Case, Image, Date & Time and a presets submenu.
     * Most style callbacks act on the current selection when it is non-empty, and otherwise set
     * matchNextSimpleInputStyling so the choice reaches the next typed text. Font size and
     * alignment have no such pending path.
     */
    private void createToolbarMenuBuilder(final DEApplicationTab tab) {
        stylingOptionsBuilder = new MenuBuilder();

        final DEEditorActivity activity = (DEEditorActivity)tab.getActivity();
        {
            SubMenu menu = new SubMenu("Style", R.drawable.baseline_format_bold_24);
            stylingOptionsBuilder.add(menu);

            // The check state of the bold, italic, underline and strike-through items doubles as
            // the pending style for collapsed-cursor typing, because onTextChanged compares
            // inserted text against getChecked().
            menuBold = new CheckMenu("Bold", activity.getString(R.string.t_Bold), R.drawable.baseline_format_bold_24, false, null, null);
            menuBold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    A.sendBehaviorEvent("Styling clicks", "bold");
                    _tryFlipStyle(StylingType.BOLD);
                    return true;
                }
            });
            menu.add(menuBold);

            menuItalic = new CheckMenu("Italic", activity.getString(R.string.t_Italic), R.drawable.baseline_format_italic_24, false, null, null);
            menuItalic.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    A.sendBehaviorEvent("Styling clicks", "italic");
                    _tryFlipStyle(StylingType.ITALIC);
                    return true;
                }
            });
            menu.add(menuItalic);

            menuUnderline = new CheckMenu("Underline", activity.getString(R.string.t_Underline), R.drawable.baseline_format_underlined_24, false, null, null);
            menuUnderline.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    A.sendBehaviorEvent("Styling clicks", "underline");
                    _tryFlipStyle(StylingType.UNDERLINE);
                    return true;
                }
            });
            menu.add(menuUnderline);

            menuStrikethrough = new CheckMenu("Strike-through", activity.getString(R.string.t_Strikethrough), R.drawable.baseline_strikethrough_s_24, false, null, null);
            menuStrikethrough.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    A.sendBehaviorEvent("Styling clicks", "strike-through");
                    _tryFlipStyle(StylingType.STRIKETHROUGH);
                    return true;
                }
            });
            menu.add(menuStrikethrough);

            {
                ///////// size
                menuSize = new SeekbarMenu("Font size", true, activity.getString(R.string.t_FontSize), R.drawable.baseline_format_size_24, 0, activity,
                        100d, 50d, 400d, false, 0, "%",
                        true, true, null);
                // The seekbar holds a percent from 50 to 400, with 100 as default. It is divided
                // by 100 and applied only to a non-empty selection, since applyFontSize returns
                // early on an empty range.
                menuSize.setOnChangedListener(new SeekEdit.OnChangedListener() {
                    @Override
                    public void onChanged(double value) {
                        float size = (float)(value / 100);
                        applyFontSizeToSelection(size);
                    }
                });
                stylingOptionsBuilder.add(menuSize);

                /////////// font family
                menuFontFamily = new FontFamilyListMenu(activity, "Font", activity.fontNamesList, activity.fontInfoList, new FontFamilyListMenu.OnFontFamilySelectedListener() {
                    // With a selection, the family is applied at once. With a collapsed cursor it
                    // is only remembered, and onTextChanged reads it through getSelectedFontFamily
                    // on the next insertion.
                    @Override
                    public void onFontFamilySelected(String fontFamily) {
                        if (editor.getSelectionStart() < editor.getSelectionEnd())
                            applyFontFamily(editor.getSelectionStart(), editor.getSelectionEnd(), fontFamily);
                        else
                            matchNextSimpleInputStyling = true;
                        A.sendBehaviorEvent("Styling clicks", "font");
                        A.sendBehaviorEvent("Font selections", fontFamily);
                    }
                });
                stylingOptionsBuilder.add(menuFontFamily);

                /////////// forecolor
                {
                    int themeMainColor = AH.getCurrentThemeAttrColor(activity, R.attr.colorPrimary);
                    // A new color replaces the foreground spans in the selection. Color 0 leaves
                    // the selection uncolored, because applyForegroundColor only removes spans in
                    // that case.
                    menuForegroundColor = new ColorMenu("Text Color", "Text Color", R.drawable.baseline_format_color_text_nobar_24, themeMainColor, false, false, activity, new ColorMenu.OnColorChangedListener() {
                        @Override
                        public void onChanged(int newColor, boolean colorChooserApplied) {
                            if (editor.getSelectionStart() < editor.getSelectionEnd())
                                applyForegroundColor(editor.getSelectionStart(), editor.getSelectionEnd(), newColor);
                            else
                                matchNextSimpleInputStyling = true;
                            A.sendBehaviorEvent("Styling clicks", "color", false, 0);
                        }
                    }, null);
                    stylingOptionsBuilder.add(menuForegroundColor);
                }

                /////////// backcolor
                {
                    int themeSecColor = AH.getCurrentThemeAttrColor(activity, R.attr.colorPrimary);
                    menuBackgroundColor = new ColorMenu("Highlight Color", "Highlight Color", R.drawable.baseline_format_color_fill_nobar_24, themeSecColor, false, false, activity, new ColorMenu.OnColorChangedListener() {
                        @Override
                        public void onChanged(int newColor, boolean colorChooserApplied) {
                            D.w("newColor=" + newColor);
                            // Same flow as the text color. Since Color.TRANSPARENT is 0, choosing
                            // transparent only removes highlight spans.
                            if (editor.getSelectionStart() < editor.getSelectionEnd())
                                applyBackgroundColor(editor.getSelectionStart(), editor.getSelectionEnd(), newColor);
                            else
                                matchNextSimpleInputStyling = true;
                            A.sendBehaviorEvent("Styling clicks", "color", false, 0);
                        }
                    }, null);
                    stylingOptionsBuilder.add(menuBackgroundColor);
                }

                // The default item is Left, and each item's position in add order is the index
                // passed to onItemSelected.
                menuAlign = new AbstractSpinnerMenu<>("Align", "Align", R.drawable.baseline_format_align_left_24, "Left");
                menuAlign.add("Left", "Left", "Left", R.drawable.baseline_format_align_left_24);
                menuAlign.add("Center", "Center", "Center", R.drawable.baseline_format_align_center_24);
                menuAlign.add("Right", "Right", "Right", R.drawable.baseline_format_align_right_24);
                menuAlign.add("Justify", "Justify", "Justify", R.drawable.baseline_format_align_justify_24);
                menuAlign.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int idx, Object value) {
                        // Alignment is applied to the whole lines around the selection, even when
                        // nothing is selected. Justify is stored as a span like the others; the
                        // message tells the user it takes effect only when printing.
                        switch (idx) {
                            case 0:
                                applyAlignmentToSelection(StylingType.ALIGN_LEFT);
                                A.sendBehaviorEvent("Styling clicks", "align left");
                                break;
                            case 1:
                                applyAlignmentToSelection(StylingType.ALIGN_CENTER);
                                A.sendBehaviorEvent("Styling clicks", "align center");
                                break;
                            case 2:
                                applyAlignmentToSelection(StylingType.ALIGN_RIGHT);
                                A.sendBehaviorEvent("Styling clicks", "align right");
                                break;
                            case 3:
                                applyAlignmentToSelection(StylingType.ALIGN_JUSTIFY);
                                A.sendBehaviorEvent("Styling clicks", "align justify");
                                ((TEEditorActivity)tab.getActivity()).showMessage("Justify is applied only when printing");
                                break;
                        }
                    }
                });
                stylingOptionsBuilder.add(menuAlign);
            }

        }

        ///////////// Link
        {
            // Link submenu: Open launches the first URL span found for the selection, Set edits
            // it, and Remove strips it.
            SubMenu menu = new SubMenu("Link", R.drawable.baseline_link_24);
            stylingOptionsBuilder.add(menu);

            menu.add(new ButtonMenu("Open", R.drawable.baseline_open_in_browser_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "url open");
                    String url = getUrlFromSelection();
                    if (url != null)
                        AH.launchUrl(tab.getActivity(), url);
                    else
                        ((TEEditorActivity)tab.getActivity()).showMessage("Link not set");
                    return false;
                }
            }));

            // The text editor opens with the current URL, or with the bare prefix when there is
            // none. The link is applied only once editing finishes, when done is true.
            menu.add(new TextMenu("link", "Set", "Link", R.drawable.baseline_link_24, tab.getActivity(), null,
                16, new TextMenu.OnOpenListener() {
                @Override
                public String onOpen() {
                    String url = getUrlFromSelection();
                    return url == null ? HTTP_PREFIX : url;
                }
            },
            new TextMenu.OnChangedListener() {
                @Override
                public void onChanged(String newText, boolean done) {
                    A.sendBehaviorEvent("Styling clicks", "url changed");
                    D.w("newValue=" + newText);
                    D.w("completed=" + done);
                    // Leaving only the prefix yields an empty string, which applyUrl treats as no
                    // link: existing URL spans in the selection are removed and none is added.
                    String finalLink = HTTP_PREFIX.equals(newText) ? "" : newText;
                    if (done)
                        applyUrlToSelection(finalLink);
                }
            }));

            menu.add(new ButtonMenu("Remove", R.drawable.baseline_link_off_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "url delete");
                    // Null clears URL spans from the selection without adding one.
                    applyUrlToSelection(null);
                    return false;
                }
            }));

        }

        //////////////// Case
        {
            // Case items pass a String conversion to replaceSelection, which swaps the selected
            // chars for the converted copy, or shows a message when nothing is selected.
            SubMenu menu = new SubMenu("Case", R.drawable.baseline_match_case_24);
            stylingOptionsBuilder.add(menu);

            menu.add(new ButtonMenu("Upper", R.drawable.baseline_upper_case_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "upperCase");
                    replaceSelection(String::toUpperCase);
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Lower", R.drawable.baseline_lower_case_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "lowerCase");
                    replaceSelection(String::toLowerCase);
                    return false;
                }
            }));
        }

        //////////////////// Image
        {
            // Except for the two insert items, the Image entries act on the first image span found
            // in the selection.
            SubMenu menu = new SubMenu("Image", R.drawable.baseline_image_24);
            stylingOptionsBuilder.add(menu);

            menu.add(new ButtonMenu("Add from device", R.drawable.baseline_image_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    A.sendBehaviorEvent("Styling clicks", "addImg");
                    // The picked image is delivered through the activity's result launcher
                    // callback, not handled in this listener.
                    activity.visualMediaActivityResultLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                    return true;
                }
            }));
            menu.add(new ButtonMenu("Paste from clipboard", R.drawable.baseline_content_paste_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    A.sendBehaviorEvent("Styling clicks", "pasteImg");
                    // Only a URI read from the clipboard is accepted; without one, the user is
                    // told there is no image.
                    Uri uri = CB.getClipboardUri(activity);
                    D.w("uri=" + uri);
                    if (uri != null)
                        insertImage(activity, tab, editor, uri);
                    else
                        activity.showMessage("No image in clipboard");
                    return false;
                }
            }));
            menu.add(new ButtonMenu("Copy to clipboard", R.drawable.baseline_content_copy_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "copyImg");
                    TEImageSpan teImageSpan = getSelectedImageSpan();
                    if (teImageSpan != null) {
                        Uri uri = teImageSpan.getImageSpanUri();
                        D.w("uri=" + uri);
                        if (uri != null) {
                            CB.setClipboardUri(activity, AH.getShareableUri(activity, uri));
                        } else
                            activity.showMessage("Invalid selected image");
                    } else
                        activity.showMessage("No image selected");
                    return true;
                }
            }));
            // When the submenu is shown, both seekbars are seeded with the selected image's
            // current bounds, so the sliders start at the displayed size and not at the default
            // 100.
            sizeSeekbarsSubMenu = new SeekbarsSubMenu("Size", R.drawable.baseline_format_size_24, new SeekbarsSubMenu.OnShownListener() {
                @Override
                public void onShown() {
                    TEImageSpan teImageSpan = getSelectedImageSpan();
                    D.w("teImageSpan=" + teImageSpan);
                    if (teImageSpan != null) {
                        Drawable teDrawable = teImageSpan.getDrawable();
                        Rect rect = teDrawable.getBounds();
                        imageWidthSeekbarMenu.setValue(rect.width());
                        imageHeightSeekbarMenu.setValue(rect.height());
                    }
                }
            });
            // Width and height sliders range from 10 to 1000, with 100 as default. Each passes 0
            // for the other dimension, which updateImageSize reads as "keep the current value or
            // derive it from the ratio", and each marks the tab unsaved.
            sizeSeekbarsSubMenu.add(imageWidthSeekbarMenu = new SeekbarMenu("Image width", false, "Width", R.drawable.baseline_format_size_24, activity,
                    100d, 10d, 1000d, false, 2, "p",
                    new SeekbarMenu.OnChangedListener() {
                        @Override
                        public void onChanged(double value) {
                            updateImageSize((int)value, 0);
                            tab.setIsSaved(false);
                        }
                    }));
            sizeSeekbarsSubMenu.add(imageHeightSeekbarMenu = new SeekbarMenu("Image height", false, "Height", R.drawable.baseline_format_size_24, activity,
                    100d, 10d, 1000d, false, 2, "p",
                    new SeekbarMenu.OnChangedListener() {
                        @Override
                        public void onChanged(double value) {
                            updateImageSize(0, (int)value);
                            tab.setIsSaved(false);
                        }
                    }));
            menu.add(sizeSeekbarsSubMenu);
            // Toggling keep ratio recomputes the height from the width slider. When the item is
            // created, it is checked only if the bounds are proportional to the intrinsic size,
            // tested by cross-multiplying in long so large sizes cannot overflow int. Intrinsic
            // 400x300 with bounds 200x150 gives 60000 on both sides, so it is checked.
            menu.add(imageRatioCheckMenu = new CheckMenu("Image keep ratio", "Keep ratio", R.drawable.baseline_settings_24, true, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    updateImageSize((int)imageWidthSeekbarMenu.getValue(), 0);
                    tab.setIsSaved(false);
                    return false;
                }
            }, new ButtonMenu.OnMenuItemCreatedListener() {
                @Override
                public void onMenuItemCreated(MenuItem menuItem, View itemView) {
                    TEImageSpan teImageSpan = getSelectedImageSpan();
                    if (teImageSpan != null) {
                        Drawable originalTeDrawable = teImageSpan.getActualDrawable();
                        int originalW = originalTeDrawable.getIntrinsicWidth();
                        int originalH = originalTeDrawable.getIntrinsicHeight();
                        Drawable rTeDrawable = originalTeDrawable;
                        Rect rect = rTeDrawable.getBounds();
                        boolean ratioKept = (long)originalW * rect.height() == (long)rect.width() * originalH;
                        D.w("ratioKept=" + ratioKept);
                        imageRatioCheckMenu.setChecked(ratioKept);
                    }
                }
            }));
        }

        /////////////////// Date & Time
        {
            // Each Date & Time item passes a string from TH to insertOrReplaceSelection, which
            // inserts it at the cursor or over the selection.
            SubMenu menu = new SubMenu("Date & Time", R.drawable.baseline_today_24);
            stylingOptionsBuilder.add(menu);

            menu.add(new ButtonMenu("Full date", R.drawable.baseline_today_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date full");
                    insertOrReplaceSelection(TH.getFullDate());
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Long date", R.drawable.baseline_today_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date long");
                    insertOrReplaceSelection(TH.getLongDate());
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Medium date", R.drawable.baseline_today_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date medium");
                    insertOrReplaceSelection(TH.getMediumDate());
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Short date", R.drawable.baseline_today_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date short");
                    insertOrReplaceSelection(TH.getShortDate());
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Database date", R.drawable.baseline_today_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date YYYY-MM-DD");
                    insertOrReplaceSelection(TH.getDate("yyyy-MM-dd"));
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Time 12h", R.drawable.baseline_access_time_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date hh:mm");
                    insertOrReplaceSelection(TH.getDate("hh:mm a"));
                    return false;
                }
            }));

            menu.add(new ButtonMenu("Time 24h", R.drawable.baseline_access_time_24, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    A.sendBehaviorEvent("Styling clicks", "date hh:mm");
                    insertOrReplaceSelection(TH.getDate("HH:mm"));
                    return false;
                }
            }));
        }

        {
            // The presets submenu receives the menu presets database, the builder it is being
            // added to, and a fresh Default button that clears formatting in the selection.
            stylingOptionsBuilder.add(new PresetsSubMenu(activity.getMenuPresetsDB(), "fontOptions", stylingOptionsBuilder, getNewResetButtonMenu()));
        }
    }

    /**
     * Resizes the selected image's drawable; 0 for a dimension means keep or derive it. With keep
     * ratio checked, the missing side is computed from the intrinsic size and written back to its
     * slider, so both sliders match the result. The editor is refreshed afterwards. Nothing
     * happens when no image is selected.
     */
    private void updateImageSize(int newW, int h) {
        D.wc("newWidth=" + newW + ", newHeight=" + h);
        TEImageSpan teImageSpan = getSelectedImageSpan();
        if (teImageSpan != null) {
            Drawable originalTeDrawable = teImageSpan.getActualDrawable();
            if (imageRatioCheckMenu.isChecked()) {
                int originalW = originalTeDrawable.getIntrinsicWidth();
                int originalH = originalTeDrawable.getIntrinsicHeight();
                // Width wins when it is given, and integer division truncates: intrinsic 400x300
                // with width 250 gives height 250*300/400 = 187.
                if (newW > 0) {
                    h = newW * originalH / originalW;
                    imageHeightSeekbarMenu.setValue(h);
                } else {
                    newW = h * originalW / originalH;
                    imageWidthSeekbarMenu.setValue(newW);
                }
            }
            // A dimension still at 0 keeps the drawable's current bound, so a width-only change
            // with keep ratio unchecked leaves the height as it was.
            Drawable rTeDrawable = originalTeDrawable;
            Rect rect = rTeDrawable.getBounds();
            int w = newW > 0 ? newW : rect.width();
            h = h > 0 ? h : rect.height();
            D.w("w=" + w + ", h=" + h);
            Drawable teDrawable = teImageSpan.getDrawable();
            teDrawable.setBounds(0, 0, w, h);
            D.w("drawable=" + DH.info(teDrawable));
            D.w("teImageSpan=" + SD.getSpanDebug(teImageSpan));
            editor.refresh();
        }
    }

    /**
     * Copies the picked image into app storage, loads it with both maximum dimensions set to
     * DIM.px(300f), and places it over the selection. The image is inserted as placeholder text
     * carrying a TEImageSpan. Any failure is caught and shown as a message, so this never throws
     * to its caller. It is static so it can be called with an explicit activity, tab and editor.
     */
    public static void insertImage(TEEditorActivity activity, DEApplicationTab tab, HistoryEditText editor, Uri uri) {
        try {
            KB.hideKeyboard(activity);
            Uri appUri = IS.getAppUriCopy(activity, uri, "image", ".png");
            D.w("appUri=" + appUri);
            Editable editorText = editor.getText();
            int maxImgSize = DIM.px(300f);
            TEImageSpan teImageSpan = HtmlImageLoader.getNewAnyDrawable(activity, appUri, null, maxImgSize, maxImgSize);
            Drawable teDrawable = teImageSpan.getDrawable();
            D.w("drawable=" + teDrawable);
            // A loaded span without a drawable is reported as no valid image, and the text is left
            // untouched.
            if (teDrawable == null) {
                activity.showMessage("No valid image");
            } else {
                D.w("teImageSpan=" + SD.getSpanDebug(teImageSpan));

                // The placeholder replaces the selection, or is inserted at a collapsed cursor,
                // and the image span is attached to exactly that placeholder, from pos1 to pos1
                // plus its length.
                int pos1 = editor.getSelectionStart();
                int pos2 = pos1 + TEImageSpan.SPANNED_TEXT.length();
                editorText.replace(
                    pos1, editor.getSelectionEnd(),
                    TEImageSpan.SPANNED_TEXT);
                editorText.setSpan(teImageSpan, pos1, pos2, TEImageSpan.SPAN_FLAGS);
                editor.deb();
                // Selecting the placeholder makes the selection listener sync the menus and open
                // the styling toolbar for the new image.
                editor.setSelection(pos1, pos2); // will invoke selection notifier
                tab.setIsSaved(false);
                // Opens the size submenu of the tab's own controller, so that controller's
                // initTransients must already have run.
                StylingController stylingController = tab.getStylingController();
                stylingController.sizeSeekbarsSubMenu.show();
            }
        } catch (Throwable ex) {
            D.w("e=" + ex);
            ex.printStackTrace();
            A.sendNonFatalException(ex);
            activity.showMessage("No valid image: " + ex);
        }
    }

    /**
     * Returns the first image span the editor reports for the selection, or null. With several
     * images selected, only that first one is resized or copied.
     */
    TEImageSpan getSelectedImageSpan() {
        TEImageSpan[] imageSpans = editor.getSelectionSpans(TEImageSpan.class);
        return imageSpans.length > 0 ? imageSpans[0] : null;
    }

    /**
     * Each call creates a new Default button; clicking it clears formatting in the current
     * selection through resetSelectionFormatting.
     */
    private ButtonMenu getNewResetButtonMenu() {
        return new ButtonMenu("Default", R.drawable.baseline_format_clear_24, new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                resetSelectionFormatting();
                return false;
            }
        }, null);
    }

    /**
     * With a selection the style is toggled at once. With a collapsed cursor only the pending flag
     * is set, and the check state is applied to the next typed text.
     */
    private void _tryFlipStyle(StylingType stylingType) {
        if (editor.getSelectionStart() < editor.getSelectionEnd()) {
            flipStyleOnSelection(stylingType);
        } else
            matchNextSimpleInputStyling = true;
    }

    public boolean getShowStylingOptions() {
        return showStylingOptions;
    }

    /**
     * The toolbar menu is filled asynchronously only when it has no visible items, so showing it
     * again reuses the built menu. Hiding only sets the holder to GONE and keeps the menu.
     */
    public void setShowStylingOptions(boolean show) {
        showStylingOptions = show;
        if (show) {
            stylingOptionsHolder.setVisibility(View.VISIBLE);
            if (!stylingOptions.getMenu().hasVisibleItems())
                stylingOptions.showMenuAsync(new MenuToolbar.MenuBuilderGetter() {
                    @Override
                    public MenuBuilder getMenuBuilder() {
                        return stylingOptionsBuilder;
                    }
                }, stylingOptionsHolder, true, true, null);
        } else {
            stylingOptionsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Toggle rule: if every selected char already has the style it is removed, otherwise it is
     * applied to the whole range. Example: bold on 0..5 with a selection of 3..8 is partial, so
     * bold is set on 3..8.
     */
    private void flipStyleOnSelection(StylingType stylingType) {
        int selStart = editor.getSelectionStart();
        int selEnd = editor.getSelectionEnd();
        if (selStart >= selEnd)
            return;
        applyStyle(selStart, selEnd, stylingType, !_allCharsMatchStyle(selStart, selEnd, stylingType));
    }

    /**
     * New spans use SPAN_EXCLUSIVE_INCLUSIVE, so text typed at their end extends them. Removal
     * goes through _removeSpansInRange, which trims spans at the range borders instead of dropping
     * them whole.
     */
    private void applyStyle(int selStart, int selEnd, StylingType stylingType, boolean apply) {
        Editable spanned = editor.getText();

        if (apply)
            HistoryEditText.setSpanSafe(spanned, stylingType.newInstance(),
                selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        else
            _removeSpansInRange(spanned, stylingType, selStart, selEnd);
    }

    private void applyFontSizeToSelection(double fontScale) {
        applyFontSize(editor.getSelectionStart(), editor.getSelectionEnd(), (float)(fontScale));
    }

    /**
     * A scale of 1 is the default and is stored as no span, so resetting to 100% leaves only the
     * removal. Relayout is debounced or immediate, depending on the tab's
     * useDelayedTextChangeLayoutRecreate setting.
     */
    private void applyFontSize(int selStart, int selEnd, float fontScale) {
        if (selStart >= selEnd)
            return;
        Spannable spanned = editor.getText();
        _removeSpansInRange(spanned, StylingType.RELATIVE_SIZE, selStart, selEnd);
        if (fontScale != 1)
            spanned.setSpan(new RelativeSizeSpan(fontScale), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if (tab.useDelayedTextChangeLayoutRecreate)
            _recreateLayoutAsync();
        else
            _recreateLayout();
    }

    /**
     * Returns the scale shared by all applicable size spans, or 1 when there are none or they
     * differ. Spans of 1.5 and 1.5 give 1.5; spans of 1.5 and 2 give 1.
     */
    private float getFontSize(int selStart, int selEnd) {
        Float fontSize = null;
        for (RelativeSizeSpan resSpan : (List<RelativeSizeSpan>)(List<?>)_getApplicableSpans(selStart, selEnd, StylingType.RELATIVE_SIZE)) {
            float newVal = resSpan.getSizeChange();
            if (fontSize != null && newVal != fontSize)
                return 1f;
            fontSize = newVal;
        }
        if (fontSize != null)
            return fontSize;
        return 1f;
    }

    private void applyUrlToSelection(String newUrl) {
        applyUrl(editor.getSelectionStart(), editor.getSelectionEnd(), newUrl);
    }

    private String getUrlFromSelection() {
        return getUrl(editor.getSelectionStart(), editor.getSelectionEnd());
    }

    /**
     * Replaces any URL in the range, trimming spans that reach outside it. A null or empty URL
     * only removes.
     */
    private void applyUrl(int selStart, int selEnd, String newUrl) {
        if (selStart >= selEnd)
            return;
        Spannable spannable = editor.getText();
        _removeSpansInRange(spannable, StylingType.URL, selStart, selEnd);
        if (newUrl != null && newUrl.length() > 0)
            spannable.setSpan(new URLSpan(newUrl), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Returns the address of the first applicable URL span, or null. For a collapsed cursor, spans
     * around or touching it count as _getApplicableSpans decides.
     */
    private String getUrl(int selStart, int selEnd) {
        for (URLSpan span : (List<URLSpan>)(List<?>)_getApplicableSpans(selStart, selEnd, StylingType.URL))
            return span.getURL();
        return null;
    }

    /**
     * Adds a span even when the family equals the surrounding one, after removing typeface spans
     * in the range, then relayouts immediately.
     */
    private void applyFontFamily(int selStart, int selEnd, String name) {
        if (selStart >= selEnd)
            return;
        Spannable spanned = editor.getText();
        _removeSpansInRange(spanned, StylingType.TYPEFACE, selStart, selEnd);
        spanned.setSpan(new TETypefaceSpan(name), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        _recreateLayout();
    }

    /**
     * Reads typeface spans over the single char at ix; when several overlap, the last one returned
     * by getSpans wins. Returns null when there is none.
     */
    private String getCharFontFamily(int ix) {
        Spannable spannable = editor.getText();
        String fontFamily = null;
        for (TypefaceSpan span : spannable.getSpans(ix, ix + 1, TypefaceSpan.class))
            fontFamily = span.getFamily();
        return fontFamily;
    }

    /**
     * The end is clamped to the text length, so a selection reaching past the end is still styled
     * up to the end. Color 0 only removes spans.
     */
    private void applyForegroundColor(int selStart, int selEnd, int newColor) {
        if (editor == null)
            return;
        Spannable spanned = editor.getText();
        if (spanned == null)
            return;
        int len = spanned.length();
        if (selEnd > len)
            selEnd = len;
        if (selStart >= selEnd)
            return;
        _removeSpansInRange(spanned, StylingType.FOREGROUND_COLOR, selStart, selEnd);
        if (newColor != 0)
            spanned.setSpan(new ForegroundColorSpan(newColor), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Returns the single color of all applicable spans, black when there is none, and 0 when they
     * differ. A red span alone gives red; red and blue together give 0.
     */
    private int getForegroundColor(int selStart, int selEnd) {
        Integer foregroundColor = null;
        for (ForegroundColorSpan span : (List<ForegroundColorSpan>)(List<?>)_getApplicableSpans(selStart, selEnd, StylingType.FOREGROUND_COLOR)) {
            int newVal = span.getForegroundColor();
            // return 0 for mixed selection
            if (foregroundColor != null && newVal != foregroundColor)
                return 0;
            foregroundColor = newVal;
        }
        return foregroundColor != null ? foregroundColor : Color.BLACK; // default color
    }

    /**
     * Same clamping and removal as applyForegroundColor; since Color.TRANSPARENT is 0, transparent
     * only removes.
     */
    private void applyBackgroundColor(int selStart, int selEnd, int newColor) {
        if (editor == null)
            return;
        Spannable spanned = editor.getText();
        if (spanned == null)
            return;
        int len = spanned.length();
        if (selEnd > len)
            selEnd = len;
        if (selStart >= selEnd)
            return;
        _removeSpansInRange(spanned, StylingType.BACKGROUND_COLOR, selStart, selEnd);
        if (newColor != 0)
            spanned.setSpan(new BackgroundColorSpan(newColor), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Transparent is returned both for no spans and for differing colors, so the highlight menu
     * shows the same value in both cases.
     */
    private int getBackgroundColor(int selStart, int selEnd) {
        Integer backgroundColor = null;
        for (BackgroundColorSpan span : (List<BackgroundColorSpan>)(List<?>)_getApplicableSpans(selStart, selEnd, StylingType.BACKGROUND_COLOR)) {
            int newVal = span.getBackgroundColor();
            // return transparent (default) for mixed selection
            if (backgroundColor != null && newVal != backgroundColor)
                return Color.TRANSPARENT;
            backgroundColor = newVal;
        }
        return backgroundColor != null ? backgroundColor : Color.TRANSPARENT; // default color
    }

    /**
     * Widens the selection to whole lines and gives each line its own paragraph span, newline
     * included. Example: in "ab\ncd\nef" with the cursor at 4, the end becomes 5, the start moves
     * back to 3 and the end forward to 6. One span then covers 3..6, "cd\n". With text wrap off,
     * the type is forced to left and the user is told.
     */
    private void applyAlignmentToSelection(StylingType stylingType) {
        if (!tab.getTextWrapped()) {
            stylingType = StylingType.ALIGN_LEFT;
            AH.showMessage(editor, "Only left align supported if text wrap is disabled");
        }
        int selStart = editor.getSelectionStart();
        int selEnd = editor.getSelectionEnd();
        if (selStart > selEnd)
            return;
        Spannable spannable = editor.getText();

        // Bumping the end by one makes the scan below find the line holding a collapsed cursor.
        if (selStart == selEnd)
            selEnd++;

        // go to begin line
        while (selStart > 0 && spannable.charAt(selStart - 1) != '\n')
            selStart--;
        // go to end line
        while (selEnd < spannable.length() && (selEnd - 1 >= 0 ? spannable.charAt(selEnd - 1) : 0) != '\n')
            selEnd++;

        if (selEnd > selStart) {
            _removeSpansInRange(spannable, StylingType.GENERIC_ALIGN, selStart, selEnd);

            // Each newline inside the range closes a paragraph that starts just after the previous
            // break, and reaching the text length closes the last line without a newline.
            int lastBrIdx = selStart - 1;
            for (int i = selStart; i <= selEnd; i++) {
                if (i == spannable.length() || i < selEnd && spannable.charAt(i) == '\n') {
                    int brIdx = i == spannable.length() ? i : i + 1; // apply including BR
                    spannable.setSpan(stylingType.newInstance(), lastBrIdx + 1 /*on first iteration, it is selStart*/, brIdx, Spanned.SPAN_PARAGRAPH);
                    lastBrIdx = i;
                }
            }

            _recreateLayout();
        }
    }

    /**
     * Maps the selected text to its replacement; the Case menu passes String::toUpperCase and
     * String::toLowerCase.
     */
    public interface ReplaceListener {
        String replace(String src);
    }
    /**
     * The end is clamped to the text length, and an empty selection only shows a message. The
     * replacement may differ in length from the selected text.
     */
    private void replaceSelection(ReplaceListener replaceListener) {
        if (editor == null) return;
        Editable editable = editor.getText();
        if (editable == null) return;
        int selStart = editor.getSelectionStart();
        int selEnd = editor.getSelectionEnd();
        if (selStart > selEnd)
            return;
        int len = editable.length();
        if (selEnd > len)
            selEnd = len;
        if (selStart == selEnd) {
            AH.showMessage(editor, "Nothing selected");
            return;
        }
        editable.replace(selStart, selEnd, replaceListener.replace(editable.toString().substring(selStart, selEnd)));
    }

    /**
     * Does nothing without an editor; otherwise the string goes to the editor's own
     * insertOrReplaceSelection.
     */
    private void insertOrReplaceSelection(String str) {
        if (editor == null) return;
        editor.insertOrReplaceSelection(str);
    }

    private void resetSelectionFormatting() {
        resetSelectionFormatting(editor.getSelectionStart(), editor.getSelectionEnd());
    }

    /**
     * A null type makes _removeSpansInRange strip every recognized style in the range, except
     * alignment spans and image spans, which it skips.
     */
    private void resetSelectionFormatting(int selStart, int selEnd) {
        Editable editable = editor.getText();
        _removeSpansInRange(editable, null, selStart, selEnd);
    }

    /**
     * Trims matching spans to outside the range instead of deleting them whole. Example for
     * removing 5..10: bold 0..20 keeps 0..5 and, for a specific type, gains a copy on 10..20; a
     * span 3..7 becomes 3..5; 7..15 becomes 10..15; 6..9 is removed. Spans whose type is not
     * recognized are skipped.
     */
    private void _removeSpansInRange(Spannable spanned, StylingType stylingType, int selStart, int selEnd) {
        try {
            for (Object span : spanned.getSpans(selStart, selEnd, Object.class)) {
                if (stylingType == null && span instanceof AlignmentSpan) {
                    D.w("skipped span=" + span);
                } else if (span instanceof TEImageSpan) {
                    // don't remove images

                } else {
                    StylingType type = stylingType == null ? StylingType.get(span) : stylingType;
                    if (type == null) {
                        D.e("Unsupported span=" + span + ", type=" + type);
                    } else if (type.matches(span)) {
                        int spanStart = spanned.getSpanStart(span);
                        int spanEnd = spanned.getSpanEnd(span);
                        int spanFlags = spanned.getSpanFlags(span);
                        if (spanStart < selStart && selEnd < spanEnd) {
                            spanned.setSpan(span, spanStart, selStart, spanFlags); // starts before, ends later
                            if (StylingType.isSpecific(type)) { // only specific types get a copy for the part after the range
                                Object newSpan = type.newInstance(span);
                                spanned.setSpan(newSpan, selEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                        } else if (spanStart < selStart)
                            spanned.setSpan(span, spanStart, selStart, spanFlags); // starts before, ends within or later
                        else if (spanEnd > selEnd)
                            spanned.setSpan(span, selEnd, spanEnd, spanFlags); // starts later or within, ends later
                        else
                            spanned.removeSpan(span); // starts and ends within the range
                    }
                }
            }
        } catch (Throwable ex) {
            // On failure the user may rebuild the text from its HTML source, which re-parses and
            // normalizes all spans. The range passed in is reselected if there was a selection.
            D.e(ex);
            A.sendNonFatalException(ex);
            DialogConfirm.show(editor.getContext(), "Error", "" + ex, "Try to cleanup", "Ignore", new LIS.OnFinishedListener() {
                @Override
                public void onFinished(boolean yes) {
                    if (yes) {
                        boolean hasSelection = editor.hasSelection();
                        CharSequence s = editor.getHtmlSource();
                        s = SpannedHelper.fromXhtml(editor.getEditorActivity(), s.toString());
                        editor.setText(s);
                        editor.normalizeSpans();
                        if (hasSelection)
                            editor.setSelection(selStart, selEnd);
                    }
                }
            });
        }
    }

    /**
     * Returns true if every char in the range is covered by spans of the given type;
     * the range may be empty (toChar == fromChar).
     */
    private boolean _allCharsMatchStyle(int selStartNotNorm, int selEndNotNorm, StylingType stylingType) {
        // When no single span covers the range, a per-char coverage map is built. Spans 10..12 and
        // 12..14 over a selection of 10..14 mark all four slots, so the result is true; 10..12
        // alone leaves two slots false. For an empty range, any span _getApplicableSpans keeps
        // passes the full-cover test.
        int chars = selEndNotNorm - selStartNotNorm;
        if (chars < 0)
            return false;
        else if (stylingType == StylingType.ALIGN_LEFT) {
            // When alignment spans exist, this shortcut is skipped and the left-align spans must
            // cover the range like any other style.
            int nrOfSpans = _getApplicableSpans(selStartNotNorm, selEndNotNorm, StylingType.GENERIC_ALIGN).size();
            if (nrOfSpans == 0) // if no span exists, it's left as default. If any span exists, it can be left
                return true;
        }

        Spannable text = editor.getText();
        boolean[] rangeCharsMatchStyle = null;
        for (Object span : _getApplicableSpans(selStartNotNorm, selEndNotNorm, stylingType)) {
            int spanStartInContent = text.getSpanStart(span);
            int spanEndInContent = text.getSpanEnd(span);
            if (spanStartInContent <= selStartNotNorm && spanEndInContent >= selEndNotNorm) {
                // span covers whole selection
                return true;
            } else {
                int commonSpanStart;
                int commonSpanEnd;
                commonSpanStart = Math.max(selStartNotNorm, spanStartInContent);
                commonSpanEnd = Math.min(selEndNotNorm, spanEndInContent);
                for (int i = commonSpanStart; i < commonSpanEnd; i++) {
                    if (rangeCharsMatchStyle == null)
                        rangeCharsMatchStyle = new boolean[chars]; // default false
                    rangeCharsMatchStyle[i - selStartNotNorm] = true;
                    // no break, maybe 2 spans matches selection interval (bold and size)
                }
            }
        }
        if (rangeCharsMatchStyle == null)
            return false;
        else {
            for (int i = 0; i < chars; i++)
                if (!rangeCharsMatchStyle[i])
                    return false;
            return true;
        }
    }

    /**
     * Collects spans of the given type that count for the range, skipping spans still being
     * composed by the input method. An empty selection is widened by one char on each side before
     * querying, so a cursor at 5 queries 4..6, and the flag test below then filters the result.
     */
    private List<Object> _getApplicableSpans(int selStartNotNorm, int selEndNotNorm, StylingType stylingType) {
        List<Object> spans = new ArrayList<>();
        int selLen = selEndNotNorm - selStartNotNorm;
        if (selLen < 0)
            return spans;

        Spannable text = editor.getText();
        int offset = selLen == 0 ? 1 : 0; // widen an empty selection by one char on each side
        for (Object _span : text.getSpans(selStartNotNorm - offset, selEndNotNorm + offset, stylingType.getSpanType())) {
            int spanStart = text.getSpanStart(_span);
            int spanEnd = text.getSpanEnd(_span);
            int flags = _getSpanFlags(text, _span);

            if ((flags & Spanned.SPAN_COMPOSING) != 0)
                continue;

            if (!stylingType.matches(_span))
                continue;

            // for an empty selection, keep only spans that would extend to text typed at the cursor
            if (selLen == 0 && !(
                   (spanStart < selStartNotNorm && spanEnd > selEndNotNorm)
                || (spanStart == selStartNotNorm && (flags & 0x10) != 0)
                || (spanEnd == selStartNotNorm && (flags & 0x2) != 0 && (flags & 0x3) != 0x3)
            ))
                continue;

            // For a cursor at 5, a span 2..5 with SPAN_EXCLUSIVE_INCLUSIVE (34) is kept, since 34
            // & 0x2 is 2 and 34 & 0x3 is 2, not 3. A span 2..5 with SPAN_INCLUSIVE_EXCLUSIVE (17)
            // is dropped, while a 17 span starting at 5 is kept because 17 & 0x10 is nonzero.
            spans.add(_span);
        }

        return spans;
    }

    /**
     * Returns the span's flags, replacing 0 with Spanned.SPAN_INCLUSIVE_EXCLUSIVE so the flag
     * tests in _getApplicableSpans and _DEBUG_SPANS see a defined value.
     */
    private static int _getSpanFlags(Spannable text, Object span) {
        int flags = text.getSpanFlags(span);
        // getSpanFlags may return 0; treat it as 17
        if (flags == 0)
            flags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
        return flags;
    }

    private static void _DEBUG_SPANS(Spannable s) {
        _DEBUG_SPANS(s, null);
    }

    /**
     * Renders the text with inline tags for each known span, then passes it to D.e. A null
     * argument reuses the text stored by the last non-null call; if nothing was stored, nothing is
     * rendered.
     */
    private static void _DEBUG_SPANS(Spannable s, String msg) {
        if (s == null)
            s = _text;
        else
            _text = s;
        if (s == null)
            return;
        Spannable spanned = s;
        Object[] spans = SpannedHelper.getSpans(spanned);
        StringBuilder sb = new StringBuilder();
        // The loop runs to the text length inclusive, so spans ending at the very end still get
        // their closing tags.
        for (int i = 0; i <= spanned.length(); i++) {
            for (Object span : spans) {
                int spanStart = spanned.getSpanStart(span);
                int spanEnd = spanned.getSpanEnd(span);
                int spanFlags = StylingController._getSpanFlags(spanned, span);
                char _sOpen = '[';
                char _sClose = ']';
                String tag = "";
                if (span instanceof StyleSpan) {
                    StyleSpan scSpan = (StyleSpan)span;
                    if (scSpan.getStyle() == Typeface.BOLD)
                        tag = "B";
                    else if (scSpan.getStyle() == Typeface.ITALIC)
                        tag = "I";
                    else if (scSpan.getStyle() == Typeface.BOLD_ITALIC)
                        tag = "BI";
                    else
                        tag = "??";
                }
                else if (span instanceof UnderlineSpan)
                    tag = "U";
                else if (span instanceof StrikethroughSpan)
                    tag = "S";
                else if (span instanceof RelativeSizeSpan)
                    tag = "SIZEREL size=" + ((RelativeSizeSpan)span).getSizeChange();
                else if (span instanceof ExtStandardAlignmentSpan)
                    tag = "ALIGN align=" + ((ExtStandardAlignmentSpan)span).getExtAlignment();
                else if (span instanceof TypefaceSpan)
                    tag = "FONT family=" + ((TypefaceSpan)span).getFamily();
                else if (span instanceof ForegroundColorSpan)
                    tag = "FOREGROUND_COLOR color=" + Integer.toHexString(((ForegroundColorSpan)span).getForegroundColor());
                else if (span instanceof BackgroundColorSpan)
                    tag = "BACKGROUND_COLOR color=" + Integer.toHexString(((BackgroundColorSpan)span).getBackgroundColor());
                else {
                    // Framework-internal spans are skipped by their simple class name; any other
                    // unknown span is tagged with '@' and its class name.
                    String spSimpleName = span.getClass().getSimpleName();
                    if ("ChangeWatcher".equals(spSimpleName)
                            || "TextKeyListener".equals(spSimpleName)
                            || "SpanController".equals(spSimpleName)
                            || "EditSpanWatcher".equals(spSimpleName)
                            || "DragState".equals(spSimpleName)
                            || "START".equals(spSimpleName)
                            || "END".equals(spSimpleName)
                    ) {
                        continue;
                    }
                    tag = "@" + span.getClass().getSimpleName();
                }
                // The opening bracket follows the start bits: SPAN_PARAGRAPH (51) has both 0x30
                // bits and gets '<', 17 has only 0x10 and gets '{', and 34 gets '['.
                if (i == spanStart) {
                    // apply open tag
                    if (_hasFlag(spanFlags, 0x30)) {
                        _sOpen = '<';
                        _sClose = '>';
                    } else if (_hasFlag(spanFlags, 0x10)) {
                        _sOpen = '{';
                        _sClose = '}';
                    } else {
                        _sOpen = '[';
                        _sClose = ']';
                    }
                    sb.append(_sOpen).append(tag).append(_sClose);
                }
                // The closing bracket follows the end bits: 51 gets '<', 34 gets '{', 17 gets '['.
                // The closing tag drops everything from the first space, so "SIZEREL size=1.5"
                // closes as "/SIZEREL".
                if (i == spanEnd) {
                    // apply close tag
                    if (_hasFlag(spanFlags, 0x3)) {
                        _sOpen = '<';
                        _sClose = '>';
                    } else if (_hasFlag(spanFlags, 0x2)) {
                        _sOpen = '{';
                        _sClose = '}';
                    } else {
                        _sOpen = '[';
                        _sClose = ']';
                    }
                    sb.append(_sOpen).append('/').append(tag.replaceFirst(" .*", "")).append(_sClose);
                }
            }
            if (i < spanned.length()) {
                char c = spanned.charAt(i);
                sb.append(c);
            }
        }
        D.e("[HTML" + (msg != null ? " - " + msg : "") + "]\n__________\n" + sb + "\n~~~~~~~~~~");
    }

    /**
     * True only when every bit of flag is set in n: 51 & 0x30 is 0x30, so true; 17 & 0x30 is 0x10,
     * so false.
     */
    private static boolean _hasFlag(int n, int flag) {
        return (n & flag) == flag;
    }

    /**
     * Relayout hook, called after size, font family and alignment changes, either directly or from
     * the debounce thread through runOnUiThread.
     */
    public void _recreateLayout() {}

}
