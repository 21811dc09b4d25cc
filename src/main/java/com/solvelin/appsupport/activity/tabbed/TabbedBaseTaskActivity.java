/*
 * Hosts one document tab of a tabbed application in its own activity, while the list of all tabs
 * lives in the application object and is shared by every window. After the content layout is
 * inflated and tabs are recovered, onTabsReady reads the launching intent to choose the tab by id,
 * by data uri or from shared streams, and setTab attaches that tab's view and refreshes the menu.
 * The toolbar, the back handling and the options menu drive saving over the current uri or saving
 * to a newly picked document. Closing passes through confirmation dialogs that pick between saving
 * and discarding, and finish() drops a saved tab from the shared list. onPersistState locks that
 * list while each tab persists itself.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AD;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

/**
 * APP is the application that owns the shared list of T tabs, and AS is this activity's persisted
 * state. Each instance shows at most one tab, held in the tab field.
 */
public abstract class TabbedBaseTaskActivity<
    APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>, T>,
    T extends TabbedBaseApplicationTab,
    AS extends TabbedBaseActivityState>
    extends BaseActivity<APP, AS>
{

    /**
     * Holds the still-processing dialog only while it is shown: its dismiss listener sets this
     * back to null, so closeConfirmCloseWhileProcessingAlert dismisses only a live dialog.
     */
    AlertDialog confirmCloseWhileProcessingAlert;
    /**
     * Set in initContentLayout and handed to tab.addContentView by setTab, so a tab set before
     * initContentLayout has run would receive null here.
     */
    protected ViewGroup tabsContentsHolder;
    /**
     * Non-null only while the custom title bar is attached; initTitleBar tests it so that the bar
     * is built once and removed only when present.
     */
    ConstraintLayout titleLinearLayout;
    /**
     * Built on first use by getDoneDrawable and reused after that.
     */
    Drawable doneDrawable;

    /**
     * Created with the custom title bar; updateActionbarTitle skips the update while this is null.
     */
    TextView titleTextView;

    /**
     * Null until handleIntent or setTab picks a tab. Several methods guard against null, but the
     * menu, save and save-as-new paths dereference it directly and need a tab to be set.
     */
    public T tab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Prepares three launchers; the create-document launcher is the one used by
     * showCreateDocumentLauncher in startNewSaveActivity.
     */
    @Override
    protected void initLaunchers() {
        initPickVisualMediaLauncher();
        initStartActivityForResultLauncher();
        initCreateDocumentLauncher();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // updateTabMenu is called after super and reads the menu field, not the parameter, and it
        // inflates items only into an empty menu.
        boolean ret = super.onCreateOptionsMenu(menu);
        updateTabMenu();
        return ret;
    }


    @Override
    public void onPersistState() {
		// The shared list is also the lock, and iteration runs over a copy, so a tab that changes
		// the list while persisting does not break the loop. Each tab's persist goes to runHandled
		// on its own, and the activity's state is persisted only after every tab.
		synchronized (getTabs()) {
			for (TabbedBaseApplicationTab tab : new ArrayList<>(getTabs()))
				runHandled(new Runnable() {
					@Override public void run() {
						tab.onPersistState();
					}
				});
		}

		super.onPersistState();
	}

    public ArrayList<T> getTabs() {
		// Returns the application's own list rather than a copy, so additions and removals by any
		// window are seen here.
		return ((TabbedBaseApplication) app).getTabs();
	}

    public T getSelectedTab() {
        // Throws an Error instead of returning null, so callers never receive a null tab.
        if (tab == null)
            throw new Error("Invalid tab=" + tab);
        return tab;
	}

	/** Removes current tab */
    public boolean removeTab() {
        // Removes the shown tab and finishes this activity through the two-argument overloads.
        return removeTab(tab);
    }

    public boolean removeTab(T tab) {
        return removeTab(tab, true);
    }

    public boolean removeTab(T tab, boolean finish) {
		((TabbedBaseApplication<?, T>) app).removeTab(tab);
        if (finish) {
            if (isFinishing() == false && isDestroyed() == false)
                finish();
        }
		return true;
	}

    @Override
    protected void onResume() {
        try {
            // After super, the tab is checked against the shared list, and
            // onFinishedLoadingOrOnResume runs only once the tab is confirmed or restored and is
            // not processing.
            super.onResume();

            if (tab != null)
                checkTabInTabs(new LIS.OnDoneListener() {
                    @Override
                    public void onDone() {

                        if (!tab.isProcessing) {
                            tab.onFinishedLoadingOrOnResume();
                        }
                    }
                });
        } catch (Throwable e) {
            // Any failure in resuming is logged and the application clears its tabs through
            // clearTabsSafe with this activity.
            logNonFatalException(e);
            ((TabbedBaseApplication) app).clearTabsSafe(this);
        }
    }


    /** Tab may have been closed from the main activity; prompt to keep it open or close this window */
    private void checkTabInTabs(final LIS.OnDoneListener onFinishedListener) {
        if (tab == null)
            return;

        // Another window may have removed this tab from the shared list. In the finished branch
        // the same tab object is added back and the listener runs; in the other branch this window
        // finishes and the listener never runs.
        if (!((TabbedBaseApplication) app).getTabs().contains(tab)) {
            DialogConfirm.show(this, "This document was closed"
                    , "You previously closed this open document, maybe from the app start page."
                    , "Keep open", "Close without saving"
                    , new LIS.OnFinishedListener() {
                        @Override
                        public void onFinished(boolean finished) {
                            D.w("success=" + finished);
                            if (finished) {
                                restoreTabToTabs();
                                LIS.run(onFinishedListener);
                            }
                            else
                                finish();
                        }
                    });
            return;
        }

        // The tab is still listed, so the listener runs without a dialog.
        LIS.run(onFinishedListener);
    }

    /** Tab was closed, restore it into tabs, so state can be saved */
    private void restoreTabToTabs() {
        D.w();

        ((TabbedBaseApplication<?, T>) app).addTab(tab);

        String text = "Tab with id=" + tab.tabId +
                " re-added to tabs, to save its state";
        D.w(text);
        A.sendNonFatalException(new Error(text));
    }

    /**
     * When Activity is finished, remove its Tab if it is saved
     */
    @Override
    public void finish() {
        // Only a saved tab that is not already closed leaves the shared list here; an unsaved tab
        // stays in the list. finish=false stops removeTab from calling finish() again.
        if (tab != null && tab.isSaved() && !tab.isClosed) {
            removeTab(tab, false);
        }
		super.finish();
	}

    @Override
    protected void onDestroy() {
        // The tab is told about the destruction before the base class tears the activity down.
        if (tab != null)
            tab.onActivityDestroyed();

        super.onDestroy();
    }

    @Override
    protected void initState(Bundle s, Intent startIntent) {
        super.initState(s, startIntent);

        // With no tabs left, every persist file is deleted, so no stored tab state outlives an
        // empty tab list.
        if (getTabs().size() == 0)
            AutoPersistable.deleteAllPersistFiles(app);
    }

    public void _updateMainActionBar() {
        ((TabbedBaseApplication<?, T>) app).mainActivity._updateActionBarAsync();
    }

    /**
     * Updates the tab menu on the UI thread
     */
    protected void _updateActionBarAsync() {
        AH.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                updateTabMenu();
            }
        });
    }

    protected void updateTabMenu() {
        // Inflates only when the menu exists and is still empty, so repeated calls from
        // onCreateOptionsMenu and from each setTab do not add the items twice. Each listener
        // returns false, so normal menu handling still follows.
        if (menu != null && menu.size() == 0) {
            MenuInflater menuInflater = getMenuInflater();
            D.w("menuInflater=" + menuInflater);
            menuInflater.inflate(R.menu.menu_document, menu);

            menu.findItem(R.id.menu_options)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Re-evaluated each time the options menu opens: Save over is enabled
                            // only while the tab has a uri, since there is nothing to overwrite
                            // otherwise.
                            menu.findItem(R.id.actionSaveOver).setEnabled(tab.getUri() != null);
                            return false;
                        }
                    });

            menu.findItem(R.id.actionNewSave)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            sendMenuEvent("new save");
                            // A null listener means nothing extra runs after the save-as-new flow.
                            showSaveAsNew(null);
                            return false;
                        }
                    });
            menu.findItem(R.id.actionSaveOver)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            sendMenuEvent("save over");
                            // checkFormat is false, so a tab with a uri is saved over even when
                            // canSaveOverFormat would say no.
                            saveOver(false, null);
                            return false;
                        }
                    });
        }
    }

    protected void sendMenuEvent(String action) {
        A.sendEvent("editor menu", action);
    }

    /** @param checkFormat if true, saves as new when the tab's format cannot be saved over */
    public void saveOver(boolean checkFormat, LIS.OnFinishedSerializableListener onFinishedListener) {
        A.log("saveOver");
        // Traced by case: no uri always goes to save as new; a uri with checkFormat false saves
        // over; a uri with checkFormat true and a format that canSaveOverFormat rejects goes to
        // save as new, with the same listener in every branch.
        if (tab.getUri() == null) {
            showSaveAsNew(onFinishedListener);
        } else if (checkFormat == false || tab.canSaveOverFormat()) {
            saveOverAsync(onFinishedListener);
        } else {
            showSaveAsNew(onFinishedListener);
        }
    }

    /** Saves the tab over its current uri on a worker thread, then notifies the listener on the UI thread */
    public void saveOverAsync(final LIS.OnFinishedSerializableListener onFinishedListener) {
        D.w();
        AH.runOnWT(new Runnable() {
            @Override
            public void run() {
                D.w();
                // The save callback receives the activity as a, and the outer listener is run with
                // that activity on its UI thread instead of with this instance.
                tab.save(new LIS.OnFinishedSerializableListener() {
                    @Override
                    public void onFinished(final BaseActivity a, final boolean success) {
                        D.w("success=" + success);
                        a.runOnUiThread(() -> LIS.run(onFinishedListener, a, success));
                    }
                });
            }
        });
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();

        // Inflated without a parent, only so that its children can be moved. Each pass takes child
        // 0, because removing a child shifts the remaining ones down, and the loop stops when the
        // temporary layout is empty.
        ViewGroup contentLayout = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.fragment_basic_tab, null);

        while (contentLayout.getChildCount() > 0) {
            View child = contentLayout.getChildAt(0);
            contentLayout.removeView(child);
            rootLayout.addView(child);
        }

        // Looked up after the move, because only then is tabsHolder part of the activity's view
        // hierarchy.
        tabsContentsHolder = findViewById(R.id.tabsHolder);

        ((TabbedBaseApplication) app).recoverTabsAndPromptIfNecessary(this, false);
    }

    @Override
    public void onTabsReady() {
        A.log("onTabsReady");
        super.onTabsReady();

        // The intent is read only when no tab is set yet, so an already chosen tab is never
        // replaced. The return value is ignored, and an unhandled intent leaves tab null.
        if (tab == null)
            handleIntent(getIntent());
        updateNavigationIcon();
    }

    /** Handle opening Activity
     *
     * Open tab by id, open uri or open all shared uris
     * @return true if the intent was handled
    */
    public boolean handleIntent(Intent intent) {
        // Checked in order: an explicit open-tab action, then a data uri, then EXTRA_STREAM as one
        // Uri or as a list. Anything else returns false.
        String action = intent.getAction();
        if (TabbedBaseApplication.ACTION_OPEN_TAB.equals(action)) {
            int tabId = intent.getIntExtra(TabbedBaseApplication.INTENT_EXTRA_TAB_ID, 0);

            // Without a positive id extra, the id is read from a scheme of the form tab_<id>. For
            // example, scheme tab_7 is cut to 7 and parsed. A scheme without the prefix, or a
            // remainder such as tab_x that does not parse, throws an Error for the intent.
            if (tabId <= 0) { // no tabId in extra parameters, recover it from the scheme
                AD.deb("intent", intent);

                String scheme = intent.getScheme();
                D.v("scheme=" + scheme);
                String prefix = "tab_";
                if (!scheme.startsWith(prefix))
                    throw new Error("Invalid tabId=" + tabId + " for intent=" + intent);

                String recoveredIdString = Str.cutPrefix(prefix, scheme);
                D.v("recoveredIdString=" + recoveredIdString);
                try {
                    tabId = Integer.parseInt(recoveredIdString);
                    D.v("tabId=" + tabId);
                    A.sendNonFatalException(new Error("Recovered tabId=" + tabId));
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new Error("Invalid tabId=" + tabId + " for intent=" + intent, t);
                }
            }

            TabbedBaseApplicationTab startTab = ((TabbedBaseApplication) app).getTabById(tabId);

            // The id no longer matches a listed tab, so the user is told and the window finishes
            // after the dialog. The intent still counts as handled.
            if (startTab == null) {
                DialogInfo.show(this
                        , "Tab was closed"
                        , "You previously closed this tab, maybe from the app start page."
                                + " Any unsaved changes are lost after window rotation, resize or inactivity."
                        , new CompletionListener() {
                            @Override protected void onSuccess() {
                                runOnUiThread(() -> finish());
                            }
                        });
            } else
                setTab((T) startTab);

            return true;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            openIntentUri(uri);
            return true;
        }

        Bundle extras;
        Object streamObj = (extras = intent.getExtras()) != null
                ? extras.get(Intent.EXTRA_STREAM)
                : null;
        // A single shared Uri opens in this window like a data uri.
        if (streamObj != null) {
            if (streamObj instanceof Uri) {
                uri = (Uri) streamObj;
                openIntentUri(uri);
                return true;
            }

            if (streamObj instanceof ArrayList) {
                ArrayList<Uri> uris = (ArrayList<Uri>) streamObj;
                // The first uri opens here and each later one goes to
                // openFileInNewOrExistingWindow. With three shared files, index 0 is shown in this
                // window and indexes 1 and 2 are handed to the application.
                for (int i = 0; i < uris.size(); i++) {
                    uri = uris.get(i);
                    if (i == 0)
                        openIntentUri(uri);
                    else
                        ((TabbedBaseApplication) app).openFileInNewOrExistingWindow(this, uri);
                }
                return true;
            }
        }

        return false;
    }

    private void openIntentUri(Uri uri) {
        // Four outcomes: the uri's tab already in this window throws; a tab held by another active
        // window asks the user; a listed tab without an active window is adopted here; an unknown
        // uri gets a newly created tab.
        TabbedBaseApplicationTab existingTab = ((TabbedBaseApplication) app).getTabByUri(uri);
        if (existingTab != null) {
            final TabbedBaseTaskActivity existingActivity = existingTab.getActivityIfAny();
            if (existingActivity == this) {
                A.sendNonFatalException(new Error(
                        "Invalid state: tab already open in current window. Intent=" + getIntent()));
                throw new Error("Invalid state: tab already open in current window. Intent=" + getIntent());
            }

            // isActive is false once the other window is finishing or destroyed, and then the tab
            // is simply moved into this window.
            if (existingActivity != null && existingActivity.isActive()) {
                A.sendNonFatalException(new Error(
                        "Invalid state: uri already open in another active window. Intent=" + getIntent()));
                DialogConfirm.show(this, null
                        , "This document is already open in another window."
                        , "Show open document", "Close the other", new LIS.OnFinishedListener() {
                            @Override
                            public void onFinished(boolean finished) {
                                // finished focuses the existing window and closes this duplicate.
                                // The other branch finishes the original window and shows its tab
                                // here instead.
                                if (finished) {
                                    ((TabbedBaseApplication) app).focusOrStartTabTaskActivity(TabbedBaseTaskActivity.this, existingTab);
                                    D.w("closing new/duplicated activity");
                                    finish();
                                }
                                else {
                                    D.w("closing original activity");
                                    existingActivity.finish();
                                    setTab((T) existingTab);
                                }
                            }
                        });
            } else {
                setTab((T) existingTab);
            }
        } else {
            // createNewTabAndOpenFile makes and lists a new tab for the uri, which this window
            // then shows.
            TabbedBaseApplicationTab tab2 = ((TabbedBaseApplication) app).createNewTabAndOpenFile(uri);
            setTab((T) tab2);
        }
    }

    public void setTab(T tab) {
        // A null tab is accepted and only clears the field.
        this.tab = tab;

        if (tab != null && tab.pendingAddContentView) {
            // The flag is cleared before the view is added, so the tab's content view is attached
            // once even if setTab runs again for the same tab.
            tab.pendingAddContentView = false;
            tab.addContentView(this, tabsContentsHolder);
        }

        // The menu refresh is queued rather than run directly, so this method works from non-UI
        // callbacks as well.
        _updateActionBarAsync();
    }


    @Override
    public void onTabsReset() {
        super.onTabsReset();
        // Whenever the application resets its tabs, this window finishes.
        finish();
    }

    @Override
    public void updateTitle() {
        // When showToolbarTitle is false the toolbar title is blanked, leaving the name to the
        // custom title bar, which is refreshed in both cases.
        if (showToolbarTitle()) {
            if (hasToolbar()) {
                String title = getActionbarTitle();
                menuToolbar.setTitle(title);
            }
        } else {
            menuToolbar.setTitle("");
        }

        updateActionbarTitle();
    }

    private void updateActionbarTitle() {
        if (titleTextView != null) {
            String title = getActionbarTitle();
            titleTextView.setText(title);
        }
    }

    @Override
    public void applySettings(boolean isResuming) {
        super.applySettings(isResuming);
        if (tab != null)
            tab.applySettings();
    }

    @Override
    public String getActionbarTitle() {
        // Falls back to -- while no tab is set.
        if (tab != null)
            return tab.name;

        return "--";
    }

    public boolean isActive() {
        // Used by openIntentUri to decide whether another window still owns a tab.
        if (isFinishing())
            return false;

        if (isDestroyed())
            return false;

        return true;
    }

    @Override
    public void updateNavigationIcon() {
        // An unsaved tab gets a check icon whose tap runs the save confirmation labelled Save; its
        // listener only refreshes the icon, so the window stays open. A saved tab gets a back
        // arrow that goes through onBackPressed.
        if (tab != null && !tab.isSaved()) {
            menuToolbar.setNavigationIcon(getDoneDrawable());
            menuToolbar.setNavigationOnClickListener(
                    (toolbar) -> {
                        D.i();
                        A.log("done onClick");
                        closeCurrentTabConfirmed("Save", new UpdateNavigationIconOnFinishedSerializableListener());
                    });
        } else {
            menuToolbar.setNavigationIcon(R.drawable.arrow_back_24px);
            menuToolbar.setNavigationOnClickListener((toolbar) -> {
                onBackPressed();
            });
        }

        // Keeps back-press handling in step with the same saved test as the icon.
        updateOnBackPressed();
    }

    private Drawable getDoneDrawable() {
        if (doneDrawable == null) {
            doneDrawable = DH.getInvertedSelectedDrawable(this, R.drawable.check_24px);
        }
        return doneDrawable;
    }

    public void updateOnBackPressed() {
        if (tab != null && !tab.isSaved()) {
            registerOnBackPressed();
        } else {
            unregisterOnBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        A.log("onBackPressed");
        closeCurrentTabConfirmed();
    }

    public void closeCurrentTabConfirmed() {
        A.log("closeCurrentTabConfirmed");
        // Save & close with a listener that removes the tab when the flow reports finished and
        // otherwise refreshes the navigation icon.
        closeCurrentTabConfirmed("Save & close", new CloseCurrentTabConfirmedListener());
    }

    public void closeConfirmCloseWhileProcessingAlert() {
        if (confirmCloseWhileProcessingAlert != null)
            confirmCloseWhileProcessingAlert.dismiss();
    }

    public void closeCurrentTabConfirmed(String positiveText
            , final LIS.OnFinishedSerializableListener onFinishedListener) {
        A.log("closeCurrentTabConfirmed(l)");
        // No tab to close, so the window just finishes.
        if (tab == null){
            A.sendNonFatalException(new Error("Invalid tab=" + tab + " in closeCurrentTabConfirmed() w getIntent()=" + getIntent()));
            finish();
            return;
        }
        // A saved tab needs no dialog and the listener gets true at once; with the close listener
        // that removes the tab and finishes.
        if (tab.isSaved()) {
            onFinishedListener.onFinished(this, true);
        } else if (tab.isProcessing) {
            // A processing tab cannot be saved, so only Cancel and Discard & close are offered.
            // Discarding removes the tab and finishes, and the listener is not called on this
            // path.
            confirmCloseWhileProcessingAlert = new MaterialAlertDialogBuilder(this)
                    .setTitle("Close")
                    .setMessage("Document is still processing.")
                    .setCancelable(true)
                    .setNeutralButton(R.string.t_Cancel, null)
                    .setNegativeButton("Discard & close", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            removeTab(tab);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog) {
                            confirmCloseWhileProcessingAlert = null;
                        }
                    })
                    .show();
        } else {
            boolean canSaveOverFormat = tab.canSaveOverFormat();
            final boolean showNewSave = !canSaveOverFormat;
            // The positive label follows canSaveOverFormat: Save over when the format can be
            // written back, Save when it cannot, which leads to save as new. The overwrite note is
            // added only in the first case, and an empty changes description gives Save changes?
            new MaterialAlertDialogBuilder(this)
                    .setTitle(positiveText)
                    .setMessage("Save changes" + tab.getChangesDescription() + "?"
                            + (canSaveOverFormat ? "\n\nOpened file will be overwritten." : ""))
                    .setCancelable(true)
                    .setNeutralButton(R.string.t_Cancel, null)
                    .setNegativeButton("Discard & close", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // removeTab also finishes this window; the listener then gets false,
                            // which for the close listener only refreshes the icon.
                            removeTab(tab);
                            onFinishedListener.onFinished(TabbedBaseTaskActivity.this, false);
                        }
                    })
                    .setPositiveButton(showNewSave ? "Save" : "Save over", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            D.w();
                            A.log("closeCurrentTabConfirmed onClick showNewSave=" + showNewSave);
                            // The tab may have started processing after the dialog opened;
                            // isProcessing then shows a message and the click does nothing.
                            if (isProcessing())
                                return;

                            if (showNewSave)
                                showSaveAsNew(onFinishedListener);
                            else
                                saveOverCheckContent(onFinishedListener);
                        }
                    })
                    .show();
        }
    }

    private void saveOverCheckContent(final LIS.OnFinishedSerializableListener onFinishedListener) {
        boolean hasContent = tab.hasContent();
        D.w("hasContent=" + hasContent);
        A.log("saveOverCheckContent hasContent=" + hasContent);
        // A tab with content is saved over with no format check. An empty tab gets a warning
        // instead: Re-open saved asks the tab to revert and reports false, which keeps the tab;
        // Close without saving reports true, which for the close listener removes the tab unsaved.
        if (hasContent) {
            D.w("tab.isUnsavedNewFile=" + tab.isUnsavedNewFile());
            saveOver(false, onFinishedListener);
        } else {
            DialogConfirm.show(this
                    , "Warning", "Your document is empty and, if you save, you will lose your saved data."
                    , "Re-open saved", "Close without saving"
                    , new LIS.OnFinishedListener() {
                        @Override
                        public void onFinished(boolean finished) {
                            if (finished) {
                                tab.promptToRevertToSaved();
                                onFinishedListener.onFinished(TabbedBaseTaskActivity.this, false);
                            } else
                                onFinishedListener.onFinished(TabbedBaseTaskActivity.this, true);
                        }
                    });
        }
    }

    public void showSaveAsNew(final LIS.OnFinishedSerializableListener onFinishedListener) {
        // The tab's name is offered as the suggested file name.
        startNewSaveActivity(tab.name, onFinishedListener);
    }

    public void startNewSaveActivity(String fileName, final LIS.OnFinishedSerializableListener onFinishedListener) {
        startNewSaveActivity(this, fileName, onFinishedListener);
    }

    /**
     * Static and given the activity as a parameter. The selection callback casts the activity it
     * receives rather than capturing a, so the result goes to whichever instance handles it.
     */
    public static void startNewSaveActivity(TabbedBaseTaskActivity a
            , String fileName
            , final LIS.OnFinishedSerializableListener onFinishedListener) {
        try {
            a.showCreateDocumentLauncher(fileName
                    , new BaseActivityState.OnDocumentSelectedSerializableListener() {
                        @Override public void onFileSelected(BaseActivity _a, Uri uri) {
                            D.w("restartedActivity=" + _a);
                            TabbedBaseTaskActivity a1 = (TabbedBaseTaskActivity) _a;
                            a1.onNewSaveFileSelectedAfterStateRestored(uri, onFinishedListener);
                        }
                    });
        } catch (ActivityNotFoundException e) {
            // No app can create the document: a message is shown and a non-null listener gets
            // false, so close flows end without saving.
            e.printStackTrace();
            A.sendNonFatalException(e);
            a.showMessage("Picking file to save not supported on this device");

            if (onFinishedListener != null)
                onFinishedListener.onFinished(a, false);
        }
    }

    /** Saves tab into the selected uri, waiting for the UI if the tab is still restoring its state
     * @param uri the selected file
     */
    protected void onNewSaveFileSelectedAfterStateRestored(final Uri uri, final LIS.OnFinishedSerializableListener onFinishedListener) {
        D.w("isRestoringState=" + tab.isRestoringState);
        // While the tab is still restoring state, saving is deferred through runOnUIReady until
        // the tab's UI is ready.
        if (tab.isRestoringState == false)
            onNewSaveFileSelected(uri, onFinishedListener);
        else {
            tab.runOnUIReady(new Runnable() {
                @Override public void run() {
                    D.w("#2 initialised=" + initialised);
                    onNewSaveFileSelected(uri, onFinishedListener);
                }
            });
        }
    }

    /** Sets the tab's uri and saves the tab into it
     * @param uri the selected file
     */
    protected void onNewSaveFileSelected(final Uri uri, final LIS.OnFinishedSerializableListener onFinishedListener) {
        D.w("uri=" + uri);
        if (uri != null) {
            // The uri is set before saving, so save writes to the new file, and the main window's
            // action bar and this title show the new document first. A null uri throws an Error.
            tab.setUri(this, uri);
            D.w(">tab.getUri()=" + tab.getUri());
            ((TabbedBaseApplication) app)._updateMainActionBar();
            updateTitle();
            tab.save(onFinishedListener);
        } else
            throw new Error("Invalid uri=" + uri);
    }



    /** Is in action
     * @return true if the selected tab is still processing, after showing a message
     */
    public boolean isProcessing() {
        // getSelectedTab throws when no tab is set, so this is only meant for a window with a tab.
        // When true, the wait message has already been shown.
        T tab = getSelectedTab();
        if (tab != null && tab.isProcessing) {
            showMessage("Document is still processing. Please wait");
            return true;
        }
        return false;
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    @Override protected void addExceptionDialogButtons(MaterialAlertDialogBuilder builder) {
        super.addExceptionDialogButtons(builder);

        if(tab != null) {
            // With a tab, the exception dialog offers Discard & close, which removes the tab and
            // finishes, or Reopen, which reverts the tab to its saved state.
            builder.setPositiveButton("Discard & close", (dialog, which) -> removeTab(tab));

            builder.setNegativeButton("Reopen", (dialog, which) -> tab.revert());
        }
    }

    public void initTitleBar(boolean add) {
        ViewGroup topContainer = findViewById(R.id.top_container);

        ConstraintLayout titleLL = titleLinearLayout;
        // add builds the bar once and is skipped when one exists; false removes the bar only if
        // present.
        if (add) {
            if(titleLL == null){
                titleLinearLayout = new ConstraintLayout(this);
                titleLinearLayout.setPadding(
                        DIM.px(32f),
                        0,
                        DIM.px(16f),
                        0);
                titleTextView = new TextView(this);
                titleTextView.setId(View.generateViewId());
                ImageView imageView = new ImageView(this);
                imageView.setId(View.generateViewId());
                // The title text is filled right after titleTextView is assigned, before the views
                // are laid out.
                updateActionbarTitle();
                titleTextView.setGravity(Gravity.CENTER);
                titleTextView.setSingleLine();
                titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                titleTextView.setOnClickListener((v) -> showTabsDropdown());

                // Title and arrow constrain to each other and to the parent's edges, forming a
                // packed horizontal chain centred by bias 0.5. constrainedWidth keeps a long name
                // inside its limits, where middle ellipsizing shortens it and leaves the arrow
                // visible.
                ConstraintLayout.LayoutParams titleParams = 
                        new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                titleParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                titleParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                titleParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                titleParams.endToStart = imageView.getId();
                titleParams.constrainedWidth = true;
                titleParams.horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;
                titleParams.horizontalBias = 0.5f;
                titleLinearLayout.addView(titleTextView, titleParams);

                imageView.setImageResource(R.drawable.arrow_drop_down_24px);
                imageView.setOnClickListener((v) -> showTabsDropdown());

                ConstraintLayout.LayoutParams arrowParams =
                        new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                arrowParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                arrowParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                arrowParams.startToEnd = titleTextView.getId();
                arrowParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                titleLinearLayout.addView(imageView, arrowParams);

                // Inserted at index 0, so the title bar comes before the other children of
                // top_container.
                topContainer.addView(titleLinearLayout, 0
                        , new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                , ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
            }
        } else {
            if (titleLL != null) {
                topContainer.removeView(titleLL);
                titleLinearLayout = null;
            }
        }
    }

    @Override
    protected void initToolbar() {
        // The title bar is added before the base toolbar is set up.
        if (hasTitleBar())
            initTitleBar(true);

        super.initToolbar();
    }

    /** Title bar replaces toolbar title
     */
    protected boolean hasTitleBar() {
        // Follows the application's tabs-dropdown setting.
        return ((TabbedBaseApplication) app).getShowTabsDropdown();
    }

    private void showTabsDropdown() {
        D.w();

        PopupMenu popupMenu = new PopupMenu(this, titleTextView);
        popupMenu.setForceShowIcon(true);

        Menu menu = popupMenu.getMenu();
        ArrayList<T> tabs = ((TabbedBaseApplication) app).getTabs();

        // Every listed tab gets an item, and names shared by two or more tabs get their extension
        // appended. For tabs named a, a and b, both a items get a suffix and b stays as is. The
        // shown tab is bold and has no click listener; the others focus or start their windows.
        for (T t : tabs) {
            CharSequence name = t.name;
            if (countBaseName(tabs, t.name) >= 2)
                name = t.name + " (" + t.getNameExtension() + ")";
            if (t == tab)
                name = getBoldText(name);
            MenuItem mi = menu.add(name);
            mi.setIcon(t.iconResId);
            if (t != tab) {
                mi.setOnMenuItemClickListener((mi2) -> {
                    ((TabbedBaseApplication) app).focusOrStartTabTaskActivity(TabbedBaseTaskActivity.this, t);
                    return false;
                });
            }
        }
        // The last item always leads back to the main activity's start page.
        MenuItem addTabMenuItem = menu.add("Start page");
        addTabMenuItem.setIcon(R.drawable.add_24px);
        addTabMenuItem.setOnMenuItemClickListener(
                (mi) -> {
                    ((TabbedBaseApplication) app).switchToMainActivity(TabbedBaseTaskActivity.this);
                    return false;
                });

        popupMenu.show();
    }

    private int countBaseName(ArrayList<T> tabs, String name) {
        // A null name gives 0, so such a tab gets no suffix. A listed tab counts itself, so its
        // own name gives at least 1, and only a second match reaches the suffix threshold of 2.
        if (name == null)
            return 0;

        int count = 0;
        for (T tab : tabs) {
            if (name.equals(tab.name))
                count++;
        }
        return count;
    }

    private static CharSequence getBoldText(CharSequence orig) {
        // One bold span covers the whole text, from 0 to length, and exclusive ends keep it from
        // spreading to text inserted at either edge.
        SpannableString text = new SpannableString(orig);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0
                , text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Document windows turn off the drawer, the update dialog and floating action buttons that the
     * base activity supports.
     */
    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected boolean canShowAppUpdateDialog() {
        return false;
    }

    @Override
    public boolean hasFABs() {
        return false;
    }


    @Override
    public boolean isMainAppActivity() {
        return true;
    }

    /** Whether the toolbar shows the tab title
     */
    protected boolean showToolbarTitle() {
        return true;
    }


    /**
     * Static, so it keeps no reference to the window that made it and acts on whatever activity it
     * is given. It refreshes the icon after a save attempt, whether or not the attempt finished.
     */
    private static class UpdateNavigationIconOnFinishedSerializableListener
            extends LIS.OnFinishedSerializableListener {
        @Override
        public void onFinished(BaseActivity a, boolean finished) {
            a.updateNavigationIconAsyncOnUI();
        }
    }

    /**
     * finished removes the shown tab, which also finishes the window. Otherwise the navigation
     * icon is refreshed and keeps the check while the tab is unsaved.
     */
    private static class CloseCurrentTabConfirmedListener
            extends LIS.OnFinishedSerializableListener {
        @Override public void onFinished(BaseActivity _a, boolean finished) {
            TabbedBaseTaskActivity a = (TabbedBaseTaskActivity) _a;
            if (finished) {
                a.removeTab(a.tab);
            } else {
                a.updateNavigationIcon();
            }
        }
    }

}
