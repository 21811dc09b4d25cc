/*
 * Shows a full-screen, non-cancellable start screen that asks the user to accept the privacy
 * policy and terms of service. The privacy policy and terms buttons open DialogWebview pages, and
 * a long press on the terms button can open the debug dialog. Accepting stores consent and then
 * either shows an install interstitial ad, closing the screen and running onFinishRunnable from
 * the ad's before-finished callback, or closes the screen and runs onFinishRunnable at once. The
 * caller's runnable therefore runs only after acceptance.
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
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogConsent2 {
    public static void show(BaseActivity activity, Runnable onFinishRunnable) {
        // A full-screen no-title theme, so the start screen covers the whole display.
        ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        Context ctx = activity;
        View childLayout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.start_screen2, null);
        dlg.setContentView(childLayout);

        // background
        LinearLayout contentLl = (LinearLayout)childLayout.findViewById(R.id.contentLinearLayout);
        contentLl.setBackgroundColor(AH.getSurfaceContainerColor(activity));

        // title
        TextView titleTv = (TextView) childLayout.findViewById(R.id.dlgInfoView);
        // The app title is filled into the t_Thank_you_for_installing_X format string.
        titleTv.setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));

        // privacy policy Button
        Button privPolButton = (Button) childLayout.findViewById(R.id.privacyPolicyButton);
        privPolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("privacy_policy", "opened_from_button");
                DialogWebview.showPrivacyPolicy(activity, null);
            }
        });

        // terms of service Button
        Button tosButton = (Button)childLayout.findViewById(R.id.termsOfServiceButton);
        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.sendEvent("terms_of_service", "opened_from_button");
                DialogWebview.showTermsOfService(activity, null);
            }
        });
        // add debug dialog long press if needed
        if(BaseActivity.isDebugDialogEnabled(activity)) {
            // Attached only when BaseActivity.isDebugDialogEnabled allows it; returning false
            // reports the long press as not consumed.
            tosButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activity.showDebugDialog();
                    return false;
                }
            });
        }

        // accept ToS Button
        Button acceptButton = (Button)childLayout.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hiding the content first means its buttons can no longer be tapped while the
                    // ad path runs.
                    childLayout.setVisibility(View.GONE);
                    // Consent is stored before any ad is requested.
                    activity.app.updatePPConsent(true);
                    A.sendEvent("privacy_policy", "accepted");

                    AH.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if(activity.app.hasInstallInterstitialAds) {
                                // Registered before the ad is requested below, so closing the
                                // screen, running onFinishRunnable and preloading the app-open ad
                                // all happen when the interstitial is about to finish.
                                activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
                                    @Override
                                    public void onBeforeInterstitialAdFinished() {
                                        dlg.dismiss();
                                        onFinishRunnable.run();

                                        // preload ads that need to show only after installation
                                        activity.app.preloadAppOpenAd(activity);
                                    }
                                });

                                // The ad manager is initialized right before use, since adManager
                                // is read in the next statement.
                                activity.app.initAdManager();
                                activity.app.adManager.showFullscreenAdWithProgressIfCanShowAdsEver(activity,
                                        activity.app.getNewAdInfo(AdType.Interstitial, true, false),
                                        activity.interstitialAdEventsListener);
                            } else {
                                // Without install interstitials the screen closes and the caller
                                // continues immediately.
                                dlg.dismiss();
                                onFinishRunnable.run();
                            }
                        }
                    });
                } catch (Throwable e) {
                    // Errors in the accept path are logged and printed, not rethrown.
                    D.e("e=" + e);
                    e.printStackTrace();
                }
            }
        });

        // Back presses and outside taps cannot close the screen, so accepting is the only route to
        // onFinishRunnable.
        dlg.setCancelable(false);
        dlg.show();
        acceptButton.requestFocus();

        A.sendBehaviorEvent("install page show");
    }
}
