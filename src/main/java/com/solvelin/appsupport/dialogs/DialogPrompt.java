/*
 * Shows a Material alert dialog holding one text field from the dialog_input layout and passes the
 * trimmed text to a confirm callback. The shorter show overloads and the showNumber and
 * showCapitalised shortcuts fill in defaults and all end in the eleven-argument show. Those
 * defaults are no hint, no extra text, the t_Ok and t_Cancel strings, and no cancel runnable. The
 * positive button gets its own click handler after the dialog is shown, so the callback decides
 * whether the dialog closes. The negative button and a cancel of the dialog both run the optional
 * cancel runnable.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.MH;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

public class DialogPrompt {

    /**
     * Return true to close the dialog; false keeps it open with the typed text, so invalid input
     * can be rejected.
     */
    public interface OnConfirmListener {
        boolean onConfirm(String s);
    }

    public static void show(final Context context, String title, String value, OnConfirmListener onConfirmListener) {

        // An input type of 0 keeps whatever type the layout sets, because show only applies values
        // above 0.
        show(context, title, value, 0, onConfirmListener);
    }

    @Deprecated
    public static void show(final Context context, String title, String value, boolean number, OnConfirmListener onConfirmListener) {

        // true maps to a signed decimal number keyboard; false maps to 0, which keeps the layout's
        // default type.
        show(context, title, value, number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : 0, onConfirmListener);
    }

    public static void showNumber(final Context context, String title, String value, OnConfirmListener onConfirmListener) {

        show(context, title, value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, onConfirmListener);
    }

    public static void showCapitalised(final Context context, String title, String value, OnConfirmListener onConfirmListener) {

        show(context, title, value, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, onConfirmListener);
    }

    public static void show(final Context context, String title, String value, int inputType, OnConfirmListener onConfirmListener) {

        show(context, title, null, value, inputType, null, null, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), onConfirmListener, null);
    }

    public static void show(final Context context, String title, String hint, String value, int inputType, OnConfirmListener onConfirmListener) {

        show(context, title, hint, value, inputType, null, null, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), onConfirmListener, null);
    }

    public static void show(final Context context, String title, String hint, String value, int inputType, String topText, String bottomText, final String yesStr, final String noStr, final OnConfirmListener onConfirmListener,
            final Runnable onCancelListener) {

        // A missing confirm callback fails here with an Error, instead of later when the positive
        // button is tapped.
        if(onConfirmListener == null)
            throw new Error("onConfirmListener=" + onConfirmListener);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        final LinearLayout dialogLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        final EditText inputValue = dialogLayout.findViewById(R.id.input_value);

        builder.setTitle(title);

        if(value != null) {
            inputValue.setText(value);
        }
        if(hint != null) {
            inputValue.setHint(hint);
        }

        // Only positive input types are applied. A type carrying TYPE_TEXT_FLAG_MULTI_LINE also
        // turns single-line mode off so the field can wrap.
        if(inputType > 0) {
            inputValue.setInputType(inputType);

            if(MH.containsBit(inputType, InputType.TYPE_TEXT_FLAG_MULTI_LINE))
                inputValue.setSingleLine(false);
        }

        // One pair of paddings, converted to pixels by DIM.px, is shared by the optional top and
        // bottom text views.
        int horizontalPadding = DIM.px(8.0F), verticalPadding = DIM.px(4.0F);

        if(topText != null) {
            TextView text = new TextView(context);
            text.setText(topText);
            text.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // Index 0 puts the top text above the input field; the bottom text below is appended
            // after it.
            dialogLayout.addView(text, 0);
        }

        if(bottomText != null) {
            TextView text = new TextView(context);
            text.setText(bottomText);
            text.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            dialogLayout.addView(text);
        }

        builder.setView(dialogLayout);

        // The listener is null here because the real handler is attached to the button after
        // show(). That handler does not close the dialog on its own.
        builder.setPositiveButton(yesStr, null);
        builder.setNegativeButton(noStr, (dialog, which) -> {
            if(onCancelListener != null)
                onCancelListener.run();
        });
        // The cancel listener is registered only when a runnable exists. It covers closing the
        // dialog without pressing either button.
        if(onCancelListener != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(onCancelListener != null)
                        onCancelListener.run();
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // getButton only returns the button once the dialog has been shown, so this order is
        // required. Replacing the click listener removes the automatic dismiss on positive clicks.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The text is trimmed first, so "  12 " reaches the callback as "12". The dialog
                // closes only when the callback returns true.
                boolean dissmis = onConfirmListener.onConfirm(inputValue.getText().toString().trim());
                if(!dissmis)
                    return;

                dialog.dismiss();
            }
        });
    }
}
