/*
 * Builds a color picker that hosts up to eight selector panels (HSL, HSV and RGB views, a hex
 * editor, an HSL preset grid and an optional image selector) and shows one of them at a time
 * inside a frame under a color swatch. A change from any panel flows through setColor, which
 * stores the color, redraws the swatch and tells the listener. Programmatic changes are also
 * pushed into every panel, with a guard flag so that those pushes do not loop back. A drop-down
 * menu, shown as platform popups or as chained dialogs on older Android, chooses the panel by a
 * (formatPos, viewPos) pair. That pair is kept in static fields, so each new picker reopens the
 * panel last used.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.colorpicker.tabs.HexEditView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslGridView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.ImgSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.RgbSlidersView;
import com.solvelin.appsupport.components.menu.base.BaseMenuItem;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.appsupport.helper.COL;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

    public class ColorPickerView extends LinearLayout {

        // last shown panel, shared by all pickers
        private static int formatPos = 0;
        /**
         * formatPos selects the color model row (0 HSL, 1 HSV, 2 RGB, 3 image) and viewPos the
         * panel within that row, as mapped in getView.
         */
        private static int viewPos = 0;

        // component features
        private boolean hasImagePanel, hasCanvasPicker;


        /**
         * Called from this class in three places: onColorChanged from onColorChanged(boolean),
         * onImgTabCreated from updatePickerBmpIfNecessary, and onCloseRequested from the canvas
         * menu item.
         */
        public interface OnColorChangedListener {
            // the picker asks to be closed
            void onCloseRequested();
            // the selected color changed
            void onColorChanged(int color, boolean createState);
            // the image tab is shown but has no picker bitmap yet
            void onImgTabCreated();
        }

        /**
         * May stay null; every use checks it first, so events raised before
         * setOnColorChangedListener are dropped.
         */
        private OnColorChangedListener listener;

        /**
         * Current ARGB color, 0 until first set; the swatch is drawn from this value, not from any
         * selector.
         */
        private int color;

        protected String title;

        private HsvSelectorView hsvSelectorView;
        private HslSelectorView hslSelectorView;
        private HexEditView hexEditView;
        private HslSlidersView hslSlidersView;
        private HsvSlidersView hsvSlidersView;
        private RgbSlidersView rgbSlidersView;
        private HslGridView hslGridView;
        private ImgSelectorView imgSelectorView;


        FrameLayout contentFrameLayout;
        Button hslPresetsButton;

        protected TextView titleTextView;
        protected ImageView colorImageView;
        protected View colorDropDown;

        /**
         * Inflation constructor: both feature flags stay false, so no image selector is built and
         * the hex editor is created with hasAlpha false.
         */
        public ColorPickerView(Context context, AttributeSet attrs) {
            super(context, attrs);

            init(false);
        }



        private static final String MENU_NAME_Pick = "Pick";
        private static final String MENU_NAME_Presets = "Presets";
        private static final String MENU_NAME_Values = "Values";
        private static final String MENU_NAME_HexValue = "Hex value";

        /**
         * showPanel casts every panel from getView to this type, so each panel view class has to
         * implement it.
         */
        public interface ColorSelector { void setColor(int color); int getColor(); }
        /**
         * The panel now in contentFrameLayout; compared by identity with imgSelectorView to decide
         * whether a picker bitmap is needed.
         */
        ColorSelector selectedColorSelector;

        // set while the color is pushed to the selectors, so their own callbacks are ignored
        boolean ignoreColorChange;


        /**
         * The flags are set before init because init reads hasImagePanel; isDrawRegionTransparent
         * becomes init's hasAlpha, which only reaches HexEditView.
         */
        public ColorPickerView(Context c, boolean hasImagePanel, boolean hasCanvasPicker, boolean isDrawRegionTransparent) {
            super(c);

            this.hasImagePanel = hasImagePanel;
            this.hasCanvasPicker = hasCanvasPicker;


            init(isDrawRegionTransparent);
        }

        /**
         * ignoreSame is true and createState false, so an unchanged color does nothing and a
         * changed one syncs all selectors without telling the listener.
         */
        public void setColor(int color) { setColor(color, null, true, false); }
        /**
         * Both this overload and the next sync every selector (fromUser true) and notify the
         * listener; selector callbacks use the next one with fromUser false.
         */
        public void setColor(int color, boolean ignoreSame) { setColor(color, ignoreSame, true); }
        public void setColor(int color, boolean ignoreSame, boolean fromUser) { setColor(color, null, ignoreSame, true, fromUser); }

        private void setColor(int color, View ignoreA, boolean ignoreSame, boolean createState) { setColor(color, ignoreA, ignoreSame, createState, true); }
        /**
         * Trace: a slider reports color X with ignoreSame true, giving setColor(X, null, true,
         * true, false); if X differs, the color and swatch update, the other selectors are left as
         * they are, and the listener gets onColorChanged(X, true).
         */
        private void setColor(int color, View ignoreA, boolean ignoreSame, boolean createState, boolean fromUser) {

            // With ignoreSame false the body runs even for the same color, which re-pushes it and
            // re-notifies the listener.
            if (this.color != color || !ignoreSame) {

                this.color = color;

                updateColorImageView();

                if (fromUser) {

                    // A selector's setColor may fire its own change callback; the callbacks wired
                    // in init skip setColor while this flag is set, so the push cannot loop back.
                    ignoreColorChange = true;
                    if (ignoreA != hsvSelectorView) hsvSelectorView.setColor(color);
                    if (ignoreA != hslSelectorView) hslSelectorView.setColor(color);
                    if (ignoreA != hsvSlidersView) hsvSlidersView.setColor(color);
                    if (ignoreA != hslSlidersView) hslSlidersView.setColor(color);
                    // imgSelectorView exists only when hasImagePanel was set, hence the extra null
                    // check.
                    if (ignoreA != imgSelectorView && null != imgSelectorView) imgSelectorView.setColor(color);
                    if (ignoreA != rgbSlidersView) rgbSlidersView.setColor(color);
                    if (ignoreA != hexEditView) hexEditView.setColor(color);
                    if (ignoreA != hslGridView) hslGridView.setColor(color);
                    ignoreColorChange = false;
                }

                // The listener's createState argument receives ignoreSame, not this method's
                // createState.
                if (createState) onColorChanged(ignoreSame);
            }
        }

        public void setPickerBitmap(Bitmap pickerBitmap) {
            // Needs an image panel; without one imgSelectorView is null.
            imgSelectorView.setPickerBitmap(pickerBitmap);
        }

        public int getColor() {
            return color;
        }

        /**
         * The title, buttons and swatch are bound first, then every selector is built and wired,
         * and only once contentFrameLayout is found can showPanel run. The swatch is not drawn
         * here, so it stays empty until the first setColor.
         */
        private void init(boolean hasAlpha) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.view_picker_color, null);

            titleTextView = (TextView)root.findViewById(R.id.title);
            updateTitle();

            hslPresetsButton = (Button)root.findViewById(R.id.hslPresetsButton);
            // hslGridView is still null at this point, but the lambda reads the field at click
            // time, after it is built below.
            hslPresetsButton.setOnClickListener((v) -> showPanel(hslGridView));

            ((Button)root.findViewById(R.id.noneButton)).setOnClickListener((v) -> setColor(0/*Color.TRANSPARENT*/, false));

            colorImageView = (ImageView)root.findViewById(R.id.colorImageView);
            colorDropDown = root.findViewById(R.id.colorDropDown);
            colorDropDown.setOnClickListener((v) -> showColorMenu());

            addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


            hsvSelectorView = new HsvSelectorView(getContext());
            hsvSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Every selector gets this same callback: dropped during a push, otherwise routed
            // through setColor with fromUser false.
            hsvSelectorView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });

            hslSelectorView = new HslSelectorView(getContext());
            hslSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            hslSelectorView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });

            hsvSlidersView = new HsvSlidersView(getContext());
            hsvSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            hsvSlidersView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });

            hslSlidersView = new HslSlidersView(getContext());
            hslSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            hslSlidersView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });

            if (hasImagePanel) {
                imgSelectorView = new ImgSelectorView(getContext());
                imgSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                imgSelectorView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });
            }

            rgbSlidersView = new RgbSlidersView(getContext());
            rgbSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rgbSlidersView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });

            // hasAlpha is used only by the hex editor.
            hexEditView = new HexEditView(getContext(), hasAlpha);
            hexEditView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            hexEditView.setOnColorChangedListener((color, ignoreSame) -> { if (!ignoreColorChange) setColor(color, ignoreSame, false); });

            hslGridView = new HslGridView(getContext());
            hslGridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            hslGridView.setOnColorChangedListener((color, ignoreSame) -> {
                if (!ignoreColorChange) {
                    this.setColor(color, ignoreSame, false);
                }
            });

            contentFrameLayout = (FrameLayout)root.findViewById(R.id.contentFrameLayout);

            // A remembered image panel cannot be restored without an image selector, so the preset
            // grid is shown instead; showPanel(View) leaves the static position at 3.
            if (formatPos == 3 && !hasImagePanel) showPanel(hslGridView);
            else showPanel(formatPos, viewPos);
        }

        // shows the menu as a chain of item dialogs, one per submenu level
        public static void showPopupMenuOverPopupMenuCompat(Context context, BaseSubMenu menu) {
            D.w();
            final MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(context);

            // Items keep menu order, so the dialog's which index maps straight back to
            // menu.getItem(which).
            final CharSequence[] items = new CharSequence[menu.size()];
            for (int k = 0; k < menu.size(); k++)
            items[k] = menu.getItem(k).getTitle();

            adb.setItems(items, (dialog, which) -> {
                BaseMenuItem menuItem = (BaseMenuItem)menu.getItem(which);
                // A submenu opens a new dialog of its own; a leaf calls its listener directly and
                // its boolean result is ignored. Either way this dialog is then dismissed.
                if (menuItem.hasSubMenu()) showPopupMenuOverPopupMenuCompat(context, (BaseSubMenu)menuItem.getSubMenu());
                else menuItem.menuItemClickListener.onMenuItemClick(menuItem);
                dialog.dismiss();
            });
            adb.show();
        }

        private void showColorMenu() {
            D.e("getContext()=" + getContext());

            final BaseSubMenu menu = new BaseSubMenu();

            populateMenu(menu);

            // Below API 26 the menu is shown as chained dialogs; from API 26 on, the BaseSubMenu
            // is copied into the platform menu that CH hands to the callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                showPopupMenuOverPopupMenuCompat(getContext(), menu);
                return;
            }

            CH.showPopupMenu(colorImageView, new CH.OnCreateMenuListener() {
                @Override
                public void onCreateMenu(Menu osMenu) { copyMenu(menu, osMenu); }
            });
        }

        /**
         * Recursive copy: submenus become platform submenus with title and icon, and leaves keep
         * their title, icon and the same click listener object.
         */
        private void copyMenu(SubMenu subMenu, Menu osMenu) {
            for (int k = 0; k < subMenu.size(); k++) {
                final BaseMenuItem subMenuItem = (BaseMenuItem)subMenu.getItem(k);
                if (subMenuItem.hasSubMenu()) {
                    final SubMenu subSubMenu = osMenu.addSubMenu(subMenuItem.getTitle());
                    subSubMenu.setIcon(subMenuItem.iconRes);
                    copyMenu(subMenuItem.getSubMenu(), subSubMenu);
                }
                else {
                    MenuItem item = osMenu.add(subMenuItem.getTitle());
                    item.setIcon(subMenuItem.iconRes);
                    item.setOnMenuItemClickListener(subMenuItem.menuItemClickListener);
                }
            }
        }

        /**
         * Order: optional image entries, then the HSL, HSV and RGB submenus, whose formatPos
         * values 0, 1 and 2 and item indexes match the rows in getView, then Copy and Paste.
         */
        void populateMenu(Menu menu) {
            if (hasImagePanel) {
                // With a canvas picker, image picking becomes a two-item submenu; without one, a
                // single item opens the image panel.
                if (hasCanvasPicker) {

                    final SubMenu subMenu = menu.addSubMenu("Image color");
                    subMenu.setIcon(R.drawable.image_24px);
                    {
                        final MenuItem fromCanvasItem = subMenu.add("From panel");
                        fromCanvasItem.setIcon(R.drawable.image_24px);
                        // showPanel(3, 0) resolves to imgSelectorView in getView.
                        fromCanvasItem.setOnMenuItemClickListener((mi) -> { showPanel(3, 0); return true; });


                        final MenuItem fromImgItem = subMenu.add("From canvas");
                        fromImgItem.setIcon(R.drawable.colorize_24px);
                        fromImgItem.setOnMenuItemClickListener((mi) -> {
                            // The listener is asked to close the picker before the info dialog
                            // opens; the cast requires the context to be a BaseActivity.
                            if (listener != null) listener.onCloseRequested();
                            DialogInfo.show((BaseActivity)getContext(), "Pick color", "To select color directly from canvas, just long press on it.\n\nYou can also long-press, then drag around before releasing, to adjust selected color.");
                            return true;
                        });


                    }
                } else {
                    final MenuItem fromImgItem = menu.add("Image color");
                    fromImgItem.setIcon(R.drawable.image_24px);
                    fromImgItem.setOnMenuItemClickListener((mi) -> { showPanel(3, 0); return true; });
                }
            }

            // Example: Presets, Pick and Values get viewPos 0, 1 and 2, which getView maps to
            // hslGridView, hslSelectorView and hslSlidersView.
            addSubMenu(menu, "HSL color", R.drawable.apps_24px, new String[]{ MENU_NAME_Presets, MENU_NAME_Pick, MENU_NAME_Values }, 0);
            addSubMenu(menu, "HSV color", R.drawable.gradient_24px, new String[]{ MENU_NAME_Pick, MENU_NAME_Values }, 1);
            addSubMenu(menu, "RGB color", R.drawable.tune_24px, new String[]{ MENU_NAME_Values, MENU_NAME_HexValue }, 2);

            final MenuItem copyItem = menu.add("Copy");
            copyItem.setIcon(R.drawable.content_copy_24px);
            copyItem.setOnMenuItemClickListener((v) -> { COL.copy(colorImageView, getColor()); return true; });
            final MenuItem pasteItem = menu.add("Paste");
            pasteItem.setIcon(R.drawable.content_paste_24px);
            pasteItem.setOnMenuItemClickListener((v) -> {
                final Integer color = COL.paste(colorImageView);
                D.w("color=" + color);
                // ignoreSame false forces selector sync and listener notification even for the
                // current color; a null paste result changes nothing.
                if (color != null) setColor((int) color, false);
                return true; });
        }

        private void addSubMenu(Menu menu, String menuTitle, int icon, String[] itemTitles, int formatPos) {
            final SubMenu subMenu = menu.addSubMenu(menuTitle);
            subMenu.setIcon(icon);
            setMenuItems(subMenu, itemTitles, formatPos);
        }

        /**
         * Writes the shared statics before resolving the view, so the next picker created opens on
         * this panel too.
         */
        void showPanel(int formatPos, int viewPos) {
            ColorPickerView.formatPos = formatPos;
            ColorPickerView.viewPos = viewPos;

            final View view = getView(formatPos, viewPos);

            showPanel(view);
        }

        /**
         * Pushes the current color into the panel before it is shown, since panels are not synced
         * when another panel reports a change.
         */
        private void showPanel(View view) {
            selectedColorSelector = (ColorSelector)view;

            selectedColorSelector.setColor(color);


            // Runs before the view swap; it can ask the listener for a bitmap when the image panel
            // opens without one.
            updatePickerBmpIfNecessary();

            contentFrameLayout.removeAllViews();
            contentFrameLayout.addView(view);

            // the presets button is hidden while the presets grid is shown
            hslPresetsButton.setVisibility(view == hslGridView ? GONE : VISIBLE);
        }

        /**
         * With no listener the request is skipped; setOnColorChangedListener calls this again, so
         * an image panel restored by init still gets its request.
         */
        private void updatePickerBmpIfNecessary() {
            if (selectedColorSelector == imgSelectorView && listener != null && imgSelectorView.pickerBmp == null)
                listener.onImgTabCreated();
        }

        /**
         * Same as below, with titles read from a string-array resource.
         */
        void setMenuItems(SubMenu subMenu, int arrayId, int formatPos) { setMenuItems(subMenu, getContext().getResources().getStringArray(arrayId), formatPos); }
        /**
         * Each item's index becomes its viewPos, so title order must match the getView table; k_
         * is the effectively final copy the lambda captures.
         */
        void setMenuItems(SubMenu subMenu, String[] items, int formatPos) {
            for (int k = 0; k < items.length; k++) {
                final int k_ = k;


                final String menuTitle = items[k];
                final MenuItem menuItem = subMenu.add(menuTitle);
                if (MENU_NAME_Presets.equals(menuTitle))
                    menuItem.setIcon(R.drawable.apps_24px);
                if (MENU_NAME_Pick.equals(menuTitle))
                    menuItem.setIcon(R.drawable.gradient_24px);
                if (MENU_NAME_Values.equals(menuTitle))
                    menuItem.setIcon(R.drawable.tune_24px);
                if (MENU_NAME_HexValue.equals(menuTitle))
                    menuItem.setIcon(R.drawable.code_24px);
                // Returning false reports the click as not consumed to the platform menu.
                menuItem.setOnMenuItemClickListener((mi) -> { showPanel(formatPos, k_); return false; });
            }
        }

        /**
         * A null title hides the text view instead of showing empty text.
         */
        protected void updateTitle() {
            CharSequence text = title;
            if (text != null) { titleTextView.setText(text); titleTextView.setVisibility(VISIBLE); }
            else titleTextView.setVisibility(GONE);
        }

        /**
         * (3, 0) yields null when there is no image panel, and any pair outside this table throws
         * an Error.
         */
        View getView(int formatPos, int viewPos) {
            if (formatPos == 0 && viewPos == 0) return hslGridView;
            else if (formatPos == 0 && viewPos == 1) return hslSelectorView;
            else if (formatPos == 0 && viewPos == 2) return hslSlidersView;

            else if (formatPos == 1 && viewPos == 0) return hsvSelectorView;
            else if (formatPos == 1 && viewPos == 1) return hsvSlidersView;

            else if (formatPos == 2 && viewPos == 0) return rgbSlidersView;
            else if (formatPos == 2 && viewPos == 1) return hexEditView;

            else if (formatPos == 3 && viewPos == 0) return imgSelectorView;

            else throw new Error("Invalid formatPos=" + formatPos + ", viewPos=" + viewPos);
        }



        /**
         * Sends the stored color, which setColor has just assigned.
         */
        private void onColorChanged(boolean createState) {
            if (listener != null)
                listener.onColorChanged(getColor(), createState);
        }

        /**
         * Setting the listener also covers the case where init restored the image panel before any
         * listener existed.
         */
        public void setOnColorChangedListener(OnColorChangedListener listener) {
            this.listener = listener;

            updatePickerBmpIfNecessary();
        }

        /**
         * Applies at once; null hides the title.
         */
        public void setTitle(String title) {
            this.title = title;

            updateTitle();
        }

        /**
         * Fills the swatch with a new one-pixel ARGB_8888 bitmap per call, so the alpha channel is
         * kept as set.
         */
        private void updateColorImageView() {
            int color = getColor();

            Bitmap bmp = ColorSelectorMemoryHandler.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bmp.setPixel(0, 0, color);
            colorImageView.setImageBitmap(bmp);
        }

    }
