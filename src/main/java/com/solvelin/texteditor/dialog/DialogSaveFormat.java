/*
 * Builds and shows a save-options alert dialog from an inflated layout. Save and Save As clicks go
 * to the confirm listener, and cancelling the dialog calls the finish listener with false. The
 * inflated body is kept in static fields so getSelectedFormat can read its radio button and
 * checkbox. When the dialog is dismissed, its format is captured and the view released, so later
 * calls return that captured value.
 */
package com.solvelin.texteditor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.SaveFormat;

public class DialogSaveFormat {
	public enum SaveFormatOption {
		SAVE, CANCEL, SAVE_AS
	}

	public static LayoutInflater inflater;

	/**
	 * Static, so it holds the body of the most recently shown dialog until that dialog is
	 * dismissed; then its selected format is kept and the view released. getSelectedFormat reads
	 * it from here and throws if no dialog was ever shown.
	 */
	public static View body;
	private static SaveFormat keptFormat;
	private static boolean formatKept;

	public static void showFormatDialog(final Context context, final String defaultFileName, final Runnable1<Boolean> onFinishListener,
			final Runnable2<SaveFormatOption, Editable> onConfirmListener)
	{
		final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
		dlgAlert.setTitle(context.getString(R.string.Save_options));

		inflater = LayoutInflater.from(context);
		body = inflater.inflate(R.layout.dialog_save_changes, null);
		dlgAlert.setView(body);

		dlgAlert.setCancelable(true);
		dlgAlert.setNegativeButton(context.getString(R.string.Cancel), null);
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onFinishListener != null)
					onFinishListener.run(false);
			}
		});
		dlgAlert.setPositiveButton(context.getString(R.string.SaveChanges), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The Editable argument is always null here; the listener learns only which option
				// was chosen.
				onConfirmListener.run(SaveFormatOption.SAVE, null);
			}
		});
		dlgAlert.setNeutralButton(context.getString(R.string.SaveAsButton), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmListener.run(SaveFormatOption.SAVE_AS, null);
			}
		});
		AlertDialog dialog = dlgAlert.create();
		// Captured so the dismiss listener acts only if no newer dialog has replaced body since;
		// otherwise closing an older dialog would clear a newer dialog's view.
		final View shownBody = body;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (body == shownBody) {
					keptFormat = getSelectedFormat();
					formatKept = true;
					body = null;
					inflater = null;
				}
			}
		});
		dialog.show();
	}

	public static SaveFormat getSelectedFormat() {
		// While a dialog is showing, body is non-null, so its live view is read even if an earlier
		// format was kept.
		if (body == null && formatKept)
			return keptFormat;
		final RadioButton formatHtml = (RadioButton) body.findViewById(R.id.format_html);
		final CheckBox showFormatOptions = (CheckBox) body.findViewById(R.id.dialog_save_changes);
		// Returns null when the options checkbox is unchecked; otherwise HTML if the HTML radio
		// button is checked, else TXT.
		return showFormatOptions.isChecked() ? formatHtml.isChecked() ? SaveFormat.HTML : SaveFormat.TXT : null;
	}
}
