package com.solvelin.texteditor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.data.SaveFormat;
import com.zalvotec.helpers.Str;

/**
 * Show save dialog
 */
public class DialogSaveLocationAndFormat {
	public static final String INVALID_CHARACTER_REPLACEMENT = "_";

	public enum NewSaveLocationOption {DEVICE, BROWSE, CANCEL;}

	/**
	 * Shared across calls and holds only the last shown dialog's view until that dialog is dismissed;
	 * then its selected format is kept and the view released. getSelectedFormat() reads it, so it
	 * must be called after show(); before the first show() it throws a NullPointerException.
	 */
	private static View body;
	private static SaveFormat keptFormat;
	private static boolean formatKept;

	/**
	 * onCancelListener is optional and only receives false. The chosen name is sanitized before
	 * onConfirmListener sees it.
	 */
	public static void show(@NonNull Context appContext, @NonNull final String filename, final @Nullable Runnable1<Boolean> onCancelListener, @NonNull final Runnable2<NewSaveLocationOption, String> onConfirmListener) {
		final Context __new_ = appContext;

		// Use the default AlertDialog.Builder constructor to create a new AlertDialog.Builder object (p):
		AlertDialog.Builder p = new AlertDialog.Builder(__new_);

		// Set the title for this AlertDialog.Builder object, then inflate the layout and set the view
		p.setTitle(appContext.getString(R.string.t_Save_options));
		body = LayoutInflater.from(__new_).inflate(R.layout.dialog_save, null);

		//Here's where we set and create the checkbox and its listener
		//So when the box is checked, the format options get displayed
		//as expected
		CheckBox checkbox_save = body.findViewById(R.id.dialog_save_changes);
		final LinearLayout formatOptionsLayout = body.findViewById(R.id.format_options);

		checkbox_save.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean chkd) {

				formatOptionsLayout.setVisibility((chkd) ? View.VISIBLE : View.GONE);

			}
		});

		// Sets the first visibility by hand, because the listener fires only on later changes.
		formatOptionsLayout.setVisibility((checkbox_save.isChecked()) ? View.VISIBLE : View.GONE);
		p.setView(body);

		p.setCancelable(true);
		{
			// A null listener means this button just closes the dialog and reports nothing through
			// onConfirmListener.
			p.setNegativeButton(appContext.getString(R.string.t_Cancel), null);
		}
		// Runs when the dialog is cancelled, which setCancelable(true) allows.
		p.setOnCancelListener(new DialogInterface.OnCancelListener() {  // on cancel press(dismiss) listener
			public void onCancel(DialogInterface dialog) {
				if (onCancelListener != null)
					onCancelListener.run(false);
			}
		});

		{
			LinearLayout layout = body.findViewById(R.id.format_Save_options);
			TextView tv = new TextView(__new_);
			tv.setHint(R.string.t_FileName);
			layout.addView(tv);
			int p18 = AH.px(__new_, 18);
			layout.setPadding(p18, 0, p18, 0);
			final EditText et = new EditText(__new_);
			et.setText(filename);
			// Selecting everything on focus lets the user overwrite the suggested name in one go.
			et.setSelectAllOnFocus(true);
			layout.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// 2nd (neutral) button listener
			p.setNeutralButton(appContext.getString(R.string.t_Browse), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					// Both buttons pass the sanitized name, never the raw text.
					onConfirmListener.run(NewSaveLocationOption.BROWSE, getSafeFilename(et.getText()));
				}
				// first(non-neutral) button listener
			}).setPositiveButton(appContext.getString(R.string.t_Documents), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					onConfirmListener.run(NewSaveLocationOption.DEVICE, getSafeFilename(et.getText()));
				}
			});
		}

		final AlertDialog dialog = p.create();
		final View shownBody = body;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (body == shownBody) {
					keptFormat = getSelectedFormat();
					formatKept = true;
					body = null;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Characters that Str treats as invalid in a file name become INVALID_CHARACTER_REPLACEMENT.
	 */
	public static String getSafeFilename(@NonNull CharSequence charSequence) {
		return Str.getSafeFilename(charSequence.toString(), INVALID_CHARACTER_REPLACEMENT);
	}

	@NonNull
	public static SaveFormat getSelectedFormatOrDefault() {
		SaveFormat selectedFormat = getSelectedFormat();
		// When no format applies, DEFAULT_NEW_FILE_FORMAT is used, so this never returns null.
		return selectedFormat == null ? TEApplication.DEFAULT_NEW_FILE_FORMAT : selectedFormat;
	}

	@Nullable
	public static SaveFormat getSelectedFormat() {
		if (body == null && formatKept)
			return keptFormat;
		RadioButton format_html = body.findViewById(R.id.format_html);
		CheckBox checkbox_save = body.findViewById(R.id.dialog_save_changes);
		// A format counts only while the save-changes box is checked; then HTML if its radio is
		// checked, else TXT.
		if (checkbox_save.isChecked())
			return format_html.isChecked() ? SaveFormat.HTML : SaveFormat.TXT;
		return null;
	}
}
