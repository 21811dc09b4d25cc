/*
 * Wraps the Play asset pack API to install, remove and query packs by name, reporting to one
 * Listener per pack. checkPackState and install store or look up the listener in allListeners,
 * then ask the asset pack manager for the pack's state. Each resulting AssetPackState, whether
 * from those requests or from the global state listener, passes through
 * handleStateAndCallListener, which turns it into a listener callback. A pack counts as ready only
 * when the manager returns a location with an assets path, and that check runs before any request.
 * A confirmation dialog for Wi-Fi or user approval opens at most once between install calls.
 */
package com.solvelin.appsupport.components.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.common.LocalTestingException;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

public final class PackManager {
    private final AssetPackManager assetPackManager;
    /**
     * Global state updates are posted through this handler so their listener callbacks run on the
     * main looper thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by pack name, so one listener per pack; a later setListener for the same name replaces
     * the earlier one, and updates for packs without an entry are dropped.
     */
    private HashMap<String, Listener> allListeners = new HashMap<>();
    private AssetPackStateUpdateListener stateListener;
    /**
     * Cleared by each install call and set once a dialog is requested, so repeated waiting updates
     * during one download do not open it again.
     */
    private boolean confirmationRequested;


    public PackManager() {
        assetPackManager = AssetPackManagerFactory.getInstance(TabbedBaseApplication.getApp().getApplicationContext());
        initStateListener();
    }

    private void initStateListener() {
        // Listens to state changes during asset pack downloads.
        if (stateListener != null) {
            assetPackManager.unregisterListener(stateListener);
        }
        // Updates from this listener always pass a null activity, so they cannot open the
        // confirmation dialog; only the fetch result in install supplies one.
        stateListener = state -> mainHandler.post(() -> handleStateAndCallListener(null, state));
        assetPackManager.registerListener(stateListener);
    }

    private void setListener(String packName, Listener listener) {
        allListeners.put(packName, listener);
    }

    public boolean isReady(String packName) {
        return getAssetsDir(packName) != null;
    }

    public void install(BaseActivity activity, String packName, PackManager.Listener listener) {
        // Storing the listener first lets both the early onReady and later state updates reach it.
        setListener(packName, listener);
        install(activity, packName);
    }

    public void install(BaseActivity activity, String packName) {
        D.i("isReady()=" + isReady(packName));
        PackManager.Listener listener = allListeners.get(packName);
        // An installed pack skips the fetch and reports onReady synchronously, before install
        // returns.
        if (isReady(packName)) {
            D.w("#isReady");
            if (listener != null)
                listener.onReady();
            return;
        }

        confirmationRequested = false;
        // Reporting 0% right away moves the caller to a downloading state before the first real
        // progress update.
        if (listener != null)
            listener.onProgress(0);
        // Requests the asset pack over the network if necessary.
        assetPackManager
                .fetch(Collections.singletonList(packName))
                .addOnSuccessListener(assetPackStates -> {
                    D.i("states=" + assetPackStates);
                    // This result carries the activity, so a waiting state here can open the
                    // confirmation dialog.
                    AssetPackState state = assetPackStates.packStates().get(packName);
                    if (state != null)
                        handleStateAndCallListener(activity, state);
                })
                .addOnFailureListener(e -> {
                    D.e("e=" + e);
                    // The listener used here is the one looked up when install started, not one
                    // set afterwards.
                    if (listener != null)
                        listener.onError(getUserErrorDescription(e));
                });
    }

    /**
     * onUninstalled runs only on success; failures go to analytics and a short message, leaving
     * the caller's state unchanged.
     */
    public void uninstall(String packName, Runnable onUninstalled) {
        assetPackManager.removePack(packName)
                .addOnSuccessListener(aVoid -> {
                    D.i();
                    onUninstalled.run();
                })
                .addOnFailureListener(e -> {
                    D.i();

                    e.printStackTrace();
                    A.sendNonFatalException(e);
                    AH.msg(TabbedBaseApplication.getApp(), "Failed to remove pack");
                })
        ;
    }

    public void checkPackState(String packName, PackManager.Listener listener) {
        // A null listener is accepted and stored, after which neither the readiness check nor the
        // query makes any callback.
        setListener(packName, listener);
        if (isReady(packName)) {
            if (listener != null)
                listener.onReady();
            return;
        }

        // Queries the current state of the asset pack.
        assetPackManager
                .getPackStates(Collections.singletonList(packName))
                .addOnSuccessListener(assetPackStates -> {
                    AssetPackState state = assetPackStates.packStates().get(packName);
                    if (state != null) {
                        long totalBytesToDownload = state.totalBytesToDownload();
                        if (listener != null) {
                            // NOT_INSTALLED becomes onIdle with the download size, which the
                            // footer shows on its load button; any other status goes through the
                            // shared handler with no activity.
                            if (state.status() == AssetPackStatus.NOT_INSTALLED) {
                                listener.onIdle(totalBytesToDownload);
                            } else
                                handleStateAndCallListener(null, state);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    D.e(e);

                    e.printStackTrace();
                    if (listener != null)
                        listener.onError(getUserErrorDescription(e));
                });
    }

    /**
     * Used to keep status updated and inform of errors and wi-fi confirmation
     */
    private void handleStateAndCallListener(BaseActivity activity, AssetPackState state) {
        String packName = state.name();
        // The listener is looked up by the state's own pack name, so one handler serves every
        // pack; statuses not listed in the switch make no callback.
        PackManager.Listener listener = allListeners.get(packName);
        if (listener != null) {
            switch (state.status()) {
                case AssetPackStatus.FAILED:
                    D.e("Pack failed, errorCode=" + state.errorCode());
                    listener.onError(getUserErrorDescription(state.errorCode()));
                    break;
                case AssetPackStatus.CANCELED:
                    listener.onError("Download canceled.");
                    break;
                case AssetPackStatus.PENDING:
                    listener.onProgress(0);
                    break;
                case AssetPackStatus.DOWNLOADING:
                    long totalBytes = state.totalBytesToDownload();
                    long downloaded = state.bytesDownloaded();
                    // The product is computed in long before dividing, e.g. 3,000,000 of
                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25; a zero total yields 0
                    // instead of dividing by zero.
                    int percent = totalBytes > 0 ? (int) (downloaded * 100 / totalBytes) : 0;
                    listener.onProgress(percent);
                    break;
                case AssetPackStatus.TRANSFERRING:
                    // 100% downloaded and assets are being transferred.
                    // Notify user to wait until transfer is complete.
                    listener.onProgress(100);
                    break;
                case AssetPackStatus.COMPLETED:
                    // COMPLETED alone is not enough; the location must also resolve, otherwise the
                    // listener gets an error asking to retry.
                    if (isReady(packName))
                        listener.onReady();
                    else
                        listener.onError("Fonts are not ready. Please try again.");
                    break;
                case AssetPackStatus.WAITING_FOR_WIFI:
                case AssetPackStatus.REQUIRES_USER_CONFIRMATION:
                    listener.onWaiting();

                    // Request user confirmation.
                    if (!confirmationRequested) {
                        // The flag is set only when a dialog is requested; without an activity it
                        // stays false, so each further waiting update shows the short message
                        // again.
                        if (activity != null) {
                            confirmationRequested = true;
                            assetPackManager.showConfirmationDialog(activity)
                                    .addOnSuccessListener(resultCode -> {
                                        D.i("resultCode=" + resultCode);
                                        // On approval the state is queried again with the same
                                        // listener, so the next status replaces WAITING; any other
                                        // result code only shows a message and leaves the caller
                                        // in WAITING.
                                        if (resultCode == Activity.RESULT_OK)
                                            // Call this method again in case the first error was for REQUIRES_USER_CONFIRMATION
                                            checkPackState(packName, listener);
                                        else {
                                            activity.showMessage("Download denied");
                                        }
                                    })
                                    .addOnFailureListener((e) -> {
                                        // Confirmation dialog could not be displayed.
                                        e.printStackTrace();
                                        A.sendNonFatalException(new Error("Failed to display confirmation: " + e.getMessage()));
                                        activity.showMessage("Failed to display confirmation: " + e.getMessage());
                                    });
                        } else {
                            // No activity to show the confirmation dialog from
                            AH.msg(TabbedBaseApplication.getApp(), "Fonts pack: waiting for Wi-Fi or user confirmation");
                        }
                    }
                    break;
            }
        }
    }

    @Nullable
    public File getAssetsDir(String packName) {
        // Returns null when the pack has no location or the location has no assets path; isReady
        // is defined as a non-null result here.
        AssetPackLocation packLocation = assetPackManager.getPackLocation(packName);
        if (packLocation == null)
            return null;

        String assetsPath = packLocation.assetsPath();
        if (assetsPath == null)
            return null;

        return new File(assetsPath);
    }

    public interface Listener {
        void onIdle(long totalBytesToDownload);

        void onProgress(int percent);

        void onWaiting();

        void onReady();

        void onError(String error);
    }

    private static String getUserErrorDescription(Throwable e) {
        D.i("e.getMessage()=" + e.getMessage());
        // AssetPackException codes use the int mapping below; for LocalTestingException a "No APKs
        // available for pack" message becomes a hint about the build file, and all other messages
        // pass through unchanged.
        if (e instanceof AssetPackException)
            return getUserErrorDescription(((AssetPackException) e).getErrorCode());
        else if (e instanceof LocalTestingException) {
            if (e.getMessage().startsWith("No APKs available for pack"))
                return "assetPacks = [':pack_fonts', ':pack_samples'] not added in app build.gradle";
            else
                return e.getMessage();
        } else
            return e.getMessage();
    }

    // Maps Play asset pack error codes to user messages
    private static String getUserErrorDescription(int errorCode) {
        // Codes -1, -13 and -15 share one message; any code not listed, e.g. -3, becomes "Download
        // failed (error -3)".
        if (errorCode == -1 || errorCode == -13 || errorCode == -15)
            return "This Premium content is not available if the app was not installed from Google Play";
        else if (errorCode == -10)
            return "Not enough free storage to download the fonts";
        else if (errorCode == -7)
            return "Download not allowed right now. Keep the app open and try again";
        else if (errorCode == -6)
            return "Network error. Check your connection and try again";
        else if (errorCode == -5)
            return "The Google Play Store is required to download extra fonts";
        else if (errorCode == -2)
            return "This Premium content is not part of this app version";
        else
            return "Download failed (error " + errorCode + ")";
    }
}
