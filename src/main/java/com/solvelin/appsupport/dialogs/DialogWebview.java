/*
 * Opens a URL taken from string resources in a WebView inside a Material alert dialog. The
 * optional Runnable runs when the dialog is dismissed.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.webkit.WebView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.R;

/** Shows a web page (privacy policy, terms of service) in a dialog */
public class DialogWebview {

    public static void showPrivacyPolicy(Activity activity, Runnable onClosed) {
        // The URL is read from string resources, so it can differ per locale or build.
        show(activity, activity.getString(R.string.privacy_policy_url), onClosed);
    }

    public static void showTermsOfService(Activity activity, Runnable onClosed) {
        show(activity, activity.getString(R.string.terms_of_service_url), onClosed);
    }

    private static void show(Activity activity, String url, final Runnable onClosed) {
        // A new WebView is made on each call and starts loading before the dialog appears.
        WebView webView = new WebView(activity);
        webView.loadUrl(url);
        new MaterialAlertDialogBuilder(activity)
                .setView(webView)
                .setPositiveButton(R.string.t_Close, null)
                .setOnDismissListener(dialogInterface -> {
                    // Dismissal covers the button, back and a touch outside, so onClosed runs on
                    // each of them.
                    if (onClosed != null)
                        onClosed.run();
                })
                .show();
    }
}
