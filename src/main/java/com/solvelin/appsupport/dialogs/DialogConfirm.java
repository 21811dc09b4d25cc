package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.LIS;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Show a confirmation dialog with positive ("Yes") and negative ("No") custom options and a message
 */
public class DialogConfirm {

    public interface Listener extends LIS.OnFinishedListener {
    }

    /**
     * Show a dialog with 'Yes' and 'No' options, which runs the given listener after confirming
     * @param activity context used to show the dialog
     * @param title title to show on the dialog
     * @param message message to show on the dialog
     */
    public static void showYesNo(Context activity, CharSequence title, CharSequence message, Runnable onOkListener) {
        // onOkListener runs only on "Yes". "No" or cancelling does nothing.
        show(activity, title, message, onOkListener);
    }

    /**
     * Show a dialog with 'Yes' and 'No' options
     * @param activity activity
     * @param title title
     * @param message message
     * @param onOkListener listener
     */
    @Deprecated
    public static void show(final Context activity, CharSequence title, CharSequence message, final Runnable onOkListener) {
        // Adapts a Runnable to the boolean listener, so a decline is silently ignored.
        show(activity, title, message, activity.getResources().getString(R.string.t_Yes), activity.getResources().getString(R.string.t_No), new LIS.OnFinishedListener() {
            public void onFinished(boolean confirmed) {
                if(confirmed) onOkListener.run();
            }
        });
    }

    /**
     * Show a dialog with 'Ok' and 'Cancel' options
     * @param activity activity
     * @param title title
     * @param message message
     * @param onOkListener listener
     */
    public static void showOkCancel(final Context activity, CharSequence title, CharSequence message, final Runnable onOkListener) {
        show(activity, title, message, activity.getResources().getString(R.string.t_Ok), activity.getResources().getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
            public void onFinished(boolean confirmed) {
                if(confirmed) onOkListener.run();
            }
        });
    }

    /**
     * Show a dialog with an action and a 'Cancel' option
     * @param activity activity
     * @param message message
     * @param actionName name of the action button
     * @param onOkListener listener
     */
    public static void showActionAndCancel(final Context activity, CharSequence message, CharSequence actionName, final Runnable onOkListener) {
        // A null title means the dialog shows no title.
        show(activity, null, message, actionName, activity.getResources().getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
            public void onFinished(boolean confirmed) {
                if(confirmed) onOkListener.run();
            }
        });
    }

    /**
     * Show a standard confirm dialog with 'Yes' and 'No' options.
     */
    public static void show(Context activity, CharSequence title, CharSequence message, final LIS.OnFinishedListener onFinishedListener) {
        show(activity, title, message, activity.getResources().getString(R.string.t_Yes), activity.getResources().getString(R.string.t_No), onFinishedListener);
    }

    public static void show(Context activity, CharSequence title, CharSequence message, CharSequence okStr, CharSequence cancelStr, final LIS.OnFinishedListener onFinishedListener) {
        show(activity, title, message, okStr, cancelStr, false, onFinishedListener);
    }

    /**
     * Shows a two-button dialog and reports true for the positive button and false for the
     * negative button or a cancel.
     */
    public static void show(Context ctx,
                            CharSequence title, CharSequence message, CharSequence okStr, CharSequence cancelStr,
                            boolean notCancellable, final LIS.OnFinishedListener onFinishedListener) {

        // A null context fails immediately.
        if(ctx == null) throw new Error("Invalid context="+ctx);
        // A finishing activity gets no dialog and the listener is never called, so callers must
        // not wait on it.
        if(ctx instanceof Activity && ((Activity)ctx).isFinishing()) return;

        MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(ctx);
        if(title != null) bld.setTitle(title);
        if(message != null) bld.setMessage(message);
        if(notCancellable) bld.setCancelable(false);
        bld.setPositiveButton(okStr, (di, b) -> {
            onFinishedListener.onFinished(true);
        });
        bld.setNegativeButton(cancelStr, (di, b) -> {
            onFinishedListener.onFinished(false);
        });
        // Back or touching outside reports false, just like the negative button.
        bld.setOnCancelListener(dialogInterface -> onFinishedListener.onFinished(false));
        bld.create().show();
    }
}
