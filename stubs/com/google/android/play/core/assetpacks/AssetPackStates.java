// Stand-in for Play Asset Delivery (not served): no asset pack is available; every request fails as for an app not installed from Google Play.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public abstract class AssetPackStates {
    public abstract Map<String, AssetPackState> packStates();
}
