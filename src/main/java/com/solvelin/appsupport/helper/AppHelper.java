/*
 * Opens an HTML Uri only in browser apps. It collects the packages that handle a browsable https
 * link, adds com.android.htmlviewer, and keeps only the apps that can view the Uri as text/html
 * and are in that set. It then launches the single match directly or offers several in a chooser.
 * Failures are reported through the activity's showMessage.
 */
package com.solvelin.appsupport.helper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppHelper {

    public static void openHtmlInBrowserOnly(BaseActivity activity, Uri data) {
        try {
            PackageManager pm = activity.getPackageManager();
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);

            String mimeType = "text/html";
            viewIntent.setDataAndType(data, mimeType);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // This probe intent is only used to find out which apps act as browsers; its URL is
            // never opened.
            Intent browserCheckIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            browserCheckIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> browserList = pm.queryIntentActivities(browserCheckIntent, PackageManager.MATCH_DEFAULT_ONLY);

            Set<String> browserPackages = new HashSet<>();
            for(ResolveInfo info : browserList) {
                browserPackages.add(info.activityInfo.packageName);
            }

            browserPackages.add("com.android.htmlviewer");

            // Flags of 0 list every activity that can view the data as text/html. The browser set
            // above then filters that list.
            List<ResolveInfo> viewList = pm.queryIntentActivities(viewIntent, 0);
            List<Intent> targetedBrowsers = new ArrayList<>();
            for(ResolveInfo info : viewList) {
                String packageName = info.activityInfo.packageName;

                if(browserPackages.contains(packageName)) {
                    // Each target is a copy of the view intent pinned to one package, so the
                    // chooser can offer only those apps.
                    Intent targetIntent = new Intent(viewIntent);
                    targetIntent.setPackage(packageName);
                    targetedBrowsers.add(targetIntent);
                }
            }

            if(targetedBrowsers.isEmpty()) {
                activity.showMessage("No web browser found to open this file.");
                return;
            }

            if(targetedBrowsers.size() == 1) {
                activity.startActivity(targetedBrowsers.get(0));
            } else {
                // remove(0) makes the first target the chooser's base intent. The rest are passed
                // as EXTRA_INITIAL_INTENTS, so no app appears twice.
                Intent chooserIntent = Intent.createChooser(targetedBrowsers.remove(0), "Open with Browser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedBrowsers.toArray(new Intent[0]));
                activity.startActivity(chooserIntent);
            }

        } catch(Exception e) {
            // Any failure, such as an unavailable activity, is shown as a message to the user
            // instead of propagating.
            activity.showMessage("Error: " + e.getLocalizedMessage());
        }
    }
}
