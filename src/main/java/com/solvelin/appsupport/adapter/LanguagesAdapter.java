/*
 * Adapts a list of LanguageItem objects for a spinner-style widget. The closed state shows only a
 * language icon, while each drop-down row shows a title and an optional subtitle colored by item
 * kind. Both view methods read from the same items list passed to the constructor, which is also
 * handed to ArrayAdapter, so getCount and getItem stay in step with it. The drop-down path records
 * the row layout's original colors on its first call and reuses them to reset recycled rows.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;

public class LanguagesAdapter extends ArrayAdapter<LanguageItem> {

    public static boolean CAN_EDIT = false;
    private int textViewResourceId;
    protected Context context;
    protected ArrayList<LanguageItem> items;
    boolean initialColorsInitialized;
    int initialBackgroundColor, initialTitleTextColor, initialSubtitleTextColor;


    /**
     * Marker item that the drop-down renders as an "Add language" row on the primary theme color,
     * with no subtitle.
     */
    private static class AddTranslationItem extends LanguageItem {
        AddTranslationItem() {
            super("add_translation", null, null, false, 100);
        }
    }

    /**
     * Marker item rendered as an "Edit translation" row; its sort priority is one above
     * Languages.SORT_PRIORITY_CURRENT_LANG.
     */
    private static class EditTranslationItem extends LanguageItem {
        EditTranslationItem() {
            super("edit_translation", null, null, false, Languages.SORT_PRIORITY_CURRENT_LANG + 1);
        }
    }


    /**
     * Uses R.layout.language_spinner_item as the drop-down row layout, which must contain
     * TextViews with the ids title and subtitle.
     */
    public LanguagesAdapter(Context context,  ArrayList<LanguageItem> items) {
        this(context, R.layout.language_spinner_item, items);
    }

    private LanguagesAdapter(Context context, int textViewResourceId, ArrayList<LanguageItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LanguageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids stay stable only while the list is not
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh view is an ImageView with the language icon at wrap-content size; a recycled
        // view keeps its icon and only gets a new tag.
        if(convertView == null) {
            ImageView view = new ImageView(context);
            convertView = view;
            view.setImageResource(R.drawable.language);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The tag carries the LanguageItem for this position, so code holding the view can read
        // which item it shows.
        convertView.setTag(items.get(position));

        return convertView;
    }

    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LanguageItem item = items.get(position);

        if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(textViewResourceId, parent, false);
		}

        TextView vTitle = (TextView)convertView.findViewById(R.id.title);
        TextView vSubtitle = (TextView)convertView.findViewById(R.id.subtitle);

        // Initialize initial colors for background and text
        if(!initialColorsInitialized) {
            // Colors are captured once, from the first row and before this method recolors
            // anything; reading them from a recycled row later would pick up the previous item's
            // overrides instead of the layout's defaults.
            initialColorsInitialized = true;

            Drawable drawableBackground = convertView.getBackground();
            if(drawableBackground instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable)drawableBackground;
                int bColor = cd.getColor();
                initialBackgroundColor = bColor;
            } else {
                // A background that is not a plain ColorDrawable, or no background at all, resets
                // to transparent.
                initialBackgroundColor = Color.TRANSPARENT;
            }
            initialTitleTextColor = vTitle.getCurrentTextColor();
            initialSubtitleTextColor = vSubtitle.getCurrentTextColor();
        }

        // App-language rows get the gray hint color 0xFF999999 for title and subtitle; the two
        // marker items also count here, but their colors are overridden below.
        boolean isDisabledItem =
                item.isAppLanguage ||
                item instanceof EditTranslationItem ||
                item instanceof AddTranslationItem;
        int hintColor = 0xFF999999;

        // background
        int backgroundColor = initialBackgroundColor;
        if(item instanceof EditTranslationItem || item instanceof AddTranslationItem) {
            // Every other row gets the recorded initial background, so a recycled marker row loses
            // its primary color.
            backgroundColor = AH.getColorFromThemeAttr(context, R.attr.colorPrimary);
        }
        convertView.setBackgroundColor(backgroundColor);

        // title
        String title = item.title;
        if(item instanceof AddTranslationItem) {
            title = "Add language";
        } else if(item instanceof EditTranslationItem) {
            title = "Edit translation";
        }
        vTitle.setText(title);

        int titleColor =  isDisabledItem ? hintColor : initialTitleTextColor;
        if(item instanceof EditTranslationItem || item instanceof AddTranslationItem) {
            titleColor = AH.getColorFromThemeAttr(context, R.attr.colorTextDark);
        }
        vTitle.setTextColor(titleColor);

        // subtitle
        String subtitle = isDisabledItem ? item.subtitle : item.subtitle;
        if(item instanceof EditTranslationItem) {
            subtitle = null;
        } else if(item instanceof AddTranslationItem) {
            subtitle = null;
        }
        // A null subtitle both hides the view and clears its text, so a recycled row does not show
        // stale text.
        vSubtitle.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        vSubtitle.setText(subtitle == null ? "" : subtitle);

        int subtitleColor = isDisabledItem ? hintColor : initialSubtitleTextColor;
        if(item instanceof EditTranslationItem || item instanceof AddTranslationItem) {
            subtitleColor = AH.getColorFromThemeAttr(context, R.attr.colorTextDark);
        }
        vSubtitle.setTextColor(subtitleColor);

		return convertView;
	}

}
