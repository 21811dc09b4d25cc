/*
 * Builds a toolbar list menu of font families in which each popup row shows a font's name drawn in
 * that font. The constructor installs an OnCreateListListener that sets the popup width and
 * returns an adapter over the activity's fontNamesList. Each row is styled from the fontInfos
 * entry at the same position, so the two lists must stay index-aligned. Tapping a row stores that
 * name in mSelectedFontFamily and hands it, with the popup window, to the listener;
 * getSelectedFontFamily returns the last pick, or null before any tap.
 */
package com.solvelin.texteditor.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.components.menu.ListMenu;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.helpers.FontInfo;

public class FontFamilyListMenu extends ListMenu {
	public interface OnFontFamilySelectedListener {
		void onFontFamilySelected(String fontFamily, ListPopupWindow shadyPopupWindow);
	}

	protected String mSelectedFontFamily;

	public FontFamilyListMenu(final TEApplicationTab tab, MenuToolbar toolbar, final OnFontFamilySelectedListener listener) {
		super(tab.getActivity(), toolbar, tab.getActivity().getString(R.string.t_FontStyle), R.drawable.font_download_black_24dp, null, null);
		// set font list
		onListCreateListener = new ListMenu.OnCreateListListener() {
			@Override
			public ArrayAdapter<?> getAdapter(final ListPopupWindow window) {
				final TEEditorActivity activity = tab.getActivity();
				window.setWidth(activity.px(200));
				ArrayAdapter<?> fontsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, tab.getActivity().fontNamesList) {
					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
						// New views are styled only here; a recycled row keeps this styling and
						// only gets its text, typeface and click listener rebound below.
						if (convertView == null) {
							TextView textView = new TextView(activity);
							convertView = textView;
							textView.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
							textView.setTextSize(22);
							int hPadding = activity.px(16), vPadding = activity.px(8);
							textView.setPadding(hPadding, vPadding, hPadding, vPadding);

							textView.setClickable(false);
							textView.setFocusable(false);
							textView.setFocusableInTouchMode(false);
							textView.setSelected(true);
							textView.setPressed(true);
							textView.requestFocus();
						}

						TextView textView = (TextView) convertView;

						final FontInfo fi = tab.getActivity().fontInfos.get(position);
						// The click listener is replaced on every bind, so a recycled row reports
						// the position it now shows rather than the one it was created for.
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mSelectedFontFamily = tab.getActivity().fontNamesList.get(position);
								listener.onFontFamilySelected(mSelectedFontFamily, window);
							}
						});
						// The typeface is reloaded only when the row's text differs from this
						// font's name, so rebinding a row to the same font skips the
						// tryGetTypeface lookup.
						if (!fi.name.equals(textView.getText()))
							textView.setTypeface(fi.tryGetTypeface());
						textView.setText(fi.name);

						textView.setEllipsize(null);
						textView.setMaxLines(1);

						return textView;
					}
				};
				return fontsAdapter;
			}
		};
	}

	public String getSelectedFontFamily() {
		return mSelectedFontFamily;
	}
}
