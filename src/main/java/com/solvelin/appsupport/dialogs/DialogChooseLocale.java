/*
 * Builds and shows a language-and-region picker from the application's available locale languages
 * and reports the choice through a callback. The language spinner starts on a header entry, and
 * picking a real language refills the region list with an 'All regions' entry plus that language's
 * country locales. The region spinner is shown only when there is more than one country, and
 * choosing a specific region asks for confirmation through DialogConfirm. The Ok button checks the
 * selection and passes the region item to the callback, or the language item when 'All regions' is
 * chosen; the callback's result decides whether the dialog closes, and cancelling passes null.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.LanguagesAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DialogChooseLocale {

// -------------------------- STATIC METHODS --------------------------

    public static void show(final BaseActivity activity, CharSequence title, Function1<Boolean, LanguageItem> onConfirmFunc) {
        // Same dialog with no footer text.
        show(activity, title, null, onConfirmFunc);
    }

    /** Reads the available locale languages to display a language and region selection dialog
     @param activity the Activity
     @param title the dialog title
     @param footerText optional text shown below the spinners
     @param onConfirmFunc callback for the chosen language (null on cancel); returning false keeps the dialog open
     */
    public static void show(final BaseActivity activity, CharSequence title, String footerText, final Function1<Boolean, LanguageItem> onConfirmFunc) {
        // A null callback is rejected with an Error up front, because the Ok and cancel paths both
        // call it.
        if(onConfirmFunc == null) throw new Error("onConfirmFunc="+onConfirmFunc);

        final MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(activity);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.dialog_locale, null);
        bld.setTitle(title);

        if(footerText != null) {
            final TextView linkTv = new TextView(activity);
            linkTv.setText(footerText);
            // The footer TextView gets a padding of DIM.px(12) on every side and is appended after
            // the inflated spinners.
            final int padPx = DIM.px(12);
            linkTv.setPadding(padPx, padPx, padPx, padPx);
            ((ViewGroup)layout).addView(linkTv);
        }

        final Spinner langSpin = layout.findViewById(R.id.languagesSpinner);
        final Spinner regSpin = layout.findViewById(R.id.countriesSpinner);
        final ArrayList<LanguageItem> languages = new ArrayList<>();
        final ArrayList<LanguageItem> regions = new ArrayList<>();
        final LanguagesAdapter langAda = new LanguagesAdapter(activity, languages);
        final LanguagesAdapter regAda = new LanguagesAdapter(activity, regions);

        // add header languages
        final HashMap<String, BaseApplication.LocaleLanguage> availableLanguages = activity.app.availableLocaleLanguages;
        // Header entry with a null code and sortPriority -100; the sort places it first, so the
        // spinner starts on it and Ok refuses until a real language is picked.
        languages.add(new LanguageItem(null, "Select language", "Tap here to select", false, -100));
        for(final BaseApplication.LocaleLanguage lang : availableLanguages.values()) {
            languages.add(new LanguageItem(lang.generalLocale));
        }
        sort(languages);

        langSpin.setAdapter(langAda);
        langSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LanguageItem li = languages.get(position);
                // A null code marks the header entry; the region list is left as it is and only
                // hidden.
                if(li.code == null) { // header language
                    regSpin.setVisibility(View.GONE);
                    return;
                }

                // language changed - populate regions list
                regions.clear();
                // 'All regions' also has sortPriority -100, so it stays at index 0 after sorting,
                // which the region listener and the Ok handler rely on.
                LanguageItem cli = new LanguageItem(null, "All regions", "(optional)", false, -100);
                regions.add(cli);
                BaseApplication.LocaleLanguage lngDesc = availableLanguages.get(li.code);
                ArrayList<Locale> countries = lngDesc.countriesLocales;
                // With one or no country the region spinner stays hidden and holds only 'All
                // regions', so Ok falls back to the language item.
                if(countries.size() > 1) {
                    regSpin.setVisibility(View.VISIBLE);
                    for(Locale country : countries) {
                        cli = new LanguageItem(country);
                        regions.add(cli);
                    }
                } else {
                    regSpin.setVisibility(View.GONE);
                }
                sort(regions);
                regAda.notifyDataSetChanged();
                // Resetting to index 0 after each language change means the region listener sees
                // position 0 and shows no warning.
                regSpin.setSelection(0);
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        regSpin.setAdapter(regAda);
        regSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position above 0 is a specific region, so a warning confirmation follows;
                // declining it moves the selection back to 'All regions'.
                if(position > 0)
                    DialogConfirm.show(activity, activity.getString(R.string.t_Warning),
                            "Translating a regional language before 'All regions' is completely translated, is not allowed. Are you sure you want to translate only for this region?",
                            new LIS.OnFinishedListener() {
                                @Override
                                public void onFinished(boolean confirmed) {
                                    if(!confirmed) regSpin.setSelection(0);
                                }
                            });
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        bld.setView(layout);

        // No listener is set here; the real click handler is attached after show(), so a click
        // does not dismiss the dialog automatically and the callback can keep it open.
        bld.setPositiveButton("Ok", null);
        bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlgif, int which) { dlgif.cancel(); }
        });
        bld.setCancelable(true);
        // The Cancel button calls cancel(), so it ends here just like back or outside taps, and
        // the callback receives null in each case.
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onConfirmFunc.run(null);
            }
        });

        final AlertDialog dialog = bld.create();
        dialog.show();
        // getButton is called only after dialog.show(), because the button view exists once the
        // dialog is shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LanguageItem li = (LanguageItem)langSpin.getSelectedItem();
                if(li.code == null) {
                    activity.showMessage("Please select a language");
                    return;
                }

                li = (LanguageItem)regSpin.getSelectedItem();
                // A nonzero sortPriority on the region item means 'All regions' (-100), so the
                // language item is used instead; for example, 'All regions' under German yields
                // the general German item.
                if(li.sortPriority != 0) li = (LanguageItem)langSpin.getSelectedItem();
                if(li.code == null) {
                    activity.showMessage("Error processing regional language " + li);
                } else if (li.code.equals("en")) {
                    // The selected item is refused when its code is exactly the string 'en'.
                    activity.showMessage("You can not choose English (All regions)");
                } else {
                    final Boolean allow = onConfirmFunc.run(li);
                    // A null or true result dismisses the dialog; false leaves it open with the
                    // current selections.
                    if(allow == null || allow) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }

// -------------------------- STATIC METHODS --------------------------

    private static void sort(ArrayList<LanguageItem> items) {
        // Orders by ascending sortPriority, then by title; for example, a -100 header sorts before
        // any item with a higher priority, and items with equal priority are compared by title.
        Collections.sort(items, new Comparator<LanguageItem>() {
            /* sort order: first by sortPriority, then by title */
            public int compare(LanguageItem a, LanguageItem b) {
                if(a.sortPriority != b.sortPriority) return a.sortPriority - b.sortPriority;
                return a.title.compareTo(b.title);
            }
        });
    }
}
