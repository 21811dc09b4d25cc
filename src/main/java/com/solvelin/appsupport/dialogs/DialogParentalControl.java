/*
 * Shows a dialog that asks the user to add two random numbers, then reports through the listener
 * whether the typed answer was correct. Pressing Cancel closes the dialog without calling the
 * listener.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.LIS;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Random;

public class DialogParentalControl {
	public static void show(Context ctx, final LIS.OnFinishedListener onFinishedListener) {
		// Ask for parental control
		Random rnd = new Random();
		// nextInt(9) yields 0 to 8, so v1 ranges over 271 to 279 and v2 over 681 to 689. Their sum
		// therefore lies between 952 and 968; for example, 275 + 684 = 959.
		final int v1 = rnd.nextInt(9) + 271;
		final int v2 = rnd.nextInt(9) + 681;
		final int result = v1 + v2;
		String title = "Parental control: " + v1 + "+" + v2;
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
		builder.setTitle(title);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_input, null);
		final EditText et = (EditText) layout.findViewById(R.id.input_value);
		builder.setView(layout);
		builder.setPositiveButton("Ok", (DialogInterface dialog, int which) -> {
			// This is an exact string comparison: for 959, only the text "959" passes, while
			// surrounding spaces or a leading zero such as "0959" count as wrong.
			boolean ok = et.getText().toString().equals(String.valueOf(result));
			onFinishedListener.onFinished(ok);
		});

// On cancel:
		builder.setNegativeButton("Cancel", (dialog, which) -> {
			// Do nothing.
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
