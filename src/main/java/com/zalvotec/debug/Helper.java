package com.zalvotec.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.solvelin.appsupport.helper.AH;

import java.io.File;

public class Helper
{
    /** Does nothing when the context is null. */
    public static void showMessage(Context context, String msg) {
        if (context != null)
            AH.showMessage(context, msg);
    }

    public static void showMessage(View view, String msg) {
        AH.showMessage(view, msg);
    }

    /**
     * Opens the app: with a file or uri, the app views it; otherwise its launcher activity starts.
     * @return false if the app is not installed or cannot take the request
     */
    public static boolean openApp(Activity activity, String packageName, String file, Uri uri) {
        Intent intent;
        if (uri != null || file != null) {
            intent = new Intent(Intent.ACTION_VIEW, uri != null ? uri : Uri.fromFile(new File(file)));
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null)
                return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
