package com.solvelin.texteditor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.texteditor.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogLink {


	public static void show(Context context, final String label, final String url, final OnConfirmListener onConfirmListener) {
		// The listener is required, and a null one fails immediately with an Error instead of
		// failing later on click.
		if (onConfirmListener == null)
			throw new Error("onConfirmListener=" + onConfirmListener);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
		builder.setTitle("Link");
		final LinearLayout v = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_link, null);

		final EditText labelEditText = v.findViewById(R.id.label);

		if (label != null && !label.isEmpty())
			labelEditText.setText(label);
		else labelEditText.setText("Link");

		final EditText urlEditText = v.findViewById(R.id.url);
		if (url != null && !url.isEmpty())
			urlEditText.setText(url);
		else urlEditText.setText("http://");

		builder.setView(v);

		// The null listener is only a placeholder. The builder's own handler would always dismiss,
		// so the real handler is installed on the button after show().
		builder.setPositiveButton(context.getString(R.string.t_Ok), null);

		builder.setNegativeButton(context.getString(R.string.t_Cancel), null);

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// getButton returns a usable button only once the dialog has been shown, which is why this
		// comes after show().
		final Button positiveButton = ((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Boolean confirmed = onConfirmListener.onConfirm(labelEditText.getText().toString().trim(), urlEditText.getText().toString().trim());
				if (confirmed != null && confirmed)
					alertDialog.dismiss();
			}
		});
	}


	public interface OnConfirmListener {

		boolean onConfirm(String label, String url); /* true if dialog must be dismissed */

	}

}
