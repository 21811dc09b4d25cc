/*
 * Shows a non-cancelable dialog saying an update is ready, with the caller's message, and reports
 * the user's choice to an optional callback: true to update and restart now, false to wait.
 */
package com.solvelin.appsupport.dialogs;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogAppUpdateRequestRestartApp {

	public static void show(final BaseActivity activity, String message, final Runnable1<Boolean> chooseUpdateCb) {
		if (activity == null)
			throw new Error("Invalid activity=" + activity);

		if (activity.isFinishing())
			return;

		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
		b.setCancelable(false);
		b.setTitle("Update ready");
		b.setMessage(message);
		// The callback is only called when it is non-null, and the same false result is used for
		// Update later and for cancel.
		b.setPositiveButton("Update & Restart app", (dialog, id) -> {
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
