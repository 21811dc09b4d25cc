/*
 * Shows a fullscreen, non-cancelable install screen with privacy policy and terms buttons and an
 * accept button. Accepting records consent and initialises the ad manager. When install
 * interstitials are enabled, it also shows one, and the screen closes only once that ad is about
 * to finish. Otherwise the screen closes right away. Closing dismisses the dialog, runs the
 * caller's finish runnable, and then preloads the fullscreen ads.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogConsent {

    public static void show(final BaseActivity activity, final Runnable1<LinearLayout> layoutPreparedRunnable, final Runnable onFinishRunnable) {
        // The fullscreen no-title theme makes the consent screen cover the whole activity.
        final ExtDialog dlg = new ExtDialog(activity,
                android.R.style.Theme_NoTitleBar_Fullscreen);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.start_screen, null);
        dlg.setContentView(dialogLayout);

        TextView titleView = (TextView) dialogLayout.findViewById(R.id.dlgInfoView);
        titleView.setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));
        Button  buttonPP = (Button ) dialogLayout.findViewById(R.id.privacyPolicyButton);
        buttonPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("privacy_policy", "opened_from_button");
                DialogWebview.showPrivacyPolicy(activity, null);
            }
        });

        Button  buttonToS = (Button ) dialogLayout.findViewById(R.id.termsOfServiceButton);
        buttonToS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("terms_of_service", "opened_from_button");
                DialogWebview.showTermsOfService(activity, null);
            }
        });

        // The long-press debug shortcut on the terms button is only attached when the debug dialog
        // is enabled for this activity.
        if(BaseActivity.isDebugDialogEnabled(activity))
            buttonToS.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activity.showDebugDialog();
                    return false;
                }
            });

        Button acceptButton = (Button ) dialogLayout.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The layout is hidden at once so that no second tap can land while the ad or
                    // the close step is pending.
                    dialogLayout.setVisibility(View.GONE);
                    activity.app.updatePPConsent(true);
                    A.sendEvent("privacy_policy", "accepted");
                    // Ad setup and closing are posted to the UI thread, because they touch views
                    // and show dialogs or ads.
                    AH.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if(activity.app.hasInstallInterstitialAds) {
                                // The one-shot finish listener is registered before the ad manager
                                // starts and the ad is requested, so it is already in place when
                                // the interstitial ends.
                                activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
                                    @Override
                                    public void onBeforeInterstitialAdFinished() {
                                        closeInstallDialog(activity, dlg, onFinishRunnable);
                                    }
                                });
                                activity.app.initAdManagerAfterConsentGiven(activity);
                                activity.app.adManager.showFullscreenAdWithProgressIfCanShowAdsEver(activity, activity.app.getNewAdInfo(AdType.Interstitial, true, false), activity.interstitialAdEventsListener);
                            } else {
                                activity.app.initAdManagerAfterConsentGiven(activity);
                                closeInstallDialog(activity, dlg, onFinishRunnable);
                            }
                        }
                    });


                } catch (Throwable e) {
                    D.e("e=" + e);
                    e.printStackTrace();
                }
            }
        });

        // The screen cannot be cancelled, so accepting is the only way it closes and
        // onFinishRunnable runs.
        dlg.setCancelable(false);

        // The dialog is fully built before this check. If the activity is finishing or destroyed,
        // the dialog is never shown, onFinishRunnable is not run, and a non-fatal error is
        // reported instead.
        if(activity.isFinishingOrDestroyed()) {
            A.sendNonFatalException(new Error("consent skipped due to closed activity"));
            return;
        }
        dlg.show();

        // Focus goes to the accept button once the dialog is visible.
        acceptButton.requestFocus();

        A.sendBehaviorEvent("install page show");
    }

    /**
     * The finish runnable runs after dismissal and before the fullscreen ads are preloaded.
     */
    private static void closeInstallDialog(final BaseActivity activity, ExtDialog dlg, Runnable onFinishRunnable) {
        dlg.dismiss();
        onFinishRunnable.run();
        activity.app.preloadAllFullscreenAds(activity);
    }
}
