/*
 * Builds and shows a save dialog that collects a filename, a charset and a save format, then hands
 * them to the caller with a destination. The inflate listener supplies the default filename and
 * can then adjust the inflated view before it is attached. When a button is pressed, the format
 * listener reads the format from that same view, and a null result falls back to
 * TEApplication.NEW_FILE_FORMAT. Both action buttons run the same steps and differ only in the
 * NewSaveLocationOption they pass: DOWNLOADS for the neutral button and BROWSE for the positive
 * one. The filename is cleaned by getSafeFilename before it is delivered.
 */
package com.solvelin.texteditor.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtArrayAdapter;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.CHR;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

public class DialogSave {

    /**
     * Replaces each character that Str.getSafeFilename rejects, so a name like a/b would come back
     * with the slash changed to an underscore.
     */
    public static final String INVALID_CHARACTER_REPLACEMENT = "_";

    /**
     * DOWNLOADS comes from the neutral "Save to Documents" button and BROWSE from the positive
     * button.
     */
    public enum NewSaveLocationOption {
        DOWNLOADS, BROWSE
    }

    public interface OnConfirmListener {
        void onConfirm(final NewSaveLocationOption option, final String filename, final SaveFormat localSaveFormat, final String selectedCharset);
    }

    /**
     * getDefaultFileName is called first. onInflate runs after the filename and charset widgets
     * are initialised, so it sees those defaults and may overwrite them.
     */
    public interface OnInflateListener {
        void onInflate(final View dialogView);

        String getDefaultFileName(final String documentName);
    }

    /**
     * May return null, which the button handlers treat as "use TEApplication.NEW_FILE_FORMAT".
     */
    public interface GetSaveFormatListener {
        SaveFormat getSaveFormat(final View dialogView);
    }


    public static void show(final BaseActivity activity, final String documentName, final String selectedCharset,
                            final OnInflateListener inflateListener, final GetSaveFormatListener saveFormatListener,
                            final LIS.OnFinishedSerializableListener onCancelListener, final OnConfirmListener onConfirmListener) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("New save");
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_save, null);

        final CheckBox moreOptionsCheckBox = dialogView.findViewById(R.id.moreOptionsCheckBox);
        final LinearLayout moreOptionsLinearLayout = dialogView.findViewById(R.id.moreOptionsLinearLayout);
        moreOptionsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                moreOptionsLinearLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
        // The change listener fires only on later toggles, so the initial visibility has to be
        // synced with the checkbox state once here.
        moreOptionsLinearLayout.setVisibility(moreOptionsCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        final EditText fileNameEditText = dialogView.findViewById(R.id.fileNameEditText);
        fileNameEditText.setText(inflateListener.getDefaultFileName(documentName));
        // Selecting all on focus lets typing replace the suggested name instead of appending to
        // it.
        fileNameEditText.setSelectAllOnFocus(true);

        final AppCompatSpinner charsetSpinner = dialogView.findViewById(R.id.charsetSpinner);
        final CHR.AvailableCharsets availableCharsets = CHR.getAvailableCharsets();
        // The adapter is given a way to query the spinner's current position so it can mark the
        // selected entry.
        charsetSpinner.setAdapter(new ExtArrayAdapter(activity, R.layout.item_extlist_dropdown, availableCharsets.entries, availableCharsets.entrySubtitles, new ExtArrayAdapter.GetSelectedIndexListener() {
            @Override
            public int getSelectedIndex() {
                return charsetSpinner.getSelectedItemPosition();
            }
        }));
        // Spinner positions are assumed to line up with entryValues. For example, if
        // selectedCharset is entryValues[3], position 3 is preselected.
        charsetSpinner.setSelection(AR.indexOf(availableCharsets.entryValues, selectedCharset));

        // Called last, after all defaults are in place, so changes made by the listener are not
        // overwritten.
        inflateListener.onInflate(dialogView);

        builder.setView(dialogView);
        builder.setCancelable(true);

        // Fires only on back press or an outside touch. The button handlers never call it.
        builder.setOnCancelListener(di -> {
            if (onCancelListener != null)
                onCancelListener.onFinished(activity, false);
        });

        builder.setNeutralButton("Save to Documents", (dialog, which) -> {
            A.sendBehaviorEvent("save dialog downloads");
            // The format is read when the button is clicked, so it reflects whatever the user set
            // in the view.
            SaveFormat localSaveFormat = saveFormatListener.getSaveFormat(dialogView);
            if (localSaveFormat == null)
                localSaveFormat = TEApplication.NEW_FILE_FORMAT;

            // The spinner position indexes entryValues directly, which relies on the adapter's
            // entries and entryValues being parallel arrays.
            final String selectedCharsetToUse = availableCharsets.entryValues[charsetSpinner.getSelectedItemPosition()].toString();
            D.w("selectedCharset=" + selectedCharsetToUse);

            // The Editable text is cleaned before delivery, so the listener never sees the raw
            // input.
            onConfirmListener.onConfirm(NewSaveLocationOption.DOWNLOADS, getSafeFilename(fileNameEditText.getText()), localSaveFormat, selectedCharsetToUse);
        });
        // Identical to the neutral handler except that it passes BROWSE.
        builder.setPositiveButton(activity.getString(R.string.t_Save_to_), (dialog, which) -> {
            A.sendBehaviorEvent("save dialog browse");
            SaveFormat localSaveFormat = saveFormatListener.getSaveFormat(dialogView);
            if (localSaveFormat == null)
                localSaveFormat = TEApplication.NEW_FILE_FORMAT;

            final String selectedCharsetToUse = availableCharsets.entryValues[charsetSpinner.getSelectedItemPosition()].toString();
            D.w("selectedCharset=" + selectedCharsetToUse);

            onConfirmListener.onConfirm(NewSaveLocationOption.BROWSE, getSafeFilename(fileNameEditText.getText()), localSaveFormat, selectedCharsetToUse);
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Converts any CharSequence, such as the EditText's Editable, to a String and replaces invalid
     * characters with INVALID_CHARACTER_REPLACEMENT.
     */
    public static String getSafeFilename(CharSequence filename) {
        return Str.getSafeFilename(filename.toString(), INVALID_CHARACTER_REPLACEMENT);
    }
}
