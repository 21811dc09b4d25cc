/*
 * A modal dialog that shows a loading view on an elevated surface color. If asked, it also shows a
 * circular progress spinner as the icon of a button carrying the app title. The dialog can't be
 * cancelled through the system: back and escape key releases reach the supplied callback only
 * after setCanClose has been called, and that call also hides the spinner. The two static helpers
 * build the spinner drawable from a non-Activity context and read the surface color.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;

public class LoadingDialog extends Dialog {

    private boolean canClose = false;
    private MaterialButton loadingProgressView;

    LoadingDialog(Activity act, int styleId, boolean showProgress, boolean cancellable, Runnable onCloseRequestedListener) {
        super(act, styleId);
        setContentView(R.layout.dialog_loading);
        // System cancel is turned off, so the only way out is the callback in the key listener,
        // which the owner must act on.
        setCancelable(false);
        findViewById(R.id.loadingContent).setBackgroundColor(getSurfaceContainerColor(act));
        loadingProgressView = findViewById(R.id.loading_progress);
        if (!showProgress) {
            hideLoadingProgressView();
        } else {
            loadingProgressView.setText(R.string.t_app_title);
            Context applicationContext = act.getApplication().getApplicationContext();
            // The application context is passed because getProgressIndicatorDrawable throws if
            // given an Activity.
            loadingProgressView.setIcon(getProgressIndicatorDrawable(applicationContext));
        }
        setOnKeyListener(new OnKeyListener() { @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // back or escape key
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && canClose && event.getAction() == KeyEvent.ACTION_UP)
                onCloseRequestedListener.run();
            // The key is never consumed, but because the dialog is not cancellable, back alone
            // does not dismiss it.
            return false;
        }});
    }

    /**
     * Hides the spinner at the same moment closing becomes possible, so a closable dialog no
     * longer looks busy.
     */
    void setCanClose() {
        canClose = true;
        hideLoadingProgressView();
    }

    private void hideLoadingProgressView() {
        loadingProgressView.setVisibility(View.GONE);
    }

    public static Drawable getProgressIndicatorDrawable(Context applicationContext) {
        // The drawable keeps the context it was built with, so an Activity here would outlive its
        // destruction.
        if (applicationContext instanceof Activity)
            throw new Error("context must not be Activity, or it will leak (be kept in memory after destroyed)");
        CircularProgressIndicatorSpec spec = new CircularProgressIndicatorSpec(
                applicationContext, null, 0,
                com.google.android.material.R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall);
        return IndeterminateDrawable.createCircularDrawable(applicationContext, spec);
    }

    public static int getSurfaceContainerColor(Context context) {
        // Uses the Material SURFACE_2 tonal elevation color for the given context's theme.
        return SurfaceColors.SURFACE_2.getColor(context);
    }
}
