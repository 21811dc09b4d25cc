/*
 * Shows a single-choice list dialog over the given items and hands the selected item to a confirm
 * function. That function can keep the dialog open by returning false. The selected row is tracked
 * in one static index that is reset on every show, updated by item taps and read by the confirm
 * handler. Shorter overloads fill in a simple single-choice adapter and the Ok/Cancel labels.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class DialogChoose {

	/**
	 * This index is static and shared by every dialog from this class. It is reset on each show,
	 * so only the most recently opened dialog tracks its selection correctly.
	 */
	private static int selectedIndex = -1;

	public static <T> void show(Context context, String title, ArrayList<T> items, T preselectedItem, Function1<Boolean, T> onConfirmFunc) {
		// The default adapter shows each item with the platform single-choice row layout.
		show(context, title, items, preselectedItem,
				new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items),
				onConfirmFunc);
	}

	public static <T> void show(Context context, String title, ArrayList<T> items, T preselectedItem, ArrayAdapter<T> adapter, Function1<Boolean, T> onConfirmFunc) {
		show(context, title, items, preselectedItem, "Ok", "Cancel", adapter, onConfirmFunc);
	}


	public static <T> void show(Context context, String title, ArrayList<T> items,
	                          T preselectedItem,
	                          String confirmText,
	                          String cancelText,
	                          ArrayAdapter<T> adapter,
	                          Function1<Boolean, T> onConfirmFunc) {

		if (onConfirmFunc == null)
			throw new Error("onConfirmFunc=" + onConfirmFunc);

		selectedIndex = -1;

		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);
		b.setTitle(title);
		LayoutInflater i = LayoutInflater.from(context);
		View v = i.inflate(R.layout.dialog_choose, null);
		ListView listView = v.findViewById(R.id.listView);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) ->
				selectedIndex = position);

		// A preselected item that is not in the list leaves the index at -1, so confirming passes
		// null. A null preselection checks row 0.
		if (preselectedItem != null) {
			int posInList = items.indexOf(preselectedItem);
			if (posInList != -1) {
				selectedIndex = posInList;
				listView.setItemChecked(posInList, true);
			}
		} else {
			selectedIndex = 0;
			listView.setItemChecked(0, true);
		}

		b.setView(v);
		b.setPositiveButton(confirmText, null);
		b.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		AlertDialog dialog = b.create();
		dialog.show();

		// The handler is attached after show() so that confirming does not close the dialog
		// automatically.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v2 -> {
			// With no selection (-1), the confirm function receives null.
			T selectedItem = selectedIndex != -1 ? items.get(selectedIndex) : null;

			Boolean canClose = onConfirmFunc.run(selectedItem);

			// Only an explicit false keeps the dialog open. Null or true closes it.
			if (canClose != null && !canClose) // Do not close.
			    return;

			dialog.dismiss();
		});
	}
}
