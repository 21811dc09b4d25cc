/*
 * Shows a single-choice list of sample assets and hands the chosen asset to a caller callback when
 * the positive button is pressed. The two shorter show overloads build an AssetSampleArrayAdapter
 * and delegate to the full one. selectedIndex carries the choice between the preselection, the
 * item click listener and the confirm handler. The positive button is wired after the dialog is
 * shown, so that the callback's return value decides whether the dialog closes. When
 * premium-sample ads can show, the button label changes for pack samples.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.assetsample.AssetFile;
import com.solvelin.appsupport.adapter.assetsample.AssetSampleArrayAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class DialogSamples {
	private static final boolean SHOW_ADS_ON_PREMIUM_SAMPLE_SELECTED = true;

	final String POSITIVE_LABEL = "Create";
	final String POSITIVE_LABEL_PREMIUM_W_ADS = "Premium: View ad & Create";
	AlertDialog alertDialog;
	Button positiveButton;
	private int selectedIndex = -1;

	/**
	 * True only when the constant flag is on and the ad manager reports that ads can ever show for
	 * the app.
	 */
	public static boolean showPremiumSampleAds() {
		boolean canAdsEverShow = AdManager.canShowAdsEverIfNotPaid(BaseApplication.app);
		return SHOW_ADS_ON_PREMIUM_SAMPLE_SELECTED && canAdsEverShow;
	}

	/**
	 * @param onConfirmFunc returns false to keep the dialog open, otherwise the dialog is dismissed
	 * @return the shown AlertDialog
	 */
	public AlertDialog show(Context ctx, String title, final ArrayList<AssetFile> assets, AssetFile selectedAsset, Function1<Boolean, AssetFile> onConfirmFunc) {
		return show(ctx, title, assets, selectedAsset, 0, onConfirmFunc);
	}

	/**
	 * @param onConfirmFunc to be run if positive button is confirmed by user
	 * @return the shown AlertDialog
	 */
	public AlertDialog show(final Context ctx, String title, final ArrayList<AssetFile> assets, AssetFile selectedAsset, int thumbnailHeightPx, final Function1<Boolean, AssetFile> onConfirmFunc) {
		AssetSampleArrayAdapter adapter = new AssetSampleArrayAdapter(ctx, true, assets);
		adapter.thumbnailHeightPx = thumbnailHeightPx;
		return show(ctx, title, assets, selectedAsset, adapter, onConfirmFunc);
	}

	/**
	 * @param onConfirmFunc to be run if positive button is confirmed by user; must not be null
	 * @return the shown AlertDialog
	 */
	public AlertDialog show(final Context ctx, String title, final ArrayList<AssetFile> assets, AssetFile selectedAsset, final AssetSampleArrayAdapter adapter, final Function1<Boolean, AssetFile> onConfirmFunc) {
		if (onConfirmFunc == null) throw new Error("onConfirmFunc=" + onConfirmFunc);
		// Reset so that an index from an earlier show on this instance is not reused.
		selectedIndex = -1;

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
		builder.setTitle(title);

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View layout = inflater.inflate(R.layout.dialog_choose, null);
		final ListView listView = (ListView) layout.findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		adapter.listView = listView;
		listView.setOnItemClickListener((parent, v, position, id) -> {
			selectedIndex = position;
			adapter.notifyDataSetChanged();
			if (showPremiumSampleAds()) {
				AssetFile assetFile = assets.get(position);
				boolean isPremiumSample = assetFile.isPackSample;
				// Only the label changes here; the confirm handler passes the asset to
				// onConfirmFunc in the same way for every sample.
				positiveButton.setText(isPremiumSample ? POSITIVE_LABEL_PREMIUM_W_ADS : POSITIVE_LABEL);
			}
		});
		// If selectedAsset is not in the list, nothing is preselected and selectedIndex stays -1,
		// so confirming passes null. If no asset is given, the first row is preselected.
		if (selectedAsset != null) {
			int index = assets.indexOf(selectedAsset);
			if (index != -1) {
				selectedIndex = index;
				listView.setItemChecked(index, true);
			}
		} else {
			selectedIndex = 0; // Default first sample to be "selected"
			listView.setItemChecked(0, true);
		}
		builder.setView(layout);
		// The listener is left null here and set after show, since a builder listener always
		// dismisses the dialog and getButton returns the button only once the dialog is shown.
		builder.setPositiveButton(POSITIVE_LABEL, null);

// On cancel:
		builder.setNegativeButton(R.string.t_Cancel, (DialogInterface dialog, int which) -> {
			// Do nothing.
		});
		alertDialog = builder.create();
		alertDialog.show();
		positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(view -> {
			// The button is disabled and Cancel is hidden so that the choice can't be confirmed
			// twice or cancelled while the callback runs.
			positiveButton.setText("Creating…");
			positiveButton.setEnabled(false);
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
			AH.runOnUI(() -> {
				AssetFile assetFile = selectedIndex != -1 ? assets.get(selectedIndex) : null;
				Boolean result = onConfirmFunc.run(assetFile);
				// A result of null or true dismisses the dialog; only an explicit false keeps it
				// open.
				if (result != null && !result)
					return;
				alertDialog.dismiss();
			});
		});
		return alertDialog;
	}
}
