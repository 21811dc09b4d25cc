/*
 * Shows a text-input dialog with a positive and a neutral button whose labels the caller supplies,
 * plus optional header and footer text around the field. Both buttons pass their own id and the
 * trimmed input to one OnConfirmListener, and its boolean result decides whether the dialog
 * closes. Cancelling runs the optional outside-click runnable instead of the listener.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.MH;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

/**
 * Show an input type dialog
 */
public class DialogDuplicateFile {
    public static void show(Context activity, String title,
                            String hint, String text, int inputType,
                            String headerText, String footerText,
                            String positiveBtnText, String neutralBtnText,
                            final OnConfirmListener onConfirmListener, final Runnable onClickOutsideRunnable) {
        // A null listener is rejected with an Error up front, because both buttons call it.
        if(onConfirmListener == null) throw new Error("onConfirmListener=" + onConfirmListener);

        MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The cast to LinearLayout allows the header to be inserted at a given index.
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_input, null);
        final EditText inputEt = layout.findViewById(R.id.input_value);
        bld.setTitle(title);
        if(text != null) inputEt.setText(text);
        if(hint != null) inputEt.setHint(hint);
        // Only a positive inputType is applied; with the multi-line flag set, single-line mode is
        // also turned off so the field can wrap.
        if(inputType > 0) {
            inputEt.setInputType(inputType);
            if(MH.containsBit(inputType, InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
                inputEt.setSingleLine(false);
            }
        }

        final int padX = DIM.px(8), padY = DIM.px(4);
        if(headerText != null) {
            TextView headerTv = new TextView(activity);
            headerTv.setText(headerText);
            headerTv.setPadding(padX, padY, padX, padY);
            // Index 0 puts the header above the input field, while the footer is appended after
            // it.
            layout.addView(headerTv, 0);
        }
        if(footerText != null) {
            TextView footerTv = new TextView(activity);
            footerTv.setText(footerText);
            footerTv.setPadding(padX, padY, padX, padY);
            layout.addView(footerTv);
        }

        bld.setView(layout);
        // Null listeners here; the real handlers are attached after show(), so clicks do not
        // dismiss the dialog unless the listener returns true.
        bld.setPositiveButton(positiveBtnText, null);
        bld.setNeutralButton(neutralBtnText, null);
        // A cancel listener is installed only when a runnable is given; back presses or outside
        // taps then run it.
        if(onClickOutsideRunnable != null) {
            bld.setOnCancelListener(dialogInterface -> {
                if(onClickOutsideRunnable != null) onClickOutsideRunnable.run();
            });
        }
        final AlertDialog dialog = bld.create();
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(v -> {
            final Boolean allow = onConfirmListener.onConfirm(AlertDialog.BUTTON_POSITIVE, DialogDuplicateFile.getValue(inputEt));
            // true closes the dialog; false keeps it open with the entered text.
            if(allow) dialog.dismiss();
        });

        Button b2 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        b2.setOnClickListener(v -> {
            final Boolean allow = onConfirmListener.onConfirm(AlertDialog.BUTTON_NEUTRAL, DialogDuplicateFile.getValue(inputEt));
            if(allow) dialog.dismiss();
        });
    }

    /**
     * Leading and trailing whitespace is removed before the listener sees the text, e.g. "  a.txt
     * " becomes "a.txt".
     */
    private static String getValue(final EditText inputEt) {
        String v = inputEt.getText().toString();
        v = v.trim(); // trim in any case
        return v;
    }

    /**
     * Receives which button was tapped plus the trimmed text, and returns whether the dialog
     * should close.
     */
    public interface OnConfirmListener {
        /**
         * Called when user tapped the positive or neutral button

         @param buttonClicked {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEUTRAL}
         @param text the text the user entered
         @return true if dialog should be closed, false otherwise
         */
        boolean onConfirm(int buttonClicked, String text);
    }
}
