/*
 * Asks the user whether to download an available app update, showing the caller's message. A
 * spinner sets the reminder delay and saves it the moment it changes. The dialog cannot be
 * dismissed by back or an outside tap, so the buttons are the normal way out. The result reaches
 * the optional callback as true for download and false for later.
 */
package com.solvelin.appsupport.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

public class DialogAppUpdateNotify {

	public static void show(final BaseActivity activity, String message, final Runnable1<Boolean> chooseUpdateCb) {
		if (activity == null)
			throw new Error("Invalid activity=" + activity);

		if (activity.isFinishing())
			return;

		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
		// Setting the dialog non-cancelable forces the user to pick one of the two buttons.
		b.setCancelable(false);
		b.setTitle("App update");
		b.setMessage(message);
		LayoutInflater i = activity.getLayoutInflater();
		View v = i.inflate(R.layout.dialog_app_update_notify, null);

		((MaterialButton) v.findViewById(R.id.whatsNewButton)).setOnClickListener(view ->
				AH.launchMarketUrl(activity, "IAU WhatsNew"));

		//Spinner
		final String[] iau_delay_values_str_arr = activity.getResources().getStringArray(R.array.iau_delay_values);
		AppCompatSpinner sp = v.findViewById(R.id.spinner);
		// The current delay in days is turned into a string and looked up among the
		// iau_delay_values entries to pick the starting position.
		sp.setSelection(AR.indexOf(iau_delay_values_str_arr, String.valueOf(activity.app.updateRemindDelayDays)));
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {
				// The chosen entry is parsed as an integer and stored. The app's copy is then
				// reloaded from settings so that the in-memory value matches what was saved.
				AH.setSetting(activity, "updateRemindDelayDays", Integer.parseInt(iau_delay_values_str_arr[idx]));
				activity.app.loadSettUpdateRemindDelayDays(AH.getSettings(activity));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				D.w();
			}
		});

		b.setView(v);
		// The callback may be null, in which case the buttons just close the dialog.
		b.setPositiveButton("Download update", (dialog, id) -> {
			if (chooseUpdateCb != null)
				chooseUpdateCb.run(true);
		});
		b.setNegativeButton("Update later", (dialog, id) -> {
			if (chooseUpdateCb != null)
				chooseUpdateCb.run(false);
		});
		b.setOnCancelListener(dialog -> {
			if (chooseUpdateCb != null)
				chooseUpdateCb.run(false);
		});
		b.create().show();
	}
}
