/*
 * Abstract base for one open document tab, shown as a ThumbItem with a name and icon, and weakly
 * linked to the TabbedBaseTaskActivity that displays it. addContentView links the activity, builds
 * and attaches the view, restores content state, then runs the runnables queued through
 * runOnUIReady. loadContentAsync marks the tab saved and goes through onFinishedLoading, which
 * clears isProcessing, records the Uri in the application's recent list and may show the save
 * reminder. isSaved, firstUnsavedChangeMs and lastSaveRemindedMs together decide when that
 * reminder appears, throttled by TabbedBaseApplication.savePromptMs. Static helpers create per-tab
 * folders under the app's files directory, and subclasses supply the view and content handling.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TabbedBaseApplicationTab<ACT extends TabbedBaseTaskActivity>
		extends ThumbItem
{
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = -627885607600374309L;


	/**
	 * Returned by getUsableName whenever name is null.
	 */
	public static String DEFAULT_TAB_NAME = "Untitled";

	/**
	 * Transient, so after deserialization it is null and getActivityIfAny returns null until
	 * setActivity links an activity again.
	 */
	private transient WeakReference<ACT> activityRef;

	public String baseName;
	public String nameExtension;

	/**
	 * Android's Uri is Parcelable but not Serializable, so it is wrapped in ObjectSerializable to
	 * be kept with the serialized tab.
	 */
	public ObjectSerializable<Uri> uri;
	public boolean pendingAddContentView = true;
	public int tabId = 0;
	public boolean isClosed = false;
	public ArrayList<FontItem> documentFonts = new ArrayList<>();
	/**
	 * Transient fields are lost on serialization; runOnUIReady recreates the runnable list when it
	 * comes back null.
	 */
	public transient View contentView;
	public transient ArrayList<Runnable> onUIReadyRunnables = new ArrayList<>();
	protected boolean isRestoringState = true;
	/**
	 * Starts true and is cleared only by onReady; while true, onFinishedLoadingOrOnResume skips
	 * the save reminder.
	 */
	public boolean isProcessing = true;
	private boolean isSaved = false;
	private boolean isUnsavedNewFile = false;
	/**
	 * Zero means no time is recorded; set on a saved-to-unsaved transition and reset to 0 when the
	 * tab is saved.
	 */
	private long firstUnsavedChangeMs;
	/**
	 * Time of the last reminder or of isUnsavedNewFile(boolean); a new reminder needs savePromptMs
	 * to pass since then.
	 */
	protected long lastSaveRemindedMs;
	public transient boolean openedFromOpenList;
	public boolean savingState;


	public TabbedBaseApplicationTab(int itemId, String name)
	{
		super(name, false, 0);
		init(itemId);
	}

	public TabbedBaseApplicationTab(String name)
	{
		super(name, false, 0);
		// Constructors without an item id take a fresh one from the application, which requires
		// BaseApplication.app to be a TabbedBaseApplication or the cast throws.
		init(getNewTabId());
	}

	public TabbedBaseApplicationTab(int itemId, String name, int iconResId)
	{
		super(name, false, iconResId);
		init(itemId);
	}

	public TabbedBaseApplicationTab(int itemId)
	{
		super();
		init(itemId);
	}

	public TabbedBaseApplicationTab(String name, int iconResId)
	{
		super(name, false, iconResId);
		init(getNewTabId());
	}

	// parcelable interface

	protected TabbedBaseApplicationTab(Parcel in)
	{
		readFromParcel(in);
	}

	public static int getNewTabId()
	{
		return ((TabbedBaseApplication) BaseApplication.app).getNewTabId();
	}

	private void init(int tabId)
	{
		this.tabId = tabId;
	}

	public String getNameExtension()
	{
		return nameExtension;
	}

	public void removeTab()
	{
		getActivity().removeTab();
	}

	public void setActivity(ACT activity)
	{
		ACT currentlyLinkedActivity = getActivityIfAny();
		// One tab may be shown by only one active activity; a previous activity that is inactive
		// or already collected is simply replaced.
		if(currentlyLinkedActivity != null && currentlyLinkedActivity.isActive())
			throw new Error("Tab " + this + " already opened in active " + getActivity());
		activityRef = new WeakReference<>(activity);
	}

	public ACT getActivity()
	{
		ACT activity = getActivityIfAny();
		if(activity == null)
			throw new IllegalStateException("No editor activity found");
		return activity;
	}

	public ACT getActivityIfAny()
	{
		return activityRef == null ? null : activityRef.get();
	}

	public void runOnUIReady(Runnable r)
	{
		if(onUIReadyRunnables == null)
			onUIReadyRunnables = new ArrayList<>();
		onUIReadyRunnables.add(r);
	}

	/**
	 * Created or restore the UI elements in the tab editor (content view)
	 *
	 * @param activity
	 * @param container
	 */
	public void addContentView(ACT activity, ViewGroup container)
	{
		// Linking first makes getActivity usable for the view creation and state restore that
		// follow.
		setActivity(activity);
		contentView = createContentView(container);
		// A view can have only one parent, so a view still attached elsewhere is detached before
		// being added; one already in this container is left as is.
		ViewParent oldParent = contentView.getParent();
		if(container != oldParent)
		{
			if(oldParent != null)
				((ViewGroup) oldParent).removeView(contentView);
			// Both -1 values are ViewGroup.LayoutParams.MATCH_PARENT, so the view fills the
			// container.
			container.addView(contentView, -1, -1);
		}

		// A restore failure shows a message and removes the tab, but the extra views and UI-ready
		// runnables below still run.
		try
		{
			restoreContentState();
		}
		catch(Throwable e)
		{
			D.e(e);
			activity.showMessage(R.string.t_read_persisted_state_error_toast_v2);
			A.sendNonFatalException(e);
			// drop the tab whose state could not be restored
			activity.removeTab(this);
		}
		addExtraContentView();
		runOnUIReadyListeners();
	}

	public abstract View createContentView(ViewGroup container);

	protected void addExtraContentView()
	{
	}

	public void runOnUIReadyListeners()
	{
		// Swapping in a fresh list before iterating lets a runnable call runOnUIReady without a
		// ConcurrentModificationException; such additions wait for the next run.
		ArrayList<Runnable> oldUIReadyRunnables = onUIReadyRunnables;
		if(oldUIReadyRunnables != null)
		{
			// prevent adding again/again
			onUIReadyRunnables = new ArrayList<>();
			for(Runnable r : oldUIReadyRunnables)
				r.run();
		}
		else
			D.e("Invalid state: onUIReadyRunnables=" + onUIReadyRunnables);
	}

	public void restore()
	{
		pendingAddContentView = true;
	}

	public void restoreContentState()
	{
		isRestoringState = false;
	}

	/**
	 * @return the tab name (the name of the loaded document)
	 */

	public String getName()
	{
		return name;
	}

	/**
	 * @return the name of the document if exists or a "Untitled" placeholder tab name if not
	 */

	public String getUsableName()
	{
		return name != null ? name : DEFAULT_TAB_NAME;
	}

	public View getContentView()
	{
		return contentView;
	}

	public void destroy()
	{
		// Only detaches the view; contentView still references it, so a later addContentView can
		// reuse or replace it.
		if(contentView != null)
		{
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if(parent != null)
				parent.removeView(contentView);
		}
	}

	// Used for quick debug status
	public String getPropertiesDebug()
	{
		return "id=" + tabId + ", name=\"" + AH.shrink(name, 20) + "\"";
	}

	public boolean isUnsavedNewFile()
	{
		// A tab with no Uri is always treated as a new unsaved file, whatever the flag says.
		return isUnsavedNewFile || getUri() == null;
	}

	public void isUnsavedNewFile(boolean isUnsavedNewFile)
	{
		this.isUnsavedNewFile = isUnsavedNewFile;
		// Resetting the reminder time makes the next save reminder wait a full savePromptMs from
		// this call.
		lastSaveRemindedMs = System.currentTimeMillis();
	}

	public boolean isSaved()
	{
		return isSaved;
	}

	public void setIsSaved(boolean isSaved)
	{
		// The time is recorded only on a true-to-false change, so repeated unsaved edits keep the
		// time of the first one.
		if(!isSaved && this.isSaved)
			firstUnsavedChangeMs = System.currentTimeMillis();
		this.isSaved = isSaved;
		int iconId = isSaved ? R.drawable.save_24px : R.drawable.edit_24px;
		// The activity is refreshed only when the icon actually changes, and the refresh is posted
		// to the UI thread because setIsSaved may be called from any thread.
		if(iconResId != iconId)
		{
			iconResId = iconId;
			ACT activity = getActivityIfAny();
			if(activity != null)
				activity.runOnUiThread(() -> {
					activity.updateNavigationIcon();
					((TabbedBaseApplication) BaseApplication.app).updateTabs();
				});
		}
		if(isSaved)
		{
			// no longer required to run this new document save over
			isUnsavedNewFile = false;
			firstUnsavedChangeMs = 0;
		}
	}

	public void onFinishedLoadingOrOnResume()
	{
		if(isProcessing)
		{
			D.w("skip promptIfSaveIsNeeded: isProcessing=" + isProcessing);
			return;
		}
		promptIfSaveIsNeeded(null);
	}

	public void promptIfSaveIsNeeded(LIS.OnFinishedSerializableListener listener)
	{
		if(BaseApplication.DEBUG_SAVE_WARNING)
			D.i("isSaved=" + isSaved);
		ACT activity = getActivityIfAny();
		// With no linked activity the method returns without calling listener at all.
		if(activity == null)
			return;
		boolean promptShown = false;
		if(!isSaved)
		{
			long saveElapsedTime = 0;
			if(firstUnsavedChangeMs > 0)
				saveElapsedTime = getLastSaveElapsedTime();
			if(BaseApplication.DEBUG_SAVE_WARNING)
				D.v("saveElapsedTime=" + saveElapsedTime);
			long saveRemindedElapsedTime = System.currentTimeMillis() - lastSaveRemindedMs;
			if(BaseApplication.DEBUG_SAVE_WARNING)
				D.v("saveRemindedElapsedTime=" + saveRemindedElapsedTime);
			if(BaseApplication.DEBUG_SAVE_WARNING)
				D.v("savePromptMs=" + TabbedBaseApplication.savePromptMs);

			// Example with savePromptMs 60000: first unsaved change 90 s ago and last reminder 120
			// s ago shows the dialog; a reminder 30 s ago suppresses it. With no recorded change
			// time only the reminder interval counts.
			if((firstUnsavedChangeMs == 0 || saveElapsedTime > TabbedBaseApplication.savePromptMs) && saveRemindedElapsedTime > TabbedBaseApplication.savePromptMs)
			{
				promptShown = true;
				A.log("promptIfSaveIsNeeded shown");
				lastSaveRemindedMs = System.currentTimeMillis();
				if(BaseApplication.DEBUG_SAVE_WARNING)
					D.v("lastSaveRemindedMs=" + lastSaveRemindedMs);
				DialogConfirm.show(activity, "Warning", "You might lose unsaved changes" + getChangesDescription(), activity.getString(R.string.t_Save), activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener()
				{
					@Override
					public void onFinished(boolean isSaving)
					{
						A.log("promptIfSaveIsNeeded onFinished confirmed=" + isSaving);
						// Save hands the listener on to saveOver, Cancel reports false; in both
						// cases the listener runs only once the dialog ends.
						if(isSaving)
							activity.saveOver(true, listener);
						else
							LIS.run(listener, getActivity(), false);
					}
				});
			}
		}
		// When no dialog was shown the listener is still told false, so each caller gets one
		// answer whenever an activity is linked.
		if(!promptShown)
			LIS.run(listener, getActivity(), false);
	}

	public long getLastSaveElapsedTime()
	{
		if(firstUnsavedChangeMs == 0)
			D.e("Invalid state: firstUnsavedChangeMs=" + firstUnsavedChangeMs + ", but isSaved=" + isSaved);
		// With firstUnsavedChangeMs at 0 this is the whole epoch time, which is why callers check
		// for a positive value first.
		long saveElapsedTime = System.currentTimeMillis() - firstUnsavedChangeMs;
		return saveElapsedTime;
	}

	public void promptToRevertToSaved()
	{
		Uri uri = getUri();
		// With a Uri, confirming reloads the file through revert; a never-saved document has
		// nothing to reload, so confirming clears its content instead.
		if(uri != null)
			DialogConfirm.show(getActivity(), "Reopen last save", "This will close and reopen this file. You will lose unsaved changes" + getChangesDescription(), "Reopen to undo changes", getActivity().getString(R.string.t_Cancel), new LIS.OnFinishedListener()
			{
				@Override
				public void onFinished(boolean confirmed)
				{
					if(confirmed)
						revert();
				}
			});
		else
			DialogConfirm.show(getActivity(), "Unsaved file", "This new document was never saved. Clear changes instead?", "Revert changes", "Cancel", new LIS.OnFinishedListener()
			{
				@Override
				public void onFinished(boolean confirmed)
				{
					if(confirmed)
						clearContent();
				}
			});
	}

	public String getChangesDescription()
	{
		String unsavedChangesDescription = "";
		// Example result: " made in 'notes.txt' in the last " followed by the readable duration;
		// empty when no change time is recorded.
		if(firstUnsavedChangeMs > 0)
			unsavedChangesDescription = " made in '" + name + "' in the last " + TH.getReadableTimeDuration(getActivity(), getLastSaveElapsedTime());
		return unsavedChangesDescription;
	}

	public void revert()
	{
		Uri uri = getUri();
		if(uri == null)
		{
			// With no Uri there is nothing to reopen, so the user gets the clear-content dialog
			// instead.
			promptToRevertToSaved();
			return;
		}
		final ACT activity = getActivity();
		// The tab is removed before the same Uri is opened in a new tab, posted to the UI thread,
		// so the reopened content comes from the last save.
		activity.removeTab(this);

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((TabbedBaseApplication) TabbedBaseApplication.getApp()).openFileInNewTabInOwnWindow(uri);
			}
		});
	}

	/**
	 * Async reading of file content into the content view (or adapter)
	 */
	public void loadContentAsync()
	{
		// This base form reads no file; it marks the tab saved and completes loading directly.
		D.w();
		// freshly loaded content has no unsaved changes
		setIsSaved(true);
		onFinishedLoading();
		D.w("end");
	}

	public void onFinishedLoading()
	{
		onFinishedLoading(true);
	}

	public void onFinishedLoading(boolean addToLastOpenedList)
	{
		// onReady must come first: it clears isProcessing, otherwise onFinishedLoadingOrOnResume
		// would skip the save reminder.
		onReady();
		if(addToLastOpenedList)
			addToLastOpenedListAndRefreshAsync(getUri(), false);
		onFinishedLoadingOrOnResume();
	}

	public void addToLastOpenedListAndRefreshAsync(Uri uri, boolean checkIfModified)
	{
		((TabbedBaseApplication) TabbedBaseApplication.getApp()).addToLastOpenedListAndRefreshAsync(uri);
	}

	public void onReady()
	{
		isProcessing = false;
	}

	public void save(LIS.OnFinishedSerializableListener listener)
	{
		final Uri uri = getUri();
		// Saving needs a Uri; this base form writes nothing, marks the tab saved through onSaved
		// and reports true to the listener.
		if(uri == null)
			throw new Error("Invalid state: getUri()=" + getUri());
		onSaved();
		LIS.run(listener, getActivity(), true);
	}

	protected void onSaved()
	{
		setIsSaved(true);
		final Uri uri = getUri();
		onSavedOrExported(uri, false);
	}

	/**
	 * The provided Uri is not yet as the current one of the tab
	 *
	 * @param uri
	 */
	protected void onExported(Uri uri)
	{
		// Passes the export target, which does not change the tab's own Uri or its saved flag.
		onSavedOrExported(uri, true);
	}

	private void onSavedOrExported(Uri uri, boolean isExport)
	{
		addToLastOpenedListAndRefreshAsync(uri, true);
		final ACT activity = getActivity();
		String msg = isExport ? "Exported" : "Saved";
		// The review action is offered only when the application allows it and at least three tabs
		// are open; otherwise a plain message is shown.
		if(((TabbedBaseApplication) TabbedBaseApplication.getApp()).canPromptUserToReviewApp() && ((TabbedBaseApplication) TabbedBaseApplication.getApp()).getTabs().size() >= 3)
			AH.showActionMessage(activity.getWindow().getDecorView(), msg, "OK", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((TabbedBaseApplication) TabbedBaseApplication.getApp()).promptUserToReviewApp(activity);
				}
			});
		else
			activity.showMessage(msg);
	}

	/**
	 * Returns the Uri that is loaded in this tab
	 *
	 * @return
	 */
	public Uri getUri()
	{
		return uri == null ? null : uri.get();
	}

	public void setUri(Uri uri)
	{
		setUri(BaseApplication.app, uri);
		D.v(">getUri()=" + getUri());
	}

	public void setUri(Context context, Uri uri)
	{
		// The name is refreshed from the new Uri's display name before the persistable permission
		// is requested.
		this.uri = new ObjectSerializable<>(uri);
		updateName(context);
		DocumentHelper.takePersistableUriPermission(context, uri);
	}

	protected void updateName(Context context)
	{
		name = DocumentHelper.getContentResolverUriDisplayName(context, getUri());
	}

	public abstract boolean hasContent();

	public abstract void clearContent();

	public static File getDocumentsDir(Context context)
	{
		// Layout is filesDir/documents/<tabId>/images and /fonts, e.g. tab 7 gives
		// documents/7/images; each helper creates missing folders and throws Error when mkdirs
		// fails. The exists check comes first because mkdirs returns false for a folder that
		// already exists.
		File appDir = new File(context.getFilesDir() + "/documents");
		if(!appDir.exists() && !appDir.mkdirs())
			throw new Error("Cound not create app dir=" + appDir);
		return appDir;
	}

	public static File getDocumentDir(Context context, int tabId)
	{
		File appDir = new File(getDocumentsDir(context) + "/" + tabId);
		if(!appDir.exists() && !appDir.mkdirs())
			throw new Error("Cound not create app dir=" + appDir);
		return appDir;
	}

	public static File getDocumentImagesDir(Context context, int tabId)
	{
		File appDir = new File(getDocumentDir(context, tabId) + "/images");
		if(!appDir.exists() && !appDir.mkdirs())
			throw new Error("Cound not create app dir=" + appDir);
		return appDir;
	}

	public static File getDocumentFontsDir(Context context, int tabId)
	{
		File appDir = new File(getDocumentDir(context, tabId) + "/fonts");
		if(!appDir.exists() && !appDir.mkdirs())
			throw new Error("Cound not create app dir=" + appDir);
		return appDir;
	}

	/**
	 * @return whether the document may be saved over its current uri and format
	 */
	public boolean canSaveOverFormat()
	{
		// False for any tab without a Uri or flagged as a new unsaved file.
		return !isUnsavedNewFile();
	}

	/**
	 * Empty hooks here, left for subclasses to fill in.
	 */
	public void onPersistState()
	{
	}

	public void onActivityDestroyed()
	{
	}

	public void applySettings()
	{
	}
}
