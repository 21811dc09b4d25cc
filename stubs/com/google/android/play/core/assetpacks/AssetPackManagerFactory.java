// Stand-in for Play Asset Delivery (not served): no asset pack is available; every request fails as for an app not installed from Google Play.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) instance = new UnavailableAssetPackManager();
        return instance;
    }

    /** Answers every request with the error Play gives an app it did not install (-1, APP_UNAVAILABLE). */
    private static class UnavailableAssetPackManager implements AssetPackManager {
        @Override
        public void registerListener(AssetPackStateUpdateListener listener) {
        }

        @Override
        public void unregisterListener(AssetPackStateUpdateListener listener) {
        }

        @Override
        public Task<AssetPackStates> fetch(List<String> packNames) {
            return Tasks.forException(new AssetPackException(-1));
        }

        @Override
        public Task<AssetPackStates> getPackStates(List<String> packNames) {
            return Tasks.forException(new AssetPackException(-1));
        }

        @Override
        public Task<Void> removePack(String packName) {
            return Tasks.forException(new AssetPackException(-1));
        }

        @Override
        public Task<Integer> showConfirmationDialog(Activity activity) {
            return Tasks.forException(new AssetPackException(-1));
        }

        @Override
        public AssetPackLocation getPackLocation(String packName) {
            return null;
        }
    }
}
