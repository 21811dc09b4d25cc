/*
 * Gives every screen the same start-up order in onCreate. Settings and theme are applied before
 * super.onCreate, then come the result launchers, then the activity state, then the layout,
 * toolbar and the subclass hooks. The state is restored from the saved bundle, taken from the
 * launching intent, or newly created from the activity's second type argument. Settings and
 * application state are shared with the application object in app: state is persisted on pause and
 * when instance state is saved, and a theme or language change noticed on resume recreates the
 * activity. File pickers, permission requests and activity-for-result calls each store a listener,
 * in state or in a map keyed by request code; the matching result callback removes it before
 * running it, so it runs at most once.
 */
package com.solvelin.appsupport.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.javax.genericclasses.GenericClasses;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.components.SpeedDialFAB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConsent;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.MediaHelper;
import com.solvelin.appsupport.launcher.CreateMimeTypeDocument;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.AdManagerHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

/**
 * Base of every activity: settings and theme, the activity state, the toolbar layout, the options menu,
 * messages and dialogs, handled execution, document pickers and launchers, permissions.
 */
public abstract class BaseActivity<APP extends BaseApplication, AS extends BaseActivityState> extends AppCompatActivity
{
	/**
	 * Key under which the state is written to the saved bundle and looked up in a launching
	 * intent's extras.
	 */
	private static final String KEY_STATE = "BaseActivityState";

	/**
	 * Set first in onCreate with an unchecked cast, because initSettings already reads the
	 * application's settings.
	 */
	public APP app;
	/**
	 * Never null once initState has run; the pickers park their result listener here until the
	 * result arrives.
	 */
	public AS state;
	public Toolbar menuToolbar;
	/** The options menu; the three names are kept by the callers and are one and the same Menu */
	public Menu menu, menu_2, menu2;
	public Menu navigationMenu;
	protected LinearLayout rootLayout;
	public SpeedDialFAB speedDialFAB;
	public ActivityFullscreenAdListener interstitialAdEventsListener;
	/**
	 * Becomes true only after onCreate has run every step, including the subclass hook
	 * onCreateFinished.
	 */
	public boolean initialised = false;
	public int currentUserTranslationVersion;
	private BaseResources baseResources;

	/**
	 * Field of this instance, so onFirstStart runs once per activity object; a recreated activity
	 * is a new object and runs it again.
	 */
	private boolean firstStartDone = false;
	/**
	 * Theme and language the activity was built with; loadAndApplySettings compares against them
	 * to decide whether to recreate.
	 */
	private String loadedTheme, loadedLanguage;
	/**
	 * Kept so onDestroy can tell whether the process-wide default handler is still the one this
	 * activity installed.
	 */
	private BaseActivityUncaughtExceptionHandler uncaughtExceptionHandler;
	private OnBackPressedCallback onBackPressedCallback;

	private ActivityResultLauncher<Intent> startActivityForResultLauncher;
	private ActivityResultLauncher<IntentSenderRequest> startIntentSenderForResultLauncher;
	private ActivityResultLauncher<String> createDocumentLauncher;
	private ActivityResultLauncher<CreateMimeTypeDocument.Request> createMimeTypeDocumentLauncher;
	private ActivityResultLauncher<PickVisualMediaRequest> pickVisualMediaLauncher;
	/**
	 * Only one intent-sender result can be pending; a second launch before the first result
	 * replaces this listener.
	 */
	private OnActivityResultListener intentSenderResultListener;
	private final SparseArray<OnPermissionsGrantedListener> permissionListeners = new SparseArray<>();
	/**
	 * Starts at 1 and only grows, so a code stays unique for the life of this activity object.
	 */
	private int nextPermissionRequestCode = 1;

	public interface OnPermissionsGrantedListener
	{
		void onPermissionsGranted(boolean grantedAll, int[] grantResults);
	}

	public interface OnActivityResultListener
	{
		void run(BaseActivity resultActivity);
	}

	/***********************************************************************************************
	 * Creation
	 **********************************************************************************************/

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before initSettings, which reads and writes fields of the application.
		app = (APP) getApplication();
		// The theme and language must be in place before super.onCreate and setContentView so that
		// views are inflated with them.
		initSettings();
		super.onCreate(savedInstanceState);
		// AndroidX requires launchers to be registered before the activity reaches STARTED, hence
		// this early call.
		initLaunchers();
		// Needs app to exist, because it first makes sure the application state can be loaded.
		initState(savedInstanceState, getIntent());

		// The layout must provide rootLayout and toolbar ids; the toolbar becomes the support
		// action bar.
		setContentView(getLayoutId());
		rootLayout = findViewById(R.id.rootLayout);
		menuToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(menuToolbar);

		initToolbar();
		updateNavigationIcon();
		updateTitle();

		initTabLayout();
		initContentLayout();

		if(hasFABs())
		{
			speedDialFAB = new SpeedDialFAB(this);
			ViewGroup content = findViewById(android.R.id.content);
			// The FAB view covers the whole content area on top of the layout.
			content.addView(speedDialFAB, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addSpeedDialFABs();
		}

		uncaughtExceptionHandler = new BaseActivityUncaughtExceptionHandler(this);
		// Replaces the process-wide default handler; each newly created activity installs its own,
		// and onDestroy hands it back.
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		interstitialAdEventsListener = new ActivityFullscreenAdListener(this);

		// The consent dialog appears only on the main activity and only while no consent is
		// stored.
		if(!app.settHasPPConsent && (isMainAppActivity() || getClass() == app.getMainActivityClass()))
			DialogConsent.show(this, null, this::onConsentDialogClosed);

		onCreateFinished();
		initialised = true;
	}

	/** The activity's label is put on the toolbar after onCreate: the title belongs to updateTitle(). */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		updateTitle();
	}

	protected void initSettings()
	{
		loadSettings();
		// The theme name read by loadSettings is mapped to a style resource and applied before any
		// view exists.
		setTheme(AH.getThemeResId(this, app.settTheme));
		// hasLanguages is true only when the app offers two or more languages, so single-language
		// apps keep the device locale.
		if(app.hasLanguages)
			LG.setContextLanguage(this, app.settLanguage);
		loadedTheme = app.settTheme;
		loadedLanguage = app.settLanguage;
	}

	protected void initLaunchers()
	{
		initStartActivityForResultLauncher();
		initStartIntentSenderForResultLauncher();
		initCreateDocumentLauncher();
		initCreateMimeTypeDocumentLauncher();
		initPickVisualMediaLauncher();
	}

	@SuppressWarnings("unchecked")
	protected void initState(Bundle savedInstanceState, Intent intent)
	{
		try
		{
			// Forces the application state to load. If reading it fails, the state file and the
			// auto-persist files are deleted and a fresh state is used, so a damaged file cannot
			// crash every start.
			app.getState();
		}
		catch(Throwable e)
		{
			D.e(e);
			logNonFatalException(e);
			app.getStateFile().delete();
			AutoPersistable.deleteAllPersistFiles(app);
			app.resetState();
		}
		// Order of precedence: a saved bundle, then a state passed in the launching intent, then a
		// new instance.
		if(savedInstanceState != null)
			state = BaseActivityState.readStateFromBundle(savedInstanceState, KEY_STATE);
		else if(intent != null && intent.hasExtra(KEY_STATE))
			state = BaseActivityState.readStateFromIntent(intent, KEY_STATE);
		else
		{
			try
			{
				// For class MainActivity extends BaseActivity<MyApp, MainState>, index 1 is
				// MainState, built with its no-argument constructor; any reflective failure ends
				// creation with a RuntimeException.
				state = (AS) GenericClasses.resolveRawArguments(BaseActivity.class, this)[1].newInstance();
			}
			catch(ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		}
		// True only when the activity is being rebuilt from a saved bundle, not when the state
		// came from an intent.
		state.recreated = savedInstanceState != null;
		state.screenOrientation = getResources().getConfiguration().orientation;
	}

	protected int getLayoutId()
	{
		return R.layout.activity_base;
	}

	protected void initToolbar()
	{
		// With the custom landscape height the toolbar is fixed to getToolbarHeightPx, and its
		// minimum height is raised too.
		if(useCustomLandscapeToolbarHeight() && isLandscape())
		{
			ViewGroup.LayoutParams lp = menuToolbar.getLayoutParams();
			lp.height = getToolbarHeightPx();
			menuToolbar.setLayoutParams(lp);
			menuToolbar.setMinimumHeight(lp.height);
		}
	}

	protected void initTabLayout()
	{
	}

	protected void initContentLayout()
	{
	}

	protected void addSpeedDialFABs()
	{
	}

	protected void onCreateFinished()
	{
	}

	public void onFirstStart()
	{
	}

	protected void onConsentDialogClosed()
	{
	}

	/***********************************************************************************************
	 * Life cycle
	 **********************************************************************************************/

	@Override
	protected void onStart()
	{
		super.onStart();
		A.activityStart(this);
		if(!firstStartDone)
		{
			firstStartDone = true;
			onFirstStart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		A.activityResume();
		loadAndApplySettings();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		A.activityPause();
		onPersistState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		A.activityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		BaseActivityState.writeStateToBundle(state, outState, KEY_STATE);
		onPersistState();
	}

	@Override
	protected void onDestroy()
	{
		if(Thread.getDefaultUncaughtExceptionHandler() == uncaughtExceptionHandler)
			Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler.getDefaultExceptionHandler());
		super.onDestroy();
	}

	public void onPersistState()
	{
		app.persistState(true);
	}

	public void onTabsReady()
	{
	}

	public void onTabsJustRecovered()
	{
		onTabsReady();
	}

	public void onTabsReset()
	{
	}

	/***********************************************************************************************
	 * Features of the activity
	 **********************************************************************************************/

	protected boolean hasDrawer()
	{
		return app.useDrawer();
	}

	public boolean hasToolbar()
	{
		return true;
	}

	public boolean hasFABs()
	{
		return false;
	}

	protected boolean canShowAppUpdateDialog()
	{
		return true;
	}

	protected boolean navigationIconOpensMainActivity()
	{
		return true;
	}

	public boolean isMainAppActivity()
	{
		return false;
	}

	public boolean useCustomLandscapeToolbarHeight()
	{
		return false;
	}

	public boolean canShowSingleTabTitleInActionbar()
	{
		return true;
	}

	public boolean isFinishingOrDestroyed()
	{
		return isFinishing() || isDestroyed();
	}

	private boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * In custom landscape mode it returns DIM.px(48). Otherwise it uses the theme's actionBarSize
	 * converted to pixels, or DIM.px(56) if the theme does not define it.
	 */
	public int getToolbarHeightPx()
	{
		if(useCustomLandscapeToolbarHeight() && isLandscape())
			return DIM.px(48);
		TypedValue tv = new TypedValue();
		if(getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return DIM.px(56);
	}

	/***********************************************************************************************
	 * Toolbar and menu
	 **********************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		// All three names point at the same Menu.
		menu = menu_2 = menu2 = m;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.actionSettings)
		{
			openSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public String getActionbarTitle()
	{
		return String.valueOf(getTitle());
	}

	public void updateTitle()
	{
		if(hasToolbar())
			menuToolbar.setTitle(getActionbarTitle());
	}

	public void updateNavigationIcon()
	{
		// Activities with a drawer leave the navigation icon and its click handling untouched.
		if(hasDrawer())
			return;
		menuToolbar.setNavigationIcon(R.drawable.arrow_back_24px);
		// On a secondary activity the arrow opens the main activity with CLEAR_TOP, which drops
		// activities above an existing main activity in the task, and then finishes this one;
		// otherwise the arrow only finishes this activity.
		if(navigationIconOpensMainActivity() && !isMainAppActivity())
			menuToolbar.setNavigationOnClickListener(v -> {
				Intent intent = new Intent(this, app.getMainActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			});
		else
			menuToolbar.setNavigationOnClickListener(v -> finish());
	}

	public void updateNavigationIconAsyncOnUI()
	{
		runOnUiThread(this::updateNavigationIcon);
	}

	public Context getActionbarContext()
	{
		ActionBar ab = getSupportActionBar();
		return ab != null ? ab.getThemedContext() : this;
	}

	/** The resources with the user's translations of the current language (LG) over the app's strings */
	@Override
	public Resources getResources()
	{
		Resources resources = super.getResources();
		// The wrapper is rebuilt whenever the platform hands out a different Resources object, and
		// is cached otherwise.
		if(baseResources == null || baseResources.mSuperResources != resources)
			baseResources = new BaseResources(this, resources);
		return baseResources;
	}

	public ViewGroup getContainerView()
	{
		ViewGroup container = findViewById(R.id.container);
		// Falls back to rootLayout when the layout has no view with the container id.
		return container != null ? container : rootLayout;
	}

	public void closeDrawer()
	{
	}

	public void onDrawerItemSelected(int id)
	{
		if(id == R.id.actionSettings)
			openSettings();
	}

	/***********************************************************************************************
	 * Settings
	 **********************************************************************************************/

	public Class<?> getPreferenceClass()
	{
		return app.getPreferenceClass();
	}

	public void openSettings()
	{
		Class<?> c = getPreferenceClass();
		if(c != null)
			startActivity(new Intent(this, c));
	}

	public SharedPreferences getSettings()
	{
		return AH.getSettings(this);
	}

	public void loadSettings()
	{
		app.loadSettings();
		// The version defaults to 0 when it has never been stored.
		currentUserTranslationVersion = getSettings().getInt("user_translation_version", 0);
	}

	public void applySettings(boolean isResuming)
	{
		updateBackgroundColor();
	}

	public void loadAndApplySettings()
	{
		loadSettings();
		applySettings(false);
		// String.valueOf turns null into "null", so two null values compare equal without a
		// NullPointerException. For example, changing the theme on the settings screen makes
		// onResume of this activity see a mismatch and recreate it.
		if(!String.valueOf(app.settTheme).equals(String.valueOf(loadedTheme)) || !String.valueOf(app.settLanguage).equals(String.valueOf(loadedLanguage)))
			recreate();
	}

	void updateBackgroundColor()
	{
		TypedValue tv = new TypedValue();
		// The background is set only when windowBackground resolves to a color; a drawable
		// background is left alone.
		if(rootLayout != null && getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true) && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
			rootLayout.setBackgroundColor(tv.data);
	}

	public void reload()
	{
		recreate();
	}

	public void requestRestartActivityPermission(Runnable1<Boolean> callback)
	{
		// With no unsaved tabs the callback gets true at once; otherwise DialogConfirm is handed
		// the callback along with a warning that includes the count.
		int unsaved = app.getUnsavedTabsCount();
		if(unsaved == 0)
			callback.run(true);
		else
			DialogConfirm.show(this, getString(R.string.t_Warning), unsaved + " unsaved documents may lose their changes. Continue?", callback::run);
	}

	/***********************************************************************************************
	 * Messages and dialogs
	 **********************************************************************************************/

	public void showMessage(String msg)
	{
		AH.showMessage(this, msg);
	}

	public void showMessage(int resId)
	{
		showMessage(getString(resId));
	}

	public void showMessage(String msg, boolean longDuration)
	{
		AH.showMessage(getWindow().getDecorView(), msg, longDuration);
	}

	public void showActionMessage(String msg, String action)
	{
		showActionMessage(msg, action, null);
	}

	public void showActionMessage(String msg, String action, View.OnClickListener listener)
	{
		// A null listener is replaced with an empty lambda, so AH never receives null.
		AH.showActionMessage(getWindow().getDecorView(), msg, action, listener != null ? listener : v -> { });
	}

	public void showTemporaryActionMessage(String msg, String action, View.OnClickListener listener)
	{
		AH.showTemporaryActionMessage(getWindow().getDecorView(), msg, action, listener != null ? listener : v -> { });
	}

	public void dialogInfo(String title, String msg)
	{
		DialogInfo.show(this, title, msg);
	}

	public void showExceptionDialog(Throwable e)
	{
		final String message = AH.getErrorFullMessage(e);
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
				.setTitle("Error")
				.setMessage(message)
				.setPositiveButton(R.string.t_Close, null);
		// Subclasses can add buttons between building the dialog and showing it.
		addExceptionDialogButtons(builder);
		builder.show();
	}

	protected void addExceptionDialogButtons(MaterialAlertDialogBuilder builder)
	{
	}

	public static boolean isDebugDialogEnabled(Context c)
	{
		return D.DEBUG || D.isDebugBuild || D.isDebugDevice;
	}

	public void showDebugDialog()
	{
		new MaterialAlertDialogBuilder(this)
				.setTitle("Debug")
				.setMessage(AdManager.getDebugInfo(app) + "\n\n" + D.getStandardInfo())
				.setPositiveButton(R.string.t_Close, null)
				.show();
	}

	/***********************************************************************************************
	 * Errors
	 **********************************************************************************************/

	public static void logNonFatalException(Throwable e)
	{
		e.printStackTrace();
		A.sendNonFatalException(e);
	}

	public void handleNonFatalException(Throwable e)
	{
		logNonFatalException(e);
		showMessage("Error: " + e.getMessage());
	}

	public void handleException(Throwable e, boolean uncaught)
	{
		// For uncaught errors the state is persisted first; a failure while persisting is only
		// logged, so the original error still reaches the application.
		if(uncaught)
		{
			try
			{
				onPersistState();
			}
			catch(Throwable e2)
			{
				logNonFatalException(e2);
			}
		}
		app.handleException(this, e, uncaught);
	}

	public void runHandled(Runnable r)
	{
		try
		{
			r.run();
		}
		catch(Throwable e)
		{
			// Any Throwable, including Errors, is reported as handled rather than uncaught, so the
			// application may show a dialog for it.
			handleException(e, false);
		}
	}

	public void runOnUiThreadHandled(Runnable r)
	{
		runOnUiThread(() -> runHandled(r));
	}

	/***********************************************************************************************
	 * Back
	 **********************************************************************************************/

	public void registerOnBackPressed()
	{
		if(onBackPressedCallback == null)
		{
			onBackPressedCallback = new OnBackPressedCallback(true)
			{
				@Override
				public void handleOnBackPressed()
				{
					// Disabled first because AppCompat's onBackPressed dispatches to the enabled
					// callbacks again, and this callback would otherwise call itself forever;
					// while disabled, the press goes to the next callback or to the default
					// behaviour.
					setEnabled(false);
					try
					{
						BaseActivity.this.onBackPressed();
					}
					finally
					{
						// Re-enabled only if it is still the registered callback; if onBackPressed
						// unregistered it, it stays off.
						setEnabled(onBackPressedCallback == this);
					}
				}
			};
			getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
		}
		// Repeated calls re-enable the existing callback instead of adding another one.
		onBackPressedCallback.setEnabled(true);
	}

	public void unregisterOnBackPressed()
	{
		if(onBackPressedCallback != null)
		{
			onBackPressedCallback.remove();
			onBackPressedCallback = null;
		}
	}

	/***********************************************************************************************
	 * Permissions
	 **********************************************************************************************/

	public void runWithPermission(String permission, OnPermissionsGrantedListener listener)
	{
		runWithPermissions(new String[]{permission}, listener);
	}

	public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener listener)
	{
		// When AH.hasPermissions returns true, the listener runs at once with an all-zero array; 0
		// equals PackageManager.PERMISSION_GRANTED.
		if(AH.hasPermissions(this, permissions))
		{
			int[] results = new int[permissions.length];
			listener.onPermissionsGranted(true, results);
			return;
		}
		// Each request gets its own code, so the listener of one request never receives the
		// results of another.
		int code = nextPermissionRequestCode++;
		permissionListeners.put(code, listener);
		ActivityCompat.requestPermissions(this, permissions, code);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		OnPermissionsGrantedListener l = permissionListeners.get(requestCode);
		// Results for codes this activity did not hand out are ignored.
		if(l == null)
			return;
		permissionListeners.remove(requestCode);
		// An empty result array, as for an interrupted request, counts as not granted; results [0,
		// -1] also give false.
		boolean all = grantResults.length > 0;
		for(int r : grantResults)
			all &= r == PackageManager.PERMISSION_GRANTED;
		l.onPermissionsGranted(all, grantResults);
	}

	public void runWithReadWritePermissions(OnPermissionsGrantedListener listener)
	{
		// On API 33 and above it grants at once with an empty array; up to API 28 it asks for read
		// and write; on API 29 to 32 it asks only for read.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			listener.onPermissionsGranted(true, new int[0]);
		else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			runWithPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, listener);
		else
			runWithPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, listener);
	}

	public void runWithLegacyOnlyReadWritePermissions(OnPermissionsGrantedListener listener)
	{
		// Below API 29 it asks for read and write; from API 29 on it reports granted without
		// asking.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			runWithPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, listener);
		else
			listener.onPermissionsGranted(true, new int[0]);
	}

	public void runHandledWithReadWritePermissions(Runnable r)
	{
		runWithReadWritePermissions((grantedAll, grantResults) -> {
			if(grantedAll)
				runHandled(r);
			else
				showMessage("Permission denied");
		});
	}

	/***********************************************************************************************
	 * Launchers
	 **********************************************************************************************/

	protected void initStartActivityForResultLauncher()
	{
		// Only an OK result that carries data yields its Uri; anything else yields null, which
		// onDocumentSelected drops.
		startActivityForResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				(ActivityResult r) -> onDocumentSelected(r.getResultCode() == Activity.RESULT_OK && r.getData() != null ? r.getData().getData() : null));
	}

	protected void initStartIntentSenderForResultLauncher()
	{
		startIntentSenderForResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), (ActivityResult r) -> {
			// The listener is taken and cleared before the result code is checked, so a cancelled
			// flow also clears it.
			OnActivityResultListener l = intentSenderResultListener;
			intentSenderResultListener = null;
			if(r.getResultCode() == Activity.RESULT_OK && l != null)
				l.run(this);
		});
	}

	protected void initCreateDocumentLauncher()
	{
		createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("*/*"), this::onDocumentSelected);
	}

	protected void initCreateMimeTypeDocumentLauncher()
	{
		createMimeTypeDocumentLauncher = registerForActivityResult(new CreateMimeTypeDocument(), this::onDocumentSelected);
	}

	protected void initPickVisualMediaLauncher()
	{
		pickVisualMediaLauncher = MediaHelper.getNewVisualMediaLauncher(this, this::onDocumentSelected);
	}

	private void onDocumentSelected(Uri uri)
	{
		// Cleared before running, so each stored listener fires at most once; a null Uri from a
		// cancelled picker just discards it.
		BaseActivityState.OnDocumentSelectedSerializableListener l = state.onDocumentSelectedListener;
		state.onDocumentSelectedListener = null;
		if(l != null && uri != null)
			l.onFileSelected(this, uri);
	}

	public void startFilePickerToOpenFile(BaseActivityState.OnDocumentSelectedSerializableListener listener)
	{
		state.onDocumentSelectedListener = listener;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		startActivityForResultLauncher.launch(intent);
	}

	public void showCreateDocumentLauncher(String suggestedName, BaseActivityState.OnDocumentSelectedSerializableListener listener)
	{
		state.onDocumentSelectedListener = listener;
		int dot = suggestedName.lastIndexOf('.');
		String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(suggestedName.substring(dot + 1).toLowerCase());
		if(createMimeTypeDocumentLauncher != null && mimeType != null)
			createMimeTypeDocumentLauncher.launch(new CreateMimeTypeDocument.Request(suggestedName, mimeType));
		else
			createDocumentLauncher.launch(suggestedName);
	}

	public void showQuickPhotoPicker(BaseActivityState.OnDocumentSelectedSerializableListener listener)
	{
		state.onDocumentSelectedListener = listener;
		pickVisualMediaLauncher.launch(MediaHelper.getImagePickVisualMediaRequest());
	}

	public void showStartIntentSenderForResultLauncher(IntentSender intentSender, OnActivityResultListener listener)
	{
		intentSenderResultListener = listener;
		startIntentSenderForResultLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
	}

	@SuppressWarnings("deprecation")
	public void startActivityForResult(Intent intent, StaticRequestCallback<?> callback)
	{
		// Picks the lowest free code from 1 upward, keeping codes within 16 bits as the legacy API
		// requires; the search stops at 0xffff and that code is then used.
		int code = 1;
		while(state.requestCallbacks.get(code) != null && code < 0xffff)
			code++;
		state.requestCallbacks.put(code, callback);
		try
		{
			startActivityForResult(intent, code);
		}
		catch(ActivityNotFoundException e)
		{
			// Frees the slot when no activity can handle the intent, then rethrows to the caller.
			state.requestCallbacks.remove(code);
			throw e;
		}
	}

	@Override
	@SuppressWarnings({"deprecation", "unchecked"})
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The callback is removed before it runs. Codes without a callback fall through, and the
		// AH call below runs for every result.
		StaticRequestCallback cb = state.requestCallbacks.get(requestCode);
		if(cb != null)
		{
			state.requestCallbacks.remove(requestCode);
			cb.onComplete(this, resultCode, data);
		}
		AH.handleOnActivityResultRecoverableSecurityException(this, requestCode, resultCode);
	}

	/***********************************************************************************************
	 * Ads
	 **********************************************************************************************/

	public void onInterstitialAdOpened()
	{
	}

	public void onInterstitialAdLeftApplication(String url, int source)
	{
	}

	public void onInterstitialAdFinished(int reason)
	{
	}

	public void onInterstitialAdRewarded()
	{
	}

	public void onAdError(int adType, String adClass, String errMsg)
	{
		AdManagerHelper.handleAdError(this, adType, errMsg, adClass);
	}
}
