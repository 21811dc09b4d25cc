package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class KB {
	public static View getRootView(Activity a) {
		return a.getWindow().getDecorView().getRootView();
	}
	public static void hideKeyboard(Activity a) {
		hideKeyboard(a,getRootView(a));
	}
	public static void hideKeyboard(View v) {
		hideKeyboard(v.getContext(),v);
	}
	public static void hideKeyboard(Context c, View v) {
		InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);        
	    // A null view or a missing service makes this a no-op.
	    if(imm!=null && v!=null) {
	    	imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	    }
	}
	
	/**
	 * Show keyboard, or toggle it.
	 * @param v
	 */
	public static void showKeyboardIfNotShown(View v) {
		showKeyboardIfNotShown(v.getContext(), v);
	}
	public static void showKeyboardIfNotShown(Context c, View v) {
        // showSoftInput acts on the focused view, so focus is requested first.
        v.requestFocusFromTouch();
        boolean shown = showKeyboard(c, v);
        D.w("shown=" + shown);
        // If the forced show reports false, toggle as a fallback. A toggle hides a keyboard that
        // is already showing, so the fallback runs only while the keyboard is not visible.
        if (!shown && !isKeyboardVisible(v)) {
        	toggleKeyboard(c);
        }
	}
	
	/**
	 * Force-shows the keyboard for the given view.
	 * @see #showKeyboardIfNotShown(Context, View)
	 */
	@Deprecated
	public static boolean showKeyboard(Context c, View v) {
		InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);        
	    return imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}
    public static boolean showKeyboard(View v) {
    	return showKeyboard(v.getContext(), v);
    }
	
	public static void toggleKeyboard(Context c) {
	    InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm != null) {
	    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	    }
	}

    public static boolean isKeyboardVisible(View v) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(v);
        // Insets are null while the view is not attached to a window, which is reported as not
        // visible.
        return (insets != null &&
                insets.isVisible(WindowInsetsCompat.Type.ime()));
    }

}
