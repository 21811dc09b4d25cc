/*
 * Shows a dialog that asks for a file name and a save destination, and reports the choice through
 * a single callback. An EditText prefilled with fileName sits beside a label in a horizontal
 * layout. The Documents button reports DEVICE and the Browse button reports BROWSE, each with the
 * field's current text. The Cancel button and cancelling by back press or an outside tap both
 * report CANCEL with null text, so the callback must accept a null second argument.
 */
package com.solvelin.texteditor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.texteditor.R;

public class DialogSaveLocation {
	public enum SaveLocationOption
	{
		DEVICE, BROWSE, CANCEL;
	}
	
	public static void show(Context appContext, String title, String msg, final String fileName, final Runnable2<SaveLocationOption, Editable> onConfirmListener) {
		final Context __new_ = appContext;

		// Use the default AlertDialog.Builder constructor to create a new AlertDialog.Builder object (p):
		AlertDialog.Builder p = new AlertDialog.Builder(__new_);
		
		// Set the title and message for this AlertDialog.Builder object
		p.setTitle(title)
		.setMessage(msg);
	    		LinearLayout layout = new LinearLayout(__new_);
	    		layout.setOrientation(LinearLayout.HORIZONTAL);
	    		TextView tv = new TextView(__new_);
	    		tv.setText("File Name:");
	    		layout.addView(tv);
	    		int p18 = AH.px(__new_, 18);
	    		layout.setPadding(p18, 0, p18, 0);
	    		final EditText et = new EditText(__new_);
	    		et.setText(fileName);
	    		// MATCH_PARENT in this horizontal layout lets the field fill whatever width the
	    		// label leaves.
	    		layout.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    		p.setView(layout);
	    		    	// first(non-neutral) button listener
		    p.setPositiveButton(R.string.t_Documents, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface paramDialogInterface, int paramInt)
		      {
		    	  // This passes the field's live Editable, not a String snapshot, so the callback
		    	  // should read it right away.
		    	  onConfirmListener.run(SaveLocationOption.DEVICE, et.getText());
		      }
		    }).setNeutralButton(R.string.t_Browse, new DialogInterface.OnClickListener() {  // 2nd (neutral) button listener
	  	      public void onClick(DialogInterface paramDialogInterface, int paramInt)
	  	      {
	  	    	  onConfirmListener.run(SaveLocationOption.BROWSE, et.getText());
	  	      }
	    	// 3rd button listener
	  	    }).setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener()
    	    {
    	      public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    	    	  // No text is passed on cancel, because the name does not matter when nothing is
    	    	  // saved.
    	    	  onConfirmListener.run(SaveLocationOption.CANCEL, null);
    	    	  
    	      }
    	    }).setOnCancelListener(new DialogInterface.OnCancelListener() {  // on cancel press(dismiss) listener        
	      public void onCancel(DialogInterface dialog)
	      {
	    	  // This covers back presses and outside taps, which do not go through the Cancel
	    	  // button, so every way out of the dialog reports CANCEL.
	    	  onConfirmListener.run(SaveLocationOption.CANCEL, null);
	      }
	    });

		final AlertDialog dialog = p.create();
		dialog.show();
		// The text is selected after show(), so typing replaces the suggested name at once.
		et.selectAll();
	}
	
}
