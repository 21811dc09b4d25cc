/*
 * Turns a list of FontItem objects into list rows whose text is drawn in each item's own font.
 * getView reuses a recycled row, or inflates one tagged with a ViewHolder, and hands it to
 * updateItem. updateItem sets the row's text, typeface, text size and divider from the item.
 * previewText and previewType are shared by all rows, so a change to either shows in every row the
 * next time getView runs.
 */
package com.solvelin.appsupport.components.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.FontListHelper.PreviewType;
import com.solvelin.appsupport.helper.CH;
import com.zalvotec.debug.DIM;

import java.util.List;

public class FontArrayAdapter extends ArrayAdapter<FontItem> {
    
    /**
     * Both sizes are computed once, when the class loads.
     */
    private static final int FONT_ITEM_PADDING_LEFT_PX = DIM.px(12f);
    private static final float LIST_FONT_SIZE_PX = DIM.px(30f);
    
    // cached resource and field ids
    private final int mResource;
    /**
     * Id of the CheckedTextView inside the row layout that ViewHolder looks up.
     */
    private int mFieldId;
    protected final LayoutInflater mInflater;
    
    /**
     * Same list handed to ArrayAdapter, so getItem reads from it.
     */
    protected List<FontItem> mObjects;
    /**
     * When null, each row shows its own displayName; any other value replaces the text of every
     * row.
     */
    public String previewText;
    /**
     * Only SAMPLE_TEXT_UC selects the uppercase scale; every other value, null included, selects
     * the normal case scale.
     */
    public PreviewType previewType;
    
    public FontArrayAdapter(Context context, List<FontItem> data, String previewText, PreviewType previewType) {
        this(context, data);
        this.previewText = previewText;
        this.previewType = previewType;
    }
    
    /**
     * Rows use the item_font layout, and the text goes into its android.R.id.text1 view.
     */
    private FontArrayAdapter(Context context, List<FontItem> data) {
        this(context, R.layout.item_font, android.R.id.text1, data);
    }
    
    private FontArrayAdapter(Context context, int resource, int textViewResourceId, List<FontItem> data) {
        super(context, resource, textViewResourceId, data);
        mResource = resource;
        mFieldId = textViewResourceId;
        mObjects = data;
        // Runs after super, which stores the context that getContext returns.
        mInflater = LayoutInflater.from(getContext());
    }
    
    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }
    
    public void setPreviewType(PreviewType previewType) {
        this.previewType = previewType;
    }
    
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled view already carries its ViewHolder tag, so only a fresh row needs inflating.
        if (convertView == null)
            convertView = getNewConvertView(parent);
        // The cast holds because every row is created by getNewConvertView, which sets this tag.
        ViewHolder h = (ViewHolder) convertView.getTag();
        FontItem item = getItem(position);
        updateItem(h, item);
        
        return convertView;
    }
    
    // Create a new ConvertView with a ViewHolder
    @NonNull
    View getNewConvertView(@NonNull ViewGroup parent) {
        View v = mInflater.inflate(mResource, parent, false);
        ViewHolder holder = new ViewHolder(v, mFieldId);
        v.setTag(holder);
        return v;
    }
    
    /** Update a row view with the data from FontItem item */
    private
    @SuppressLint({ "NewApi", "SetTextI18n" })
    void updateItem(@NonNull ViewHolder h, @NonNull FontItem item) {
        // Example: with previewText "Abc", an item whose debugInfo is "x" shows "Abc" with "x" on
        // a second line.
        String text = previewText != null ? previewText : item.displayName;
        if (text == null)
            text = "null displayName";
        if (item.debugInfo != null)
            text += "\n" + item.debugInfo;
        h.checkedTextView.setText(CH.getTextOverLeftPadding(text, FONT_ITEM_PADDING_LEFT_PX));
        
        // detect new typeface and set only if changed
        Typeface newTypeface = item.getNormalStyleTypeface();
        
        // A null typeface falls back to the default, so a recycled row drops its previous item's typeface.
        if (newTypeface == null)
            newTypeface = Typeface.DEFAULT;
        if (newTypeface != null) {
            Typeface oldTypeface = h.checkedTextView.getTypeface();
            // Skips setTypeface when the row already has an equal typeface.
            if (!newTypeface.equals(oldTypeface))
                h.checkedTextView.setTypeface(newTypeface);
        }
        
        // set list item text size
        float textSize = LIST_FONT_SIZE_PX;
        
        // scale adjustment of the font, depending on the preview type
        float previewTextLengthAdjustmentRatio = previewType == PreviewType.SAMPLE_TEXT_UC ? item.getFontScaleUC() : item.getFontScaleNC();
        // The item scales are capped to [0.5, 2], so a scale of 2 halves the base size and 0.5
        // doubles it; a non-positive ratio keeps the base size.
        if (previewTextLengthAdjustmentRatio > 0)
            textSize /= previewTextLengthAdjustmentRatio;
        
        // The unit is pixels, because textSize is already in pixels.
        h.checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        // set list item altitude
        TextViewCompat.setLineHeight(h.checkedTextView, DIM.px(LIST_FONT_SIZE_PX * 0.55f));
        
        // set divider visibility
        h.customDivider.setVisibility(item.showDividerBellow ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Caches the two view lookups so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        View customDivider;
        CheckedTextView checkedTextView;
        
        public ViewHolder(@NonNull View v, int fieldId) {
            // The divider uses a fixed id, while the text view uses the id passed to the adapter.
            customDivider = v.findViewById(R.id.customDivider);
            checkedTextView = v.findViewById(fieldId);
        }
    }
}
