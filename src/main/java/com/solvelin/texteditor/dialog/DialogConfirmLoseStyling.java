/*
 * Shows a cancelable warning dialog with a message supplied by the caller and reports the user's
 * choice through callbacks. The positive "save changes" button reports SAVE and the neutral
 * "Change format" button reports SAVE_AS, both through the confirm listener. Cancelling reports
 * false to the optional cancel listener.
 */
package com.solvelin.texteditor.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.fileeditor.R;

public class DialogConfirmLoseStyling {


    /**
     * Tells the caller which button was pressed: SAVE comes from the positive button and SAVE_AS
     * from the neutral one.
     */
    public enum SaveFormatOption {
        SAVE, SAVE_AS
    }

    public interface OnConfirmListener {
        void onConfirm(SaveFormatOption saveFormatOption);
    }

    public static void show(final BaseActivity activity, String confirmMessage, final LIS.OnFinishedSerializableListener onCancelListener, final OnConfirmListener onConfirmListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.t_Warning));
        builder.setMessage(confirmMessage);
        builder.setCancelable(true);
        // With a null listener the Cancel button only dismisses the dialog. A dismissal does not
        // fire the OnCancelListener below, so the cancel callback runs only on back press or a
        // touch outside the dialog.
        builder.setNegativeButton(activity.getString(R.string.t_Cancel), null);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // The cancel listener is optional and always receives false.
                if (onCancelListener != null)
                    onCancelListener.onFinished(activity, false);
            }
        });

        builder.setPositiveButton(activity.getString(R.string.t_SaveChanges), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onConfirmListener is not null-checked here, so callers must pass one.
                onConfirmListener.onConfirm(SaveFormatOption.SAVE);
            }
        });
        builder.setNeutralButton("Change format", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmListener.onConfirm(SaveFormatOption.SAVE_AS);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

    }

}
