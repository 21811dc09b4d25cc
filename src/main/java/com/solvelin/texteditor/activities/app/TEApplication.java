/*
 * Holds application-wide editor state: settings loaded from shared preferences (large-file flag,
 * zoom, default charset), tab recovery and the routing of incoming shares into tabs. Zoom changes
 * are saved as a setting and pushed to every tab whose content view is in place. Large-file and
 * long-word thresholds are derived from total device memory expressed in GB. Each threshold is
 * cached in its field once it comes out positive.
 */
package com.solvelin.texteditor.activities.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.activities.editor.TEMainActivity;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class TEApplication extends TabbedBaseApplication<TEApplicationState, TEApplicationTab> {
	public static final boolean DEBUG_FILE_READ = false;
	public static final boolean DEBUG_FILE_READ_SPANS = false;
	public static final boolean DEBUG_LOCKS = false;
	public static final boolean DEBUG_FILE_WRITE_CONTENT = false;
	
	public boolean openLargeFiles = false;
	public boolean kbNumbers = false;
	
	public static String DEFAULT_CHARSET;
	public static int DEFAULT_FONT_SIZE;
	
	public static SaveFormat UNKNOWN_FORMAT = SaveFormat.TXT;
	public static SaveFormat NEW_FILE_FORMAT;
	
	public static final float ZOOM_FACTOR = 1.1f;
	public static String SETT_KEY_ZOOM = "zoom";
	public static float defaultValue_zoom = 1.0f;
	public float zoom = 1.0f;
	
	public boolean textWrapped;
	
	int minLargeFileLength = 0;
	double deviceSpeed = 0;
	int minLongWordLength = 0;
	
	public TEApplication() {
		super();
		
		TAB_SUBJECTS = "documents";
	}
	
	@Override
	public ArrayList<String> getAppLanguages() {
		ArrayList<String> res = new ArrayList<>();
		res.add("en");
		res.add("de");
		res.add("pt");
		res.add("es");
		res.add("fr");
		res.add("in");
		res.add("ru");
		res.add("it");
		res.add("ar");
		res.add("ko");
		res.add("pl");
		res.add("th");
		res.add("ja");
		res.add("tr");
		res.add("nl");
		res.add("zh");
		res.add("ro");
		res.add("fa");
		res.add("cs");
		res.add("vi");
		res.add("zh-rtw");
		res.add("hu");
		res.add("iw");
		res.add("sv");
		res.add("el");
		res.add("bg");
		res.add("sk");
		res.add("uk");
		res.add("fi");
		res.add("ms");
		res.add("hr");
		res.add("sr");
		res.add("my");
		return res;
	}
	
	@Override
	public void loadSettings() {
		super.loadSettings();
		
		SharedPreferences sett = AH.getSettings(this);
		openLargeFiles = sett.getBoolean("openLargeFiles", false);
		
		zoom = sett.getFloat(SETT_KEY_ZOOM, defaultValue_zoom);
		
		// DEFAULT_CHARSET is static, so the value loaded here is shared by every user of the class
		// until loadSettings runs again.
		DEFAULT_CHARSET = sett.getString(TEPreferenceActivity.KEY_default_charset, TEPreferenceActivity.defaultValue_default_charset);
		
	}
	
	public void increaseZoom(float factor) {
		Activity act = getCurrentActivity();
		// Zoom is only applied from an editor; from any other activity it reports a non-fatal
		// error, shows a toast and leaves zoom unchanged.
		if ( ! (act instanceof TEEditorActivity)) {
			A.sendNonFatalException(new Error("Invalid currentActivity=" + act));
			AH.toast(this, "Not in editor");
			return;
		}
		
		TEEditorActivity edAct = (TEEditorActivity) act;
		
		// A zero or negative zoom would stay zero or negative under multiplication, so it restarts
		// from 1.
		if (zoom <= 0)
			zoom = 1f;
		zoom *= factor;
		
		// Values near 100% snap to exactly 1: 0.92 times 1.1 gives 1.012, within 0.09 of 1, so it
		// becomes 1; 1.0 times 1.1 gives 1.1, which is 0.1 away, so it stays.
		double snap = 0.09;
		if (Math.abs(zoom - 1) < snap)
			zoom = 1;
		D.w("zoom=" + zoom);
		
		AH.setSetting(edAct, SETT_KEY_ZOOM, zoom);
		// show zoom percentage
		String msg = MH.numberFormat(zoom * 100, 0) + "%";
		edAct.showMessage(msg);
		
		// Only tabs whose content view has already been added get updateZoom here.
		for (TEApplicationTab tab : getState().getTabs())
			if ( ! tab.pendingAddContentView)
				tab.updateZoom();
	}
	
	@Override
	public boolean removeTab(TEApplicationTab tab) {
		KB.hideKeyboard(tab.getActivity());
		return super.removeTab(tab);
	}
	
	@Override
	protected boolean hasFonts() {
		return true;
	}
	
	@Override
	protected boolean hasFontsPack() {
		return true;
	}
	
	@Override
	protected boolean hasSamplesPack() {
		return true;
	}
	
	/**
	 * Assumes mainActivity is a TEMainActivity; any other type makes the cast throw
	 * ClassCastException.
	 */
	public void updateLastOpenedList() {
		((TEMainActivity) mainActivity).updateLastOpenedList();
	}
	
	@Override
	protected boolean useDrawer() {
		return false;
	}
	
	public static TEApplication getApp() {
		return (TEApplication) app;
	}
	
	@Override
	protected void recoverTabs(BaseActivity activity, SharedPreferences sett) {
		// Tabs are repaired before super.recoverTabs runs: a zero id gets a fresh one, a null
		// runnable list gets an empty one, and a Uri still held in the deprecated field is moved
		// over with setUri.
		for (TEApplicationTab tab : getTabs()) {
			if (tab.tabId == 0)
				tab.tabId = getNewTabId();
			
			if (tab.onUIReadyRunnables == null)
				tab.onUIReadyRunnables = new ArrayList<>();
			
			// migrate the uri stored in the deprecated field
			ObjectSerializable<Uri> savePathObj = tab.__getDeprecatedUri();
			if (savePathObj != null) {
				Uri oldUri = savePathObj.get();
				D.w("oldUri=" + oldUri);
				if (oldUri != null)
					tab.setUri(activity, oldUri);
			}
		}
		super.recoverTabs(activity, sett);
	}
	
	public void loadFileInNewOrExistingTab(Context context, final TextShare textShare) {
		Uri uri = textShare.getUri();
		D.w("uri=" + uri);
		
		// check if this uri already exists in tabs
		TEApplicationTab existingTab = (TEApplicationTab) getTabByUri(uri);
		D.w("existingTab=" + existingTab);
		// There are three outcomes: a tab already holding this Uri is brought forward, shared text
		// without a Uri becomes a new document through loadFile, and any other Uri opens in a new
		// tab in its own window.
		if (existingTab != null)
			focusOrStartTabTaskActivity(context, existingTab);
		else if (uri == null) // text shared in: a new document with the text
			loadFile(textShare);
		else
			openFileInNewTabInOwnWindow(uri);
	}
	
	public void loadFile(final TextShare textShare) {
		TEApplicationTab tab = (TEApplicationTab) createTab(null);
		tab.set(this, textShare);
		addTab(-1, tab);
		
		// The tab is added and focused first; loading the shared content is deferred through
		// runOnUIReady rather than started here.
		tab.runOnUIReady(new Runnable() {
			@Override
			public void run() {
				tab._startLoadFileAsync(textShare);
			}
		});
		focusOrStartTabTaskActivity(this, tab);
	}
	
	@Override
	public Pattern getFileItemPattern() {
		return SaveFormat.PATH_FILENAME_EXTENSION_PATTERN;
	}
	
	/**
	 * Device speed times 100000: 3.5 gives 350000, and if the memory read fails, speed 1 gives
	 * 100000.
	 */
	public int getMinLargeFileLength() {
		if (minLargeFileLength > 0)
			return minLargeFileLength;
		
		
		return minLargeFileLength = (int) (getDeviceSpeed() * 100000);
	}
	
	public int getMinLongWordLength() {
		if (minLongWordLength > 0)
			return minLongWordLength;
		
		// Rounding before scaling by 1000 makes results step in thousands: a speed of 3.5 gives
		// round(17.5) = 18, so the threshold is 18000.
		int v = (int) Math.round(getDeviceSpeed() * 5);
		
		return minLongWordLength = v * 1000;
	}
	
	public double getDeviceSpeed() {
		if (deviceSpeed > 0)
			return deviceSpeed;
		
		// Total memory is read through MemoryInfoData on each call; any failure is reported as
		// non-fatal and yields 1.
		double res;
		try {
			res = new PreferenceBaseActivity.MemoryInfoData(this).totalMb;
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			return 1;
		}
		// For example, 4096 MB gives 4.0.
		res /= 1024; // deviceSpeed of 1 means 1Gb ram, normalize
		
		return res;
	}
	
}
