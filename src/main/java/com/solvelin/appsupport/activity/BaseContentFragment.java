/*
 * A base fragment that takes its host activity and application on attach, inflates its own root
 * layout, adds the main menu to the activity's toolbar, and tracks whether it is initialised or
 * exiting. The host attaches it first, which sets activity and app. onCreateView then takes the
 * host's toolbar, builds the root through createView and fills the toolbar menu via
 * onCreateOptionsMenu. The host signals readiness with onInitFinished. onDestroyView clears
 * initialised and onDetach clears activity, so the null-guarded callbacks do nothing after detach.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;

@Deprecated
public class BaseContentFragment<APP extends BaseApplication, ACT extends ContentBaseActivity>
		extends Fragment
		implements BaseFragmentInterface
{
	public APP app;
	public ACT activity;
	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	public Context ct;
	protected ViewGroup fragRootLayout;
	public Toolbar menuToolbar;
	public ActionModeCompat actionModeCompat;
	public Menu menu;
	public boolean exiting = false;

// ------------------------------ FIELDS ------------------------------

	protected boolean initialised = false;
	protected boolean initialisedFirstTime = false;

	protected boolean tabsHaveIcons = true;

// ------------------------------ METHODS ------------------------------

	protected void createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with attachToRoot false so the container is left alone and the framework
		// attaches the returned view; subclasses pick the layout by overriding
		// getFragmentLayoutId.
		fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(), container, false);
		if (fragRootLayout == null)
			throw new Error();
	}

	@SuppressWarnings("WeakerAccess")
	public ACT getAttachedActivity() {
		// Reads the field once so the null check and the returned value are the same reference.
		ACT a = activity;
		if (a == null)
			throw new ActivityDetachedRuntimeException();
		return a;
	}

	public int getFragmentLayoutId() {
		return R.layout.fragment_basic_tab;
	}

	/**
	 * Does nothing once detached. An error whose message is null, empty or the text "null" is
	 * shown by class name instead, for example "Error: IllegalStateException".
	 */
	public void handleProcessError(Throwable error) {
		if (activity == null)
			return;

		error.printStackTrace();

		String msg = error.getMessage();
		if (msg == null || msg.length() == 0 || msg.equals("null"))
			msg = error.getClass().getSimpleName();
		activity.showMessage("Error: " + msg);
	}

	protected void inflateMenu() {
		if (activity != null) {
			// Relies on menu having been stored by onCreateOptionsMenu first. The settings
			// listener returns false, so the click still goes on to the normal menu handling.
			activity.getMenuInflater().inflate(R.menu.menu_main, menu);
			MenuItem item = menu.findItem(R.id.actionSettings);
			if (item != null)
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override public boolean onMenuItemClick(MenuItem item) {
						if (activity != null)
							activity.openSettings();
						return false;
					}
				});
		}
	}

	public boolean isFinishing() {
		// True when detached, when the host is finishing, or once onDestroy has set exiting.
		return activity == null || activity.isFinishing() || exiting;
	}

	@Override
	public boolean isInitialised() {
		return initialised;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		if (fragRootLayout == null)
			throw new Error("fragRootLayout was not set");

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A host that is not an ACT, or whose application is not an APP, fails here with a
	 * ClassCastException.
	 */
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);

		//noinspection unchecked
		this.activity = (ACT) activity;
		//noinspection unchecked
		this.app = (APP) activity.getApplication();
	}

	public void onConsentDialogClosed() {
	}

// -------------------------- OTHER METHODS --------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework would not call onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu == null)
			throw new Error("invalid menu=" + menu);

		super.onCreateOptionsMenu(menu, inflater);

		// Kept for inflateMenu; items are added only when the host has a toolbar.
		this.menu = menu;
		if (activity.hasToolbar())
			inflateMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		menuToolbar = activity.menuToolbar;
		ct = activity;
		actionModeCompat = new ActionModeCompat(activity);
		createView(inflater, container);
		if (fragRootLayout == null)
			throw new Error("fragRootLayout was not set");

		if (menuToolbar != null) {
			// Cleared before refilling so repeated view creation does not stack duplicate menu
			// items.
			menuToolbar.getMenu().clear();
			onCreateOptionsMenu(menuToolbar.getMenu(), activity.getMenuInflater());
		}

		return fragRootLayout;
	}

	@Override 
	public void onDestroy() {
		// Makes isFinishing true for the rest of teardown, while activity is still set.
		exiting = true;
		super.onDestroy();
	}

	@Override public void onDestroyView() {
		// A rebuilt view counts as uninitialised until onInitFinished runs again;
		// initialisedFirstTime stays set, so the first-time hook does not repeat.
		initialised = false;
		super.onDestroyView();
	}

	@Override public void onDetach() {
		// After this, getAttachedActivity throws and the guarded callbacks return early.
		activity = null;
		actionModeCompat = null;
		super.onDetach();
	}

	@Override
	public void onDrawerItemSelected(int position) {
	}

	protected void onDropDraggedText(String draggedText) {
		activity.showMessage("Dropped: " + draggedText);
	}

	/**
	 * Subclasses overriding onInitFinishedFirstTime must call super, or the first-time hook runs
	 * on every later initialisation.
	 */
	protected void onInitFinished() {
		initialised = true;
		if (! initialisedFirstTime)
			onInitFinishedFirstTime();
	}

	protected void onInitFinishedFirstTime() {
		initialisedFirstTime = true;
	}

	@Override public void onPause() {
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onStart() {
		super.onStart();
	}

// -------------------------- INNER CLASSES --------------------------

	public static class ActivityDetachedRuntimeException
			extends RuntimeException
	{
	}

	/**
	 * A long press starts a drag whose clip carries a plain-text item and a URI item, labelled
	 * with the host's local class name; the listener reports whether the drag started.
	 */
	protected void registerForDrag(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
				ClipData clipData = new ClipData(activity.getLocalClassName(), mimeTypes, new ClipData.Item("Drag & Drop"));
				clipData.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));
				return v.startDrag(clipData, new View.DragShadowBuilder(), null, 0);
			}
		});

	}
}
