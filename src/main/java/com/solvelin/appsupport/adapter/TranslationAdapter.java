/*
 * Shows one row per TranslationItem with the English source text and an editable foreign
 * translation. Every edit is written back into the item at the row's position, and the text is
 * colored by the item's state. Each row's view is bound to a single position through
 * ViewHolder.ref, and a recycled view with another position is discarded and re-inflated, so the
 * watcher and filter on an EditText always belong to that position. When a translation contains
 * the "%1$s" placeholder, an input filter keeps its four characters from being deleted or split,
 * and the watcher highlights it with a light background span.
 */
package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class TranslationAdapter extends ArrayAdapter<TranslationItem> {
    /**
     * Text colors used by updateTextColor: the two defaults for untouched items, savedColor for
     * translated ones and changedColor for edited ones; spanColor is the placeholder highlight.
     */
    public static int defaultTranslatedColor = 0xFF333333;
    public static int defaultUntranslatedColor = 0xFF6D6D6D;
    public static int savedColor = 0xFF2E7D32;
    public static int changedColor = 0xFF9E9D24;
    public static int spanColor = 0xFFFFFDE7;
    static boolean initialColorInitialized;
    Context context;
    int layoutId;
    ArrayList<TranslationItem> arrayTranslationItems;
    /**
     * The placeholder is four characters long, which is why the ranges below use ref + 4 as its
     * end.
     */
    final String PREFIX = "%1$s";

    public TranslationAdapter(Context context, int layoutId, ArrayList<TranslationItem> arrayTranslationItems) {
        super(context, layoutId, arrayTranslationItems);
        this.context = context;
        this.layoutId = layoutId;
        this.arrayTranslationItems = arrayTranslationItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final TranslationItem langItem = arrayTranslationItems.get(position);

        if (convertView == null) {
            convertView = createViev(parent, position);
        } else {
            // A recycled view is reused only if it was created for this same position, because its
            // TextWatcher writes to arrayTranslationItems.get(holder.ref) and would otherwise
            // update the wrong item.
            if(((ViewHolder) convertView.getTag()).ref != position) {
                convertView = createViev(parent, position);
            }
        }
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            if (langItem != null) {
                holder.textView.setText(langItem.englishString);

                holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        D.w("langItem.name="+langItem.name);
                        // A long press shows the item's name as a toast and returns false, so
                        // other long-click handling still runs.
                        AH.toast(context, langItem.name);
                        return false;
                    }
                });

                // setText fires the GenericTextWatcher, which stores the same text back into the
                // item and recolors it, before updateTextColor runs again here.
                holder.editText.setText(langItem.foreignString);
                updateTextColor(holder, langItem);

                Editable e = holder.editText.getText();
                if(e.toString() != null) {
                    // The filter is installed only when the bound text holds the placeholder, and
                    // setFilters replaces any filters already on the Editable.
                    if(e.toString().contains(PREFIX)) {
                        InputFilter filter = new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                                       int dstart, int dend) {

                                // With no placeholder in the current text, returning null accepts
                                // the edit exactly as typed.
                                if(!dest.toString().contains(PREFIX)) {
                                    return null;
                                }

                                int ref = dest.toString().indexOf(PREFIX);

                                // Only edits whose range touches the placeholder are checked: a
                                // range that starts before it and reaches it, or one that starts
                                // inside it or right after its last character.
                                if((
                                    dstart < ref && dend >= ref
                                ) || (
                                    dstart >= ref && dstart <= (ref + 4)
                                )) {

                                    // Check for blank text
                                    if(source.toString().equals("")) {

                                        // For a deletion, returning the deleted slice of the
                                        // placeholder puts those characters back. In "Hi %1$s!"
                                        // ref is 3, so a backspace over "1" (dstart 5, dend 6)
                                        // returns "1" and the text is unchanged, while deleting
                                        // everything (0 to 8) leaves only "%1$s".
                                        if (dstart <= ref) {

                                            if (dend >= (ref + 4)) {
                                                return dest.subSequence(ref, (ref + 4));
                                            }

                                            if (dend >= ref) {
                                                return dest.subSequence(ref, dend);
                                            }

                                        }

                                        if(dstart >= ref) {

                                            if(dend <= (ref + 4)) {
                                                return dest.subSequence(dstart, dend);
                                            }

                                            if(dstart <= (ref + 4) && dend >= (ref + 4)) {
                                                return dest.subSequence(dstart, (ref + 4));
                                            }
                                        }

                                    } else {

                                        // Typing at a caret strictly inside the placeholder, at
                                        // positions ref+1 to ref+3, is blocked by returning an
                                        // empty replacement.
                                        if(dstart == dend && dstart > ref && dstart < (ref + 4)) {
                                            return "";
                                        }

                                        // Only the last character of the source is kept as the
                                        // typed text, and dstart + source length - 1 serves as the
                                        // edit's effective start in the checks below.
                                        String insert = String.valueOf(source.toString().charAt(source.toString().length() - 1));

                                        // A replacement that spans the whole placeholder becomes
                                        // the placeholder followed by the typed character.
                                        if((dstart + source.toString().length() - 1) <= ref && dend > (ref + 4)) {
                                            return dest.subSequence(ref, (ref + 4)) + insert;
                                        }

                                        if((dstart + source.toString().length() - 1) < ref && dend > ref) {
                                            return insert + dest.subSequence(ref, dend);
                                        }

                                        // A replacement that begins inside the placeholder keeps
                                        // the characters it covers, and appends the typed
                                        // character only when its range runs past the
                                        // placeholder's end.
                                        if((dstart + source.toString().length() - 1) > ref) {
                                            if(dend < (ref + 4)) {
                                                return dest.subSequence((dstart + source.toString().length() - 1), dend);
                                            }

                                            if((dstart + source.toString().length() - 1) < (ref + 4) && dend > (ref + 4)) {
                                                return dest.subSequence((dstart + source.toString().length() - 1), (ref + 4)) + insert;
                                            }
                                        }

                                    }

                                }

                                return null;
                            }
                        };
                        holder.editText.getText().setFilters(new InputFilter[]{ filter });
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Inflates through the Activity's LayoutInflater, so the context given to the constructor must
     * be an Activity or the cast fails.
     */
    public View createViev(ViewGroup parent, int position) {
        View convertView = ((Activity) context).getLayoutInflater().inflate(layoutId , parent, false);
        ViewHolder holder = new ViewHolder();
        holder.textView = (TextView)convertView.findViewById(R.id.from_language);
        holder.editText = (EditText)convertView.findViewById(R.id.to_language);
        holder.ref = position;
        // Each inflated view gets one watcher bound to its own holder, so the watcher's target
        // position is fixed for the life of the view.
        holder.editText.addTextChangedListener(new GenericTextWatcher(holder));
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Edited items take priority over translated ones. An untouched item whose text still equals
     * its English string gets the lighter gray; for example, foreign "Save" against English
     * "Save".
     */
    void updateTextColor(ViewHolder holder, TranslationItem langItem) {
        // Set up text color
        if(langItem.modified) {
            holder.editText.setTextColor(changedColor);
        } else if(langItem.translated) {
            holder.editText.setTextColor(savedColor);
        } else {
            if(langItem.foreignString.equals(langItem.englishString)) {
                holder.editText.setTextColor(defaultUntranslatedColor);
            } else {
                holder.editText.setTextColor(defaultTranslatedColor);
            }
        }
    }


    static class ViewHolder {
        TextView textView;
        EditText editText;
        int ref;
    }

    private class GenericTextWatcher implements TextWatcher {

        ViewHolder holder;
        private GenericTextWatcher(ViewHolder v) {
            holder = v;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if(!initialColorInitialized) {
                  initialColorInitialized = true;
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable e) {
            String text = e.toString();

            if(text != null) {
                if(text.contains(PREFIX)) {
                    int ref = e.toString().indexOf(PREFIX);
                    // A new span is added on every change, and it highlights only the first
                    // placeholder, from ref to ref + 4.
                    BackgroundColorSpan span = new BackgroundColorSpan(spanColor);
                    e.setSpan(span, (ref), (ref + 4), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // The edited text is stored in the item at the holder's fixed position, then the color
            // is recomputed from the item's updated state.
            TranslationItem translationItem = arrayTranslationItems.get(holder.ref);
            translationItem.setForeignString(text);

            updateTextColor(holder, translationItem);
        }

    }

}
