/*
 * Shows a dialog for choosing where an ad appears, with four radio buttons for the top banner, the
 * banner under the top menu, the bottom banner and fullscreen. Each radio button has phone preview
 * cards that can be tapped. The current choice arrives as a string key and is checked on open. A
 * main-thread handler keeps swapping the two fullscreen previews until the dialog is dismissed. Ok
 * reports the checked key to the listener, and Cancel or back reports null.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtRadioGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;

public class DialogAdType {

	public interface OnFinishedListener {
		void onFinished(String selectedAdType);
	}

	public void show(Context context, String adType, OnFinishedListener listener) {
		if(context == null)
			throw new Error("Invalid context=" + context);

		// A finishing activity cannot host a dialog, so the call returns without showing anything
		// or calling the listener.
		if(context instanceof Activity && ((Activity)context).isFinishing())
			return;

		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);
		b.setTitle("Ad type");
		LayoutInflater i = LayoutInflater.from(context);
		View v = i.inflate(R.layout.dialog_ad_type, null);
		ExtRadioGroup extRadioGroup = v.findViewById(R.id.extRadioGroup);
		MaterialRadioButton topBannerRadioButton = v.findViewById(R.id.topBannerRadioButton);
		MaterialRadioButton underTopMenuBannerRadioButton = v.findViewById(R.id.underTopMenuBannerRadioButton);
		MaterialRadioButton bottomBannerRadioButton = v.findViewById(R.id.bottomBannerRadioButton);
		MaterialRadioButton fullscreenRadioButton = v.findViewById(R.id.fullscreenRadioButton);
		MaterialCardView topBannerPhone = v.findViewById(R.id.topBannerPhone);
		MaterialCardView underTopMenuBannerPhone = v.findViewById(R.id.underTopMenuBannerPhone);
		MaterialCardView bottomBannerPhone = v.findViewById(R.id.bottomBannerPhone);
		MaterialCardView appFsPhone = v.findViewById(R.id.appFsPhone);
		MaterialCardView adFsPhone = v.findViewById(R.id.adFsPhone);

		// The fullscreen preview starts on the app card, which matches the runnable's initial
		// isAppVisible = true.
		appFsPhone.setVisibility(View.VISIBLE);
		adFsPhone.setVisibility(View.GONE);

		// Each preview card forwards its tap to the radio group, so tapping a card has the same
		// effect as tapping its radio button.
		topBannerPhone.setOnClickListener(v1 -> extRadioGroup.select(topBannerRadioButton));
		underTopMenuBannerPhone.setOnClickListener(v1 -> extRadioGroup.select(underTopMenuBannerRadioButton));
		bottomBannerPhone.setOnClickListener(v1 -> extRadioGroup.select(bottomBannerRadioButton));
		appFsPhone.setOnClickListener(v1 -> extRadioGroup.select(fullscreenRadioButton));
		adFsPhone.setOnClickListener(v1 -> extRadioGroup.select(fullscreenRadioButton));

		// An adType that matches none of the four keys, null included, leaves every button
		// unchecked, and pressing Ok in that state reaches the Error below.
		topBannerRadioButton.setChecked("banner_top".equals(adType));
		underTopMenuBannerRadioButton.setChecked("banner_under_top_menu".equals(adType));
		bottomBannerRadioButton.setChecked("banner_bottom".equals(adType));
		fullscreenRadioButton.setChecked("fullscreen".equals(adType));

		b.setView(v);

		// The handler is bound to the main looper because the runnable changes view visibility.
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable changePhoneRunnable = new Runnable() {

			private boolean isAppVisible = true;

			@Override
			public void run() {
				if(isAppVisible) {
					appFsPhone.setVisibility(View.GONE);
					adFsPhone.setVisibility(View.VISIBLE);
					isAppVisible = false;
					handler.postDelayed(this, 3000);
				} else {
					appFsPhone.setVisibility(View.VISIBLE);
					adFsPhone.setVisibility(View.GONE);
					isAppVisible = true;
					handler.postDelayed(this, 4000);
				}
			}
		};
		// The first swap comes 5000 ms after opening. The ad card then stays 3000 ms and the app
		// card 4000 ms, repeating in a 7000 ms cycle.
		handler.postDelayed(changePhoneRunnable, 5000);

		// Removing the callback on dismiss stops the self-reposting loop, which would otherwise
		// keep running after the dialog closes.
		b.setOnDismissListener(dialog -> handler.removeCallbacks(changePhoneRunnable));
		b.setPositiveButton("Ok", (dialog, which) -> {
			String value = null;

			// Later checks overwrite earlier ones, so if several buttons were checked, the bottom
			// banner would win.
			if(fullscreenRadioButton.isChecked())
				value = "fullscreen";
			if(topBannerRadioButton.isChecked())
				value = "banner_top";
			if(underTopMenuBannerRadioButton.isChecked())
				value = "banner_under_top_menu";
			if(bottomBannerRadioButton.isChecked())
				value = "banner_bottom";

			if(value == null)
				throw new Error("Invalid value=" + value);

			listener.onFinished(value);
		});
		// Cancel and back both report null, which tells the caller that nothing was chosen.
		b.setNegativeButton("Cancel", (dialog, which) ->
				listener.onFinished(null));
		b.setOnCancelListener(dialog ->
				listener.onFinished(null));
		b.create().show();
	}
}
