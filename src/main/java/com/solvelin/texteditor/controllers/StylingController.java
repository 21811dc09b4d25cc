/*
 * Drives the rich-text styling toolbar of one editor tab. It builds the toolbar menus, keeps their
 * checked states and values in step with the editor selection, and turns menu actions into spans
 * on the editor text. Views, menus and the editor reference are transient and are set only by
 * initTransients, so it must run before anything else and again after deserialization. A selection
 * listener reads spans through _getApplicableSpans and _allCharsMatchStyle to update the menus,
 * while menu listeners write spans through the apply methods, which first clear old spans of that
 * type with _removeSpansInRange. With a collapsed cursor, a menu change only arms
 * matchNextSimpleInputStyling, and the text watcher then applies the menu state to the next
 * inserted text.
 */
package com.solvelin.texteditor.controllers;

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
import android.text.style.BulletSpan;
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

import androidx.appcompat.view.ActionMode;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.BuilderExtMenu;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.ExtMenuToolbar;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.components.menu.PresetsSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.components.menu.TextMenu;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.texteditor.DEApplicationTab;
import com.solvelin.texteditor.DEEditorActivity;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.file.HtmlReader;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.solvelin.texteditor.styling.StyledText;
import com.solvelin.texteditor.styling.StylingType;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StylingController
		implements Serializable {
	/**
	 * Text the link editor opens with when the selection has no URL; a link value equal to this
	 * prefix alone is treated as no link.
	 */
	public static final String HTTP_PREFIX = "http://";
	private static final long serialVersionUID = -1407761924905124619L;

	/**
	 * Font list menu; its selectedValue is set from the font family at the selection start and is
	 * read again when styling newly typed text.
	 */
	private transient FontFamilyListMenu fontFamilyListMenu;
	/**
	 * Image size submenu; its width and height sliders are filled from the selected image's
	 * current bounds before it is shown.
	 */
	transient SeekbarsSubMenu sizeSeekbarsSubMenu;
	transient SeekbarMenu imageWidthSeekbarMenu, imageHeightSeekbarMenu;
	/**
	 * Keep-ratio toggle read by updateImageSize; its checked state is set from the selected image
	 * when the menu item is created.
	 */
	transient CheckMenu imageRatioCheckMenu;
	transient DEEditorActivity activity;
	private transient HistoryEditText editor;
	/**
	 * Whether the toolbar is meant to be shown; setVisibility keeps it in step with the holder
	 * view, and it is serialized with the controller.
	 */
	public boolean visible = false;
	/**
	 * Last chosen preview mode of the font list, reused by the no-argument updatePreviewText.
	 */
	private FontListHelper.PreviewType fontPreviewType = FontListHelper.PreviewType.FONT_NAME;
	/**
	 * Set when a style menu changes while there is no selection; the text watcher applies the
	 * whole menu state to the next pure insertion and then clears it.
	 */
	private boolean matchNextSimpleInputStyling = false;
	private transient ColorMenu menuForegroundColor, menuBackgroundColor;
	private transient SeekbarMenu menuSize;
	private transient CheckMenu menuBold, menuItalic, menuUnderline, menuStrikethrough, menuSuperscript, menuSubscript, menuBullet;
	/**
	 * Alignment spinner; radio positions 0 to 3 stand for left, center, right and justify, both in
	 * onSelectionChanged and in its item listener.
	 */
	private transient AbstractSpinnerMenu<String> menuAlign;
	private transient ExtMenuToolbar stylingOptions;
	/**
	 * Collects every toolbar menu; the toolbar view is filled from it lazily on the first show in
	 * setVisibility.
	 */
	private transient BuilderExtMenu stylingOptionsBuilder;
	private transient RelativeLayout stylingOptionsHolder;
	transient DEApplicationTab tab;
	// thread waiting to recreate the layout, null when none is running
	transient Thread rlaThread;
	// time of the last layout recreate request
	transient long lastRlaMs;

	/**
	 * Binds the controller to a tab: stores tab, activity and editor, finds the toolbar views in
	 * the tab content, builds the menus and registers the selection and text listeners. The menu
	 * fields used by the listeners exist only after createToolbarMenuBuilder has run inside this
	 * method. It throws an Error if the tab has no editor yet.
	 */
	public void initTransients(DEApplicationTab tab) {
		if(tab.editor == null)
			throw new Error("Invalid tab.editor=null");
		this.tab = tab;
		activity = (DEEditorActivity)tab.getActivity();
		editor = tab.editor;
		stylingOptionsHolder = (RelativeLayout)tab.getContentView().findViewById(R.id.stylingOptionsHolder);
		stylingOptions = (ExtMenuToolbar)tab.getContentView().findViewById(R.id.stylingOptions);
		stylingOptions.setActivity(activity);
		// top font menu toolbar keep own size
		if(activity.useCustomLandscapeToolbarHeight())
			AH.setHeightPx(stylingOptions, activity.getToolbarHeightPx());
		// init builder
		createToolbarMenuBuilder(tab);
		// change cursor pos / selection
		editor.addSelectionChangedListener(new HistoryEditText.SelectionChangedListener() {
			@Override
			public void onSelectionChanged(int selStart, int selEnd) {
				// Reversed ranges are ignored so the style checks below never see a negative
				// length.
				if(selStart > selEnd)
					return;
				// set check menu items according selection formatting
				menuBold.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.BOLD));
				menuItalic.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.ITALIC));
				menuUnderline.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.UNDERLINE));
				menuStrikethrough.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.STRIKETHROUGH));
				menuSuperscript.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.Superscript));
				menuSubscript.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.Subscript));
				menuBullet.setChecked(_allCharsMatchStyle(selStart, selEnd, StylingType.BULLET));
				// getFontSize returns a factor, 1 when sizes are mixed or unset, while the seekbar
				// shows percent, so 1.5 becomes 150.
				menuSize.setValue(getFontSize(selStart, selEnd) * 100);
				// Only the font at the selection start is read, not the font across the whole
				// range.
				String charFontFamily = getCharFontFamily(selStart);
				fontFamilyListMenu.selectedValue = charFontFamily;
				// A mixed foreground comes back as 0 and an unset one as black; both go to the
				// color menu unchanged.
				int foregroundColor = getForegroundColor(selStart, selEnd);
				menuForegroundColor.setColor(activity, foregroundColor);
				int backgroundColor = getBackgroundColor(selStart, selEnd);
				menuBackgroundColor.setColor(activity, backgroundColor);
				// The first alignment that covers the whole range wins; ALIGN_LEFT also matches
				// when no alignment span is present, and any other mix falls back to position 0.
				if(_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_LEFT))
					menuAlign.selectRadioButton(0);
				else if(_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_CENTER))
					menuAlign.selectRadioButton(1);
				else if(_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_RIGHT))
					menuAlign.selectRadioButton(2);
				else if(_allCharsMatchStyle(selStart, selEnd, StylingType.ALIGN_JUSTIFY))
					menuAlign.selectRadioButton(3);
				else
					menuAlign.selectRadioButton(0);
				// any character selected
				if(selStart < selEnd) {
					// Shows the toolbar unless the tab is saved as plain text.
					onTextSelected();
					// compatSelectionActionMode
					if(TEPreferenceActivity.useCompatSelectionActionMode(activity))
						compatSelectionActionMode = activity.startSupportActionMode(new ActionMode.Callback() {
							@Override
							public boolean onCreateActionMode(ActionMode mode, Menu menu) {
								// Each item forwards its framework id to the editor's context menu
								// handler and then closes this mode, see
								// addCompatSelectionMenuItem.
								addCompatSelectionMenuItem(menu, "Select all", android.R.id.selectAll, R.drawable.select_all_24px);
								addCompatSelectionMenuItem(menu, "Cut", android.R.id.cut, R.drawable.content_cut_24px);
								addCompatSelectionMenuItem(menu, "Copy", android.R.id.copy, R.drawable.content_copy_24px);
								addCompatSelectionMenuItem(menu, "Paste", android.R.id.paste, R.drawable.content_paste_24px);
								return true;
							}

							@Override
							public void onDestroyActionMode(ActionMode mode) {
								// Cleared so the collapsed-selection branch below does not finish
								// a mode that already ended.
								compatSelectionActionMode = null;
							}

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
				else {
					// selection collapsed -> hide menu
					if(compatSelectionActionMode != null)
						compatSelectionActionMode.finish();
				}
			}
		});
		// After each edit, applies pending styling to freshly typed text and drops zero-length
		// alignment spans.
		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// ignore changes while the tab is loading
				if(tab.isProcessing) {
					D.w("tab is loading, ignore: s.len=" + s.length() + ", start=" + start + ", before=" + before
							+ ", count=" + count + ", matchNextSimpleInputStyling=" + matchNextSimpleInputStyling);
					return;
				}
				// Runs only for pure insertions, where nothing was replaced, while a style change
				// is pending. Example: Bold is checked at a cursor, then typing one char at 5
				// gives start 5, count 1, end 6; the char is not bold yet, so applyStyle(5, 6,
				// BOLD, true) adds it. Deletions leave the flag armed.
				if(matchNextSimpleInputStyling && before == 0) {
					int end = start + count;
					// UPDATE STYLINGS
					if(_allCharsMatchStyle(start, end, StylingType.BOLD) != menuBold.getChecked())
						applyStyle(start, end, StylingType.BOLD, menuBold.getChecked());
					if(_allCharsMatchStyle(start, end, StylingType.ITALIC) != menuItalic.getChecked())
						applyStyle(start, end, StylingType.ITALIC, menuItalic.getChecked());
					if(_allCharsMatchStyle(start, end, StylingType.UNDERLINE) != menuUnderline.getChecked())
						applyStyle(start, end, StylingType.UNDERLINE, menuUnderline.getChecked());
					if(_allCharsMatchStyle(start, end, StylingType.STRIKETHROUGH) != menuStrikethrough.getChecked())
						applyStyle(start, end, StylingType.STRIKETHROUGH, menuStrikethrough.getChecked());
					if(_allCharsMatchStyle(start, end, StylingType.Superscript) != menuSuperscript.getChecked())
						applyStyle(start, end, StylingType.Superscript, menuSuperscript.getChecked());
					if(_allCharsMatchStyle(start, end, StylingType.Subscript) != menuSubscript.getChecked())
						applyStyle(start, end, StylingType.Subscript, menuSubscript.getChecked());
					if(_allCharsMatchStyle(start, end, StylingType.BULLET) != menuBullet.getChecked())
						applyStyle(start, end, StylingType.BULLET, menuBullet.getChecked());
					// The menu holds percent, so 150 becomes a 1.5 factor before it is compared
					// with the factor already on the typed text.
					float size = (float)(menuSize.getValue() / 100.0);
					if(size != getFontSize(start, end))
						applyFontSize(start, end, size);
					String selectedFontFamily = fontFamilyListMenu.selectedValue;
					// A null font choice leaves the typed text's family alone.
					if(selectedFontFamily != null && !selectedFontFamily.equals(getCharFontFamily(start)))
						applyFontFamily(start, end, selectedFontFamily);
					// Colors are compared against the getters' results; a menu color of 0 makes
					// applyForegroundColor remove the span without adding a new one.
					if(getForegroundColor(start, end) != menuForegroundColor.getColor())
						applyForegroundColor(start, end, menuForegroundColor.getColor());
					if(getBackgroundColor(start, end) != menuBackgroundColor.getColor())
						applyBackgroundColor(start, end, menuBackgroundColor.getColor());
					// don't update styling until next change
					matchNextSimpleInputStyling = false;
				}
				// remove empty ExtStandardAlignmentSpan
				Spannable text = editor.getText();
				if(text != null) {
					int textLen = text.length();
					if(textLen > 0) {
						// Every alignment span whose start equals its end is removed here after
						// each change made outside loading.
						for(ExtStandardAlignmentSpan span : SpannedHelper.getSpans(text, ExtStandardAlignmentSpan.class)) {
							int spanStart = text.getSpanStart(span);
							int spanEnd = text.getSpanEnd(span);
							if(spanStart == spanEnd) {
								try {
									text.removeSpan(span);
								}
								catch(IndexOutOfBoundsException e) {
									// A removal failure for a span sitting at the text end is
									// shown to the user; at any other position the exception is
									// rethrown.
									if(spanStart == textLen) {
										activity.showMessage(e.toString());
									}
									else
										throw e;
								}
							}
						}
					}
				}
				if(tab.isProcessing)
					return;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Action mode started for a non-empty selection when the compat preference is on; it is null
	 * again once the mode is destroyed.
	 */
	transient ActionMode compatSelectionActionMode;

	/**
	 * Adds an always-shown item that forwards the given framework id (select all, cut, copy,
	 * paste) to editor.onTextContextMenuItem and then ends the action mode.
	 */
	private void addCompatSelectionMenuItem(Menu menu, String title, int id, int iconRes) {
		MenuItem item = menu.add(title);
		item.setIcon(iconRes);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				editor.onTextContextMenuItem(id);
				if(compatSelectionActionMode != null)
					compatSelectionActionMode.finish();
				return true;
			}
		});
	}

	/**
	 * Debounces layout recreation: each call moves lastRlaMs forward, and one waiting thread polls
	 * every editor.rlaSleep ms until editor.rlaDelay ms pass with no new call, then runs
	 * _recreateLayout on the UI thread. Example: with a 500 ms delay, calls at 0 and 300 ms lead
	 * to a single run at about 800 ms or later.
	 */
	private void _recreateLayoutAsync() {
		// update last time accessed
		lastRlaMs = System.currentTimeMillis();
		// start waiting thread
		if(rlaThread == null) {
			// Only one waiter exists at a time; later calls just push the deadline back.
			rlaThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// wait until delay exceeded
					while(System.currentTimeMillis() - lastRlaMs < editor.rlaDelay)
						try {
							Thread.sleep(editor.rlaSleep);
						}
						catch(InterruptedException e) {
							throw new RuntimeException(e);
						}
					// we are on different thread, so try recreate layout on ui thread
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_recreateLayout();
							// reset flag to start another thread on next change
							rlaThread = null;
						}
					});
				}
			});
			rlaThread.start();
		}
	}

	/**
	 * Show the styling toolbar when text gets selected
	 */
	private void onTextSelected() {
		// don't show formatting menu if the format is not supported
		if(tab.getSaveFormat() == SaveFormat.TXT) {
			D.w("skip showStylingOptions: tab.getSaveFormat()=TXT");
			return;
		}
		// show styling menu if hidden
		if(!visible)
			setVisibility(true);
	}

	/**
	 * Styling options
	 */
	private void createToolbarMenuBuilder(DEApplicationTab tab) {
		stylingOptionsBuilder = new BuilderExtMenu();
		final DEEditorActivity activity = (DEEditorActivity)tab.getActivity();
		SubMenu styleMenu = new SubMenu("Style", R.drawable.format_bold_24px);
		stylingOptionsBuilder.add(styleMenu);
		styleMenu.add(menuBold = new CheckMenu("Bold", activity.getString(R.string.t_Bold),
				R.drawable.format_bold_24px, false, null, null));
		menuBold.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("bold");
				// item.isChecked() is passed as the wanted state: true adds the style and false
				// removes it.
				_tryFlipStyle(StylingType.BOLD, item.isChecked());
				return true;
			}
		});
		styleMenu.add(menuItalic = new CheckMenu("Italic", activity.getString(R.string.t_Italic),
				R.drawable.format_italic_24px, false, null, null));
		menuItalic.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("italic");
				_tryFlipStyle(StylingType.ITALIC, item.isChecked());
				return true;
			}
		});
		styleMenu.add(menuUnderline = new CheckMenu("Underline", activity.getString(R.string.t_Underline),
				R.drawable.format_underlined_24px, false, null, null));
		menuUnderline.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("underline");
				_tryFlipStyle(StylingType.UNDERLINE, item.isChecked());
				return true;
			}
		});
		styleMenu.add(menuStrikethrough = new CheckMenu("Strike-through", activity.getString(R.string.t_Strikethrough),
				R.drawable.strikethrough_s_24px, false, null, null));
		menuStrikethrough.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("strike-through");
				_tryFlipStyle(StylingType.STRIKETHROUGH, item.isChecked());
				return true;
			}
		});
		// Superscript
		styleMenu.add(menuSuperscript = new CheckMenu("Superscript", "Superscript",
				R.drawable.superscript_24px, false, null, null));
		menuSuperscript.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("superscript");
				_tryFlipStyle(StylingType.Superscript, item.isChecked());
				return true;
			}
		});
		// Subscript
		styleMenu.add(menuSubscript = new CheckMenu("Subscript", "Subscript",
				R.drawable.subscript_24px, false, null, null));
		menuSubscript.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("subscript");
				_tryFlipStyle(StylingType.Subscript, item.isChecked());
				return true;
			}
		});
		// Bullet
		styleMenu.add(menuBullet = new CheckMenu("Bullet / list", "Bullet",
				R.drawable.format_list_bulleted_24px, false, null, null));
		menuBullet.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				sendEvent("bullet");
				_tryFlipStyle(StylingType.BULLET, item.isChecked());
				return true;
			}
		});
		// Size
		menuSize = new SeekbarMenu("Font size", true, activity.getString(R.string.t_FontSize),
				R.drawable.format_size_24px, 0, 100, 50, 400, false, 0, "%", true, true, null);
		// Values are percent, so 100 means normal size, and applyFontSize then leaves the range
		// without a size span.
		menuSize.setOnChangedListener(new SeekEdit.OnChangedListener() {
			@Override
			public void onChanged(double newValue) {
				if(isLoading())
					return;
				// The seekbar value is a percentage; the span takes a factor. With a cursor it is
				// kept for the next typed text.
				if(editor.getSelectionStart() < editor.getSelectionEnd())
					applyFontSizeToSelection(newValue / 100);
				else
					matchNextSimpleInputStyling = true;
			}
		});
		stylingOptionsBuilder.add(menuSize);
		// Font Type
		// Fonts List
		fontFamilyListMenu = new FontFamilyListMenu(activity, "Font",
				TEApplication.getApp().getFontInfoList(), null,
				this::updatePreviewText,
				s -> {
					// The chosen family name s goes to the selection or is kept for the next typed
					// text; the name is also sent as an analytics event.
					if(isLoading())
						return;
					if(editor.getSelectionStart() < editor.getSelectionEnd())
						applyFontFamily(editor.getSelectionStart(), editor.getSelectionEnd(), s);
					else
						matchNextSimpleInputStyling = true;
					sendEvent("font");
					A.sendEvent("Font", s);
				}, TEApplication.getApp().packManager);
		stylingOptionsBuilder.add(fontFamilyListMenu);
		// Foreground color
		int textColor = AH.getCurrentThemeAttrColor(activity, R.attr.colorPrimary);
		menuForegroundColor = new ColorMenu("Text Color", "Text Color",
				R.drawable.format_color_text_nobar_24px
				, textColor, false, false,
				new ColorMenu.OnColorChangedListener() {
					@Override
					public void onChanged(int newValue, boolean isFinished) {
						if(isLoading())
							return;
						if(editor.getSelectionStart() < editor.getSelectionEnd())
							applyForegroundColor(editor.getSelectionStart(), editor.getSelectionEnd(), newValue);
						else
							matchNextSimpleInputStyling = true;
						// Color changes are reported through sendEventOnce, unlike the other menu
						// items.
						sendEventOnce("text color");
					}
				}, null);
		stylingOptionsBuilder.add(menuForegroundColor);
		// Background color
		int highligh = AH.getCurrentThemeAttrColor(activity, R.attr.colorPrimary);
		menuBackgroundColor = new ColorMenu("Highlight Color", "Highlight Color",
				R.drawable.format_color_fill_nobar_24px,
				highligh, false, false,
				new ColorMenu.OnColorChangedListener() {
					@Override
					public void onChanged(int newValue, boolean isFinished) {
						if(isLoading())
							return;
						D.w("newColor=" + newValue);
						if(editor.getSelectionStart() < editor.getSelectionEnd())
							applyBackgroundColor(editor.getSelectionStart(), editor.getSelectionEnd(), newValue);
						else
							matchNextSimpleInputStyling = true;
						sendEventOnce("highlight color");
					}
				}, null);
		stylingOptionsBuilder.add(menuBackgroundColor);
		// ALIGN
		menuAlign = new AbstractSpinnerMenu<String>("Align", "Align",
				R.drawable.format_align_left_24px, "Left");
		menuAlign.add("Left", "Left", "Left",
				R.drawable.format_align_left_24px
		);
		menuAlign.add("Center", "Center", "Center",
				R.drawable.format_align_center_24px
		);
		menuAlign.add("Right", "Right", "Right",
				R.drawable.format_align_right_24px
		);
		menuAlign.add("Justify", "Justify", "Justify",
				R.drawable.format_align_justify_24px
		);
		menuAlign.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position, Object selectedContent) {
				if(isLoading())
					return;
				// Positions follow the order of the add calls above; justify also shows a notice
				// to the user.
				if(position == 0) {
					applyAlignmentToSelection(StylingType.ALIGN_LEFT);
					sendEvent("align left");
				}
				else if(position == 1) {
					applyAlignmentToSelection(StylingType.ALIGN_CENTER);
					sendEvent("align center");
				}
				else if(position == 2) {
					applyAlignmentToSelection(StylingType.ALIGN_RIGHT);
					sendEvent("align right");
				}
				else if(position == 3) {
					applyAlignmentToSelection(StylingType.ALIGN_JUSTIFY);
					sendEvent("align justify");
					((TEEditorActivity)tab.getActivity())
							.showMessage("Justify is applied only when printing");
				}
			}
		});
		stylingOptionsBuilder.add(menuAlign);
		// Link
		SubMenu urlMenu = new SubMenu("Link", R.drawable.link_24px);
		stylingOptionsBuilder.add(urlMenu);
		urlMenu.add(new ButtonMenu("Open", R.drawable.open_in_browser_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(isLoading())
							return false;
						sendEvent("url open");
						// Opens the URL of the first link span in the selection, or reports that
						// no link is set.
						String url = getUrlFromSelection();
						if(url != null)
							AH.launchUrl(tab.getActivity(), url);
						else
							tab.getActivity().showMessage("Link not set");
						return false;
					}
				}));
		urlMenu.add(new TextMenu("link", "Set", "Link", R.drawable.link_24px,
				tab.getActivity(), null, 16,
				new TextMenu.OnOpenListener() {
					@Override
					public String onOpen() {
						// The link editor opens prefilled with the current link, or with
						// HTTP_PREFIX when there is none.
						String url = getUrlFromSelection();
						if(url != null)
							return url;
						return HTTP_PREFIX;
					}
				}, new TextMenu.OnChangedListener() {
			@Override
			public void onChanged(String newValue, boolean completed) {
				if(isLoading())
					return;
				sendEvent("url changed");
				D.w("newValue=" + newValue);
				D.w("completed=" + completed);
				// The bare prefix counts as no link, so applyUrlToSelection only removes links;
				// edits take effect only once completed is true.
				if(HTTP_PREFIX.equals(newValue))
					newValue = "";
				if(completed)
					applyUrlToSelection(newValue);
			}
		}));
		urlMenu.add(new ButtonMenu("Remove", R.drawable.link_off_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(isLoading())
							return false;
						sendEvent("url delete");
						// null clears every URL span in the selection without adding one.
						applyUrlToSelection(null);
						return false;
					}
				}));
		// convert case
		SubMenu convertCaseSubMenu = new SubMenu("Convert to case", R.drawable.uppercase_24px);
		stylingOptionsBuilder.add(convertCaseSubMenu);
		convertCaseSubMenu.add(new ButtonMenu("Upper", R.drawable.uppercase_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(isLoading())
							return false;
						sendEvent("upperCase");
						// Case changes act on the selected plain text; see replaceSelection for
						// the empty and range checks.
						replaceSelection(new ReplaceListener() {
							@Override
							public String replace(String source) {
								return source.toUpperCase();
							}
						});
						return false;
					}
				}));
		convertCaseSubMenu.add(new ButtonMenu("Lower", R.drawable.lowercase_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(isLoading())
							return false;
						sendEvent("lowerCase");
						replaceSelection(new ReplaceListener() {
							@Override
							public String replace(String source) {
								return source.toLowerCase();
							}
						});
						return false;
					}
				}));
		// reverse
		stylingOptionsBuilder.add(new ButtonMenu("Reverse", R.drawable.swap_horiz_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Needs at least two chars; the reversed string goes through the editor's
						// insertOrReplaceSelection.
						String text = editor.getSelectedText();
						if(Str.isEmpty(text))
							activity.showMessage("Select text first");
						else if(text.length() == 1)
							activity.showMessage("Select at least 2 characters");
						else {
							StringBuilder sb = new StringBuilder(text);
							editor.insertOrReplaceSelection(sb.reverse());
						}
						return true;
					}
				}));
		// image
		SubMenu imageMenu = new SubMenu("Image", R.drawable.image_24px);
		stylingOptionsBuilder.add(imageMenu);
		// image, copy to clipboard
		imageMenu.add(new ButtonMenu("Copy to clipboard", R.drawable.content_copy_24px,
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(isLoading())
							return false;
						sendEvent("copyImg");
						// Only the first image in the selection is copied, using a shareable form
						// of its stored URI.
						TEImageSpan teImageSpan = getSelectedImageSpan();
						if(teImageSpan != null) {
							Uri uri = teImageSpan.getImageSpanUri();
							D.w("uri=" + uri);
							if(uri != null)
								CB.setClipboardUri(activity, AH.getShareableUri(activity, uri));
							else
								activity.showMessage("Invalid selected image");
						}
						else
							activity.showMessage("No image selected");
						return true;
					}
				}));
		// image, size menu
		sizeSeekbarsSubMenu = new SeekbarsSubMenu("Size", R.drawable.format_size_24px,
				new SeekbarsSubMenu.OnBeforeShownListener() {
					@Override
					public boolean onBeforeShown() {
						// Fills both sliders from the selected image's current bounds; returning
						// false keeps the submenu closed when no image is selected.
						if(isLoading())
							return false;
						TEImageSpan teImageSpan = getSelectedImageSpan();
						D.w("teImageSpan=" + teImageSpan);
						if(teImageSpan != null) {
							Drawable drawable = teImageSpan.getDrawable();
							// bounds
							Rect bounds = drawable.getBounds();
							imageWidthSeekbarMenu.setValue(bounds.width());
							imageHeightSeekbarMenu.setValue(bounds.height());
							return true;
						}
						else {
							activity.showMessage("No image selected");
							return false;
						}
					}
				});
		// size seekbar menus
		sizeSeekbarsSubMenu.add(imageWidthSeekbarMenu = new SeekbarMenu("Image width", false, "Width",
				R.drawable.format_size_24px, 100, 10, 1000, false, 2, "p",
				new SeekEdit.OnChangedListener() {
					@Override
					public void onChanged(double newValue) {
						if(isLoading())
							return;
						// A width change passes 0 as the height so updateImageSize knows which
						// side moved.
						updateImageSize((int)newValue, 0);
					}
				}));
		sizeSeekbarsSubMenu.add(imageHeightSeekbarMenu = new SeekbarMenu("Image height", false, "Height",
				R.drawable.format_size_24px, 100, 10, 1000, false, 2, "p",
				new SeekEdit.OnChangedListener() {
					@Override
					public void onChanged(double newValue) {
						if(isLoading())
							return;
						updateImageSize(0, (int)newValue);
					}
				}));
		imageMenu.add(sizeSeekbarsSubMenu);
		imageMenu.add(imageRatioCheckMenu = new CheckMenu("Image keep ratio", "Keep ratio",
				R.drawable.settings_24px,
				true,
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(isLoading())
							return false;
						// Re-applies the width slider value through updateImageSize, which reads
						// the toggle to decide whether the height follows.
						updateImageSize((int)imageWidthSeekbarMenu.getValue(), 0);
						return false;
					}
				},
				new ButtonMenu.OnMenuItemCreatedListener() {
					@Override
					public void onMenuItemCreated(MenuItem menuItem, View view) {
						TEImageSpan teImageSpan = getSelectedImageSpan();
						if(teImageSpan != null) {
							// Compares the intrinsic size of the actual drawable with its bounds
							// to set the initial check state.
							Drawable originalDrawable = teImageSpan.getActualDrawable();
							int originalWidth = originalDrawable.getIntrinsicWidth();
							int originalHeight = originalDrawable.getIntrinsicHeight();
							Rect bounds = originalDrawable.getBounds();
							int currentWidth = bounds.width();
							int currentHeight = bounds.height();
							// compare ratios without integer division
							boolean ratioKept = (long)originalWidth * currentHeight == (long)currentWidth * originalHeight;
							D.w("ratioKept=" + ratioKept);
							// Example: intrinsic 400x200 and bounds 300x150 give 400*150 = 300*200
							// = 60000, so the box is checked.
							imageRatioCheckMenu.setChecked(ratioKept);
						}
					}
				}));
		// presets
		stylingOptionsBuilder.add(new PresetsSubMenu(tab.getActivity().getMenuPresetsDB(),
				"stylingOptions", stylingOptionsBuilder, getNewResetButtonMenu()));
		// hide
		stylingOptionsBuilder.add(new ButtonMenu("Hide toolbar", R.drawable.close_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						sendEvent("Hide font toolbar");
						setVisibility(false);
						activity.updateMenuState();
						return true;
					}
				}));
		// set preview color and style to text
		updatePreviewText();
	}

	/**
	 * Button that replaces the selection with characters of the given symbols set
	 *
	 * @param finalLabel character(s) to be used
	 */
	private ButtonMenu getNewSymbolsSetMenuButton(final String finalLabel, final String symbolsSetName) {
		return getNewSymbolsSetMenuButton(finalLabel, symbolsSetName, true);
	}

	/**
	 * Button that replaces the selection with characters of the given symbols set
	 *
	 * @param finalLabel      character(s) to be used
	 * @param setDefaultStyle show the label in the symbols set style
	 */
	private ButtonMenu getNewSymbolsSetMenuButton(String finalLabel, final String symbolsSetName, boolean setDefaultStyle) {
		// With setDefaultStyle the button label itself is rendered in the symbol set.
		if(setDefaultStyle)
			finalLabel = StyledText.getStyledCharacters(finalLabel, symbolsSetName);
		final String finalLabel2 = finalLabel;
		return new ButtonMenu(finalLabel, 0, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(isLoading())
					return false;
				sendEvent("pressed symbols " + finalLabel2);
				// The replacement runs in the callback passed to
				// showInterstitialAdIfNecessaryAndReward, so the selection is read when that
				// callback runs, not at the click.
				BaseApplication.showInterstitialAdIfNecessaryAndReward(activity, "font", new Runnable() {
					@Override
					public void run() {
						replaceSelection(s -> StyledText.getStyledCharacters(s, symbolsSetName));
					}
				});
				return false;
			}
		});
	}

	/**
	 * Update preview text using prev type
	 */
	private void updatePreviewText() {
		updatePreviewText(fontPreviewType, false);
	}

	/**
	 * Update preview text
	 *
	 * @param newFontPreviewType
	 */
	private void updatePreviewText(FontListHelper.PreviewType newFontPreviewType, boolean skipIfLoading) {
		// skipIfLoading lets callers avoid updates while the activity is processing; the
		// no-argument overload passes false and never skips.
		if(skipIfLoading && isLoading())
			return;
		fontPreviewType = newFontPreviewType;
		// The preview text is read lazily from the current selection.
		FontListHelper.updatePreviewText(fontFamilyListMenu, newFontPreviewType,
				() -> editor.getSelectedText()
		);
	}

	private void sendEvent(String action) {
		A.sendEvent("Styling", action);
	}

	private void sendEventOnce(String action) {
		A.sendEventOnce("Styling", action);
	}

	private boolean isLoading() {
		// Checks the activity's processing flag, not the tab.isProcessing flag used by the text
		// watcher.
		return tab.getActivity().isProcessing();
	}

	public void pasteFromClipboardAsync() {
		// Runs pasteFromClipboard on a new background thread; the span insertion itself is posted
		// to the UI thread by insertImageAndOpenMenu.
		new Thread(new Runnable() {
			@Override
			public void run() {
				pasteFromClipboard();
			}
		}).start();
	}

	/**
	 * Inserts the clipboard URI as an image at the selection; a null URI shows a message instead.
	 */
	public void pasteFromClipboard() {
		// image
		Uri uri = CB.getClipboardUri(activity);
		D.w("uri=" + uri);
		// insert image from clipboard
		if(uri != null)
			insertImageAndOpenMenu(activity, tab, editor, uri);
		else {
			activity.showMessage("No image in clipboard");
		}
	}

	/**
	 * Resizes every selected image span. With the ratio box checked, a positive newWidth drives
	 * the change, otherwise the height does, and the other side is derived from the intrinsic size
	 * and pushed back to its slider. Example: intrinsic 400x200 and newWidth 300 give height
	 * 200*300/400 = 150, with integer division truncating. Without the ratio, the side passed as 0
	 * keeps its current bound.
	 */
	private void updateImageSize(int newWidth, int newHeight) {
		for(TEImageSpan span : getSelectedImageSpans()) {
			Drawable originalDrawable = span.getActualDrawable();
			int width, height;
			if(imageRatioCheckMenu.isChecked()) {
				int originalWidth = originalDrawable.getIntrinsicWidth();
				int originalHeight = originalDrawable.getIntrinsicHeight();
				// width changed
				if(newWidth > 0) {
					height = originalHeight * newWidth / originalWidth;
					imageHeightSeekbarMenu.setValue(height);
					width = newWidth;
				}
				// height changed
				else {
					width = originalWidth * newHeight / originalHeight;
					imageWidthSeekbarMenu.setValue(width);
					height = newHeight;
				}
			}
			else {
				width = newWidth;
				height = newHeight;
			}
			Rect bounds = originalDrawable.getBounds();
			// Zero or negative sides fall back to the current bounds of the actual drawable.
			if(width <= 0)
				width = bounds.width();
			if(height <= 0)
				height = bounds.height();
			// update drawable resized used when painting
			span.getDrawable().setBounds(0, 0, width, height);
			// Marks the tab unsaved and refreshes the editor once per resized image.
			tab.setIsSaved(false);
			editor.refresh(activity);
		}
	}

	/**
	 * Copies the image at sourceUri into the tab's image cache with a png extension and builds an
	 * image span limited to DIM.px(300) on each side. On the UI thread it replaces the selection
	 * with the span's placeholder text and selects it, so the image menus find it through
	 * getSelectedImageSpans. The toolbar is shown first if hidden, then the size submenu opens.
	 * Any failure is logged and reported; a SecurityException asks the user to copy the image
	 * again.
	 */
	public static void insertImageAndOpenMenu(final TEEditorActivity activity, DEApplicationTab tab, final HistoryEditText editor, Uri sourceUri) {
		try {
			KB.hideKeyboard(activity);
			String extension = ".png";
			// copy image from source uri to cache uri
			final Uri appUri = IS.getAppCacheUriCopy(activity, sourceUri,
					TEApplicationTab.getDocumentImagesDir(activity, tab.tabId), "image", extension);
			D.w("appUri=" + appUri);
			final Editable editable = editor.getText();
			final int maxSize = DIM.px(300);
			// prepare txt to be inserted
			final TEImageSpan teImageSpan = TEImageSpan.getNewTEImageSpan(activity, appUri,
					null,
					maxSize, maxSize);
			// check valid drawable / image
			Drawable drawable = teImageSpan.getDrawable();
			D.w("drawable=" + drawable);
			// Without a drawable nothing is inserted.
			if(drawable == null) {
				activity.showMessage("No valid image");
				return;
			}
			D.w("teImageSpan=" + SD.getSpanDebug(teImageSpan));
			// update UI (put span)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The span covers exactly the placeholder text, starting where the selection
					// started.
					int start = editor.getSelectionStart();
					int end = start + TEImageSpan.SPANNED_OBJ_CHAR.length();
					editable.replace(start, editor.getSelectionEnd(), TEImageSpan.SPANNED_OBJ_CHAR);
					HistoryEditText.setSpanUnsafe(editable, teImageSpan, start, end, TEImageSpan.SPAN_FLAGS);
					// select inserted image
					editor.setSelection(start, end);
					tab.setIsSaved(false);
					// show size menu (for the first time)
					if(!tab.stylingController.visible) {
						// On the first show the toolbar menu is built asynchronously, so the size
						// submenu opens from the onFinished callback.
						tab.stylingController.setVisibility(true, new Runnable() {
							@Override
							public void run() {
								D.w("on menu shown");
								tab.stylingController.sizeSeekbarsSubMenu.show();
							}
						});
					}
					// show immediate
					else
						tab.stylingController.sizeSeekbarsSubMenu.show();
				}
			});
		}
		catch(Throwable e) {
			D.w("e=" + e);
			e.printStackTrace();
			A.sendNonFatalException(e);
			if(e instanceof SecurityException)
				activity.showMessage("Permission expired. Copy image again.");
			else
				activity.showMessage("No valid image: " + e);
		}
	}

	TEImageSpan[] getSelectedImageSpans() {
		// Image spans in the current selection, as returned by the editor.
		TEImageSpan[] spans = editor.getSelectionSpans(TEImageSpan.class);
		return spans;
	}

	TEImageSpan getSelectedImageSpan() {
		// First selected image span, or null when there is none.
		TEImageSpan[] spans = getSelectedImageSpans();
		if(spans.length > 0)
			return spans[0];
		return null;
	}

	/**
	 * Button that removes the formatting of the selection
	 */
	private ButtonMenu getNewResetButtonMenu() {
		// The Default button clears all formatting in the selection except alignment and images.
		return new ButtonMenu("Default", R.drawable.format_clear_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						resetSelectionFormatting();
						return false;
					}
				}, null);
	}

	/**
	 * Applies the wanted state to a selection, or with a cursor arms matchNextSimpleInputStyling
	 * so the text watcher applies it to the next input.
	 */
	private void _tryFlipStyle(StylingType stylingType, boolean value) {
		if(isLoading())
			return;
		if(editor.getSelectionStart() < editor.getSelectionEnd())
			flipStyleOnSelection(stylingType, value);
		else
			matchNextSimpleInputStyling = true;
	}

	public boolean getVisibility() {
		return visible;
	}

	public void setVisibility(boolean visible) {
		setVisibility(visible, null);
	}

	/**
	 * Show or hide the styling toolbar
	 *
	 * @param newValue
	 */
	public void setVisibility(boolean newValue, Runnable onFinished) {
		// visible is updated before the views, so it is already set when onFinished runs.
		visible = newValue;
		RelativeLayout stylingOptionsHolder = this.stylingOptionsHolder;
		if(newValue) {
			stylingOptionsHolder.setVisibility(View.VISIBLE);
			// The toolbar is filled only on a show whose menu has no visible items; later shows
			// reuse it and run onFinished at once.
			if(!stylingOptions.getMenu().hasVisibleItems())
				stylingOptions.showMenuAsync(new ExtMenuToolbar.MenuBuilderGetter() {
					@Override
					public BuilderExtMenu getMenuBuilder() {
						return stylingOptionsBuilder;
					}
				}, this.stylingOptionsHolder, true, true, true, null, onFinished);
			else if(onFinished != null)
				onFinished.run();
		}
		else {
			stylingOptionsHolder.setVisibility(View.GONE);
			if(onFinished != null)
				onFinished.run();
		}
	}

	/**
	 * If there is selection, flip specified styling on selection
	 *
	 * @param stylingType
	 * @param value
	 */
	private void flipStyleOnSelection(StylingType stylingType, boolean value) {
		int selStart = editor.getSelectionStart(), selEnd = editor.getSelectionEnd();
		// don't apply styling if there is nothing to apply on
		if(selStart >= selEnd)
			return;
		applyStyle(selStart, selEnd, stylingType, value);
	}

	/**
	 * Add or remove StylingType specified according parameter
	 *
	 * @param start
	 * @param end
	 * @param stylingType
	 * @param value       true - add / false remove
	 */
	private void applyStyle(int start, int end, StylingType stylingType, boolean value) {
		// With value true a new span is added over the range with exclusive-inclusive flags, so
		// text typed at its end takes the style; with false the type is cleared from the range,
		// trimming spans that stick out.
		Editable sp = editor.getText();
		// set span
		if(value)
			HistoryEditText.setSpanSafe(sp, stylingType.newInstance()
					, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			// remove stylingType
		else
			_removeSpansInRange(sp, stylingType, start, end);
	}

	/**
	 * Apply font size to the whole selection
	 */
	private void applyFontSizeToSelection(double newValue) {
		// newValue is already a factor here, since the seekbar listener divided by 100.
		int selStart = editor.getSelectionStart(), selEnd = editor.getSelectionEnd();
		applyFontSize(selStart, selEnd, (float)newValue);
	}

	/**
	 * Replaces any size span in the range; a factor of 1 leaves the range with no size span.
	 * Layout recreation is debounced when the tab asks for delayed recreation.
	 */
	private void applyFontSize(int start, int end, float newValue) {
		// don't apply styling if there is nothing to apply on
		if(start >= end)
			return;
		Editable sp = editor.getText();
		// remove previous RelativeSizeSpan in range
		_removeSpansInRange(sp, StylingType.RELATIVE_SIZE, start, end);
		// set span unless default size
		if(newValue != 1)
			HistoryEditText.setSpanUnsafe(sp,
					new RelativeSizeSpan(newValue),
					start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Update document
		if(tab.useDelayedTextChangeLayoutRecreate)
			_recreateLayoutAsync();
		else
			_recreateLayout();
	}

	/**
	 * Return font size for whole selection (if any size specified)
	 *
	 * @param selStart
	 * @param selEnd
	 */
	private float getFontSize(int selStart, int selEnd) {
		// Returns the shared factor of all size spans found, or 1 when they differ or none exist.
		// Example: spans of 1.5 and 1.5 give 1.5; spans of 1.5 and 2 give 1.
		List<RelativeSizeSpan> spans = (List<RelativeSizeSpan>)(Object)_getApplicableSpans(selStart, selEnd, StylingType.RELATIVE_SIZE);
		Float prevValue = null;
		for(RelativeSizeSpan span : spans) {
			float newValue = span.getSizeChange();
			if(prevValue != null && newValue != prevValue)
				return 1;
			prevValue = newValue;
		}
		if(prevValue != null)
			return prevValue;
		return 1;
	}

	/**
	 * Maps the selected plain text to its replacement for replaceSelection.
	 */
	public static interface ReplaceListener {
		public String replace(String source);
	}

	/**
	 * Inserts the label at the selection and links exactly the inserted range; the bare
	 * HTTP_PREFIX means no link. Example: label 'Home' at selection start 10 gets a URL span on 10
	 * to 14.
	 */
	public void applyLinkToSelection(String text, String newValue) {
		D.w("label=" + text);
		D.w("url=" + newValue);
		if(HTTP_PREFIX.equals(newValue))
			newValue = null;
		int selStart = editor.getSelectionStart();
		editor.insertOrReplaceSelection(text);
		applyUrl(selStart, selStart + text.length(), newValue);
	}

	public void applyUrlToSelection(String newValue) {
		applyUrl(editor.getSelectionStart(), editor.getSelectionEnd(), newValue);
	}

	public String getUrlFromSelection() {
		return getUrl(editor.getSelectionStart(), editor.getSelectionEnd());
	}

	/**
	 * Empty ranges are ignored; for a non-empty range old URL spans are cleared, and a new one is
	 * added only for a non-null, non-empty value.
	 */
	private void applyUrl(int start, int end, String newValue) {
		if(start < end) {
			Editable sp = editor.getText();
			// remove previous URL spans in range
			_removeSpansInRange(sp, StylingType.URL, start, end);
			// set span if newValue valid
			if(newValue != null && !newValue.isEmpty())
				HistoryEditText.setSpanUnsafe(sp,
						new URLSpan(newValue),
						start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}

	/**
	 * Returns the URL of the first applicable URL span, or null if none applies.
	 */
	public String getUrl(int start, int end) {
		List spans = _getApplicableSpans(start, end, StylingType.URL);
		for(Object o : spans) {
			URLSpan urlSpanExt = (URLSpan)o;
			return urlSpanExt.getURL();
		}
		return null;
	}

	/**
	 * Replaces typeface spans in the range with a TETypefaceSpan for the family; a null family
	 * only clears them.
	 */
	private void applyFontFamily(int start, int end, String newValue) {
		// don't apply styling if there is nothing to apply on
		if(start >= end)
			return;
		Editable sp = editor.getText();
		// remove previous TypefaceSpan in range
		_removeSpansInRange(sp, StylingType.TYPEFACE, start, end);
		// set span
		if(newValue != null)
			HistoryEditText.setSpanUnsafe(sp,
					new TETypefaceSpan(newValue),
					start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		_recreateLayout();
	}

	/**
	 * Return the font family at the given char position, preferring a span that continues from before it
	 */
	private String getCharFontFamily(int charPos) {
		String fontFamily = null;
		Spannable sb = editor.getText();
		// Spans at charPos may start exactly there; one that starts earlier is returned at once,
		// otherwise the last family seen, which starts at charPos, or null.
		for(TypefaceSpan span : sb.getSpans(charPos, charPos, TypefaceSpan.class)) {
			fontFamily = span.getFamily();
			// span starts before the position
			if(sb.getSpanStart(span) != charPos)
				return fontFamily;
		}
		if(fontFamily != null)
			return fontFamily;
		// no font family set
		return null;
	}

	/**
	 * The end is clamped to the text length; the range is recolored only if it is still non-empty,
	 * and color 0 only removes spans.
	 */
	private void applyForegroundColor(int start, int end, int newValue) {
		if(editor != null) {
			Spannable sp = editor.getText();
			if(sp != null) {
				// adjust selection range
				int strLen = sp.length();
				if(end > strLen)
					end = strLen;
				// color text in selection
				if(start < end) {
					// remove previous ForegroundColorSpan in range
					_removeSpansInRange(sp, StylingType.FOREGROUND_COLOR, start, end);
					// set span
					if(newValue != 0)
						HistoryEditText.setSpanUnsafe(sp,
								new ForegroundColorSpan(newValue),
								start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
	}

	/**
	 * Return the foreground color of the selection, 0 if it is mixed, black if none is set
	 *
	 * @param selStart
	 * @param selEnd
	 */
	private int getForegroundColor(int selStart, int selEnd) {
		Integer prevValue = null;
		List<ForegroundColorSpan> spans = (List<ForegroundColorSpan>)(Object)_getApplicableSpans(selStart, selEnd, StylingType.FOREGROUND_COLOR);
		for(ForegroundColorSpan span : spans) {
			int newValue = span.getForegroundColor();
			// Example: two spans both red give red; red and blue give 0.
			if(prevValue != null && newValue != prevValue)
				return 0;
			prevValue = newValue;
		}
		if(prevValue != null)
			return prevValue;
		return Color.BLACK;
	}

	/**
	 * Same clamping and removal rules as applyForegroundColor, applied to highlight spans.
	 */
	private void applyBackgroundColor(int start, int end, int newValue) {
		if(editor != null) {
			Spannable sp = editor.getText();
			if(sp != null) {
				// adjust selection range
				int strLen = sp.length();
				if(end > strLen)
					end = strLen;
				// color text in selection
				if(start < end) {
					// remove previous BackgroundColorSpan in range
					_removeSpansInRange(sp, StylingType.BACKGROUND_COLOR, start, end);
					// set span
					if(newValue != 0)
						HistoryEditText.setSpanUnsafe(sp, new BackgroundColorSpan(newValue),
								start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
	}

	/**
	 * Return the background color of the selection, 0 if it is mixed or none is set
	 *
	 * @param selStart
	 * @param selEnd
	 */
	private int getBackgroundColor(int selStart, int selEnd) {
		Integer prevValue = null;
		List<BackgroundColorSpan> spans = (List<BackgroundColorSpan>)(Object)_getApplicableSpans(selStart, selEnd, StylingType.BACKGROUND_COLOR);
		for(BackgroundColorSpan span : spans) {
			int newValue = span.getBackgroundColor();
			if(prevValue != null && newValue != prevValue)
				return 0;
			prevValue = newValue;
		}
		if(prevValue != null)
			return prevValue;
		return 0;
	}

	/**
	 * Apply selection align spaning
	 *
	 * @param stylingType
	 */
	private void applyAlignmentToSelection(StylingType stylingType) {
		// Without text wrap only left alignment is allowed, so any other choice is replaced and
		// the user is told.
		if(!tab.getTextWrapped()) {
			stylingType = StylingType.ALIGN_LEFT;
			AH.showMessage(editor, "Only left align supported if text wrap is disabled");
		}
		int selStart = editor.getSelectionStart();
		int selEnd = editor.getSelectionEnd();
		// ignore invalid selection
		if(selStart > selEnd)
			return;
		Spannable sp = editor.getText();
		// A cursor is widened by one char so the paragraph holding it gets aligned.
		if(selStart == selEnd) {
			selEnd++;
		}
		// find best span start
		while(selStart > 0 && sp.charAt(selStart - 1) != '\n')
			selStart--;
		// find best span end
		while(selEnd < sp.length()) {
			// Grows the end until the char before it is a line break or the text ends, so the
			// range ends just after a newline.
			char prevChar = selEnd - 1 >= 0 ? sp.charAt(selEnd - 1) : 0;
			if(prevChar == '\n')
				break;
			else
				selEnd++;
		}
		// Example: in 'ab\ncd\nef' with the cursor at 4, the range grows to 3 to 6, covering 'cd'
		// and its newline, and one paragraph span is set there.
		if(selEnd > selStart) {
			// remove existing ExtStandardAlignmentSpan
			_removeSpansInRange(sp, StylingType.GENERIC_ALIGN, selStart, selEnd);
			// append span to each line (Android based on lines)
			int lineStart = selStart, lineEnd;
			// One paragraph span per line: each newline inside the range, or the text end, closes
			// a line that includes its newline, and the next line starts after it.
			for(int i = selStart; i <= selEnd; i++)
				if(i == sp.length()	// selection overlapped with the string end
						|| (i < selEnd && sp.charAt(i) == '\n')) {
					lineEnd = i == sp.length() ? i : i + 1;
					HistoryEditText.setSpanUnsafe(sp, stylingType.newInstance(),
							lineStart, lineEnd, Spanned.SPAN_PARAGRAPH);
					lineStart = i + 1;
				}
			_recreateLayout();
		}
	}

	/**
	 * Replaces the selected plain text with the listener's result. Reversed ranges are ignored,
	 * the end is clamped to the text length, and an empty selection only shows a message.
	 */
	private void replaceSelection(ReplaceListener replaceListener) {
		if(editor == null)
			return;
		Editable editable = editor.getText();
		if(editable == null)
			return;
		int selStart = editor.getSelectionStart(), selEnd = editor.getSelectionEnd();
		// ignore invalid selection
		if(selStart > selEnd)
			return;
		int docLen = editable.length();
		if(selEnd > docLen)
			selEnd = docLen;
		if(selStart == selEnd) {
			AH.showMessage(editor, "Nothing selected");
			return;
		}
		CharSequence selectedString = editable.toString().substring(selStart, selEnd);
		String replacedSelectedString = replaceListener.replace((String)selectedString);
		editable.replace(selStart, selEnd, replacedSelectedString);
	}

	public void insertOrReplaceSelection(CharSequence text) {
		if(editor == null)
			return;
		editor.insertOrReplaceSelection(text);
	}

	private void resetSelectionFormatting() {
		resetSelectionFormatting(editor.getSelectionStart(), editor.getSelectionEnd());
	}

	/**
	 * A null type removes every recognized style in the range except alignment and images.
	 */
	private void resetSelectionFormatting(int selStart, int selEnd) {
		// remove all spans in range
		_removeSpansInRange(editor.getText(), null, selStart, selEnd);
	}

	/**
	 * Clears spans of one type, or of all recognized types when stylingType is null, from selStart
	 * to selEnd, trimming spans that stick out. Example with selection 3 to 6: a span 0 to 10
	 * shrinks to 0 to 3 and, for specific types, a copy is added on 6 to 10; 0 to 5 becomes 0 to
	 * 3; 4 to 10 moves to 6 to 10; 4 to 5 is removed. On any error the user may rebuild the
	 * document from its HTML source.
	 */
	private void _removeSpansInRange(Spannable sp, StylingType stylingType, int selStart, int selEnd) {
		try {
			for(Object span : sp.getSpans(selStart, selEnd, Object.class)) {
				// DO NOT change alignment if operation not explicitly specified, that can change alignment on entire document
				if(stylingType == null && span instanceof AlignmentSpan) {
					D.w("skipped span=" + span);
					continue;
				}
				if(span instanceof TEImageSpan)	// do not remove when user apply styling on image
					continue;
				// With a fixed type, styling.matches below filters the spans; with null each
				// span's own type is looked up.
				StylingType styling = stylingType == null ? StylingType.get(span) : stylingType;
				// unsupported span
				if(styling == null) {
					D.e("Unsupported span=" + span + ", type=" + styling);
					continue;
				}
				// Spans of same type
				if(styling.matches(span)) {
					int spanStart = sp.getSpanStart(span);
					int spanEnd = sp.getSpanEnd(span);
					// EDGE:
					// selection (selStart, selEnd) is inside span range (spanStart, spanEnd) -> split span in two ranges
					int spanFlags = sp.getSpanFlags(span);
					// span starts before selection
					if(spanStart < selStart)
						// selection inside span
						if(selEnd < spanEnd) {
							// keep current span start (but shrink end)
							HistoryEditText.setSpanUnsafe(sp, span, spanStart, selStart, spanFlags);
							// set new span from end to spanEnd
							if(StylingType.isSpecific(styling))
								HistoryEditText.setSpanUnsafe(sp, styling.newInstance(span),
										selEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						// span end inside selection
						else
							HistoryEditText.setSpanUnsafe(sp, span, spanStart, selStart, spanFlags);
						// span start inside selection
					else
						// span end outside selection
						if(spanEnd > selEnd)
							HistoryEditText.setSpanUnsafe(sp, span, selEnd, spanEnd, spanFlags);
							// span inside selection
						else {
							HistoryEditText.removeSpan(sp, span);
						}
				}
			}
		}
		catch(final Throwable t) {
			D.e(t);
			A.sendNonFatalException(t);
			// Cleanup reparses the editor's HTML into a fresh Spanned, sets it, normalizes the
			// spans and restores the old range if there was a selection.
			DialogConfirm.show(editor.getContext(), "Error", t.toString(),
					"Try to cleanup", "Ignore",
					new LIS.OnFinishedListener() {
						@Override
						public void onFinished(boolean isPositive) {
							if(isPositive) {
								final boolean hadSelection = editor.hasSelection();
								final CharSequence html = editor.getHtmlSource();
								// convert to Spanned (keep document format)
								final Spanned doc = HtmlReader.getSpanned(editor.getEditorActivity(), html.toString());
								// set (+ normalize)
								editor.setText(doc);
								editor.normalizeSpans();
								// update selection if any selected
								if(hadSelection)
									editor.setSelection(selStart, selEnd);
							}
						}
					});
		}
	}

	/**
	 * Return true if every char within range has the given styling
	 *
	 * @param selStart
	 * @param selEnd
	 * @param stylingType
	 */
	private boolean _allCharsMatchStyle(int selStart, int selEnd, StylingType stylingType) {
		// Checks full coverage: one span covering the range returns true at once; otherwise each
		// span's overlap is marked char by char and every char must be marked. Example: range 2 to
		// 6 with spans 0 to 3 and 4 to 8 marks chars 2, 4 and 5, but 3 stays unmarked, so the
		// result is false.
		int selLen = selEnd - selStart;
		// invalid range
		if(selLen < 0)
			return false;
		// no align span means left alignment
		if(stylingType == StylingType.ALIGN_LEFT
				&& _getApplicableSpans(selStart, selEnd, StylingType.GENERIC_ALIGN).size() == 0)
			return true;
		Spannable sp = editor.getText();
		// chars of the range covered by matching spans
		boolean[] matched = null;
		// return true if found span that encapsulates selection range
		List<Object> spans = _getApplicableSpans(selStart, selEnd, stylingType);
		for(Object span : spans) {
			int spanStart = sp.getSpanStart(span);
			int spanEnd = sp.getSpanEnd(span);
			// span covers the whole selection range
			if(spanStart <= selStart && spanEnd >= selEnd)
				return true;
				// selection is split into two or more spans
			else
				for(int i = Math.max(selStart, spanStart); i < Math.min(selEnd, spanEnd); i++) {
					// The array is made only when some span partly overlaps; a cursor has no chars
					// to mark, so for it only a covering span gives true.
					if(matched == null)
						matched = new boolean[selLen];
					matched[i - selStart] = true;
				}
		}
		if(matched == null)
			return false;
		for(boolean bool : matched)
			if(!bool)
				return false;
		return true;
	}

	/**
	 * Return spans within range that are recognized as the specified style
	 *
	 * @param selStart
	 * @param selEnd
	 * @param stylingType
	 */
	private List<Object> _getApplicableSpans(int selStart, int selEnd, StylingType stylingType) {
		// Collects spans of the type's class that match it and are not IME composing spans. For a
		// cursor the search widens by one char on each side, and the filter below keeps only spans
		// that contain the cursor or touch it with flags that make typed text join them.
		List<Object> ret = new ArrayList<>();
		int selLen = selEnd - selStart;
		// invalid range
		if(selLen < 0)
			return ret;
		Spannable sp = editor.getText();
		// if selection not selected, add 1
		int selectAdd = selLen == 0 ? 1 : 0;
		for(Object span : sp.getSpans(selStart - selectAdd, selEnd + selectAdd,	// selection not selected
				stylingType.getSpanType())) {
			int spanStart = sp.getSpanStart(span);
			int spanEnd = sp.getSpanEnd(span);
			// A flag value of 0 counts as inclusive-exclusive, see _getSpanFlags.
			int spanFlag = _getSpanFlags(sp, span);
			// skip composing spans
			if((spanFlag & Spanned.SPAN_COMPOSING) != 0)
				continue;
			// skip different specific spans
			if(!stylingType.matches(span))
				continue;
			// for a cursor, keep only spans that would extend to text typed there
			if(selLen == 0
					// cursor not strictly inside the span
					&& !(spanStart < selStart && spanEnd > selEnd)
					// span does not start at cursor with inclusive start
					&& !(spanStart == selStart && (spanFlag & 0x10) != 0)
					// span does not end at cursor with inclusive end
					&& !(spanEnd == selStart && (spanFlag & 2) != 0 && (spanFlag & 3) != 3))
				continue;
			ret.add(span);
		}
		return ret;
	}

	private static int _getSpanFlags(Spannable sp, Object span) {
		// Reads span flags, treating 0 as SPAN_INCLUSIVE_EXCLUSIVE so the callers' bit tests have
		// a value to work on.
		int flags = sp.getSpanFlags(span);
		if(flags == 0)
			flags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
		return flags;
	}

	public void _recreateLayout() {
	}

	/**
	 * ***************************
	 * _DEBUG_SPANS
	 *********************************
	 */
	private static void _DEBUG_SPANS(Spannable sb) {
		_DEBUG_SPANS(sb, null);
	}

	private static Spannable _text;

	/**
	 * Logs the text with each span written as an opening and a closing tag around its range, so
	 * span extents and flags can be read. Called with null it reuses the last text it was given,
	 * kept in the static _text. The bracket style of each tag depends on the span's flag bits.
	 */
	private static void _DEBUG_SPANS(Spannable sb, String textName) {
		// populate last text for empty param
		if(sb == null)
			sb = _text;
		else
			_text = sb;
		if(sb == null)
			return;
		Object[] spans = SpannedHelper.getSpans(sb);
		StringBuilder sbHtml = new StringBuilder();
		int specCharCode;
		// Runs up to the length inclusive so tags closing at the text end are still written.
		for(int i = 0; i <= sb.length(); i++) {
			for(Object span : spans) {
				int spanStart = sb.getSpanStart(span);
				int spanEnd = sb.getSpanEnd(span);
				int spanFlags = _getSpanFlags(sb, span);
				String spanTxt;
				if(span instanceof StyleSpan) {
					StyleSpan styleSpan = (StyleSpan)span;
					if(styleSpan.getStyle() == Typeface.BOLD)
						spanTxt = "B";
					else if(styleSpan.getStyle() == Typeface.ITALIC)
						spanTxt = "I";
					else if(styleSpan.getStyle() == Typeface.BOLD_ITALIC)
						spanTxt = "BI";
					else
						spanTxt = "??";
				}
				else if(span instanceof UnderlineSpan)
					spanTxt = "U";
				else if(span instanceof StrikethroughSpan)
					spanTxt = "S";
				else if(span instanceof BulletSpan)
					spanTxt = "L";
				else if(span instanceof RelativeSizeSpan)
					spanTxt = "SIZEREL size=" + ((RelativeSizeSpan)span).getSizeChange();
				else if(span instanceof ExtStandardAlignmentSpan)
					spanTxt = "ALIGN align=" + ((ExtStandardAlignmentSpan)span).getExtAlignment();
				else if(span instanceof TypefaceSpan)
					spanTxt = "FONT family=" + ((TypefaceSpan)span).getFamily();
				else if(span instanceof ForegroundColorSpan)
					spanTxt = "FOREGROUND_COLOR color=" + Integer.toHexString(((ForegroundColorSpan)span).getForegroundColor());
				else if(span instanceof BackgroundColorSpan)
					spanTxt = "BACKGROUND_COLOR color=" + Integer.toHexString(((BackgroundColorSpan)span).getBackgroundColor());
				else {
					String className = span.getClass().getSimpleName();
					// Framework bookkeeping spans named here are skipped; any other unknown span
					// prints its class name after '@'.
					if("ChangeWatcher".equals(className)
							|| "TextKeyListener".equals(className)
							|| "SpanController".equals(className)
							|| "EditSpanWatcher".equals(className)
							|| "DragState".equals(className)
							|| "START".equals(className)
							|| "END".equals(className))
						continue;
					spanTxt = "@" + span.getClass().getSimpleName();
				}
				// A span may open and close at the same index; its opening tag is written first.
				if(i == spanStart) {
					// opening tag
					if(_hasFlag(spanFlags, 48)) {
						specCharCode = 62;
						sbHtml.append((char)60);
					}
					else if(_hasFlag(spanFlags, 16)) {
						specCharCode = 125;
						sbHtml.append((char)123);
					}
					else {
						specCharCode = 93;
						sbHtml.append((char)91);
					}
					sbHtml.append(spanTxt);
					sbHtml.append((char)specCharCode);
				}
				if(i == spanEnd) {
					// closing tag
					if(_hasFlag(spanFlags, 3)) {
						specCharCode = 62;
						sbHtml.append((char)60);
					}
					else if(_hasFlag(spanFlags, 2)) {
						specCharCode = 125;
						sbHtml.append((char)123);
					}
					else {
						specCharCode = 93;
						sbHtml.append((char)91);
					}
					sbHtml.append('/');
					// Closing tags keep only the name before the first space, so 'SIZEREL
					// size=1.5' closes as '/SIZEREL'.
					sbHtml.append(spanTxt.replaceFirst(" .*", ""));
					sbHtml.append((char)specCharCode);
				}
			}
			if(i < sb.length())
				sbHtml.append(sb.charAt(i));
		}
		String title = textName != null ? " - " + textName : "";
		D.e("[HTML" + title + "]\n__________\n"
				+ sbHtml + "\n~~~~~~~~~~");
	}

	private static boolean _hasFlag(int flag, int flagToVerify) {
		// True only if every bit of flagToVerify is set in flag.
		return (flag & flagToVerify) == flagToVerify;
	}
}
