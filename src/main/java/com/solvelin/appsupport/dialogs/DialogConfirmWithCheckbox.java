/*
 * Shows a yes/no confirmation dialog, optionally with a checkbox under the message, and reports
 * the answer and the checkbox state to one listener. Yes gives (true, checked), while No and
 * cancel both give (false, checked). With no checkbox text, no custom view is added and checked is
 * always false.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

public class DialogConfirmWithCheckbox {

    /**
     * onConfirmListener must be non-null. It is called without a check from every exit path.
     */
    public static void show(Context ctx, CharSequence title, CharSequence message, CharSequence checkBoxText, CharSequence yesText, CharSequence noText, final Runnable2<Boolean,Boolean> onConfirmListener) {
        final CheckBox checkBox;
        MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(ctx);

        bld.setTitle(title);
        bld.setMessage(message);
        // The checkbox is wrapped in a padded LinearLayout and set as the dialog's view. With null
        // text, checkBox stays null and the handlers treat it as unchecked.
        if(checkBoxText != null) {
            LinearLayout box = new LinearLayout(ctx);
            // The same padding value is applied to all four sides of the box.
            int padding = DIM.px(10.0F);
            box.setPadding(padding,padding,padding,padding);
            checkBox = new CheckBox(ctx);
            checkBox.setText(checkBoxText);
            box.addView(checkBox);
            bld.setView(box);

        } else
            checkBox = null;

        // The builder calls are chained, so the negative and cancel listeners are set on the same
        // builder as the positive one.
        bld.setPositiveButton(yesText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {
                onConfirmListener.run(true, checkBox != null && checkBox.isChecked());
            }
        })
                .setNegativeButton(noText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onConfirmListener.run(false, checkBox != null ? checkBox.isChecked() : false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onConfirmListener.run(false, checkBox != null && checkBox.isChecked());
                    }
                })
        ;

        AlertDialog ad = bld.create();
        ad.show();
    }
}
