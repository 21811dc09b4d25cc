/*
 * Static helpers that open a Material alert dialog with one button. A closed callback fires on
 * dismissal, or right away when there is no activity to show the dialog.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.CompletionListener;

/**
 * Shows an information dialog with a single (close) button. onClosed is called once when the dialog closes,
 * or at once when the activity cannot show it.
 */
public class DialogInfo {

    public static void show(Activity activity, CharSequence message) {
        show(activity, null, message, null, null);
    }

    public static void show(Activity activity, CharSequence title, CharSequence message) {
        show(activity, title, message, null, null);
    }

    public static void show(Activity activity, CharSequence title, CharSequence message, CompletionListener onClosed) {
        show(activity, title, message, null, onClosed);
    }

    public static void show(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence buttonText, final CompletionListener onClosed) {
        // A null or finishing activity cannot show a dialog, so onClosed gets true at once and the
        // caller still learns that the dialog is finished.
        if (activity == null || activity.isFinishing()) {
            if (onClosed != null)
                onClosed.onComplete(true);
            return;
        }
        // The builder runs on the UI thread, so the method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(activity);
                if (title != null) bld.setTitle(title);
                bld.setMessage(message);
                // The button has no click handler of its own, because a click dismisses the dialog
                // and the dismiss listener runs the callback.
                bld.setPositiveButton(buttonText != null ? buttonText : activity.getString(R.string.t_Close), null);
                // Dismissal covers the button, back and a touch outside.
                bld.setOnDismissListener(dialogInterface -> {
                    if (onClosed != null)
                        onClosed.onComplete(true);
                });
                bld.show();
            }
        });
    }
}
