package com.solvelin.appsupport.components;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/** A dialog with a given theme (e.g. full screen) */
public class ExtDialog extends AppCompatDialog {

	public ExtDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
