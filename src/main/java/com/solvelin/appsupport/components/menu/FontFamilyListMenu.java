/*
 * Shows font families in a popup list with a toolbar above it, and reports the family the user
 * picks. `allFonts` is the full catalogue. `updateFilteredList` copies the fonts that pass the
 * toolbar's attribute filters into `filteredFonts`, and the adapter reads that same list, so it
 * only needs `notifyDataSetChanged` to redraw. The filter check boxes are only created when the
 * toolbar menu is built, so filter-driven code must run after `createToolbarMenuBuilder`. A click
 * on a row sets `selectedValue` and then notifies `OnFontSelectedListener`; for user and pack
 * fonts that notice may first go through an interstitial-ad callback.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.components.helper.FontArrayAdapter;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.components.helper.FontParams;
import com.solvelin.appsupport.components.helper.FooterFontArrayAdapter;
import com.solvelin.appsupport.components.helper.PackManager;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the inherited `selectedValue`, `listPopupWindow`, `anchorView` and `listMenuListener`.
 * `selectedValue` holds the chosen family as a plain name string, and
 * `FontListHelper.getFontPosition` maps it back to a `FontItem`.
 */
public class FontFamilyListMenu
		extends ListMenu {

	/**
	 * These two flags decide which picks take the ad path in
	 * `showAdIfNecessaryAndNotifyOnFontSelected`. With both set to true, user fonts and pack fonts
	 * take the ad path, and every other font notifies at once.
	 */
	private static final boolean SHOW_ADS_ON_USER_FONT_SELECTED = true;
	private static final boolean SHOW_ADS_ON_PREMIUM_FONT_SELECTED = true;


	/**
	 * Used as the context for adapters, ad display, dialogs and the device-size lookup.
	 */
	BaseActivity baseActivity;
	OnFontSelectedListener onFontSelectedListener;
	UpdatePreviewTextListener updatePreviewTextListener;
	/**
	 * The unfiltered source for `updateFilteredList`. `getSelectedFontItem` also searches it, so
	 * the selected font can be found even when the filters hide it.
	 */
	List<FontItem> allFonts;

	/**
	 * Null stands for "no preview text", because `setPreviewText` turns whitespace into null. A
	 * non-null value also opens the popup at full height and makes `onItemSelected` pass the
	 * picked name to `AH.msg`.
	 */
	String previewText;
	FontListHelper.PreviewType previewType;
	/**
	 * The adapter is built around this exact list instance, so the list is cleared and refilled in
	 * place and never reassigned. List-view positions index into this list, not into `allFonts`.
	 */
	List<FontItem> filteredFonts = new ArrayList<FontItem>();
	/**
	 * When true, the popup height grows to the device height minus 80 in `updateWindowSize`. It
	 * starts from whether `previewText` is set, and the "Full-screen list" toggle changes it.
	 */
	boolean bigHeight;
	/**
	 * Null until `getAdapter` runs for the first time. Every method that touches it checks for
	 * null, so preview and list updates before then are only stored.
	 */
	FontArrayAdapter adapter;

	/**
	 * The filter check boxes, all null until `createToolbarMenuBuilder` runs. Within a group,
	 * checked boxes are ORed together, and a group with nothing checked accepts every font. The
	 * groups are ANDed together in `updateFilteredList`.
	 */
	CheckMenu letterTypePrintCM;
	CheckMenu letterTypeHandCM;
	CheckMenu curvatureStraightCM;
	CheckMenu curvatureAngularCM;
	CheckMenu curvatureMostlyStraightCM;
	CheckMenu curvatureMostlyCurvedCM;
	CheckMenu curvatureCurvedCM;
	CheckMenu formalHighCM;
	CheckMenu formalMediumCM;
	CheckMenu formalLowCM;
	CheckMenu ornamentNoneCM;
	CheckMenu ornamentShadowCM;
	CheckMenu ornamentFilledCM;
	CheckMenu ornamentOtherCM;
	CheckMenu letterWidthWidthCM;
	CheckMenu letterWidthMediumCM;
	CheckMenu letterWidthCondensedCM;
	CheckMenu lineWidthConstantCM;
	CheckMenu lineWidthVariableCM;
	CheckMenu lineWeightBoldCM;
	CheckMenu lineWeightMediumCM;
	CheckMenu lineWeightThinCM;
	CheckMenu skewItalicCM;
	CheckMenu skewNoCM;
	CheckMenu skewBackSlantedCM;
	CheckMenu materialNoneCM;
	CheckMenu materialGraphiteCM;
	CheckMenu materialPaintCM;
	CheckMenu materialOutlineCM;
	CheckMenu materialInterruptedCM;
	CheckMenu materialOtherCM;
	CheckMenu strokeSmoothCM;
	CheckMenu strokeIrregularCM;
	CheckMenu lineEndNoneCM;
	CheckMenu lineEndSerifCM;
	CheckMenu sourceAddedCM;
	CheckMenu sourceAndroidCM;
	CheckMenu sourceAppCM;
	CheckMenu sourcePremiumCM;

	public FontFamilyListMenu(BaseActivity baseActivity, String title, List<FontItem> allFonts,
	                          String selectedFontFamily,
	                          UpdatePreviewTextListener updatePreviewTextListener,
	                          OnFontSelectedListener onFontSelectedListener,
	                          PackManager packManager) {
		super(title, "Font", R.drawable.font_download_24px, selectedFontFamily, true, null, null);
		// The final local copy lets the anonymous listeners below reach the activity.
		final BaseActivity activity = this.baseActivity = baseActivity;
		this.onFontSelectedListener = onFontSelectedListener;
		this.updatePreviewTextListener = updatePreviewTextListener;
		this.allFonts = allFonts;

		// The listener serves items and positions out of `filteredFonts` and sends clicks either
		// to the footer or to the selection path.
		listMenuListener = new ListMenuListener() {

			@Override
			public ArrayAdapter<?> getAdapter(ListPopupWindow listPopupWindow) {
				KB.hideKeyboard(activity);

				// With a pack manager, a footer-capable adapter is used. Its callback rebuilds the
				// filtered list with `unselect` false, so the current selection survives the
				// refresh.
				if (packManager != null) {
					adapter = new FooterFontArrayAdapter(baseActivity, filteredFonts, previewText,
							previewType, packManager,
							new Runnable() {

								@Override
								public void run() {
									updateFilteredList(false);
								}
							});
				} else {
					adapter = new FontArrayAdapter(baseActivity, filteredFonts, previewText,
							previewType);
				}
				// Kept in the field so that the preview setters and `updateList` can reach the
				// adapter later.
				return adapter;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// footer item: keep the current selection and let the adapter handle the click
				if (adapter instanceof FooterFontArrayAdapter
						&& adapter.getItemViewType(position) == 1) {

					// A footer click must not move the selection, so the check mark is put back on
					// the row of the current `selectedValue` before the footer handles the click.
					final int selectedFontPosition = getPosition(selectedValue);
					setChecked(selectedFontPosition);

					FooterFontArrayAdapter footerAdapter = (FooterFontArrayAdapter) adapter;
					footerAdapter.onFooterClick();
				} else {
					// `selectedValue` has to be set before the notification step, because both the
					// direct path and the deferred ad callback read `selectedValue`, not the
					// position.
					onItemSelected(getItem(position));
					showAdIfNecessaryAndNotifyOnFontSelected(position, onFontSelectedListener);
				}
			}

			@Override
			public void onItemSelected(String newValue) {
				selectedValue = newValue;
				// Only when a preview text is set is the picked name also passed to `AH.msg`.
				if (previewText != null) {
					AH.msg(activity, newValue);
				}
			}

			@Override
			public String getItem(int position) {
				// The position comes from the visible list, so it indexes `filteredFonts`. Footer
				// rows never reach this call because `onItemClick` branches off first.
				return filteredFonts.get(position).name;
			}

			@Override
			public int getPosition(String value) {
				return FontListHelper.getFontPosition(filteredFonts, value);
			}

			@Override
			public void onBeforeListShown() {
				// Passes `force` false before each show. The preview spinner passes true through
				// `updatePreviewText`.
				if (updatePreviewTextListener != null) {
					updatePreviewTextListener.run(previewType, false);
				}
			}
		};
	}


	/**
	 * Picks whether the selection goes straight to the listener or through `BaseApplication`'s
	 * interstitial helper with a callback. For example, an asset font makes `mayShowAd` false and
	 * notifies at once, while a user font or pack font takes the ad path. The callback reads
	 * `selectedValue` when it runs, not when it was created.
	 */
	private void showAdIfNecessaryAndNotifyOnFontSelected(int position,
	                                                      final OnFontSelectedListener onFontSelectedListener) {
		FontItem fontItem = filteredFonts.get(position);
		boolean isPackFont = fontItem.isPackFont;
		boolean mayShowAd =
				SHOW_ADS_ON_USER_FONT_SELECTED && fontItem.isUserFont ||
						SHOW_ADS_ON_PREMIUM_FONT_SELECTED && isPackFont;
		boolean showAd = mayShowAd;
		if (!showAd) {
			onFontSelectedListener.onFontFamilySelected(selectedValue);
		}
		else {
			BaseApplication.showInterstitialAdIfNecessaryAndReward(
					baseActivity, "font",
					new Runnable() {

						@Override
						public void run() {
							onFontSelectedListener.onFontFamilySelected(selectedValue);
						}
					});
		}
	}

	/**
	 * Searches `allFonts`, so a selected font that the filters now hide is still found. Any
	 * position below zero or at least the list size, as happens when nothing matches, gives null.
	 */
	FontItem getSelectedFontItem() {
		int selectedFilteredPosition = FontListHelper.getFontPosition(allFonts, selectedValue);
		if (selectedFilteredPosition <= -1 || selectedFilteredPosition >= allFonts.size()) {
			return null;
		}
		return allFonts.get(selectedFilteredPosition);
	}

	/**
	 * Whitespace-only text is stored as null so the null checks elsewhere treat it as "no
	 * preview". If the adapter does not exist yet, the value is only kept here for the next
	 * `getAdapter` call.
	 */
	public void setPreviewText(String previewText) {
		if (Str.isWhitespace(previewText)) {
			previewText = null;
		}
		this.previewText = previewText;
		if (adapter != null) {
			adapter.setPreviewText(previewText);
		}
	}

	/**
	 * Stored for the next adapter. If the adapter already exists, it is forwarded so rows redraw
	 * in the new style.
	 */
	public void setPreviewType(FontListHelper.PreviewType previewType) {
		this.previewType = previewType;
		if (adapter != null) {
			adapter.setPreviewType(previewType);
		}
	}

	@Override
	protected ListPopupWindow newListPopupWindow(Context context) {
		// The content view stacks the toolbar, with a height from `DIM.px(48F)`, above the list
		// view that the superclass creates. The toolbar's menu is built asynchronously through the
		// getter.
		final ListPopupWindow listPopupWindow = new ListPopupWindow(context) {

			@Override
			protected View getNewContentView(Context context) {
				final LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.VERTICAL);
				final ExtMenuToolbar t = new ExtMenuToolbar(context);
				ll.addView(t, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						DIM.px(48F)));
				t.showMenuAsync(
						new ExtMenuToolbar.MenuBuilderGetter() {

							@Override
							public BuilderExtMenu getMenuBuilder() {
								return createToolbarMenuBuilder(FontFamilyListMenu.this.baseActivity);
							}
						}, ll, false, false, false, null, null);
				// Relies on the superclass content view being a `ListView`, since the long-click
				// listener and the layout both need it as one.
				ListView lv = (ListView) super.getNewContentView(context);
				lv.setOnItemLongClickListener(
						new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view,
							                               int position, long id) {
								// Positions past the end of `filteredFonts`, such as a footer row,
								// are ignored. Returning true in both cases consumes the long
								// press, so no ordinary click follows it.
								if (position >= filteredFonts.size()) {
									return true;
								}
								FontItem fi = filteredFonts.get(position);
								// Passes the long-pressed item and its `fontParams` to `D.i`.
								D.i("fi=" + fi);
								D.i("fi.fontParams=" + fi.fontParams);
								return true;
							}
						});
				ll.addView(lv);
				return ll;
			}
		};
		// Setting the size before the window is first shown means a popup opened with preview text
		// starts at full height.
		bigHeight = previewText != null;
		updateWindowSize(listPopupWindow);
		return listPopupWindow;
	}

	/**
	 * The base size comes from `DIM.px(300f)` by `DIM.px(350f)`. When `bigHeight` is set, the
	 * device height in dp minus 80 is used if it gives more. For example, a device 700 dp high
	 * gives 620, and `DIM.px(620)` beats the 350 base. A popup that is showing and anchored is
	 * resized in place; otherwise the size only takes effect at the next show.
	 */
	void updateWindowSize(ListPopupWindow listPopupWindow) {
		int width = DIM.px(300f);
		int height = DIM.px(350f);

		if (bigHeight) {
			Size deviceDpSize = AH.getDeviceDPSize(baseActivity);
			D.v("deviceDpSize.height=" + deviceDpSize.height);
			int heightDp = deviceDpSize.height;
			heightDp -= 80;
			D.v("heightDp=" + heightDp);
			height = Math.max(height, DIM.px(heightDp));
		}
		if (listPopupWindow.isShowing() && anchorView != null) {
			listPopupWindow.update(anchorView, width, height);
		} else {
			listPopupWindow.setWidth(width);
			listPopupWindow.setHeight(height);
		}
	}


	/**
	 * Builds the toolbar: Clear font, a preview-style spinner, a Filters submenu whose check boxes
	 * are stored in the `CheckMenu` fields, Clear filters, Similar to selected, and a Font options
	 * submenu. It must run before any `setFilters` or preset call, because those dereference the
	 * check boxes.
	 */
	private BuilderExtMenu createToolbarMenuBuilder(final BaseActivity activity) {
		BuilderExtMenu b = new BuilderExtMenu();

		// clear
		b.add(
				new ButtonMenu("Clear font", R.drawable.format_clear_24px,
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Clears the selection and list state first, then tells the
								// listener the family is null. Returning false leaves further
								// handling of the click to the menu framework.
								unselect();
								onFontSelectedListener.onFontFamilySelected(null);
								return false;
							}
						}));

		// preview
		b.add(new AbstractSpinnerMenu("Font Preview", "Preview", R.drawable.visibility_24px,
				previewType)
				.add("Font name", "Font name", FontListHelper.PreviewType.FONT_NAME,
						R.drawable.match_case_24px)
				.add("Sample text nc", "Text sample", FontListHelper.PreviewType.SAMPLE_TEXT_NC,
						R.drawable.text_snippet_24px)
				.add("Sample text uc", "Uppercase sample", FontListHelper.PreviewType.SAMPLE_TEXT_UC,
						R.drawable.text_snippet_24px)
				.add("Selection", "Selection", FontListHelper.PreviewType.SELECTION,
						R.drawable.select_all_24px)
				.setOnItemSelectedListener(
						new AbstractSpinnerMenu.OnItemSelectedListener<FontListHelper.PreviewType>() {

							@Override
							public void onItemSelected(int ix, FontListHelper.PreviewType p) {
								// The switch keys on the position index, not on the passed
								// `PreviewType` value, so the order of the `add` calls above fixes
								// the mapping. Indexes 1 and 2 both report the "Preview Sample
								// text" event.
								switch (ix) {
									case 0:
										previewType = FontListHelper.PreviewType.FONT_NAME;
										updatePreviewText();
										sendEvent("Preview Font name");
										break;
									case 1:
										previewType = FontListHelper.PreviewType.SAMPLE_TEXT_NC;
										updatePreviewText();
										sendEvent("Preview Sample text");
										break;
									case 2:
										previewType = FontListHelper.PreviewType.SAMPLE_TEXT_UC;
										updatePreviewText();
										sendEvent("Preview Sample text");
										break;
									case 3:
										previewType = FontListHelper.PreviewType.SELECTION;
										updatePreviewText();
										sendEvent("Preview Selection");
										break;
								}
							}
						}));


		// Each submenu below is one filter group. Its check boxes combine with OR inside the
		// group, and the groups combine with AND in `updateFilteredList`.
		SubMenu filtersMenu = new SubMenu("Filters", R.drawable.filter_list_24px);
		b.add(filtersMenu);

		SubMenu letterTypeMenu =
				new SubMenu("Cursive", R.drawable.font_lettertype_hand_24dp);
		filtersMenu.add(letterTypeMenu);
		letterTypePrintCM = addMenuItem(letterTypeMenu, "Print", R.drawable.font_lettertype_print_24dp);
		letterTypeHandCM = addMenuItem(letterTypeMenu, "Cursive", R.drawable.font_lettertype_hand_24dp);

		SubMenu curvatureMenu =
				new SubMenu("Curvature", R.drawable.font_curvature_angular);
		filtersMenu.add(curvatureMenu);
		curvatureStraightCM =
				addMenuItem(curvatureMenu, "Straight", R.drawable.font_default_24dp);
		curvatureAngularCM =
				addMenuItem(curvatureMenu, "Angular", R.drawable.font_curvature_angular);
		curvatureMostlyStraightCM =
				addMenuItem(curvatureMenu, "Mostly straight", R.drawable.font_curvature_mostly_straight_24dp);
		curvatureMostlyCurvedCM =
				addMenuItem(curvatureMenu, "Mostly curved", R.drawable.font_curvature_mostly_curved_24dp);
		curvatureCurvedCM =
				addMenuItem(curvatureMenu, "Curved", R.drawable.font_curvature_curved_24dp);

		SubMenu formalMenu = new SubMenu("Formal", R.drawable.font_formal_low_24dp);
		filtersMenu.add(formalMenu);
		formalHighCM = addMenuItem(formalMenu, "High", R.drawable.font_default_24dp);
		formalMediumCM = addMenuItem(formalMenu, "Medium", R.drawable.font_formal_medium_24dp);
		formalLowCM = addMenuItem(formalMenu, "Low", R.drawable.font_formal_low_24dp);

		SubMenu ornamentMenu = new SubMenu("Ornament", R.drawable.font_ornament_other_24dp);
		filtersMenu.add(ornamentMenu);
		ornamentNoneCM = addMenuItem(ornamentMenu, "None", R.drawable.font_default_24dp);
		ornamentShadowCM = addMenuItem(ornamentMenu, "Shadow", R.drawable.font_ornament_shadow_24dp);
		ornamentFilledCM = addMenuItem(ornamentMenu, "Filled", R.drawable.font_ornament_filled_24dp);
		ornamentOtherCM = addMenuItem(ornamentMenu, "Other", R.drawable.font_ornament_other_24dp);

		SubMenu letterWidthMenu =
				new SubMenu("Letter width", R.drawable.font_letter_width_thin_24dp);
		filtersMenu.add(letterWidthMenu);
		letterWidthWidthCM = addMenuItem(letterWidthMenu, "Width", R.drawable.font_letter_width_width_24dp);
		letterWidthMediumCM = addMenuItem(letterWidthMenu, "Medium", R.drawable.font_default_24dp);
		letterWidthCondensedCM = addMenuItem(letterWidthMenu, "Condensed", R.drawable.font_letter_width_thin_24dp);

		SubMenu lineWidthMenu =
				new SubMenu("Line width", R.drawable.font_line_width_variable_24dp);
		filtersMenu.add(lineWidthMenu);
		lineWidthConstantCM = addMenuItem(lineWidthMenu, "Constant", R.drawable.font_default_24dp);
		lineWidthVariableCM =
				addMenuItem(lineWidthMenu, "Variable", R.drawable.font_line_width_variable_24dp);

		SubMenu lineWeightMenu =
				new SubMenu("Line weight", R.drawable.font_line_weight_bold_24dp);
		filtersMenu.add(lineWeightMenu);
		lineWeightBoldCM = addMenuItem(lineWeightMenu, "Bold", R.drawable.font_line_weight_bold_24dp);
		lineWeightMediumCM = addMenuItem(lineWeightMenu, "Medium", R.drawable.font_default_24dp);
		lineWeightThinCM = addMenuItem(lineWeightMenu, "Thin", R.drawable.font_line_weight_thin_24dp);

		SubMenu skewMenu = new SubMenu("Skew", R.drawable.font_default_24dp);
		filtersMenu.add(skewMenu);
		skewItalicCM = addMenuItem(skewMenu, "Italic", R.drawable.font_skew_italic_24dp);
		skewNoCM = addMenuItem(skewMenu, "None", R.drawable.font_default_24dp);
		skewBackSlantedCM = addMenuItem(skewMenu, "Back slanted", R.drawable.font_skew_backslanted_24dp);

		SubMenu strokeMenu = new SubMenu("Stroke", R.drawable.font_default_24dp);
		filtersMenu.add(strokeMenu);
		strokeSmoothCM = addMenuItem(strokeMenu, "smooth", R.drawable.font_default_24dp);
		strokeIrregularCM = addMenuItem(strokeMenu, "irregular", R.drawable.font_default_24dp);

		SubMenu lineEndMenu = new SubMenu("Line end", R.drawable.font_default_24dp);
		filtersMenu.add(lineEndMenu);
		lineEndNoneCM = addMenuItem(lineEndMenu, "None", R.drawable.font_default_24dp);
		lineEndSerifCM = addMenuItem(lineEndMenu, "Serif", R.drawable.font_default_24dp);

		SubMenu materialMenu = new SubMenu("Material", R.drawable.texture_24px);
		filtersMenu.add(materialMenu);
		// The entry labelled "Filled" drives `materialNoneCM`, so it matches `Material.none`.
		materialNoneCM = addMenuItem(materialMenu, "Filled", R.drawable.eraser_size_2_24px);
		materialPaintCM = addMenuItem(materialMenu, "Paint", R.drawable.brush_24px);
		materialGraphiteCM = addMenuItem(materialMenu, "Graphite", R.drawable.stylus_note_24px);
		materialInterruptedCM = addMenuItem(materialMenu, "Interrupted", R.drawable.font_material_interrupted_24dp);
		materialOutlineCM = addMenuItem(materialMenu, "Outline", R.drawable.font_material_outline_24dp);
		materialOtherCM = addMenuItem(materialMenu, "Other", R.drawable.texture_24px);

		SubMenu sourceMenu = new SubMenu("Source", R.drawable.mobile_24dp);
		filtersMenu.add(sourceMenu);
		sourceAddedCM = addMenuItem(sourceMenu, "Added", R.drawable.add_24px);
		sourceAndroidCM = addMenuItem(sourceMenu, "Android", R.drawable.mobile_24dp);
		sourceAppCM = addMenuItem(sourceMenu, "App", R.drawable.wysiwyg_24dp);
		sourcePremiumCM = addMenuItem(sourceMenu, "Premium", R.drawable.star_24px);


		b.add(
				new ButtonMenu("Clear filters", R.drawable.filter_list_off_24px,
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								// Unchecks every filter box, then refilters and clears the
								// selection, because the one-argument `setFilters` passes true.
								setFilters(null);
								return false;
							}
						}));

		b.add(
				new ButtonMenu("Similar to selected", R.drawable.saved_search_24px,
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								showSimilarFonts();
								return false;
							}
						}));

		// font menu
		SubMenu menuMore = new SubMenu("Font options", R.drawable.more_vert_24px);
		// The toggle starts in the current `bigHeight` state. Its handler copies the item's
		// checked state into `bigHeight` and resizes the window right away.
		menuMore.add(new CheckMenu("Full-screen list", R.drawable.open_in_full_24px, bigHeight,
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						bigHeight = item.isChecked();
						updateWindowSize(listPopupWindow);
						return false;
					}
				}, null));
		menuMore.add(
				new ButtonMenu("Add font", R.drawable.add_24px,
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								// The popup is dismissed before the confirmation dialog opens. The
								// file browser starts only when the user confirms.
								listPopupWindow.dismiss();
								DialogConfirm.show(baseActivity, "Add font file", "Select TTF or OTF file to add to fonts list. All added fonts are listed first, at the top of the fonts list.\n\nThis is a Premium feature, but you can see ads to use it for free.",
										"Select font file", "Cancel", new LIS.OnFinishedListener() {

											@Override
											public void onFinished(boolean result) {
												if (result) {
													FontListHelper.browseForFontFileToAddUserFont(activity);
												}
											}
										});
								return true;
							}
						}, null));
		menuMore.add(
				new ButtonMenu("Remove font", R.drawable.delete_24px,
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								// Dismisses the list before handing off to
								// `FontListHelper.removeFont` with the activity.
								listPopupWindow.dismiss();
								FontListHelper.removeFont(activity);
								return true;
							}
						}, null));
		b.add(menuMore);

		// The check boxes now exist and are all unchecked, so this first filtered pass hides only
		// non-user fonts that lack `fontParams`. It keeps the current selection.
		updateFilteredList(false);
		return b;
	}

	private void sendEvent(String label) {
		// Every toolbar event is grouped under the "Font list" category.
		A.sendEvent("Font list", label);
	}

	/**
	 * Passes `force` true so the listener applies the changed preview type, then redraws the rows.
	 */
	private void updatePreviewText() {
		if (updatePreviewTextListener != null) {
			updatePreviewTextListener.run(previewType, true);
		}
		updateList();
	}


	/**
	 * Narrows the list to fonts sharing the selected font's attributes. No selection gives the "No
	 * font selected" message. A selected font without `fontParams` leaves the filters untouched.
	 */
	private void showSimilarFonts() {
		D.i();
		FontItem selected = getSelectedFontItem();
		if (selected == null) {
			AH.msg(baseActivity, "No font selected");
			return;
		}
		FontParams fontParams = selected.fontParams;
		if (fontParams == null) {
			return;
		}
		// For example, a selected font whose params are print and curved, with other fields null,
		// ends up with only Print and Curved checked. The groups with null values stay open.
		setFilters(fontParams);
	}

	private void setFilters(FontParams fontParams) {
		setFilters(fontParams, true);
	}

	/**
	 * Each box is checked only when `fontParams` holds exactly its value, so null `fontParams`
	 * clears every box. The source boxes are always cleared. Passing false lets the presets change
	 * boxes and refilter only once at the end.
	 */
	private void setFilters(FontParams fontParams, boolean updateFilteredList) {
		letterTypePrintCM.setChecked(
				fontParams != null && fontParams.letterType == FontParams.LetterType.print);
		letterTypeHandCM.setChecked(
				fontParams != null && fontParams.letterType == FontParams.LetterType.hand);

		curvatureStraightCM.setChecked(
				fontParams != null && fontParams.curvature == FontParams.Curvature.straight);
		curvatureAngularCM.setChecked(
				fontParams != null && fontParams.curvature == FontParams.Curvature.angular);
		curvatureMostlyStraightCM.setChecked(
				fontParams != null && fontParams.curvature == FontParams.Curvature.mostly_straight);
		curvatureMostlyCurvedCM.setChecked(
				fontParams != null && fontParams.curvature == FontParams.Curvature.mostly_curved);
		curvatureCurvedCM.setChecked(
				fontParams != null && fontParams.curvature == FontParams.Curvature.curved);

		formalHighCM.setChecked(fontParams != null && fontParams.formal == FontParams.Formal.high);
		formalMediumCM
				.setChecked(fontParams != null && fontParams.formal == FontParams.Formal.medium);
		formalLowCM.setChecked(fontParams != null && fontParams.formal == FontParams.Formal.low);

		ornamentNoneCM.setChecked(fontParams != null && fontParams.ornament == FontParams.Ornament
				.none);
		ornamentShadowCM
				.setChecked(fontParams != null && fontParams.ornament == FontParams.Ornament.shadow);
		ornamentFilledCM
				.setChecked(fontParams != null && fontParams.ornament == FontParams.Ornament.filled);
		ornamentOtherCM
				.setChecked(fontParams != null && fontParams.ornament == FontParams.Ornament.other);

		letterWidthWidthCM.setChecked(
				fontParams != null && fontParams.letterWidth == FontParams.LetterWidth.width);
		letterWidthMediumCM.setChecked(
				fontParams != null && fontParams.letterWidth == FontParams.LetterWidth.medium);
		letterWidthCondensedCM.setChecked(
				fontParams != null && fontParams.letterWidth == FontParams.LetterWidth.condensed);

		lineWidthConstantCM.setChecked(
				fontParams != null && fontParams.lineWidth == FontParams.LineWidth.constant);
		lineWidthVariableCM
				.setChecked(fontParams != null && fontParams.lineWidth == FontParams.LineWidth
						.variable);

		lineWeightBoldCM.setChecked(
				fontParams != null && fontParams.lineWeight == FontParams.LineWeight.bold);
		lineWeightMediumCM.setChecked(
				fontParams != null && fontParams.lineWeight == FontParams.LineWeight.medium);
		lineWeightThinCM.setChecked(
				fontParams != null && fontParams.lineWeight == FontParams.LineWeight.thin);

		skewItalicCM.setChecked(fontParams != null && fontParams.skew == FontParams.Skew.italic);
		skewNoCM.setChecked(fontParams != null && fontParams.skew == FontParams.Skew.no);
		skewBackSlantedCM.setChecked(fontParams != null && fontParams.skew == FontParams.Skew
				.backSlanted);

		materialNoneCM
				.setChecked(fontParams != null && fontParams.material == FontParams.Material.none);
		materialGraphiteCM.setChecked(
				fontParams != null && fontParams.material == FontParams.Material.graphite);
		materialPaintCM.setChecked(
				fontParams != null && fontParams.material == FontParams.Material.paint);
		materialOutlineCM.setChecked(
				fontParams != null && fontParams.material == FontParams.Material.outline);
		materialInterruptedCM.setChecked(
				fontParams != null && fontParams.material == FontParams.Material.interrupted);
		materialOtherCM.setChecked(
				fontParams != null && fontParams.material == FontParams.Material.other);

		strokeSmoothCM
				.setChecked(fontParams != null && fontParams.stroke == FontParams.Stroke.smooth);
		strokeIrregularCM
				.setChecked(fontParams != null && fontParams.stroke == FontParams.Stroke.irregular);

		lineEndNoneCM.setChecked(fontParams != null && fontParams.lineEnd == FontParams.LineEnd
				.none);
		lineEndSerifCM.setChecked(fontParams != null && fontParams.lineEnd == FontParams.LineEnd
				.serif);

		sourceAddedCM.setChecked(false);
		sourceAndroidCM.setChecked(false);
		sourceAppCM.setChecked(false);
		sourcePremiumCM.setChecked(false);
		if (updateFilteredList) {
			updateFilteredList();
		}
	}

	/**
	 * Each preset clears all boxes without refiltering, checks its own set, then refilters once
	 * and clears the selection. Two checks in one group widen that group. Here, for example,
	 * ornament none or shadow both pass.
	 */
	private void set20thCenturyFilters() {
		setFilters(null, false);
		letterTypePrintCM.setChecked(true);
		curvatureMostlyStraightCM.setChecked(true);
		formalHighCM.setChecked(true);
		ornamentNoneCM.setChecked(true);
		ornamentShadowCM.setChecked(true);
		letterWidthMediumCM.setChecked(true);
		lineWidthConstantCM.setChecked(true);
		lineWeightBoldCM.setChecked(true);
		materialNoneCM.setChecked(true);
		materialGraphiteCM.setChecked(true);
		materialPaintCM.setChecked(true);
		materialInterruptedCM.setChecked(true);
		materialOtherCM.setChecked(true);
		updateFilteredList();
	}

	/**
	 * Same as the 20th-century set, except that line width is variable instead of constant and the
	 * serif line end is also required.
	 */
	private void setVintageFilters() {
		setFilters(null, false);

		letterTypePrintCM.setChecked(true);
		curvatureMostlyStraightCM.setChecked(true);
		formalHighCM.setChecked(true);
		ornamentNoneCM.setChecked(true);
		ornamentShadowCM.setChecked(true);
		letterWidthMediumCM.setChecked(true);
		lineWidthVariableCM.setChecked(true);
		lineWeightBoldCM.setChecked(true);
		materialNoneCM.setChecked(true);
		materialGraphiteCM.setChecked(true);
		materialPaintCM.setChecked(true);
		materialInterruptedCM.setChecked(true);
		materialOtherCM.setChecked(true);
		lineEndSerifCM.setChecked(true);

		updateFilteredList();
	}

	/**
	 * Only three groups are narrowed: angular curvature, no material, and serif line end.
	 */
	private void setGothicFilters() {
		setFilters(null, false);

		curvatureAngularCM.setChecked(true);
		materialNoneCM.setChecked(true);
		lineEndSerifCM.setChecked(true);

		updateFilteredList();
	}

	/**
	 * Narrows eleven groups, each to a single value.
	 */
	private void setRetroFilters() {
		setFilters(null, false);

		letterTypePrintCM.setChecked(true);
		curvatureMostlyStraightCM.setChecked(true);
		formalHighCM.setChecked(true);
		lineWidthVariableCM.setChecked(true);
		lineWeightMediumCM.setChecked(true);
		skewNoCM.setChecked(true);
		letterWidthWidthCM.setChecked(true);
		ornamentNoneCM.setChecked(true);
		materialNoneCM.setChecked(true);
		strokeSmoothCM.setChecked(true);
		lineEndNoneCM.setChecked(true);

		updateFilteredList();
	}

	/**
	 * Formal medium or low, bold or medium weight, and paint or graphite material, for print
	 * letters only.
	 */
	private void setGraffitiFilters() {
		setFilters(null, false);
		letterTypePrintCM.setChecked(true);
		formalMediumCM.setChecked(true);
		formalLowCM.setChecked(true);
		lineWeightBoldCM.setChecked(true);
		lineWeightMediumCM.setChecked(true);
		materialPaintCM.setChecked(true);
		materialGraphiteCM.setChecked(true);
		updateFilteredList();
	}

	/**
	 * Same shape as the graffiti preset, but with cursive letters and thin weight only.
	 */
	private void setHandwrittenFilters() {
		setFilters(null, false);
		letterTypeHandCM.setChecked(true);
		formalMediumCM.setChecked(true);
		formalLowCM.setChecked(true);
		lineWeightThinCM.setChecked(true);
		materialPaintCM.setChecked(true);
		materialGraphiteCM.setChecked(true);
		updateFilteredList();
	}


	private void updateFilteredList() {
		// The default refilter clears the selection, because the old choice may now be hidden.
		updateFilteredList(true);
	}

	/**
	 * Rebuilds `filteredFonts` in place from `allFonts`. A null `curvatureStraightCM` means the
	 * toolbar has not been built yet, so every font is copied unfiltered. After that, non-user
	 * fonts without `fontParams` are always dropped. User fonts without params are tested with
	 * null attributes, so any group with a box checked rejects them, because null equals no
	 * constant.
	 */
	private void updateFilteredList(boolean unselect) {
		filteredFonts.clear();
		// The label lets the checks inside skip straight to the next font.
		fonts:
		for (FontItem fontItem : allFonts) {
			FontParams fontParams = fontItem.fontParams;
			// filter only once the toolbar filter menus have been created
			if (curvatureStraightCM != null) {
				if (fontParams == null) {
					if (!fontItem.isUserFont) {
						continue fonts;
					}
				}
				if (!matchLetterType(fontParams != null ? fontParams.letterType : null)
						|| !matchCurvature(fontParams != null ? fontParams.curvature : null)
						|| !matchFormal(fontParams != null ? fontParams.formal : null)
						|| !matchOrnament(fontParams != null ? fontParams.ornament : null)
						|| !matchLetterWidth(
						fontParams != null ? fontParams.letterWidth : null)
						|| !matchLineWidth(fontParams != null ? fontParams.lineWidth : null)
						|| !matchLineWeight(fontParams != null ? fontParams.lineWeight : null)
						|| !matchSkew(fontParams != null ? fontParams.skew : null)
						|| !matchMaterial(fontParams != null ? fontParams.material : null)
						|| !matchStroke(fontParams != null ? fontParams.stroke : null)
						|| !matchLineEnd(fontParams != null ? fontParams.lineEnd : null)
						|| !matchSource(fontItem)
						) {
					continue fonts;
				}
			}

			filteredFonts.add(fontItem);
		}
		if (unselect) {
			// Runs after the list is rebuilt so that `resetList` sees the new contents.
			unselect();
		}
		updateList();
	}

	private void unselect() {
		// Drops the selected name and resets the popup's list state. This relies on
		// `listPopupWindow` already existing.
		selectedValue = null;
		listPopupWindow.resetList();
	}

	private void updateList() {
		// Only redraws when the adapter already exists. Before that, the next `getAdapter` call
		// picks up the current `filteredFonts` anyway.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Every `match` method follows the same pattern: no box checked in the group returns true,
	 * otherwise the value must equal one of the checked constants. For example, with only Serif
	 * checked, `LineEnd.none` and null both fail.
	 */
	private boolean matchLineEnd(FontParams.LineEnd lineEnd) {
		boolean want = lineEndNoneCM.isChecked() || lineEndSerifCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match = lineEndNoneCM.isChecked() && lineEnd == FontParams.LineEnd.none
				|| lineEndSerifCM.isChecked() && lineEnd == FontParams.LineEnd.serif;
		return match;
	}

	/**
	 * A null skew passes only when no skew box is checked.
	 */
	private boolean matchSkew(FontParams.Skew skew) {
		boolean want = skewItalicCM.isChecked() || skewNoCM.isChecked() ||
				skewBackSlantedCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match = skewItalicCM.isChecked() && skew == FontParams.Skew.italic
				|| skewNoCM.isChecked() && skew == FontParams.Skew.no
				|| skewBackSlantedCM.isChecked() && skew == FontParams.Skew.backSlanted;
		return match;
	}

	private boolean matchStroke(FontParams.Stroke stroke) {
		boolean want = strokeSmoothCM.isChecked() || strokeIrregularCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match = strokeSmoothCM.isChecked() && stroke == FontParams.Stroke.smooth
				|| strokeIrregularCM.isChecked() && stroke == FontParams.Stroke.irregular;
		return match;
	}

	/**
	 * Tests the `FontItem` origin flags, not `fontParams`, so a user font without params can still
	 * pass this group with Added checked.
	 */
	private boolean matchSource(FontItem fontItem) {
		boolean want =
				sourceAddedCM.isChecked() || sourceAndroidCM.isChecked() ||
						sourceAppCM.isChecked() || sourcePremiumCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				sourceAddedCM.isChecked() && fontItem.isUserFont ||
						sourceAndroidCM.isChecked() && fontItem.isDeviceFont ||
						sourceAppCM.isChecked() && fontItem.isAssetFont ||
						sourcePremiumCM.isChecked() && fontItem.isPackFont;
		return match;
	}


	/**
	 * Six boxes give six acceptable values, and a checked box counts only for its own constant.
	 */
	private boolean matchMaterial(FontParams.Material material) {
		boolean want = materialNoneCM.isChecked() || materialGraphiteCM.isChecked() ||
				materialPaintCM.isChecked() || materialOutlineCM.isChecked() ||
				materialInterruptedCM.isChecked() || materialOtherCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				materialNoneCM.isChecked() && material == FontParams.Material.none ||
						materialGraphiteCM.isChecked() &&
								material == FontParams.Material.graphite ||
						materialPaintCM.isChecked() && material == FontParams.Material.paint ||
						materialOutlineCM.isChecked() && material == FontParams.Material.outline ||
						materialInterruptedCM.isChecked() &&
								material == FontParams.Material.interrupted ||
						materialOtherCM.isChecked() && material == FontParams.Material.other;
		return match;
	}

	/**
	 * Any mix of bold, medium and thin can be accepted together.
	 */
	private boolean matchLineWeight(FontParams.LineWeight lineWeight) {
		boolean want = lineWeightBoldCM.isChecked() || lineWeightMediumCM.isChecked() ||
				lineWeightThinCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				lineWeightBoldCM.isChecked() && lineWeight == FontParams.LineWeight.bold ||
						lineWeightMediumCM.isChecked() &&
								lineWeight == FontParams.LineWeight.medium ||
						lineWeightThinCM.isChecked() && lineWeight == FontParams.LineWeight.thin;
		return match;
	}

	private boolean matchLineWidth(FontParams.LineWidth lineWidth) {
		boolean want = lineWidthConstantCM.isChecked() || lineWidthVariableCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				lineWidthConstantCM.isChecked() && lineWidth == FontParams.LineWidth.constant ||
						lineWidthVariableCM.isChecked() &&
								lineWidth == FontParams.LineWidth.variable;
		return match;
	}

	/**
	 * Combines the width, medium and condensed boxes with OR against the font's letter width.
	 */
	private boolean matchLetterWidth(FontParams.LetterWidth letterWidth) {
		boolean want = letterWidthWidthCM.isChecked() || letterWidthMediumCM.isChecked() ||
				letterWidthCondensedCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				letterWidthWidthCM.isChecked() && letterWidth == FontParams.LetterWidth.width ||
						letterWidthMediumCM.isChecked() &&
								letterWidth == FontParams.LetterWidth.medium ||
						letterWidthCondensedCM.isChecked() &&
								letterWidth == FontParams.LetterWidth.condensed;
		return match;
	}

	private boolean matchOrnament(FontParams.Ornament ornament) {
		boolean want = ornamentNoneCM.isChecked() || ornamentShadowCM.isChecked() ||
				ornamentFilledCM.isChecked() || ornamentOtherCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				ornamentNoneCM.isChecked() && ornament == FontParams.Ornament.none ||
						ornamentShadowCM.isChecked() && ornament == FontParams.Ornament.shadow ||
						ornamentFilledCM.isChecked() && ornament == FontParams.Ornament.filled ||
						ornamentOtherCM.isChecked() && ornament == FontParams.Ornament.other;
		return match;
	}

	/**
	 * For example, with Medium and Low checked, `Formal.high` fails while `Formal.low` passes.
	 */
	private boolean matchFormal(FontParams.Formal formal) {
		boolean want = formalHighCM.isChecked() || formalMediumCM.isChecked() ||
				formalLowCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				formalHighCM.isChecked() && formal == FontParams.Formal.high ||
						formalMediumCM.isChecked() && formal == FontParams.Formal.medium ||
						formalLowCM.isChecked() && formal == FontParams.Formal.low;
		return match;
	}

	/**
	 * Five curvature boxes, each tied to one `Curvature` constant.
	 */
	private boolean matchCurvature(FontParams.Curvature curvature) {
		boolean want = curvatureStraightCM.isChecked() || curvatureAngularCM.isChecked() ||
				curvatureMostlyStraightCM.isChecked() || curvatureMostlyCurvedCM.isChecked()
				|| curvatureCurvedCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				curvatureStraightCM.isChecked() && curvature == FontParams.Curvature.straight ||
						curvatureAngularCM.isChecked() && curvature == FontParams.Curvature.angular ||
						curvatureMostlyStraightCM.isChecked() &&
								curvature == FontParams.Curvature.mostly_straight ||
						curvatureMostlyCurvedCM.isChecked() &&
								curvature == FontParams.Curvature.mostly_curved ||
						curvatureCurvedCM.isChecked() && curvature == FontParams.Curvature.curved;
		return match;
	}

	/**
	 * With both boxes checked, every print or hand font passes, but a null letter type still
	 * fails.
	 */
	private boolean matchLetterType(FontParams.LetterType letterType) {
		boolean want = letterTypePrintCM.isChecked() || letterTypeHandCM.isChecked();
		if (!want) {
			return true;
		}
		boolean match =
				letterTypePrintCM.isChecked() && letterType == FontParams.LetterType.print ||
						letterTypeHandCM.isChecked() && letterType == FontParams.LetterType.hand;
		return match;
	}

	/**
	 * Creates an unchecked box in the submenu. Each click refilters and clears the selection, and
	 * returning true marks the click as handled.
	 */
	private CheckMenu addMenuItem(SubMenu subMenu, String title, int iconRes) {
		CheckMenu b = new CheckMenu(title, iconRes, false, null, null);
		b.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				updateFilteredList();
				return true;
			}
		});
		subMenu.add(b);
		return b;
	}

	/**
	 * Wraps a preset runnable in a button that runs it on click and returns true.
	 */
	private void addPresetMenuItem(SubMenu subMenu, String title, int iconRes,
	                               final Runnable runnable) {
		ButtonMenu b = new ButtonMenu(title, iconRes, null, null);
		b.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				runnable.run();
				return true;
			}
		});
		subMenu.add(b);
	}


	public interface UpdatePreviewTextListener {

		/**
		 * `force` is false before the list is shown and true after the user changes the preview
		 * style.
		 */
		void run(FontListHelper.PreviewType previewType, boolean force);
	}

	public interface OnFontSelectedListener {

		/**
		 * Receives the chosen family name, or null when "Clear font" is used.
		 */
		void onFontFamilySelected(String fontFamily);
	}
}
