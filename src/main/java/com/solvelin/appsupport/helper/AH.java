package com.solvelin.appsupport.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.RecoverableSecurityException;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.system.Os;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function3;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.helpers.AMH;
import com.solvelin.selfadview.SelfAdView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zalvotec.ads.LoadingDialog;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.Helper;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public class AH {
	public static int REQUEST_CODE_RecoverableSecurityException = 101;
	public static int REQUEST_CODE_IAU = 102;
	private static int TMP_RECOVERABLE_ID = 0;
	public static final String CONTENT_URI_PREFIX = "content://";
	public static final String FILE_URI_PREFIX = "file://";
	public static final String SETT_SAVE_PATH_KEY = "sett_save_path";

	public static String getByteOrderName() {
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
			return "big endian";
		else if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
			return "little endian";
		return "n/a";
	}

	public static void requireReadWritePermissionsFromUserToUseApp(final BaseActivity mActivity) {
		mActivity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean granted, int[] requestedPermissionsId) {
				// Only a denial acts here. "Try again" asks again, so the dialog keeps returning
				// until access is granted or the user leaves.
				if (!granted) {
					mActivity.showMessage("Permission denied");
					new MaterialAlertDialogBuilder(mActivity).setTitle("Permission required").setMessage("In order for the app to work, you must give it access.").setPositiveButton("Try again", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AH.requireReadWritePermissionsFromUserToUseApp(mActivity);
						}
					})
					.setNeutralButton("Open app permissions", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AH.showCurrentAppInfo(mActivity);
						}
					})
					.setNegativeButton("Reset app", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							promptUserToClearAppData(mActivity);
						}
					}).show();
				}
			}
		});
	}

	public static String getReadableUriPath(Uri uri) {
		String scheme = uri.getScheme();
		String authority = uri.getHost();
		String path = uri.getPath();
		String p = "";
		if (scheme != null && scheme.length() > 0)
			p += scheme + ":";
		if (authority != null && authority.length() > 0)
			p += (p.length() > 0 ? "\n" : "") + authority + ":";
		if (path != null && path.length() > 0)
			p += (p.length() > 0 ? "\n" : "") + path;
		return p;
	}

	public static void openCodeEditorApp(final Activity activity, String file) {
		openExtensionApp(activity, "com.oojao.codeeditor", file, null,
				"To open and edit code files, the Code Editor extension must be installed.", "Install Examplesoft Code - text file editor");
	}

	public static void openImageViewerApp(final Activity activity) {
		openExtensionApp(activity, "com.zalvotec.ImageViewer", null, null,
				"To open and adjust images, the Image Viewer extension must be installed.", "Install Image Viewer");
	}

	public static void openPhotoEditorApp(final Activity activity) {
		openExtensionApp(activity, "com.oojao.editor.photo", null, null,
				"To open and edit images, the Photo Editor extension must be installed.", "Install Photo Editor");
	}

	public static void openDocumentEditorApp(final Activity activity, String file) {
		openExtensionApp(activity, "com.solvelin.texteditor", file, null,
				"To open and edit documents, the Text Editor extension must be installed.", "Install Text Editor");
	}

	public static void openDocsApp(final Activity activity) {
		openExtensionApp(activity, "com.oojao.editor.docs", null, null,
				"To open and edit general HTML documents, the Docs extension must be installed.", "Install Examplesoft Docs");
	}

	public static void openWeatherOutfitApp(final Activity activity) {
		openExtensionApp(activity, "com.solvelin.weatheroutfits", null, null,
				"To see what to wear for the weather outside, the Weather Outfit extension must be installed.", "Install Weather Outfit");
	}

	public static void openFileManagerApp(final Activity activity) {
		openFileManagerApp(activity, Uri.parse("library://Documents"));
	}

	public static void openFileManagerApp(final Activity activity, Uri path) {
		openExtensionApp(activity, "com.zalvotec.Manager", null, path,
				"To rename and delete files, the Files Manager extension must be installed.", "Install Files Manager");
	}

	public static void openExtensionApp(final Activity activity, final String id, String file, Uri uri, String dialogInfo,
			final String dialogActionLabel) {
		final boolean opened = Helper.openApp(activity, id, file, uri);
		D.w("opened=" + opened);
		// When the app did not open, the user is offered its store listing. The null postfix means
		// no campaign parameters are added.
		if (!opened) {
			A.sendEvent("extensions", "prompt to install " + id);
			DialogConfirm.showActionAndCancel(activity, dialogInfo, dialogActionLabel, new Runnable() {
				@Override
				public void run() {
					A.sendEvent("extensions", "pressed install" + id);
					AH.launchMarketUrl(activity, id, null);
				}
			});
		}
	}

	public static void showMessage(final Context c, String msg) {
		// Activities get a snackbar on their decor view. Any other context gets a toast.
		if (c instanceof Activity)
			showMessage(((Activity)c).getWindow().getDecorView(), msg, false);
		else
			toast(c, msg);
	}

	/**
	 * Shows an info message in a snackbar
	 * 
	 * @param v    target view where to show snackbar
	 * @param msg  message to display
	 */
	public static void showMessage(View v, String msg) {
		showMessage(v, msg, false);
	}

	/**
	 * Shows an info message in a snackbar
	 * 
	 * @param v    target view where to show snackbar
	 * @param msg  message to display
	 */
	public static void showMessage(View v, String msg, boolean duration) {
		snackbar(v, msg, duration);
	}

	/** Snackbar with action, shown until dismissed */
	public static void showActionMessage(View v, String msg, String actionText, View.OnClickListener listener) {
		showActionMessage(v, msg, actionText, Snackbar.LENGTH_INDEFINITE, listener);
	}

	/** Snackbar with action, shown for a limited time */
	public static void showTemporaryActionMessage(View v, String msg, String actionText, View.OnClickListener listener) {
		showActionMessage(v, msg, actionText, Snackbar.LENGTH_LONG, listener);
	}

	public static void showActionMessage(View v, String msg, String actionText, int duration, View.OnClickListener listener) {
		Snackbar sb = Snackbar.make(v, msg, duration);
		// Snackbar hides the action button for a null listener. An empty listener keeps the
		// button, and tapping it still dismisses the bar.
		if (listener == null)
			listener = new View.OnClickListener() {
				@Override public void onClick(View v) {}
			};
		sb.setAction(actionText, listener);
		int col = ATR.getColor(v.getContext(), R.attr.colorOnSurfaceInverse);
		sb.setActionTextColor(col);
		sb.show();
	}

	public static String getFlagInfo(int mFlags) {
		// For example, 5 gives "101[3]", the binary digits followed by their count.
		String f = Integer.toBinaryString(mFlags);
		return f + ("[" + f.length() + "]");
	}

	@Deprecated
	public static void promptUserToReviewApp(final Activity activity) {
		ReviewManager manager = ReviewManagerFactory.create(activity);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We got the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				// The launch result does not tell whether the user actually reviewed, so it is
				// only logged.
				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task2 -> {
					D.w("task2=" + task2);
					D.w("task2.getResult()=" + (task2.isSuccessful() ? task2.getResult() : task2.getException()));
					D.w("task2.isSuccessful()=" + task2.isSuccessful());
				});
			} else {
				Exception e = task.getException();
				String msg = "requestReviewFlow exception=" + e;
				if (e instanceof ReviewException) {
					msg += " reviewErrorCode=" + ((ReviewException)e).getErrorCode();
				}
				D.e(msg);
				// Failures are reported non-fatally, and the user sees nothing.
				A.sendNonFatalException(new Error(msg, e));
			}
		});
	}

	public static Drawable getProgressIndicatorDrawable(Context context) {
		return LoadingDialog.getProgressIndicatorDrawable(context);
	}

	public static void fixAdapterOnClick(MaterialCardView v, final int itemPosition, ViewGroup p) {
		final ViewGroup parent = p;
		v.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The card's own click is routed to the parent's item-click listener. When the
				// parent is an AdapterView, that listener must be set. Clicks under other parents
				// are ignored.
				if (parent instanceof AdapterView) {
					AdapterView av = (AdapterView)parent;
					AdapterView.OnItemClickListener lis = av.getOnItemClickListener();
					lis.onItemClick(null, v, itemPosition, av.getItemIdAtPosition(itemPosition));
				}
			}
		});
	}

	/** 
	 * Keeps screen on as long as the activity window is visible
	 */
	public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
		if (keepScreenOn)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void showFileInfoDialog(final BaseActivity activity, final Uri contentUri, String customText) {
		String sizeStr = contentUri != null ? DocumentHelper.getContentResolverUriSizeBytes(activity, contentUri) : null;
		// Zero is only a placeholder here. Unknown sizes are shown as "n/a", and a non-numeric
		// size string throws NumberFormatException.
		Long size = sizeStr != null ? Long.parseLong(sizeStr) : 0;
		String fileName = contentUri != null ? DocumentHelper.getUriDisplayName(activity, contentUri) : null;
		String filePath = contentUri != null ? DocumentHelper.getDocumentPath(activity, contentUri) : null;
		String mimeType = contentUri != null ? DocumentHelper.getContentResolverUriMimetype(activity, contentUri) : null;
		String msg = "File name:\n" + fileName;
		if (customText != null)
			msg += "\n\n" + customText;
		msg += "\n\nFile mime type:\n" + (mimeType != null ? mimeType : "n/a");
		String sizeStrFinal = sizeStr != null ? size + " bytes (" + IS.fileSize(size) + ")" : "n/a";
		msg += "\n\nFile size:\n" + sizeStrFinal;
		msg += "\n\nPath:\n" + (filePath != null ? filePath : "n/a");
		msg += "\n\nOpened from:\n" + (contentUri != null ? getReadableUriPath(contentUri) : "n/a");
		// "Open file location" is offered only when a filesystem path is known.
		if (filePath != null) {
			final String filePath2 = filePath;
			DialogConfirm.show(activity, "File Info", msg, "Open file location", activity.getString(R.string.t_Close),
					new LIS.OnFinishedListener() {
				@Override public void onFinished(boolean ok) {
					if (ok)
						openFileLocation(activity, filePath2);
				} });
		} else {
			DialogInfo.show(activity, "File Info", msg, activity.getString(R.string.t_Close), null);
		}
	}

	public static void openFileLocation(Activity activity, String filePath) {
		if (filePath != null) {
			// For example, "/storage/emulated/0/Download/a.pdf" opens
			// "/storage/emulated/0/Download". A path without any slash opens the default Documents
			// location.
			int idx = filePath.lastIndexOf("/");
			if (idx > -1) {
				String dirPath = filePath.substring(0, idx);
				D.w("dirPath=" + dirPath);
				openFileManagerApp(activity, Uri.parse(dirPath));
			} else
				openFileManagerApp(activity);
		} else {
			openFileManagerApp(activity);
		}
	}

	public static void runAndHandleRecoverableSecurityException(Activity activity, RecoverableRunnableListener runnable,
			LIS.OnFinishedOrErrorListener onPermissionRecoveredListener) {
		// Each call gets a new id that is never reused in this process. Retries for the same call
		// reuse the id, so the pending entry is replaced, never duplicated.
		runAndHandleRecoverableSecurityException(activity, TMP_RECOVERABLE_ID++, runnable, onPermissionRecoveredListener);
	}

	private static void runAndHandleRecoverableSecurityException(Activity activity, final int id, final RecoverableRunnableListener runnable,
			LIS.OnFinishedOrErrorListener onPermissionRecoveredListener) {
		try {
			// The runnable can run several times: once here and again after each user approval. It
			// must therefore be safe to repeat.
			boolean success = runnable.run();
			D.w("success="+ success);
			// The pending entry is cleared before notifying. A false result arrives with a null
			// throwable, which tells it apart from an error.
			recoverableSecurityExceptionItemUris.remove(id);
			onPermissionRecoveredListener.onFinished(success, null);
		} catch (SecurityException securityException) {
			D.e("securityException="+ securityException);
			securityException.printStackTrace();

			// RecoverableSecurityException is only available on Android 10 (API level 29) or higher
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				if (securityException instanceof RecoverableSecurityException) {
					RecoverableSecurityException recoverableSecurityException =
							(RecoverableSecurityException) securityException;
					D.e("recoverableSecurityException="+ recoverableSecurityException);

					// The entry is stored before the system dialog is launched, so
					// handleOnActivityResultRecoverableSecurityException can also find and retry
					// it.
					recoverableSecurityExceptionItemUris.put(id, new RecoverableSecurityExceptionItemData(runnable, onPermissionRecoveredListener));
					IntentSender intentSender = recoverableSecurityException.getUserAction().
								getActionIntent().getIntentSender();
					D.w("intentSender="+intentSender);
					// The activity must be a BaseActivity. Any other activity throws
					// ClassCastException, which ends here as a non-recoverable error. The retry
					// receives the result activity, which may be a different instance.
					try {
						((BaseActivity)activity).showStartIntentSenderForResultLauncher(intentSender,
								resultActivity -> runAndHandleRecoverableSecurityException(resultActivity, id, runnable, onPermissionRecoveredListener));
					} catch (Throwable e) {
						handleNonRecoverableError(activity, id, e, onPermissionRecoveredListener);
					}
				} else {
					// not a recoverable error
					handleNonRecoverableError(activity, id, securityException, onPermissionRecoveredListener);
				}
			} else {
				handleNonRecoverableError(activity, id, securityException, onPermissionRecoveredListener);
			}
		} catch (Throwable e) {
			handleNonRecoverableError(activity, id, e, onPermissionRecoveredListener);
		}
	}

	/**
	 * The listener gets (false, cause), and the entry is removed so no later approval retries it.
	 */
	private static void handleNonRecoverableError(Activity activity, int id, Throwable securityException, LIS.OnFinishedOrErrorListener onPermissionRecoveredListener) {
		securityException.printStackTrace();
		recoverableSecurityExceptionItemUris.remove(id);
		onPermissionRecoveredListener.onFinished(false, securityException);
	}

	/**
	 * Pending retries keyed by call id. Each entry keeps its runnable and listener reachable until
	 * success, error, or a declined approval.
	 */
	public static HashMap<Integer, RecoverableSecurityExceptionItemData> recoverableSecurityExceptionItemUris = new HashMap<>();

	/** an item in the <continue, runnable> pairs needed to re-call runnable when actions are recovered */
	public static class RecoverableSecurityExceptionItemData {
		RecoverableRunnableListener runnable;
		LIS.OnFinishedOrErrorListener onPermissionRecoveredRunnable;

		public RecoverableSecurityExceptionItemData(RecoverableRunnableListener runnable, LIS.OnFinishedOrErrorListener onPermissionRecoveredRunnable) {
			super();
			this.runnable = runnable;
			this.onPermissionRecoveredRunnable = onPermissionRecoveredRunnable;
		}
	}

	/** functional interface that allows throwing an exception from a custom runnable */
	public static interface RecoverableRunnableListener {
		/** return true on success; false or exception if anything goes wrong */
		public boolean run() throws Throwable;
	}

	public static void handleOnActivityResultRecoverableSecurityException(final Activity activity, int requestCode, int resultCode) {
		if (requestCode == REQUEST_CODE_RecoverableSecurityException) {
			// Returned from "Allow modification" dialog
			if (resultCode == Activity.RESULT_OK) {
				if (!recoverableSecurityExceptionItemUris.isEmpty())
					for (int id: ((HashMap<Integer, RecoverableSecurityExceptionItemData>)recoverableSecurityExceptionItemUris.clone()).keySet()) {
						RecoverableSecurityExceptionItemData runnable = recoverableSecurityExceptionItemUris.get(id);
						// An approval retries every pending item, not only the one that raised the
						// prompt.
						runAndHandleRecoverableSecurityException(activity, id, runnable.runnable, runnable.onPermissionRecoveredRunnable);
					}
			} else {
				// Any result other than OK fails every pending item with (false, null), without a
				// throwable.
				for (int id: ((HashMap<Integer, RecoverableSecurityExceptionItemData>)recoverableSecurityExceptionItemUris.clone()).keySet()) {
					RecoverableSecurityExceptionItemData data = recoverableSecurityExceptionItemUris.get(id);
					recoverableSecurityExceptionItemUris.remove(id);
					data.onPermissionRecoveredRunnable.onFinished(false, null);
				}
			}
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		return SelfAdView.isAppInstalled(context, packageName);
	}

	/**
	 * Opens the system settings page of the given app, where its permissions can be managed.
	 */
	public static void showAppInfo(final Context context, String pkgId) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", pkgId, null));
		context.startActivity(intent);
	}

	/**
	 * Opens the system settings page of the current app, where its permissions can be managed.
	 */
	public static void showCurrentAppInfo(final Context context) {
		showAppInfo(context, context.getPackageName());
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Returns 0 when the system dimension is not found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static String getResourceInfo(Context context, int resId) {
		return resId + " [" + ("0x" + Integer.toHexString(resId)) + ", " + getResourceNameOrNull(context, resId) + "]";
	}

	/** returns resource name or null if no resource with such id */
	public static String getResourceNameOrNull(Context context, int resId) {
		try {
			// Any lookup failure, including an unknown id, returns null.
			return context.getResources().getResourceName(resId);
		} catch (Throwable e) {
			return null;
		}
	}

	/** Centers v inside current parent (works for LinearLayout, RelativeLayout and FrameLayout)
	 * @param v the layout to be centered */
	public static void centerView(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// Only these three parent types are handled, and any other type throws an Error.
		// setLayoutParams below triggers a new layout.
		if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER;
		} else if (lp instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams)v.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);
		} else if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER;
		} else
			throw new Error("can not center lp=" + lp);
		v.setLayoutParams(lp);
	}

	/** Parses an int from an edittext
	 * @param et the edittext
	 * @return the parsed int */
	public static int parseEditInt(EditText et) {
		return Integer.parseInt(et.getText().toString());
	}

	/** Parses an int from an edittext and checks the range
	 * @param et the edittext
	 * @param min
	 * @param max
	 * @return the parsed int
	 * @throws InputMismatchException */
	public static int parseEditInt(EditText et, int min, int max) {
		// Empty or non-numeric text throws NumberFormatException. Both bounds are inclusive.
		int o = Integer.parseInt(et.getText().toString());
		if (o < min || o > max)
			throw new InputMismatchException();
		else
			return o;
	}

	/** Parses a float from an edittext and capped between min and max
	 * @param et the edittext
	 * @param min
	 * @param max
	 * @return the parsed float; or "min" if exception */
	public static float parseEditFloat(EditText et, int min, int max) {
		float o = 0;
		try {
			// Unparsable text returns min. "NaN" parses and fails both bound checks, so it is
			// returned unchanged.
			o = Float.parseFloat(et.getText().toString());
		} catch (Throwable e) {
			return min;
		}
		if (o < min)
			o = min;
		if (o > max)
			o = max;
		return o;
	}

	/** Parses a float from an edittext
	 * @param et the edittext
	 * @return the parsed float; or 0 if exception */
	public static float parseEditFloat(EditText et) {
		float o = 0;
		try {
			o = Float.parseFloat(et.getText().toString());
		} catch (Throwable e) {
			return 0;
		}
		return o;
	}

	/** Parses a float from an edittext and capped between min and max
	 * @param et the edittext
	 * @return the parsed float; or "min" if exception */
	public static float parseEditFloat(EditText et, float min, float max) {
		float o = min;
		try {
			// As above: NaN passes through, and unparsable text leaves min.
			o = Float.parseFloat(et.getText().toString());
			if (o < min)
				o = min;
			if (o > max)
				o = max;
		} catch (Throwable e) { }
		return o;
	}

	public static int getDeviceCoresCount() {
		class CpuFilter implements FileFilter {
			@Override public boolean accept(File pathname) {
				// The whole name must match: cpu0 and cpu12 count, but cpufreq and cpuidle do not.
				if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/** SUGAR: shorter alias for UI_ post method */
	public static void runOnUI(Runnable r) {
		// The runnable is always posted, so it runs later even when called from the main thread.
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** SUGAR: shorter alias for new Thread(r).start() */
	public static void runOnWT(Runnable r) {
		new Thread(r).start();
	}

	/**
	 * shortcut for a UI snippet
	 */
	@Deprecated
	public static void runOnUI(Context c, Runnable r) {
		new Handler(c.getMainLooper()).post(r);
	}

	/**
	 * shortcut for a delayed UI snippet on the main looper
	 */
	public static void runOnUIDelayed(int delayMS, Runnable r) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMS);
	}

	/** shortcut for a UI snippet delay */
	@Deprecated
	public static Handler runOnUIDelayed(Context c, int delayMS, Runnable r) {
		Handler h = new Handler(c.getMainLooper());
		h.postDelayed(r, delayMS);
		return h;
	}

	/** convenience function to prevent "Array type mismatch"; a list's element type is erased, so the array
	 * takes the closest class of its elements (Object when it has none) */
	public static <T> T[] getArray(List<T> list) {
		Class<?> type = null;
		for (T item : list) {
			if (item == null) continue;
			if (type == null) type = item.getClass();
			while (!type.isInstance(item)) type = type.getSuperclass();
		}
		return list.toArray((T[])Array.newInstance(type == null ? Object.class : type, list.size()));
	}

	/** shortcut to convert list of stuff to array */
	public static String[] getStringArray(List<String> categories) {
		return categories.toArray(new String[categories.size()]);
	}

	/** adds a layout directly to a linear or frame or another similar layout, and returns the inflated view
	 * @param ln the layout.xml to be added to viewParent
	 * @param viewParent view parent (for example a LinearLayout, FrameLayout, etc. that contains more views directly)
	 * @param first if true will insert as first child of viewParent; else after last
	 * @param size optional layout params */
	public static View addLayout(int ln, ViewGroup viewParent, boolean first, ViewGroup.LayoutParams size) {
		LayoutInflater inf = LayoutInflater.from(viewParent.getContext());
		// Inflating with a null root drops the root element's XML layout params. size replaces
		// them; otherwise the parent's defaults apply.
		View v = inf.inflate(ln, null);
		addViewToParent(v, viewParent, first, size);
		return v;
	}

	public static void addViewToParent(View v, ViewGroup viewParent, boolean first, ViewGroup.LayoutParams lp) {
		// addView throws IllegalStateException for a view that already has a parent, so the view
		// is detached first. This also lets a view move between parents.
		removeFromParent(v);
		if (first)
			if (lp != null)
				viewParent.addView(v, 0, lp);
			else
				viewParent.addView(v, 0);
		else if (lp != null)
			viewParent.addView(v, lp);
		else
			viewParent.addView(v);
	}

	public static void removeFromParent(View v) {
		ViewParent pf = v.getParent();
		if (pf != null)
			((ViewGroup)pf).removeView(v);
	}

	public static void minimizeToDesktop(Context context) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(i);
	}

	public static String getIdName(View view) {
		int id = view.getId();
		String r = null;
		// An id of 0 or below, such as NO_ID, returns null without a lookup.
		if (id > 0) {
			r = view.getContext().getResources().getResourceEntryName(id);
		}
		return r;
	}

	public static boolean isAction(Intent intent, String action) {
		boolean ret = intent != null && action.equals(intent.getAction());
		return ret;
	}

	/** validate if the theme is known/installed
	 * @param theme
	 * @param setts
	 * @return */
	public static String validateTheme(Context c, String theme, SharedPreferences setts) {
		ThemeInfo info = getThemeInfo(theme);

		if (info != null) {
			return info.resourceName;
		} else {
			// value not found (old tag?). To prevent other errors, we revert to (and save) the default value
			D.e("Invalid theme: " + theme);
			// An unknown theme is replaced by the first known theme and saved, so the next read is
			// valid.
			theme = ThemeInfo.themes.get(0).resourceName;
			D.e("Saving new theme: " + theme);
			saveSetting(c, "sett_theme", theme);
		}
		return theme;
	}

	public static ThemeInfo getThemeInfo(String themeName) {
		// ThemeInfo.themes must be filled before any theme lookup.
		if (ThemeInfo.themes.size() == 0)
			throw new Error("invalid ThemeInfo.themes.size()=" + ThemeInfo.themes.size() + ", sett_theme=" + themeName + ". You must call updateThemesInfo() first!");
		for (int i = 0; i < ThemeInfo.themes.size(); i++) {
			ThemeInfo info = ThemeInfo.themes.get(i);
			if (info.resourceName.equals(themeName))
				return info;
		}
		return null;
	}

	public static String getTheme(Context c, SharedPreferences sets) {
		if (sets == null)
			sets = getSettings(c);
		// initializeThemeInfo must run before this.
		if (ThemeInfo.defaultThemeResourceId == null)
			throw new Error("invalid ThemeInfo.defaultThemeResourceId=" + ThemeInfo.defaultThemeResourceId + ". You must call updateThemesInfo() first. activity=" + c);
		String theme = sets.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
		theme = validateTheme(c, theme, sets);
		return theme;
	}

	/** resolves the theme style id using the application context */
	public static int getThemeResId(Context c, String themeId) {
		int resid = getResourceId(c.getApplicationContext(), themeId, "style");
		// 0 means no style with that name exists in the app package.
		if (resid == 0)
			throw new Error("Theme not found: " + themeId);
		return resid;
	}

	/** return the string defined by the translatable resource with id name = t_name
	 * @param c
	 * @param name the name of the resource, with or without the "t_" prefix (see translatable)
	 * @param translatable true to add the t_ automatically to the name; false if the name already contains the t_ prefix
	 * @return the string; throws if not found
	 * @see getTranslatedString(Context c, String trId) */
	public static String getTranslatedString(Context c, String name, boolean translatable) {
		// For example, "Close" with translatable set becomes "t_Close".
		String trId = (translatable ? "t_" : "") + name;
		return getTranslatedString(c, trId);
	}

	/** return the string defined by the resource with id trId as it appears in the string resx
	 * @param c
	 * @param trId the name of the resource, used as is
	 * @return the string; throws if not found
	 * @see getTranslatedString(Context c, String name, boolean translatable) */
	public static String getTranslatedString(Context c, String trId) {
		if (c == null)
			throw new Error("invalid context=" + c);

		int resid = getResourceId(c, trId, "string");
		if (resid == 0)
			throw new Error("String resource not found for key=" + trId);
		return c.getResources().getString(resid);
	}

	/** resource id from android */
	public static int getAndroidResourceId(String type, String id) {
		Resources mAndroidResources = Resources.getSystem();
		return mAndroidResources.getIdentifier(id, type, "android");
	}

	/** bool resource id from android */
	public static int getAndroidResourceBoolId(String id) {
		return getAndroidResourceId("bool", id);
	}

	public static int getAndroidResourceStyleableId(String name) {
		return getAndroidResourceId("styleable", name);
	}

	/** android bool resource value by name */
	public static boolean getAndroidResourceBoolean(View v, String id) {
		return v.getResources().getBoolean(getAndroidResourceBoolId(id));
	}

	public static String getResourceEntryName(Context c, int id) {
		return c.getResources().getResourceEntryName(id);
	}

	public static String getResourceStyleableEntryName(String prefix, int val) {
		Class c = R.styleable.class;
		for (Field f: c.getDeclaredFields()) {
			try {
				String fn = f.getName();
				if (fn.startsWith(prefix)) {
					D.w("field=" + f);
					D.w("field.getName()=" + f.getName());
					D.w("field.getType()=" + f.getType());
					int v = f.getInt(null);
					if (v == val)
						return f.getName();
				}
			} catch (IllegalAccessException | IllegalArgumentException ignored) {}
		}
		return "unknown_resource";
	}

	public static int getStringResourceId(Context context, String name) {
		return getResourceId(context, name, "string");
	}

	public static int getDrawableResourceId(Context context, String name) {
		if (name == null)
			return 0;
		return getResourceId(context, name, "drawable");
	}

	public static int getResourceId(final Context context, final String name, String type) {
		// A null name returns 0, the same value as "not found".
		if (name == null)
			return 0;
		if (context == null)
			throw new Error("invalid context=" + context);
		if (type == null)
			throw new Error("invalid type=" + type);
		Resources res = context.getResources();
		if (res == null)
			throw new Error("invalid resources=" + res);
		return res.getIdentifier(name, type, context.getPackageName());
	}

	public static int getCurrentThemeStyleAttrRid(Context context, int styleResourceId, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(styleResourceId, new int[] { id });
		int resId = themeArray.getResourceId(0, 0);
		themeArray.recycle();
		return resId;
	}

	public static int getCurrentThemeStyleAttrColor(Context context, int styleResourceId, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(styleResourceId, new int[] { id });
		int resId = themeArray.getColor(0, 0);
		themeArray.recycle();
		return resId;
	}

	public static ColorStateList getCurrentThemeStyleAttrColorStateList(Context context, int styleResourceId, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(styleResourceId, new int[] { id });
		int attr = themeArray.getIndex(0);
		D.w("attr="+attr);
		TypedValue tVal = new TypedValue();
		boolean rez = themeArray.getValue(attr, tVal);
		D.w("retrieved="+rez);
		D.w("tVal="+tVal);
		D.w("tVal.type="+tVal.type);
		ColorStateList resId = themeArray.getColorStateList(0);
		D.w("csl="+resId);
		themeArray.recycle();
		return resId;
	}

	public static int getCurrentThemeAttrRid(Context context, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(new int[] { id });
		int resId = themeArray.getResourceId(0, 0);
		themeArray.recycle();
		return resId;
	}

	public static int getColorFromThemeAttr(Context context, int id) {
		return getCurrentThemeAttrColor(context, id);
	}

	public static int getCurrentThemeAttrColor(Context context, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(new int[] { id });
		int resId = themeArray.getColor(0, 0);
		themeArray.recycle();
		return resId;
	}

	public static int getCurrentThemeAttrDimensionPixelSize(Context context, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(new int[] { id });
		int resId = themeArray.getDimensionPixelSize(0, 0);
		themeArray.recycle();
		return resId;
	}

	public static ColorStateList getCurrentThemeAttrColorStateList(Context context, int id) {
		Resources.Theme theme = context.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(new int[] { id });
		ColorStateList resId = themeArray.getColorStateList(0);
		themeArray.recycle();
		return resId;
	}

	/** creates a new theme with the given style applied
	 * @param context to get resources from
	 * @param styleId the style to apply */
	public static Resources.Theme getTheme(Context context, int styleId) {
		Resources res = context.getResources();
		Resources.Theme th = res.newTheme();
		th.applyStyle(styleId, true);
		return th;
	}

	public static boolean isAttr(Context context, int attrOrResId) {
		Resources res = context.getResources();
		String attrTypeName = res.getResourceTypeName(attrOrResId);
		if (attrTypeName == null)
			throw new Error("Invalid attrOrResId=" + attrOrResId + ", attrTypeName=" + attrTypeName);
		return "attr".equals(attrTypeName);
	}

	/** returns true when the activity is known as destroyed */
	public static boolean isKnownDestroyed(Activity activity) {
		if (activity.isDestroyed())
			return true;
		return false;
	}

	public static String getFreeSpaceInfo() {
		String path = Environment.getRootDirectory().getAbsolutePath();
		return getFreeSpaceInfo(path);
	}

	/** returns a string in form: 56MB/1.5GB */
	public static String getFreeSpaceInfo(String path) {
		StatFs stat = new StatFs(path);
		// Both factors are long, so the byte counts cannot overflow int on large volumes.
		long availableBlocks = stat.getAvailableBlocks();
		long a = availableBlocks * stat.getBlockSize();

		long blockCount = stat.getBlockCount();
		long b = blockCount * stat.getBlockSize();

		String bs = Str.octetUnits(a, 4) + "/" + Str.octetUnits(b, 4);
		return bs;
	}
	
	/** Get a list of external mounted storage volumes<br>
	 *  (internal and external/removable) available to the user. */
	@SuppressWarnings("unchecked")
	public static Object[] getVolumeList(Context ctx) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		StorageManager sm = ((StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE));
		// 30 is Build.VERSION_CODES.R.
		if (Build.VERSION.SDK_INT >= /* Build.VERSION_CODES.R */ 30) {
			return sm.getStorageVolumes().toArray();
		} else {
			// Before API 30, the volume list comes from a method looked up by reflection. Any
			// failure reaches the caller.
			return (Object[])sm.getClass().getMethod("getVolumeList").invoke(sm);
		}
	}

	/** returns the volume infos, or null if anything goes wrong */
	public static ArrayList<VolumeInfo> getVolumesInfo(Context ctx) {
		Object[] volumeList;
		try {
			volumeList = getVolumeList(ctx);
		} catch (Throwable e) {
			e.printStackTrace();
			// A failed volume query becomes an empty list. Only an error while reading the entries
			// returns null.
			volumeList = new Object[0];
		}
		try {
			return getVolumesInfo(ctx, volumeList);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** returns the volume infos; but can return empty list */
	public static ArrayList<VolumeInfo> getVolumesInfo(Context ctx, Object[] volumeList) {
		ArrayList<VolumeInfo> volumesInfo = new ArrayList<>();
		for (Object sv/* StorageVolume */: volumeList) {
			if (Build.VERSION.SDK_INT >= 30) {
				StorageVolume volume = (StorageVolume)sv;
				// A throw here, for example from a volume with no directory, reaches the
				// one-argument overload, which then returns null for the whole list.
				VolumeInfo volumeInfo = new VolumeInfo(volume.getDescription(ctx), volume.getDirectory().getAbsolutePath(), volume.isPrimary(), volume.getState(), true);
				volumesInfo.add(volumeInfo);
			} else {
				String path = null;
				try {
					path = (String)sv.getClass().getMethod("getPath").invoke(sv);
				} catch (Throwable th) {
					D.w(th.toString());
				}
				Boolean primary = null;
				try {
					primary = (Boolean)sv.getClass().getMethod("isPrimary").invoke(sv);
				} catch (NoSuchMethodException e) {
					// method not available on this platform version
				} catch (Throwable th) {
					D.w(th.toString());
				}
				String state = null;
				try {
					state = (String)sv.getClass().getMethod("getState").invoke(sv);
				} catch (NoSuchMethodException e) {
					// method not available on this platform version
				} catch (Throwable th) {
					D.w(th.toString());
				}
				// Volumes without a readable path are dropped. primary and state stay null when
				// their methods are absent.
				if (path != null) {
					VolumeInfo volumeInfo = new VolumeInfo(null, path, primary, state, true);
					volumesInfo.add(volumeInfo);
				}
			}
		}
		return volumesInfo;
	}

	public static String getFilesystemPath(Context ctx, DocumentFile df) {
		return getFilesystemPath(ctx, df.getUri());
	}

	public static String getFilesystemPath(Context ctx, Uri uri) {
		ContentResolver resolver = ctx.getContentResolver();
		String filesystemPath = null;
		// The descriptor is opened read-only and closed by try-with-resources. Any failure,
		// including a missing provider, yields null.
		try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
			String pid = "/proc/self/fd/" + pfd.getFd();
			String path = new File(pid).getAbsolutePath();
			// The descriptor's link under /proc/self/fd names what the descriptor is open on.
			String ret = Os.readlink(path);

			if (!TextUtils.isEmpty(ret)) {
				// Only absolute paths that do not point back into /proc or /fd are treated as real
				// file paths. Anything else yields null.
				if ((ret.charAt(0) == '/') && (!ret.startsWith("/proc/")) && (!ret.startsWith("/fd/"))) {
					filesystemPath = ret;
				}
			}
		} catch (Exception ignoredOrNotFound) {}

		return filesystemPath;
	}
	
	public static boolean isExternalStorageManager() {
		// Before API 30 this access does not exist, so it counts as granted.
		return (Build.VERSION.SDK_INT >= 30) ? Environment.isExternalStorageManager() : true;
	}

	/** @param file one of volumeInfos.file (for example the secondary SD card temporary folder path)
	 * @return a documentFile that points to the required path, or null if the user has not yet granted permission for this path */
	public static DocumentFile getPermissionDocument(Context context, File file, boolean withRead, boolean withWrite) {
		DocumentFile preferredPermissionDocument = null;
		if (file != null) {
			// On API 30 and above, persisted tree permissions are not searched. A document is
			// returned only with all-files access, otherwise null.
			if (Build.VERSION.SDK_INT >= 30) {
				if (Environment.isExternalStorageManager())
					return DocumentFile.fromFile(file);
			} else {
				List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();
				// The first permission that has the required flags and covers the file wins. The
				// order is the one returned by getPersistedUriPermissions.
				for (int i = 0; i < perms.size(); i++) {
					UriPermission perm = perms.get(i);
					if (perm == null)
						continue;
					if (withRead && ! perm.isReadPermission())
						continue;
					if (withWrite && ! perm.isWritePermission())
						continue;
					Uri permissionUri = perm.getUri();
					// Each attempt may create and delete a probe folder inside that tree.
					DocumentFile permissionDocument = _tryGetDocumentFileFromPermission(context, file, permissionUri);
					if (permissionDocument != null) {
						preferredPermissionDocument = permissionDocument;
						break;
					}
				}
			}
		}
		return preferredPermissionDocument;
	}

	/** returns (through onFinishedListener) a DocumentFile for the requested file, asking the user for access if needed;
	 * the listener receives null if access was not granted
	 * @param requestedFile the file to get a DocumentFile for
	 * @param withRead whether read permission is required
	 * @param withWrite whether write permission is required
	 * @param onFinishedListener called with the resulting DocumentFile */
	public static void getDocumentFile(BaseActivity activity, File requestedFile, boolean withRead, boolean withWrite, Runnable1<DocumentFile> onFinishedListener) {
		// On API 30 and above, withRead and withWrite are ignored. All-files access is requested
		// instead, and the listener receives null if it is denied.
		if (Build.VERSION.SDK_INT >= 30) {
			if (Environment.isExternalStorageManager()) {
				onFinishedListener.run(DocumentFile.fromFile(requestedFile));
			} else {
				getExternalStorageManagerPermission(activity, new GetExternalStorageManagerPermissionListener() {
					@Override public void onGetExternalStorageManagerPermission(BaseActivity activity, boolean granted) {
						if (granted)
							onFinishedListener.run(DocumentFile.fromFile(requestedFile));
						else
							onFinishedListener.run(null);
					}
				});
			}
		} else
			getDocumentFileA29Legacy(activity, requestedFile, withRead, withWrite, onFinishedListener);
	}

	/**
	 * The listener must be Serializable because it is captured by a StaticRequestCallback.
	 */
	public interface GetExternalStorageManagerPermissionListener extends Serializable {
		static final long serialVersionUID = 722216091062189291L;
		public void onGetExternalStorageManagerPermission(BaseActivity activity, boolean granted);
	}
	public static void getExternalStorageManagerPermission(BaseActivity activity, GetExternalStorageManagerPermissionListener onFinishedListener) {
		if (!isExternalStorageManager()) {
			final String pkg = activity.getPackageName();
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			Uri uri = Uri.fromParts("package", pkg, null);
			intent.setData(uri);
			activity.startActivityForResult(intent, new StaticRequestCallback<BaseActivity>() {
				private static final long serialVersionUID = -444096016809065277L;
				@Override public void onComplete(BaseActivity activity, int resultCode, Intent data) {
					// The settings screen's result code is not used. The access state is read
					// again instead.
					onFinishedListener.onGetExternalStorageManagerPermission(activity, Environment.isExternalStorageManager());
				}
			});
		} else
			onFinishedListener.onGetExternalStorageManagerPermission(activity, true);
	}

	public static void getDocumentFileA29Legacy(BaseActivity activity, File requestedFile, boolean withRead, boolean withWrite, Runnable1<DocumentFile> onFinishedListener) {
		D.w("requestedFile=" + requestedFile);
		DocumentFile df = getPermissionDocument(activity, requestedFile, withRead, withWrite);
		if (df != null) { // we have a valid path
			onFinishedListener.run(df);
		} else { // path does not match an existing permission - the user must pick the folder to grant it
			activity.showMessage("To grant permission for " + requestedFile + ", select the SD card then at the bottom click: SELECT \"SD card\"");
			Intent permIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			try {
				activity.startActivityForResult(permIntent, new StaticRequestCallback() {
					@Override public void onSuccess(BaseActivity host, Intent data) {
						Uri treeUri = data.getData();
						// The persisted grant covers exactly the requested access.
						int grantFlags = 0;
						if (withRead)
							grantFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
						if (withWrite)
							grantFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
						host.getContentResolver().takePersistableUriPermission(treeUri, grantFlags);
						DocumentFile try1 = null;
						try {
							// The user may pick a tree that does not contain the file. The
							// listener then receives null.
							try1 = _tryGetDocumentFileFromPermission(host, requestedFile, treeUri);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						if (onFinishedListener != null)
							onFinishedListener.run(try1);
					}
				});
			} catch (ActivityNotFoundException anfe) { // no folder picker available
				// With no folder picker, the file is returned as a plain file document without any
				// permission check.
				D.w("for pre-Lollipop, we return DocumentFile.fromFile(requestedFile), because of anfe=" + anfe);
				df = DocumentFile.fromFile(requestedFile);
				D.w("df=" + df);
				if (onFinishedListener != null)
					onFinishedListener.run(df);
			}
		}
	}

	public interface OnBrowseWritableFolderFinishedListener extends Serializable {
		/** callback used to open directory selected by user, by means of a string and/or Uri
		 * @param pathUri the selected folder, or null if canceled
		 * @param path the selected folder as string, or null if canceled
		 */
		void onBrowseWritableFolderFinished(BaseActivity a, Uri pathUri, String path);
	}
	public static void promptUserForWritableFolder(BaseActivity activity, String currentPath, boolean clearFirst, final OnBrowseWritableFolderFinishedListener onFinishRunnable) {
		String title = "Save location";
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		final boolean canBeEmpty = clearFirst;
		DialogPrompt.show(activity, title, rootPath, currentPath, 0, new DialogPrompt.OnConfirmListener() {
			@Override public boolean onConfirm(String result) {
				// An empty entry is accepted only when clearFirst is set, and the listener then
				// receives null for both values.
				if (result == null || result.length() == 0) {
					if (canBeEmpty) {
						onFinishRunnable.onBrowseWritableFolderFinished(activity, null, null);
						return true;
					} else {
						activity.showMessage("You must fill in a folder path");
						return false;
					}
				} else {
					// Checks run in order: exists, is a folder, readable, writable. The first
					// failure shows its message and rejects the entry.
					File file = new File(result);
					if (! file.exists()) {
						activity.showMessage("Folder does not exist");
						return false;
					} else if (! file.isDirectory()) {
						activity.showMessage("Path is not a folder");
						return false;
					} else if (! file.canRead()) {
						activity.showMessage("Folder can not be accessed");
						return false;
					} else if (! file.canWrite()) {
						activity.showMessage("Can not write into this folder");
						return false;
					} else {
						// A manually entered folder is reported as a file URI string.
						Uri pathUri = Uri.fromFile(new File(result));
						onFinishRunnable.onBrowseWritableFolderFinished(activity, pathUri, pathUri.toString());
						return true;
					}
				}
			}
		});
	}

	public static String getErrorFullMessage(Throwable e) {
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}

	public static ZipInputStream getZipInputStream(Activity activity, Uri uri) throws FileNotFoundException {
		InputStream fis = activity.getContentResolver().openInputStream(uri);
		ZipInputStream zis = new ZipInputStream(fis);
		return zis;
	}

	public static long getZipEntriesCount(Activity activity, Uri uri) throws IOException {
		ZipInputStream zis = getZipInputStream(activity, uri);
		long count = 0;
		try {
			// Counting reads through every entry, so the time grows with the archive size.
			while (zis.getNextEntry() != null) // iterate entries
				count++;
		} finally {
			zis.close();
		}
		return count;
	}

	/** method tries to show folder browse dialog and if no activity found, it shows the folder path entering dialog
	 * @param mActivity
	 * @param clearFirst
	 * @param onFinishRunnable the method that will be called in case of a selected Uri, or if canceled, or if no activity found and the user filled a path or did not fill it
	 */
	public static void browseWritableFolder(BaseActivity mActivity, String currentPath, boolean clearFirst, final OnBrowseWritableFolderFinishedListener onFinishRunnable) {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		try { // some devices do not have a folder picker; prompt user to enter manually then
			mActivity.startActivityForResult(i, new BrowseWritableFolderStaticRequestCallback(onFinishRunnable));
		} catch (ActivityNotFoundException e) {
			mActivity.showMessage("No folder picker. Please fill the path");
			promptUserForWritableFolder(mActivity, currentPath, clearFirst, onFinishRunnable);
		}
	}

	/** static listener class to be able to use in activity result callbacks regardless if gets killed or not */
	private static class BrowseWritableFolderStaticRequestCallback extends StaticRequestCallback<BaseActivity> {
		private static final long serialVersionUID = 8664680960000476234L;
		OnBrowseWritableFolderFinishedListener onFinishRunnable;

		public BrowseWritableFolderStaticRequestCallback(OnBrowseWritableFolderFinishedListener listener) {
			this.onFinishRunnable = listener;
		}

		@Override public void onComplete(BaseActivity mActivity, int resultCode, Intent data) {
			// On OK, read and write are persisted so the tree URI stays usable after restarts.
			if (resultCode == Activity.RESULT_OK) {
				Uri pathUri = data.getData();
				if (pathUri != null) {
					ContentResolver contentResolver = mActivity.getContentResolver();
					int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					contentResolver.takePersistableUriPermission(pathUri, takeFlags);

					DocumentFile.fromTreeUri(mActivity, pathUri);
				}
				// The path passed on is the tree URI string, not a filesystem path.
				String path = pathUri != null ? pathUri.toString() : null;
				onFinishRunnable.onBrowseWritableFolderFinished(mActivity, pathUri, path);
			} else // canceled
				onFinishRunnable.onBrowseWritableFolderFinished(mActivity, null, null);
		}

		private void writeObject(ObjectOutputStream stream) throws IOException {
			// Only the listener is written, so it must itself be Serializable.
			stream.writeObject(onFinishRunnable);
		}
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			this.onFinishRunnable = (OnBrowseWritableFolderFinishedListener)stream.readObject();
		}
	}

	/** trial-and-error method to find the DocumentFile of a real filesystem file, under the given permission tree uri;
	 * a temporary folder is created in the tree to locate it on the filesystem, and deleted afterwards */
	protected static DocumentFile _tryGetDocumentFileFromPermission(Context context, File file, Uri permissionUri) {
		D.w("file=" + file);
		DocumentFile tmpDirDocument = null;
		try {
			String fileCanonicalPath = file.getCanonicalPath();
			D.w("fileCanonicalPath=" + fileCanonicalPath);
			// Only trees from the external storage documents provider are understood. Group 1 is
			// everything after the volume id and its colon, written either as ":" or "%3A". For
			// example, tree/1234-5678%3ADCIM%2FCamera gives "DCIM%2FCamera".
			Pattern pattern = Pattern.compile("^content://com[.]android[.]externalstorage[.]documents/tree/[^/]+(?:%3A|:)(.*)$");

			Matcher m = pattern.matcher(permissionUri.toString());
			if (! m.matches()) {
				D.w("returning null: invalid m=" + m);
				return null;
			}

			// Only the encoded slash is decoded, so the example above becomes "DCIM/Camera". The
			// result is empty when the tree is the volume root, and the stripping step below is
			// then skipped.
			String permissionRelativePath = m.group(1).replaceAll("%2[Ff]", "/");
			D.w("permissionRelativePath=" + permissionRelativePath);
			DocumentFile _permissionDocument = DocumentFile.fromTreeUri(context, permissionUri);
			// The random suffix keeps the probe folder from matching a folder that already exists.
			// The finally block deletes it on every exit path, including a successful return.
			String tmpDirName = "__tmp__x8f3jy" + new Random().nextDouble();
			tmpDirDocument = _permissionDocument.createDirectory(tmpDirName);
			D.w("-----------------------------created temporary folder: " + tmpDirDocument);
			boolean tmpDirFound = false;
			String secondaryStorage = "";
			// Walk the file's own path one folder at a time. The first prefix under which the
			// temporary folder shows up on the real filesystem is where the permission tree's root
			// actually lives. If the file is not inside the tree, no prefix matches and the method
			// returns null.
			String[] parts = fileCanonicalPath.split("[/\\\\]");
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				D.w("part=" + part);
				secondaryStorage = Str.getPath(secondaryStorage, part);
				D.w("secondaryStorage=" + secondaryStorage);
				// check if tmpdir exists from here on
				String tmpDirPath = Str.getPath(secondaryStorage, tmpDirName);
				D.w("tmpDirPath=" + tmpDirPath);
				tmpDirFound = new File(tmpDirPath).exists();
				D.w("tmpDirFound=" + tmpDirFound);
				if (tmpDirFound)
					break;
			}
			if (!tmpDirFound) {
				D.w("returning null: tmpDirFound=" + tmpDirFound);
				return null;
			}
			// Strip the tree's relative path to get the volume root. For example, a root found at
			// .../1234-5678/DCIM/Camera with relative path DCIM/Camera leaves .../1234-5678/.
			if (permissionRelativePath.length() > 0) {
				if (!secondaryStorage.endsWith(permissionRelativePath))
					throw new Error("invalid state: secondaryStorage=" + secondaryStorage + " does not end with permissionRelativePath=" + permissionRelativePath);
				// strip the permission relative path to get the storage root
				secondaryStorage = secondaryStorage.substring(0, secondaryStorage.length() - permissionRelativePath.length());
				D.w("secondaryStorage=" + secondaryStorage);
			}
			D.w("secondaryStorage=" + secondaryStorage);
			if (Str.isEmpty(secondaryStorage)) {
				D.w("returning null: invalid secondaryStorage=" + secondaryStorage);
				return null;
			}

			// These are plain string prefix checks on canonical paths, so a file is accepted only
			// if its path text begins with the volume root and with the tree folder.
			if (!fileCanonicalPath.startsWith(secondaryStorage)) {
				D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with secondaryStorage=" + secondaryStorage);
				return null;
			}
			File permissionFile = new File(secondaryStorage, permissionRelativePath);
			String permissionCanonicalPath = permissionFile.getCanonicalPath();
			if (!fileCanonicalPath.startsWith(permissionCanonicalPath)) {
				// the permission does not cover the file
				D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with permissionCanonicalPath=" + permissionCanonicalPath);
				return null;
			} else {
				File tmpDirFile = new File(permissionFile, tmpDirName);
				boolean tmpDirExists = tmpDirFile.exists();
				D.w("tmpDirExists=" + tmpDirExists + ", tmpDirFile=" + tmpDirFile.getAbsolutePath());
				if (tmpDirExists) {
					// walk the document tree down to the file
					String[] filePathParts = fileCanonicalPath.substring(permissionCanonicalPath.length()).split("[/\\\\]");
					for (int i = 0; i < filePathParts.length; i++) {
						D.w(		"checking folder exists: filePathParts[" + i + "]=" + filePathParts[i]);
						if (Str.isEmpty(filePathParts[i]))
							continue;
						// Each path level lists its children once and matches them by exact name.
						// The cost grows with the depth and the folder sizes.
						DocumentFile[] subFiles = _permissionDocument.listFiles();
						int j = 0;
						for (; j < subFiles.length; j++) {
							String name = subFiles[j].getName();
							D.w(		"name=" + name + ", subFiles[" + j + "]=" + subFiles[j]);
							if (name != null && name.equals(filePathParts[i])) {
								// part found
								D.w(			"subdir found: " + name);
								_permissionDocument = subFiles[j];
								break;
							}
						}
						// A missing path part throws. The throw is caught below, reported as
						// non-fatal, and the method returns null.
						if (j < subFiles.length) {
							continue;
						} else
							throw new RuntimeException("Could not find file-path-part: " + filePathParts[i]);
					}
					return _permissionDocument;
				}
			}
			return null;
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			e.printStackTrace();
			return null;
		} finally {
			if (tmpDirDocument != null)
				tmpDirDocument.delete();
		}
	}

	/** returns a text describing the memory available */
	public static String getFreeMemoryInfo() {
		StringBuilder freeMemory = new StringBuilder("");
		// The format is java total+free/max, then native allocated+free/size, with sizes made
		// readable by Str.octetUnits.
		freeMemory.append(Str.octetUnits(Runtime.getRuntime().totalMemory(), 4) + "+" + //
						Str.octetUnits(Runtime.getRuntime().freeMemory(), 4) + "/" + //
						Str.octetUnits(Runtime.getRuntime().maxMemory(), 4) + ";" + //
						Str.octetUnits(Debug.getNativeHeapAllocatedSize(), 4) + "+" + //
						Str.octetUnits(Debug.getNativeHeapFreeSize(), 4) + "/" + //
						Str.octetUnits(Debug.getNativeHeapSize(), 4)
				);
		return freeMemory.toString();
	}

	/** Map views after creating them, loading them from layout or inflating or custom. */
	public static void mapViewsGlobally(LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {
		_mapViewsGlobally_FromApi11(inflater, viewCreator);
	}

	/** Map views after creating them, loading them from layout or inflating or custom. */
	private static void _mapViewsGlobally_FromApi11(LayoutInflater inflater,
			final Function3<View, String, Context, AttributeSet> argVc) {
		try {
			LayoutInflater.Factory2 existingFactory2 = inflater.getFactory2();
			try {
				// LayoutInflater refuses a second factory while this flag is set. If clearing it
				// fails, the failure is only logged, because the field is replaced directly below
				// anyway.
				Field fld = LayoutInflater.class.getDeclaredField("mFactorySet");
				fld.setAccessible(true);
				fld.setBoolean(inflater, false);
			} catch (Throwable e) {
				D.e("Warning: mFactorySet could not be changed (icons are still tinted without it)");
			}
			LayoutInflater.Factory2 factory2 = new LayoutInflater.Factory2() {
				@Override
				public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
					View view = null;
					// The custom creator runs first. A null result means it did not handle this
					// view name.
					if (argVc != null)
						view = argVc.run(name, context, attrs);
					if (view == null) {
						// If neither factory creates the view, returning null lets the inflater
						// build it by its default path.
						if (existingFactory2 != null) { // fall back to the existing factory
							try {
								view = existingFactory2.onCreateView(parent, name, context, attrs);
							} catch (Throwable e) {
								D.debugError(e);
								// The error is rethrown so inflation fails just as it would
								// without this wrapper.
								throw e;
							}
						}
					}
					return view;
				}
				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					return onCreateView(null, name, context, attrs);
				}
			};
			LayoutInflaterCompatHC.forceSetFactory2(inflater, factory2);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Map views after creating them, loading them from layout or inflating or custom. */
	private static void _mapViewsGlobally_PreApi11(LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> argVc) {
		try {
			final LayoutInflater.Factory existingFactory = inflater.getFactory();
			Field fld = LayoutInflater.class.getDeclaredField("mFactorySet");
			fld.setAccessible(true);
			fld.setBoolean(inflater, false);
			inflater.setFactory(new LayoutInflater.Factory() {
				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					View view = null;
					if (argVc != null)
						view = argVc.run(name, context, attrs);
					if (view == null) {
						if (existingFactory != null) { // fall back to the existing factory
							try {
								view = existingFactory.onCreateView(name, context, attrs);
							} catch (Throwable e) {
								D.debugError(e);
								throw e;
							}
						}
					}
					return view;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void mapActionToMenuItems(final Activity activity, final Runnable1<TextView> action) {
		try {
			LayoutInflater inflater = activity.getLayoutInflater();
			final LayoutInflater.Factory existingFactory = inflater.getFactory();
			Field fld = LayoutInflater.class.getDeclaredField("mFactorySet");
			fld.setAccessible(true);
			// Clearing the flag lets setFactory below succeed even when the inflater already has a
			// factory. Otherwise setFactory throws IllegalStateException.
			fld.setBoolean(inflater, false);
			activity.getLayoutInflater().setFactory(new LayoutInflater.Factory() {
				// Only the internal menu item views are affected. Class names are matched
				// case-insensitively.
				Pattern mPattern = Pattern.compile(".*[.]internal[.]view[.]menu[.](Icon|Action|List)MenuItemView", Pattern.CASE_INSENSITIVE);
				@Override public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
					View view = null;
					if (existingFactory != null) {
						view = existingFactory.onCreateView(name, context, attrs);
					}
					if (mPattern.matcher(name).matches()) {
						try {
							if (view == null) {
								LayoutInflater inflater2 = LayoutInflater.from(context);
								// A null prefix works here because the matched name is always
								// fully qualified.
								view = inflater2.createView(name, null, attrs);
							}
							final View viewRef = view;
							// onCreateView returns before the view's XML children are inflated, so
							// the traversal is posted until they exist. The no-argument Handler
							// binds to the current thread's looper.
							new Handler().post(new Runnable() { public void run() {
								try {
									AH.mapViewsRecursively(viewRef, new Runnable1<View>() {
										@Override public void run(View item) {
											if (item instanceof TextView) {
												action.run((TextView)item);
											}
										} });
								} catch (Throwable e) {
									e.printStackTrace();
								}
							} });
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					return view;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void mapViewsRecursively(View v, Runnable1<View> action2) {
		// The traversal is pre-order: the parent is visited before its children.
		action2.run(v);
		if (v instanceof ViewGroup) {
			ViewGroup gr = (ViewGroup)v;
			gr.getChildCount();
			for (int i = 0; i < gr.getChildCount(); i++)
				mapViewsRecursively(gr.getChildAt(i), action2);
		}
	}

	public static void setAlpha(View v, float alpha) {
		v.setAlpha(alpha);
	}

	public static DisplayMetrics getDefaultDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** sets width, height and weight with one call
	 * @param width width in dp; -1 means fill_parent; -2 means wrap_content
	 * @param height height in dp; -1 means fill_parent; -2 means wrap_content
	 * @param weight the weight to be used on LinearLayout */
	public static void setWHDp(View v, int width, int height, double weight) {
		// Throws ClassCastException unless the parent is a LinearLayout. Values are changed in
		// place and take effect on the next layout. -1 and -2 pass through unconverted.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
		if (params == null) {
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		} else {
			params.width  = isSpecificDim(width / 1.0f) ? width : DIM.pxFromDp(v, width);
			params.height = isSpecificDim(height / 1.0f) ? height : DIM.pxFromDp(v, height);
		}
		params.weight = (float)weight;
	}

	/** sets both width and height with one call
	 * @param width width in pixels; -1 means fill_parent; -2 means wrap_content
	 * @param height height in pixels; -1 means fill_parent; -2 means wrap_content */
	public static void setWH(View v, int width, int height) {
		setWHPx(v, width, height);
	}

	/** sets both width and height with one call
	 * @param width width in dp; -1 means fill_parent; -2 means wrap_content
	 * @param height height in dp; -1 means fill_parent; -2 means wrap_content */
	public static void setWHDp(View v, float width, float height) {
		int width2  = (int) (isSpecificDim(width ) ? width  : DIM.pxFromDp(v, width ));
		int height2 = (int) (isSpecificDim(height) ? height : DIM.pxFromDp(v, height));
		setWHPx(v, width2, height2);
	}

	/** sets both width and height with one call
	 * @param width width in pixels; -1 means fill_parent; -2 means wrap_content
	 * @param height height in pixels; -1 means fill_parent; -2 means wrap_content */
	public static void setWHPx(View v, int width, int height) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(width, height);
		else {
			params.width = width;
			params.height = height;
		}
		v.setLayoutParams(params);
	}

	/** sets the width
	 * @param width width in dp; -1 means fill_parent; -2 means wrap_content */
	public static void setWidthDp(View v, int width) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) {
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		}
		// The change takes effect on the next layout pass.
		params.width = isSpecificDim(width / 1.0f) ? width : DIM.pxFromDp(v, width);
	}

	/** sets the height
	 * @param height height in dp; -1 means fill_parent; -2 means wrap_content */
	public static void setHeightDp(View v, int height) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) {
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		}
		params.height = isSpecificDim(height / 1.0f) ? height : DIM.pxFromDp(v, height);
	}

	public static void setHeightPx(View v, int height) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) {
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		}
		params.height = height;
		// requestLayout makes the new height apply now.
		v.requestLayout();
	}

	/** Gets the local file path, based on the uri
	 * @return the file path */
	@Deprecated
	public static String getPath(Context context, Uri uri) {
		String path = DocumentHelper.getDocumentPath(context, uri);
		return path;
	}

	public static SharedPreferences getSettings(Context context) {
		return A.getSettings(context);
	}

	/** Saves a string setting
	 * @param key string
	 */
	@Deprecated
	public static void saveSetting(final Context context, final String key, final String defaultValue) {
		SharedPreferences settings = getSettings(context);
		// commit writes to disk synchronously on the calling thread.
		settings.edit().putString(key, defaultValue).commit();
	}

	@Deprecated
	public static void saveSetting(final Context context, final String key, final int defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putInt(key, defaultValue).commit();
	}

	@Deprecated
	public static void saveSetting(final Context context, final String key, final long defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putLong(key, defaultValue).commit();
	}

	@Deprecated
	public static void saveSetting(final Context context, final String key, final float defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putFloat(key, defaultValue).commit();
	}

	@Deprecated
	public static void saveSetting(final Context context, final String key, final boolean defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putBoolean(key, defaultValue).commit();
	}

	@Deprecated
	public static void saveSetting(final Context context, final String key, final Set defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putStringSet(key, defaultValue).commit();
	}

	/** Saves a string setting
	 * @param key string
	 */
	public static void setSetting(final Context context, final String key, final String defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putString(key, defaultValue).commit();
	}

	public static void setSetting(final Context context, final String key, final int defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putInt(key, defaultValue).commit();
	}

	public static void setSetting(final Context context, final String key, final long defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putLong(key, defaultValue).commit();
	}

	public static void setSetting(final Context context, final String key, final float defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putFloat(key, defaultValue).commit();
	}

	public static void setSetting(final Context context, final String key, final boolean defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putBoolean(key, defaultValue).commit();
	}

	public static void setSetting(final Context context, final String key, final Set defaultValue) {
		SharedPreferences settings = getSettings(context);
		settings.edit().putStringSet(key, defaultValue).commit();
	}
	
	public static void removeSetting(Context context, String key) {
		SharedPreferences settings = getSettings(context);
		settings.edit().remove(key).commit();
	}

	/**
	 * @param context
	 * @param key
	 * @param value - one of the following classes: String, Integer, Float, Long, Boolean, Set
	 */
	public static void setSetting(final Context context, final String key, final Object value) {
		// A null value throws here. Only boxed Boolean, String, Float, Integer, Long and Set are
		// stored; anything else, such as Double, throws an Error.
		Class valueClass = value.getClass();
		if (Boolean.class.isAssignableFrom(valueClass) || boolean.class.isAssignableFrom(valueClass))
			setSetting(context, key, ((Boolean)value).booleanValue());
		else if (String.class.isAssignableFrom(valueClass))
			setSetting(context, key, (String)value);
		else if (Float.class.isAssignableFrom(valueClass) || float.class.isAssignableFrom(valueClass))
			setSetting(context, key, ((Float)value).floatValue());
		else if (Integer.class.isAssignableFrom(valueClass) || int.class.isAssignableFrom(valueClass))
			setSetting(context, key, ((Integer)value).intValue());
		else if (Long.class.isAssignableFrom(valueClass) || long.class.isAssignableFrom(valueClass))
			setSetting(context, key, ((Long)value).longValue());
		else if (Set.class.isAssignableFrom(valueClass))
			setSetting(context, key, (Set)value);
		else
			throw new Error("Invalid value class: " + valueClass);
	}

	/** 
	 * @param context
	 * @param settingKey
	 * @return true if the setting was saved (was the first time); false if the setting existed already
	 */
	public static boolean setOneTimeSetting(Context context, String settingKey) {
		// Once the flag is true it stays true, so every later call returns false.
		boolean oldValue = getSettings(context).getBoolean(settingKey, false);
		if (! oldValue)
			setSetting(context, settingKey, true);
		return ! oldValue;
	}

	public static boolean isUiThread() {
		return D.isUiThread();
	}

	/** function will run runnable on UI thread; if already on UI, it will directly run it; else, it will use activity.runOnUiThread */
	public static void runOnUiThread(Activity activity, Runnable runnable) {
		if (isUiThread())
			runnable.run();
		else
			activity.runOnUiThread(runnable);
	}

	/** function will run runnable on UI thread; if already on UI, it will directly run it; else, it will use AsyncTask to run it */
	@Deprecated
	public static void runOnUiThread(final Runnable runnable) {
		if (isUiThread())
			runnable.run();
		else {
			// The background step is empty; the task exists only so that onPostExecute runs the
			// runnable on the main thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				/** runnable.run will be executed on ui thread */
				@Override
				protected void onPostExecute(Void isFinished2) {
					runnable.run();
				}
			}.execute();
		}
	}

	/** Method runs runnable on non-ui thread using an AsyncTask */
	@Deprecated
	public static void runOnNonUiThread(final Runnable action) {
		runOnNonUiThread(action, 0);
	}

	/** Method runs runnable on non-ui thread using an AsyncTask */
	@Deprecated
	public static void runOnNonUiThread(final Runnable action, final int delayMs) {
		// Off the UI thread with no delay, the action runs inline on the caller's thread. With a
		// delay it sleeps on an AsyncTask worker. With the default serial execute(), that sleep
		// also holds back other AsyncTasks queued the same way.
		if (isUiThread() || delayMs > 0) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (delayMs > 0) {
						try {
							Thread.sleep(delayMs);
						} catch (InterruptedException e) {}
					}
					action.run();
					return null;
				}

				@Override
				protected void onPostExecute(Void isFinished2) {}
			}.execute();
		} else
			action.run();
	}

	/** return the deepest exception in error's chain */
	public static Throwable getRootError(Throwable error) {
		// Follows causes to the last one. An error with no cause is returned as is.
		while (error.getCause() != null) {
			error = error.getCause();
		}
		return error;
	}

	/** @param target the element to search for
	 * @return index or 0 if not found */
	public static int getArrayIndex(Object[] arr, Object target) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(target))
				return i;
		}
		return 0;
	}

	/** joins elements of array together, adding separator between them
	 * @param arr values to be joined
	 * @param separator
	 */
	public static String join(Object[] arr, String separator) {
		if (arr.length == 0)
			return "";

		// String.valueOf renders nulls as "null". For example, {1, null} joined with "," gives
		// "1,null".
		String str = String.valueOf(arr[0]);
		for (int i = 1; i < arr.length; i++)
			str += separator + arr[i];

		return str;
	}

	/** Download a file from a specified url to the given destinationFilePath */
	public static void downloadFile(String srcUrl, String dstFilePath) throws MalformedURLException, FileNotFoundException, IOException {
		URL url = new URL(srcUrl);
		try (InputStream inputStream = (InputStream)url.getContent()) {
			downloadFile(inputStream, new FileOutputStream(dstFilePath));
		}
	}

	/** Copy a local file to the given destinationFilePath */
	public static void copyFile(String srcFilePath, String dstFilePath) throws MalformedURLException, FileNotFoundException, IOException {
		downloadFile(AH.FILE_URI_PREFIX + srcFilePath, dstFilePath);
	}

	/** Copy the content of srcUri to dstUri */
	public static void copyFile(Context context, Uri srcUri, Uri dstUri) throws IOException {
		try (InputStream inputStream = IS.getInputStream(context, srcUri)) {
			OutputStream outputStream = IS.getOutputStream(context, dstUri);
			downloadFile(inputStream, outputStream);
		}
	}

	/** Pipe the input stream into the output stream, then close the output stream */
	public static void downloadFile(InputStream inputStream, OutputStream outputStream) throws IOException {
		try {
			IS.copyStream(inputStream, outputStream);
		} finally {
			// The output stream is always closed by this method, whether piping completes or fails.
			outputStream.close();
		}
	}

	public static String padLeft(String str, int n) {
		if (str == null)
			throw new IllegalArgumentException("invalid str=" + str);
		StringBuilder ret = new StringBuilder();
		// For example, padLeft("7", 3) gives "  7". Strings already n characters or longer come
		// back unchanged.
		int spaces = n - str.length();
		for (; spaces > 0; spaces--)
			ret.append(' ');
		ret.append(str);
		return ret.toString();
	}
	
	public static String padLeft(String str, int n, String with) {
		if (str == null)
			throw new IllegalArgumentException("invalid str=" + str);
		StringBuilder ret = new StringBuilder();
		// with is repeated once per missing character, so a multi-character filler makes the
		// result longer than n.
		int spaces = n - str.length();
		for (; spaces > 0; spaces--)
			ret.append(with);
		ret.append(str);
		return ret.toString();
	}

	public static String padRight(String str, int n) {
		if (str == null)
			throw new IllegalArgumentException("invalid str=" + str);
		StringBuilder ret = new StringBuilder();
		ret.append(str);
		int spaces = n - str.length();
		for (; spaces > 0; spaces--)
			ret.append(' ');
		return ret.toString();
	}

	public static String fixedRight(String s, int n) {
		// For example, fixedRight("ab", 4) gives "ab  ", and fixedRight("abcdefgh", 5) gives
		// "abc..".
		return shrink(padRight(s, n), n);
	}

	public static String shrink(CharSequence cs, int maxLength) {
		return cs == null ? null : shrink(cs.toString(), maxLength);
	}

	public static String shrink(String s, int maxLength) {
		if (s == null) {
			return null;
		}
		// For example, shrink("abcdefgh", 5) gives "abc..". maxLength must be at least 2 whenever
		// shortening happens.
		return s.length() > maxLength ? s.substring(0, maxLength - 2) + ".." : s;
	}

	public static String trim(String s) {
		if (s == null) {
			return null;
		}
		return s.trim();
	}

	/** shrink to "..(n latest characters)" */
	public static String shrinkLeft(String msg, int maxLength) {
		// For example, shrinkLeft("abcdefgh", 5) gives "..fgh".
		return msg.length() > maxLength ? ".." + msg.substring(msg.length() - (maxLength - 2)) : msg;
	}

	public static void downloadFileToDownloadsFolderAsync(final Activity activity, final String urlPath, final Runnable2<String, Throwable> onFinished) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String s = urlPath;
					// The extension is taken from the last path segment with the query removed.
					// For example, ".../pic.png?s=1" gives "png". Only lowercase png, jpg, gif and
					// bmp are kept; anything else becomes jpg.
					int i = s.indexOf("?");
					if (i>-1)
						s = s.substring(0, i);
					String extension = "jpg";
					int idx = s.lastIndexOf("/");
					if (idx > -1 && idx < s.length()-1) {
						s = s.substring(idx+1);
						if (idx > -1) {
							s = s.substring(s.lastIndexOf(".")+1);
							if (s.equals("png") || s.equals("jpg") || s.equals("gif") || s.equals("bmp"))
								extension = s;
						}
					}
					// The current time in milliseconds serves as the file name.
					String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile() + "/" + System.currentTimeMillis() + "." + extension;
					downloadFile(urlPath, filePath);
					// onFinished always runs on the UI thread, with either the path or the error
					// set.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFinished.run(filePath, null);
						}
					});
				} catch (final Throwable e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							onFinished.run(null, e);
						}
					});
				}
			}
		}).start();
	}

	public static Intent getUrlIntent(final String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets contexts that are not activities start the browser.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		return browserIntent;
	}

	/** @returns true if added url is opened; false if an error happened */
	public static boolean launchUrl(final Context context, final String url) {
		return launchUrl(context, url, true);
	}

	/** @returns true if added url is opened; false if an error happened */
	public static boolean launchUrl(final Context context, final String url, boolean openMessageIfError) {
		try {
			context.startActivity(getUrlIntent(url));
			return true;
		} catch (ActivityNotFoundException e) {
			D.e("Err opening url=" + url);
			e.printStackTrace();
			if (openMessageIfError)
				showMessage(context, "No app available to do this");
			return false;
		}
	}

	public static void launchDeveloperMarketUrl(Context context, String developerId, String editorNamePostfix) {
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + developerId);
		AMH.appendCampaignParams(sb, new AMH.PlayCampaignParameters(context, editorNamePostfix));
		String queryParams = sb.toString();
		// The store app is tried silently first. Only the web fallback shows a message if it also
		// fails.
		boolean opened = launchUrl(context, "market://developer?" + queryParams, false);
		if (! opened)
			launchUrl(context, "https://play.google.com/store/apps/developer?" + queryParams);
	}

	public static void launchMarketUrl(Context context, String editorNamePostfix) {
		launchMarketUrl(context, context.getApplicationInfo().packageName, editorNamePostfix);
	}

	public static void launchMarketUrl(Context context, String packageName, String editorNamePostfix) {
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + packageName);
		if (editorNamePostfix != null)
			AMH.appendCampaignParams(sb, new AMH.PlayCampaignParameters(context, editorNamePostfix));
		String queryParams = sb.toString();
		boolean opened = launchUrl(context, "market://details?" + queryParams, false);
		if (! opened)
			launchUrl(context, "https://play.google.com/store/apps/details?" + queryParams);
	}

	/** @returns true for any of themes: DarkStyled and LightStyled or DarkBarStyled */
	public static boolean isStyledTheme(String theme) {
		return theme.equals("DarkStyled") || theme.equals("LightStyled") || theme.equals("DarkBarStyled");
	}

	/** @param theme Light or LightStyled; or implicitly any other theme
	* @returns true for themes Light or LightStyled */
	public static boolean isLightActionBar(String theme) {
		return theme.equals("Light") || theme.equals("LightStyled");
	}

	@Deprecated
	public static void msg(final Context context, final String msg) {
		if (context == null)
			throw new Error("Invalid context=" + context);
		D.c(Log.VERBOSE, "message=" + msg);
		runOnUiThread(() -> {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			if (toast != null)
				toast.show();
		});
	}

	@Deprecated
	public static void msg(final Activity activity, final String msg) {
		D.c(Log.VERBOSE, "message=" + msg);
		if (isUiThread()) {
			if (activity != null) {
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
				if (toast != null) {
					toast.show();
				}
			}
		} else
			activity.runOnUiThread(() -> {
				Toast toast1 = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
				if (toast1 != null) {
					toast1.show();
				}
			});
	}

	/** Convert sp to pixels */
	public static int pxFromSp(Context context, float sp) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Rounds to the nearest pixel. For example, 14sp at scale 1.75 gives 24.5 + 0.5, which is
		// 25.
		return (int)((sp * scale) + 0.5);
	}

	public static int getResIdFromStyleAttr(Context context, int style, int themeAttrId) {
		try {
			// Any failure returns 0, the same value as an unset attribute.
			TypedArray appearance = context.getTheme().obtainStyledAttributes(style, new int[] { themeAttrId });
			int value = appearance.getResourceId(0, 0);
			appearance.recycle();
			return value;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getPxFromStyleAttr(Context context, int style, int themeAttrId) {
		try {
			TypedArray appearance = context.getTheme().obtainStyledAttributes(style, new int[] { themeAttrId });
			int value = appearance.getDimensionPixelSize(0, 0);
			appearance.recycle();
			return value;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getResIdFromThemeAttr(Context context, int themeAttrId) {
		try {
			TypedArray appearance = context.getTheme().obtainStyledAttributes(new int[] { themeAttrId });
			int value = appearance.getResourceId(0, 0);
			appearance.recycle();
			return value;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getPxFromThemeAttr(Context context, int themeAttrId) {
		try {
			TypedArray appearance = context.getTheme().obtainStyledAttributes(new int[] { themeAttrId });
			int value = appearance.getDimensionPixelSize(0, 0);
			appearance.recycle();
			return value;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getResIdFromThemeStyleAttr(Context context, int t, int themeStyleAttrId) {
		// Two steps: the theme attribute gives a style, then the attribute is read from that
		// style.
		int styleResId = getResIdFromThemeAttr(context, t);
		int b = getResIdFromStyleAttr(context, styleResId, themeStyleAttrId);
		return b;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-sensitive, so a manufacturer whose case differs from the
		// model's is repeated.
		if (model.startsWith(manufacturer)) {
			return Str.capitalize(model);
		} else {
			return Str.capitalize(manufacturer) + " " + model;
		}
	}

	public static Size getDeviceSize(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/** @param context
	 * @return device size in dp */
	public static Size getDeviceDPSize(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Truncated. For example, 1080px at density 2.625 gives 411dp.
		return new Size((int) (displayMetrics.widthPixels / displayMetrics.density), (int) (displayMetrics.heightPixels / displayMetrics.density));
	}

	public static boolean isDeviceWidthBig(Context c) {
		DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
		// Strictly above 400dp, in the current orientation, so 411 counts and 400 does not.
		return displayMetrics.widthPixels / displayMetrics.density > 400;
	}

	/** restarts current activity without animation */
	@Deprecated
	public static void restartActivity(Activity activity) {
		D.printCallers();
		Intent intent = activity.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("applying_skin", true);
		activity.overridePendingTransition(0, 0);

		activity.finish();
		activity.startActivity(intent);
	}

	/** restarts current activity without animation */
	public static void restartActivityQuick(Activity activity, Intent newIntent) {
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.overridePendingTransition(0, 0);

		activity.finish();
		activity.startActivity(newIntent);
	}

	/** convert key1="val1" key2="val2" to content values, if that is the format */
	public static ContentValues explode(String params, String sep) {
		ContentValues cv = new ContentValues();
		// sep is a regular expression, so characters such as "." or "|" must be escaped.
		for (String ss: params.split(sep)) {
			String[] kv = ss.split("=");
			String key = kv[0];
			String val = kv[1];
			// The first and last characters are dropped as quotes without checking them. A quoted
			// "null" becomes a real null. Text after a second "=" is lost, and a part with no "="
			// throws.
			val = val.substring(1, val.length() - 1);
			if (val.equals("null"))
				val = null;
			cv.put(key, val);
		}
		return cv;
	}

	/** convert content values to a: key1="val1" and key2="val2" string */
	public static String join(ContentValues cv) {
		return join(cv, " and ");
	}

	/** convert content values to a: key1="val1" key2="val2" string */
	public static String join(ContentValues cv, String sep) {
		if (cv == null)
			return null;
		String ret = "";
		for (Map.Entry<String, Object> entry: cv.valueSet()) {
			String k = entry.getKey();
			Object v = cv.get(k);
			String val = AR.getString(v);
			// A separator inside a key or value would split it wrongly in explode, so it is
			// refused. A null value is written as "null", which explode reads back as null.
			if (k.indexOf(sep) > -1)
				throw new Error("separator [" + sep + "] found in key=[" + k + "]");
			if (val != null && val.indexOf(sep) > -1)
				throw new Error("separator [" + sep + "] found in val=[" + val + "]");
			ret += k + "=\"" + val + "\"" + sep;
		}
		// Removes the trailing separator. Entry order follows ContentValues iteration and is not
		// guaranteed.
		if (ret.length() > sep.length())
			ret = ret.substring(0, ret.length() - sep.length());
		return ret;
	}

	/** res id as 8 digit hex (0x01010100 etc.) */
	public static String getResIdHex(int id) {
		// For example, 0x1010100 gives "0x01010100".
		return "0x" + padLeft(Integer.toHexString(id), 8, "0");
	}

	@Deprecated
	public static void toast(final Context context, final String msg) {
		if (context == null)
			throw new Error("Invalid context=" + context + " for message=" + msg);
		// Called off the UI thread, it re-posts itself to the main looper.
		if (! isUiThread()) {
			D.w("not UI; will run on UI");
			runOnUI(new Runnable() {
				@Override public void run() {
					toast(context, msg);
				}
			});
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	@Deprecated
	public static void toast(final Context context, final int msg) {
		toast(context, context.getString(msg));
	}

	public static void snackbar(final View v, final String msg) {
		snackbar(v, msg, false);
	}

	public static void snackbar(View v, String msg, boolean def) {
		try {
			// On API 29 and below, the keyboard is hidden first.
			if (Build.VERSION.SDK_INT <= 29)
				KB.hideKeyboard(v.getContext(), v);
			// def selects a fixed 1000 ms instead of LENGTH_LONG.
			Snackbar bar = Snackbar.make(v, msg, def ? 1000 : Snackbar.LENGTH_LONG);
			// The bar is lifted 48dp above its usual position.
			bar.getView().setTranslationY(- DIM.px(48f)); // move above last list item
			bar.show();
		} catch (Throwable e) {
			A.sendNonFatalException(new Error("Error showing message=" + msg, e));
			// Any failure, such as Snackbar finding no suitable parent, falls back to a toast and
			// is reported.
			toast(v.getContext(), msg);
		}
	}

	/** @see context.getResources().getString(R.string......) */
	public static String string(Context context, int res) {
		return context.getResources().getString(res);
	}

	/** @see context.getResources().getString(R.string......, params) */
	public static String string(Context context, int res, Object... params) {
		return context.getResources().getString(res, params);
	}

	/** Get the data uri of the intent, if it has a non-empty path
	 * @return the uri, or null */
	public static Uri getIntentFilePath(Intent data) {
		if (data.getData() == null)
			return null;
		if (data.getData() == null)
			return null;
		if (data.getData().getPath() == null)
			return null;
		if (data.getData().getPath().trim().length() == 0)
			return null;
		return data.getData();
	}

	/** Check whether started from anything else but MAIN activity
	 * @return true is OK, we started standard; false if we started from another app */
	public static boolean appStartedStandard(Activity activity) {
		Intent intent = activity.getIntent();
		String action = intent != null ? intent.getAction() : null;
		// A missing intent or action counts as a standard start.
		return action == null || action.equals(Intent.ACTION_MAIN);
	}

	/** populate themesResourceIds and themesLabels */
	public static void initializeThemeInfo(Context c, Function1<String, Context> themeFinder) {
		// create list of themes
		boolean newIsDarkTheme = AH.isDarkTheme(c);
		// Theme info is rebuilt only when there is no list yet or the night mode has changed.
		boolean requireNewThemeInfo = ThemeInfo.themes == null || ThemeInfo.isDarkTheme != newIsDarkTheme;
		if (requireNewThemeInfo) {
			ThemeInfo.isDarkTheme = newIsDarkTheme;

			// The default comes from the finder, then from R.string.default_theme, then from the
			// first theme id.
			String defaultTheme = (String)themeFinder.run(c);
			ThemeInfo.updateThemesInfo(c);
			ThemeInfo.defaultThemeResourceId = defaultTheme;
			if (ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
				ThemeInfo.defaultThemeResourceId = c.getString(R.string.default_theme);
			if (ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
				ThemeInfo.defaultThemeResourceId = ThemeInfo.themesResourceIds[0];
		}
	}

	/** Requests focus for any view without showing the keyboard
	 * @param c to get the inputMethodManager
	 * @param v view that must get focus
	 * @see KB.hideKeyboard(Context c, View parent) */
	public static void requestFocusWithoutKeyboard(Context c, View v) {
		v.requestFocus();
		KB.hideKeyboard(c, v);
	}

	/** @param c an activity or fragment context
	* @param attrs xml argument of onCreateView
	* @param attrId id of the attribute
	* @return resource id, or defaultValue if the attribute is missing */
	public static int getAttributeSetResourceId(Context c, AttributeSet attrs, int attrId, int defaultValue) {
		TypedArray a = null;
		try {
			a = c.obtainStyledAttributes(attrs, new int[] { attrId }, 0, 0);
			// The finally block recycles the array even on this early return.
			if (! a.hasValue(0))
				return defaultValue;
			return a.getResourceId(0, defaultValue);
		} finally {
			if (a != null)
				a.recycle();
		}
	}

	/** return true if the device is currently set in landscape (wide) orientation */
	public static boolean isLandscapeOrientation(Context c) {
		int rotation = c.getResources().getConfiguration().orientation;
		return rotation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static void setIntentFile(Context c, Intent intent, File file, String mimetype) {
		intent.setDataAndType(getIntentFileUri(c, file), mimetype);
		// The receiving app gets both read and write access to the shared URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/** @deprecated please use @link getShareableUri(Context c, Uri uri) */
	@Deprecated
	public static Uri getIntentUri(Context c, Uri uri) {
		return getShareableUri(c, uri);
	}

	/** @return for file:///sdcard/Download/Chrysanthemum.jpg returns: content:///external_files/Download/Chrysanthemum.jpg
	* @param c
	* @param uri file:///uri to be converted
	*/
	public static Uri getShareableUri(Context c, Uri uri) {
		// Only file URIs are converted. Content and other schemes are returned unchanged.
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			return getIntentFileUri(c, file);
		}
		return uri;
	}

	/** @return returns: content:///external_files/Download/Chrysanthemum.jpg
	* @param c context
	* @param file file to be converted
	*/
	public static Uri getIntentFileUri(Context c, File file) {
		// The authority is "<package>.fileprovider" and must match the provider in the manifest. A
		// file outside its configured paths makes FileProvider throw IllegalArgumentException.
		Uri shareUri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".fileprovider", file);
		return shareUri;
	}

	public static boolean isFirstInstall(Context context) {
		PackageInfo pi = getPackageInfo(context);
		// The two times stay equal only until the first update.
		return pi.firstInstallTime == pi.lastUpdateTime;
	}

	public static long getInstallId(Context context) {
		PackageInfo pi = getPackageInfo(context);
		return pi.firstInstallTime;
	}

	/** return the hashCode in the format @xxxxxxxx, where xxxxxxxx is a hexa number; example output: @4b0a12a9 */
	public static String getHashCode(Object view) {
		String ret = "@" + Integer.toHexString(view.hashCode());
		return ret;
	}

	/** Check if a class isSubClass of a super class
	 * @param subClass
	 * @param superClass
	 * @return true isSubClass of super class, false if it isn't */
	public static boolean isSubClassOfSuperClass(Class<?> subClass, Class<?> superClass) {
		if (subClass == null || superClass == null)
			return false;
		boolean ret = superClass.isAssignableFrom(subClass);
		return ret;
	}

	public static boolean isAndroidTV(Context ctx) {
		UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);

		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasPermissions(Context context, String[] requestedPermissions) {
		boolean hasPermissions = true;
		int granted = PackageManager.PERMISSION_GRANTED;
		// An empty array returns true.
		int[] r = new int[requestedPermissions.length];

		for (int i = 0; i < requestedPermissions.length; i++) {
			r[i] = ContextCompat.checkSelfPermission(context, requestedPermissions[i]);
			if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
				D.i(requestedPermissions[i] + "=" + r[i]);

			if (r[i] != granted)
				hasPermissions = false;
		}
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.i("hasPermissions="+hasPermissions);
		return hasPermissions;
	}

	public static void startNewTaskInSplitScreen(Activity currentActivity, Class<?> targetActivity) {
		Intent intent = new Intent(currentActivity, targetActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
		currentActivity.startActivity(intent);
	}

	public static void startActivity(Activity currentActivity, Class<?> targetActivity2, String action) {
		Intent intent = new Intent(currentActivity, targetActivity2);
		if (action != null)
			intent.setAction(action);
		currentActivity.startActivity(intent);
	}

	/** Show the native file chooser dialog to open a document
	 *
	 * @param context activity that receives the result
	 * @param mimeType Mime type of the document
	 * @param reqCode Request code to identify requesting activity.
	 */
	public static void showNativeOpenFileDialog(Activity context, String mimeType, int reqCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (mimeType != null)
			intent.setType(mimeType);
		context.startActivityForResult(intent, reqCode);
	}

	/** Show the native save file dialog to create a new file
	 *
	 * @param context activity that receives the result
	 * @param mimeType Mime type of the document
	 * @param defaultTitle the title of the document to save by default
	 * @param reqCode Request code to identify requesting activity.
	 */
	public static void showNativeSaveAsFileDialog(Activity context, String mimeType, String defaultTitle, int reqCode) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (mimeType != null)
			intent.setType(mimeType);
		if (defaultTitle != null) {
			intent.putExtra(Intent.EXTRA_TITLE, defaultTitle);
		}
		context.startActivityForResult(intent, reqCode);
	}

	public static void promptUserToClearAppData(final Activity activity) {
		DialogConfirm.showOkCancel(activity, activity.getString(R.string.t_Clear_data), activity.getString(R.string.t_Clear_data_info), new Runnable() {
			@Override public void run() {
				clearAppData(activity);
			}
		});
	}

	private static boolean clearAppData(Activity activity) {
		A.sendBehaviorEvent("settings clear_data");
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// On success the system kills the app process, so nothing after this call runs.
		return am.clearApplicationUserData();
	}

	/** @returns color from material design: surface color at an elevation of 2dp */
	@ColorInt
	@TargetApi(Build.VERSION_CODES.M)
	public static int getSurfaceContainerColor(@NonNull Context context) {
		return SurfaceColors.SURFACE_2.getColor(context);
	}

	/** @returns color from material design: surface color at an elevation of 1dp */
	@ColorInt
	@TargetApi(Build.VERSION_CODES.M)
	public static int getSecondarySurfaceContainerColor(@NonNull Context context) {
		return SurfaceColors.SURFACE_1.getColor(context);
	}

	/** @returns color from material design: surface color at an elevation of 3dp */
	@ColorInt
	@TargetApi(Build.VERSION_CODES.M)
	public static int getDialogContainerColor(@NonNull Context context) {
		return SurfaceColors.SURFACE_3.getColor(context);
	}

	public static void setBackgroundTintList(View v, int colorFix) {
		v.setBackgroundTintList(getColorStateList(colorFix));
	}

	/** @param colorFix e.g. for checkbox or switch: context.getColor(R.color.themeCheckboxTint) */
	public static ColorStateList getColorStateList(int colorFix) {
		int[][] states2 = new int[][] { new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, new int[] { android.R.attr.state_enabled }, };
		int[] colors2 = new int[] { colorFix, colorFix };

		return new ColorStateList(states2, colors2);
	}

	public static boolean isDarkTheme(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public static PackageInfo getPackageInfo(Context context) {
		return SelfAdView.getPackageInfo(context);
	}

	/** @return elapsed app update milliseconds or -1 if failure */
	public static long getLastAppUpdateElapsedMs(Context context) {
		try {
			long ts = getLastAppUpdateMs(context);
			long elapsedMs = System.currentTimeMillis() - ts;
			D.w("elapsedMs=" + TH.getReadableTimeDuration(context, elapsedMs));
			return elapsedMs;
		} catch (Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			return -1;
		}
	}

	/** @return elapsed app update days or -1 if failure */
	public static long getLastAppUpdateElapsedDays(Context context) {
		long ts = getLastAppUpdateElapsedMs(context);
		if (ts > -1) {
			// One day is 86,400,000 ms, and the division floors: 1.9 days gives 1.
			return ts / (24 * 1000 * 3600);
		} else
			return -1;
	}

	/** @return last update ms or -1 if failure */
	public static long getLastAppUpdateMs(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pi = getPackageInfo(context);
		if (pi == null)
			return -1;
		long lastModified = pi.lastUpdateTime;
		D.w("lastModified=" + TH.debMs(lastModified));
		return lastModified;
	}

	/** shows kb for view after 1000ms; useful for search inputs */
	public static void showKeyboardDelayed(final View v) {
		AH.runOnUIDelayed(1000, new Runnable() {
			@Override public void run() {
				KB.showKeyboard(v);
			}
		});
	}

	/** advise the system to free as much memory as possible; may take seconds */
	public static void freeMemory_mightTakeManySeconds() {
		D.startBenchmark("freeMemory");
		D.w("System.gc()");
		System.gc();
		D.endBenchmark("freeMemory");
	}

	/** no-op */
	public static void fixTiledBackground(View v, Shader.TileMode tileModeX, Shader.TileMode tileModeY) {
	}

	public static boolean isSpecificDim(float size) {
		// MATCH_PARENT and FILL_PARENT are both -1 and WRAP_CONTENT is -2. Dp values equal to
		// these are never converted.
		return size == ViewGroup.LayoutParams.MATCH_PARENT || size == ViewGroup.LayoutParams.FILL_PARENT || size == ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/** sets the hidden LayoutInflater.mFactory2 field directly, even if a factory was already set */
	static class LayoutInflaterCompatHC {
		private static boolean sCheckedField;
		private static Field sLayoutInflaterFactory2Field;

		static void forceSetFactory2(LayoutInflater inflater, LayoutInflater.Factory2 factory) {
			// The field is looked up once. The flag is set even when the lookup fails, so a
			// missing field is logged only once and every later call does nothing.
			if (!sCheckedField) {
				try {
					sLayoutInflaterFactory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
					sLayoutInflaterFactory2Field.setAccessible(true);
				} catch (NoSuchFieldException e) {
					D.e("forceSetFactory2 Could not find field 'mFactory2' on class " + LayoutInflater.class.getName()
							+ "; inflation may have unexpected results.", e);
				}
				sCheckedField = true;
			}
			if (sLayoutInflaterFactory2Field != null) {
				try {
					// A failed write is only logged, and the inflater keeps its previous factory.
					sLayoutInflaterFactory2Field.set(inflater, factory);
				} catch (IllegalAccessException e) {
					D.e("forceSetFactory2 could not set the Factory2 on LayoutInflater " + inflater
							+ "; inflation may have unexpected results.", e);
				}
			}
		}
	}
}
