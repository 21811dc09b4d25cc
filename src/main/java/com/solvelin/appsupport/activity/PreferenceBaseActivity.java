/*
 * Base for settings screens. It uses its own layout with no drawer, and the home button closes the
 * screen. It also builds the views for the about-app and credits dialogs. getAboutAppMessage joins
 * getAppInfo (package, build, locale and heap figures) and getDeviceInfo (hardware, OS, display
 * and system memory), taking memory snapshots from the nested RuntimeMemoryData and
 * MemoryInfoData. The static initListPreference helpers bind a ListPreference to a
 * SharedPreferences key, show the stored value as its summary, and write each new choice back
 * before an optional OnChangedListener runs.
 */
package com.solvelin.appsupport.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.MemoryApi;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ARH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.TH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.lang.reflect.Field;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public abstract class PreferenceBaseActivity
		extends BaseActivity<BaseApplication, BaseActivityState>
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Subclasses add their preferences to the given fragment here, with the shared preferences
	 * passed alongside.
	 */
	public abstract void onCreatePreferences(final BasePreferenceFragment fragment, final SharedPreferences prefMgr);


	/**
	 * Callback that initListPreference runs after a new list choice has been committed and the
	 * summary refreshed.
	 */
	public interface OnChangedListener
	{
		void onChanged();
	}




	@Override
	public void loadAndApplySettings()
	{
		super.loadAndApplySettings();
		// Runs after the base load, so this title is applied last.
		setTitle(R.string.t_More);
	}

	@Override
	protected boolean hasDrawer()
	{
		return false;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_settings;
	}

	@Override
	protected boolean navigationIconOpensMainActivity()
	{
		return false;
	}

	@Override
	void updateBackgroundColor()
	{
		// Reads the theme's colorBackground attribute, so the background follows the active theme
		// rather than a fixed colour.
		rootLayout.setBackgroundColor(ATR.getColor(this, android.R.attr.colorBackground));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up button only finishes this screen, and returning true marks the event as handled.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public String t(int id)
	{ return getResources().getString(id); }

	protected View getAboutAppDialogView()
	{ return getAboutAppDialogView(getAboutAppMessage()); }

	protected View getAboutAppDialogView(String aboutAppMessage)
	{
		// Inflated with a null parent because the view is handed to a dialog, so the XML root's
		// layout params are not applied.
		ScrollView view = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_about_app, null);
		TextView tvAppMessage = (TextView) view.findViewById(R.id.appMessage);
		// aboutAppMessage may be null when getAboutAppMessage caught a failure.
		tvAppMessage.setText(aboutAppMessage);
		return view;
	}

	protected String getAppInfo()
	{
		PackageInfo pInfo = AH.getPackageInfo(this);
		String s = "";
		s += t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pInfo.versionName;
		int versionCode = pInfo.versionCode;
		// The version code is added only when versionName does not already end in "b" plus that
		// code. For example, "2.1b57" with code 57 stays as is, but "2.1" with code 57 becomes
		// "2.1 / 57". A null name also gets the suffix.
		if (pInfo.versionName == null || !pInfo.versionName.endsWith("b" + versionCode))
			s += " / " + versionCode;

		Locale locale = Locale.getDefault();
		PackageManager packageManager = this.getPackageManager();
		ApplicationInfo ai = null;
		// If the lookup of its own package fails, ai stays null and the API range line below is
		// skipped.
		try {
			ai = packageManager.getApplicationInfo(this.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		s += "\nPackage: " + getPackageName();
		s += "\nBuild type: " + (D.isDebugBuild ? "debug" : "release");
		if (ai != null)
			s += "\nAndroid versions: API " + ai.minSdkVersion + " - API " + ai.targetSdkVersion;
		s += "\nLanguage: " + locale.getDisplayLanguage() + " (" + locale.getLanguage() + ")";
		s += "\nCountry: " + locale.getDisplayCountry() + " (" + locale.getCountry() + ")";

		s += "\nLast updated: " + TH.getReadableTimeDuration(this, AH.getLastAppUpdateElapsedMs(this)) + " ago";

		RuntimeMemoryData runtimeMem = new RuntimeMemoryData();
		// usedPercent is a fraction of the maximum heap, so it is scaled by 100. For example, 64.0
		// MB used of 256.0 MB max gives 25%.
		s += "\nRuntime memory: " + Math.round(runtimeMem.usedPercent * 100) + "%\n      " + runtimeMem.usedMb + " MB used, " + runtimeMem.freeMb + " MB free,\n      " + runtimeMem.totalMb + " MB total, " + runtimeMem.maxMb + " MB max";
		if (D.DEBUG)
			s += "\nDebug output: enabled";
		if (!A.isOn())
			s += "\nAnalytics: disabled";

		return s;
	}

	protected String getDeviceInfo()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Size dpDimens = AH.getDeviceDPSize(this);

		String s = "";

		s += A.getDevice(", ") + "\nBoard: " + Build.BOARD;
		s += "\nAvailable processors: " + Runtime.getRuntime().availableProcessors();
		s += "\nSupported ABIs: " + Str.join(", ", Build.SUPPORTED_ABIS, "", "");
		s += "\nByte order: " + AH.getByteOrderName();

		// getOsName supplies the codename, or "N/A" when no version constant matches.
		s += "\nAndroid v.: " + getOsName() + " / " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
		s += "\nSecurity patch: " + Build.VERSION.SECURITY_PATCH;
		s += "\nScreen size: " + ARH.getConfigurationScreenSizeName(this);
		s += "\nScr. res.: " + metrics.widthPixels + "x" + metrics.heightPixels + " px / " + dpDimens.width + "x" + dpDimens.height + " dp";
		s += "\nDensity: " + metrics.density;
		s += "\nOrientation: " + (AH.isLandscapeOrientation(this) ? "Landscape" : "Portrait");
		// Memory class and large memory class are the per-app heap limits in MB.
		ActivityManager actManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		int memoryClass = actManager.getMemoryClass();
		int largeMemoryClass = actManager.getLargeMemoryClass();
		s += "\napp memory limit: " + memoryClass + " MB";
		s += "\napp large memory limit: " + largeMemoryClass + " MB";




		// memory

		MemoryInfoData mem = new MemoryInfoData(this); // MB
		String lowMemory = mem.lowMemory ? "low" : "normal";
		String aboveBelow = mem.lowMemory ? "<" : ">";
		// lowMemory picks both the word and the sign comparing free memory with the threshold.
		// freeMb stays 0.0 below API 37, and advertisedMb stays 0.0 below API 34.
		s += "\nRuntime memory: " + lowMemory + "\n      (" + mem.freeMb + " MB free " + aboveBelow + " " + mem.lowThresholdMb + " MB)" + "\n      " + mem.availMb + " MB avail,\n      " + mem.totalMb + " MB total ("+mem.advertisedMb+" MB advertised)";
		if (D.isDebugDevice)
			s += "\nDebug device: true";

		// The hash is always computed and logged, but the raw id goes into the text only on a
		// debug device or with debug output on.
		String md5AndroidId = D.getMd5AndroidId(this);
		D.d("md5AndroidId="+md5AndroidId);
		if (D.isDebugDevice || D.DEBUG)
			s += "\nAndroidId: " + D.getAndroidId(this) + " (md5: " + md5AndroidId + ")";

		return s;
	}

	protected String getAboutAppMessage()
	{
		// Any Throwable while gathering either part makes the method return null instead of
		// partial text.
		try {
			String aboutMessage = "";
			aboutMessage += getAppInfo() + "\n";

			aboutMessage += "\n";
			aboutMessage += "\nDevice";
			aboutMessage += "\n";
			aboutMessage += "\n" + getDeviceInfo();
			return aboutMessage;
		} catch (Throwable e)
		{ e.printStackTrace(); }
		return null;
	}

	/**
	 * Rounds up, so 12.31 becomes ceil(123.1) / 10 = 12.4.
	 */
	private static double round1decimal(double val)
	{ return Math.ceil(val * 10) / 10; } // round up to 1 decimal



	private String getOsName()
	{
		String osName = "N/A";
		// Scans the public VERSION_CODES constants and takes the first one returned whose int
		// equals SDK_INT, replacing underscores with spaces. getInt ignores its object argument
		// for static fields. A field that is not an int throws, keeps -1 and never matches.
		Field[] fields = Build.VERSION_CODES.class.getFields();
		for (Field field : fields) {
			String fieldName = field.getName();
			int fieldValue = -1;

			try {
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e)	{
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (fieldValue == Build.VERSION.SDK_INT) {
				osName = fieldName.replace("_", " ");
				break;
			}
		}
		return osName;
	}

	protected View getCreditsDialogView()
	{
		ScrollView view = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_credits, null);
		TextView tvDevMessage = (TextView) view.findViewById(R.id.devMessage);
		// t replaces "$1" in the message with the developer title.
		tvDevMessage.setText(t(R.string.t_dialog_about_developer_message, t(R.string.developer_title)));

		// licenses
		final CharSequence[] devWarez = this.getResources().getTextArray(R.array.credits);
		// Each credits entry becomes its own TextView with 8 dp top padding and
		// LinkMovementMethod, so links in it can be tapped. An empty array hides the container
		// instead.
		if (devWarez.length > 0)
		{
			LinearLayout laCredits = (LinearLayout) view.findViewById(R.id.licenses);
			int pxTop = DIM.pxFromDp(this, 8);
			for (int i = 0; i < devWarez.length; i++)
			{
				TextView tvCredit = new TextView(this);
				tvCredit.setPadding(0, pxTop, 0, 0);
				tvCredit.setText(devWarez[i]);
				tvCredit.setMovementMethod(LinkMovementMethod.getInstance());
				laCredits.addView(tvCredit);
			}
		}
		else
			view.findViewById(R.id.licenses).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Placeholders "$1" to "$n" are replaced in parameter order. For example, "by $1" with "X"
	 * gives "by X". With no parameters the string is returned as is.
	 */
	protected String t(int  resId, String... params)
	{
		String s = getResources().getString(resId);

		if (params.length > 0)
			for (int i = 0; i < params.length; i++)
				s = s.replace("$" + (i + 1), params[i]);

		return s;
	}

	protected static void initListPreference(final PreferenceFragmentCompat fragment, final SharedPreferences sharedPreferences, final String key, final String defaultValue)
	{ initListPreference(fragment, sharedPreferences, key, defaultValue, null); }

	/**
	 * Does nothing here; subclasses can override it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}

	protected static void initListPreference(final PreferenceFragmentCompat fragment, final SharedPreferences sharedPreferences, final String key, final String defaultValue, OnChangedListener onChangedListener)
	{
		// If no preference has this key, nothing is bound.
		final ListPreference listPreference = (ListPreference)fragment.findPreference(key);
		if (listPreference != null)
		{
			updateListPreference(sharedPreferences, listPreference, key, defaultValue);

			listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference perf, final Object newValue)
				{
					// Commits the value synchronously and refreshes the summary. It returns false
					// so the preference does not store the value itself; updateListPreference has
					// already set it.
					sharedPreferences.edit().putString(key, newValue.toString()).commit();
					updateListPreference(sharedPreferences, listPreference, key, defaultValue);
					if (onChangedListener != null)
						onChangedListener.onChanged();
					return false;
				}
			});
		}
	}

	protected static void updateListPreference(final SharedPreferences sharedPreferences, final ListPreference listPreference, final String key, final String defaultValue)
	{
		// The summary shows the raw stored value, not the entry label, and defaultValue is used
		// when the key is unset.
		final String value = sharedPreferences.getString(key, defaultValue);
		listPreference.setSummary(value);
		listPreference.setValue(value);
	}





	/* App info */

	public static class RuntimeMemoryData
	{
		/**
		 * Values are in MB, each rounded up to one decimal.
		 */
		public double totalMb, freeMb, maxMb, usedMb;
		public double usedPercent;

		public RuntimeMemoryData()
		{
			Runtime runtime = Runtime.getRuntime();
			totalMb = round1decimal(getMb(runtime.totalMemory()));
			freeMb = round1decimal(getMb(runtime.freeMemory()));
			maxMb = round1decimal(getMb(runtime.maxMemory()));
			// Used memory comes from the already rounded total and free values and is rounded
			// again. usedPercent is measured against the maximum heap, not the current total.
			usedMb = round1decimal(totalMb - freeMb);
			usedPercent = usedMb / maxMb;
		}

		@Override
		public String toString()
		{
			return "RuntimeMemoryData{" +
					"totalMb=" + totalMb +
					", freeMb=" + freeMb +
					", maxMb=" + maxMb +
					", usedMb=" + usedMb +
					", usedPercent=" + usedPercent +
					'}';
		}
	}

	@SuppressLint("NewApi")
	public static class MemoryInfoData
	{
		public double totalMb, freeMb, advertisedMb, availMb, lowThresholdMb;
		public boolean lowMemory;

		public MemoryInfoData(final Context context)
		{
			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			// ACTIVITY_SERVICE is the Context constant, visible through the outer activity class.
			ActivityManager actManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
			actManager.getMemoryInfo(mem);
			lowMemory = mem.lowMemory;
			lowThresholdMb = round1decimal(getMb(mem.threshold));

			totalMb = round1decimal(getMb(mem.totalMem));
			availMb = round1decimal(getMb(mem.availMem));
			// advertisedMem is read only from API 34, and free memory through MemoryApi only from
			// API 37. Below those levels the fields stay 0.0.
			if (Build.VERSION.SDK_INT >= 34)
				advertisedMb = round1decimal(PreferenceBaseActivity.getMb(mem.advertisedMem));
			if (Build.VERSION.SDK_INT >= 37)
				freeMb = round1decimal(getMb(MemoryApi.getFreeMemory(mem)));
		}
	}

	/**
	 * Converts bytes to MB with 1024 × 1024, so 1048576 bytes give 1.0.
	 */
	private static double getMb(long b) { return b / (1024.0 * 1024); }
}
