/*
 * Builds a bug-report dialog where the user types a description. On send, the code puts together
 * an email body: app version, OS and device details, memory, locale and theme, then optional extra
 * text from the caller, a separator, and the description. The two smaller overloads both lead to
 * the callback version, and the Throwable overload formats the exception and its cause as that
 * extra text. The send handler is attached after the dialog is shown, so a description that is too
 * short keeps the dialog open.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogBugReportFragment {

	public static void show(final BaseActivity activity) {
		show(activity, (Runnable1<StringBuilder>) null);
	}

	/**
	 * A null throwable gives the plain report. Otherwise an "Error" block is added, plus a "Cause"
	 * block when getCause() is non-null.
	 */
	public static void show(final BaseActivity activity, final Throwable e) {
		if (e == null)
			show(activity, (Runnable1<StringBuilder>) null);
		else
			show(activity, new Runnable1<StringBuilder>() {
				@Override
				public void run(StringBuilder bodyBuilder) {
					bodyBuilder.append("\n");
					bodyBuilder.append("Error");
					bodyBuilder.append(": ");
					bodyBuilder.append(D.getExceptionInfo(e));
					bodyBuilder.append("\n");
					if(e.getCause() != null) {
						bodyBuilder.append("\n");
						bodyBuilder.append("Cause");
						bodyBuilder.append(": ");
						bodyBuilder.append(D.getExceptionInfo(e.getCause()));
						bodyBuilder.append("\n");
					}
				}
			});
	}

	/**
	 * The activity must be non-null, because its resources and inflater are read right away.
	 */
	public static void show(final BaseActivity activity, final Runnable1<StringBuilder> bodyPrependerCb) {
		final Resources res = activity.getResources();

		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_bugreport, null);
		final EditText description = (EditText) dialogView.findViewById(R.id.description);

		MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(activity);

		bld.setTitle(R.string.t_settings_report_title);
		bld.setView(dialogView);

		// Cancel calls dialog.cancel(), so it goes through the cancel listener below, which does
		// nothing.
		bld.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				return;
			}
		});

		// The positive button is given a null listener here and wired after show(), because
		// getButton only returns the button once the dialog is shown. Wiring it that way also
		// stops the button from closing the dialog on its own.
		bld.setPositiveButton(R.string.t_Send_Email, null);

		AlertDialog dlg = bld.create();
		dlg.show();

		final AlertDialog ful_dlg = dlg;
		ful_dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A description under 20 characters shows a hint and leaves the dialog open for
				// more text.
				if (description.getText().length() < 20) {
					AH.showMessage(dialogView, "Please describe your issue in more detail");
					return;
				}

				try {
					StringBuilder bodyBuilder = new StringBuilder();

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

					//App version
					PackageInfo pi = AH.getPackageInfo(activity);
					bodyBuilder.append(
							res.getString(R.string.t_App_version)
							+ ": " + res.getString(R.string.t_app_title)
							+ " " + pi.versionName
							+ "\n");

					//Memory
					double free = Math.ceil(Runtime.getRuntime().freeMemory() * 10L / (1024 * 1024)) / 10d; //1d round to 1 decimal
					double max = Math.ceil(Runtime.getRuntime().maxMemory() * 10L / (1024 * 1024)) / 10d; //1d round to 1 decimal

					bodyBuilder.append(
							res.getString(R.string.t_Android_version)
							+ ": " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Manufacturer)
							+ ": " + Build.MANUFACTURER
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Model)
							+ ": " + Build.MODEL
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Product)
							+ ": " + Build.PRODUCT
							+ "\n");

					bodyBuilder.append(
							res.getString(R.string.t_Cores)
							+ ": " + Runtime.getRuntime().availableProcessors()
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Memory)
							+ ": " + free + "/" + max + "MB"
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Language)
							+ ": " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getLanguage() + ")"
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Country)
							+ ": " + Locale.getDefault().getDisplayCountry() + " (" + Locale.getDefault().getCountry() + ")"
							+ "\n");
					bodyBuilder.append(
							res.getString(R.string.t_Theme)
							+ ": " + sp.getString("sett_theme", ThemeInfo.defaultThemeResourceId)
							+ "\n");

					// The caller's text goes after the device details and before the separator and
					// the user's description.
					if (bodyPrependerCb != null)
						bodyPrependerCb.run(bodyBuilder);

					String body = bodyBuilder
							.append("\n_______________________\n\n")
							.append(description.getText())
							.toString();

					// ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps. The
					// recipient, subject and body travel as extras.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setData(Uri.parse("mailto:"));
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.t_Bug_report) + ": " + res.getString(R.string.t_app_title));
					emailIntent.putExtra(Intent.EXTRA_TEXT, body);

					// The dialog is dismissed before the chooser opens, so it is gone when the
					// user comes back.
					ful_dlg.dismiss();
					activity.startActivity(Intent.createChooser(emailIntent, res.getString(R.string.t_Send_Email)));
				} catch (Throwable e) {
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
