// Stand-in for Play Asset Delivery (not served): no asset pack is available; every request fails as for an app not installed from Google Play.
package com.google.android.play.core.assetpacks;

public abstract class AssetPackState {
    public abstract String name();

    public abstract int status();

    public abstract int errorCode();

    public abstract long totalBytesToDownload();

    public abstract long bytesDownloaded();
}
