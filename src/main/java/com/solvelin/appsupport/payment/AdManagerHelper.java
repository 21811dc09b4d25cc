/*
 * Sorts ad load errors into three cases by message and code and handles each one. A no-fill error
 * only sends an analytics event. A connection failure opens an upgrade dialog, and any other error
 * shows a toast. The last two cases also log and report a non-fatal error tagged with a short ad
 * code, cut from the ad code after the prefix taken from the admobAppId string resource.
 */
package com.solvelin.appsupport.payment;

import android.app.Application;
import android.content.Context;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPayment;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class AdManagerHelper
{
	public static void handleAdError(BaseActivity activity, int errorCode, String errorMessage, String adCode) {
		D.wc("errCode=" + errorCode + ", errDesc=" + errorMessage + ", adCode=" + adCode);
		// No fill is tested first, so a "No fill." message with error code 2 still counts as no
		// fill; errorMessage must not be null.
		if (errorMessage.equals("No fill.")) {
			handleNoFillAdError(activity, errorCode, errorMessage, adCode);
		} else if (errorCode == 2 || errorMessage.equals("Unable to obtain a JavascriptEngine.") || errorMessage.startsWith("Error while connecting to ad server")) {
			handleNoInternetAdError(activity, errorCode, errorMessage, adCode);
		} else {
			handleUnknownAdError(activity, errorCode, errorMessage, adCode);
		}
	}


	private static String getShortAdCode(String adCode) {
		int prefLen = getAdmobCodePref(BaseApplication.app).length();
		// Takes the three characters right after the prefix: with a 10-character prefix this is
		// substring(10, 13); a null or shorter ad code gives null, which prints as "null" in the
		// messages.
		int shortAdCodeLen = prefLen + 3;
		String shortAdCode = (adCode != null && adCode.length() >= shortAdCodeLen) ? adCode.substring(prefLen, shortAdCodeLen) : null;
		return shortAdCode;
	}


	private static void handleNoInternetAdError(BaseActivity activity, int errorCode, String errorMessage, String adCode) {
		String shortAdCode = getShortAdCode(adCode);

		showNoInternetWarning(activity);

		String msg = shortAdCode + " ad err (no internet): : " + errorCode + ": " + errorMessage;
		D.e(msg);
		A.sendNonFatalException(new Error(msg));
	}


	private static void handleUnknownAdError(BaseActivity activity, int errorCode, String errorMessage, String adCode) {
		String shortAdCode = getShortAdCode(adCode);

		AH.msg(BaseApplication.app, "Could not load ad");

		String msg = shortAdCode + " ad err: " + errorCode + ": " + errorMessage;
		D.e(msg);
		A.sendNonFatalException(new Error(msg));
	}


	private static void handleNoFillAdError(BaseActivity activity, int errorCode, String errorMessage, String adCode) {
		A.sendAdEvent("no fill");
	}


	public static void showNoInternetWarning(BaseActivity activity) {
		DialogConfirm.show(
				activity,
				"Using this app offline?",
				"To keep this app free, it is ad-supported and normally requires an internet connection.\n\n" +
						"To use it anytime offline and without ads, consider upgrading.",
				"Go ad-free",
				"Continue offline",
				new LIS.OnFinishedListener() {
					@Override
					public void onFinished(boolean isUse2) {
						if (isUse2) {
							DialogPayment dlg = new DialogPayment();
							dlg.show("Hide ads", "No ads", "no_ads", "no_ads_sub", activity, null);
						}
					}
				});
	}


	public static String getAdmobCodePref(Application app) {
		Context context = app.getApplicationContext();
		// The resource is looked up by name at runtime; a missing name returns id 0, and getString
		// then throws instead of returning null.
		int appIdStringId = context.getResources().getIdentifier("admobAppId", "string", context.getPackageName());
		String appId = context.getString(appIdStringId);
		if (appId == null || appId.length() == 0) {
			throw new Error("Invalid appId=" + appId);
		}
		int tildaIndex = appId.indexOf("~");
		if (tildaIndex == -1) {
			throw new Error("Invalid format for appId=" + appId);
		}
		// For an app id "abc~123" this returns "abc/", the prefix that getShortAdCode strips from
		// ad codes.
		String adCodesPref = appId.substring(0, tildaIndex) + "/"; // Use the string up to ~
		return adCodesPref;
	}
}
