/*
 * Describes one sample stored in the app's assets: a display name, its asset path, a pack flag and
 * the asset path of its thumbnail.
 */
package com.solvelin.appsupport.adapter.assetsample;

import com.solvelin.appsupport.adapter.asyncthumbnail.AsyncThumbnailItem;

public class AssetFile extends AsyncThumbnailItem {
	public static final String ASSETS_SAMPLES_DIR = "samples/";
	public static final String ASSETS_SAMPLES_THUMBS_DIR = ASSETS_SAMPLES_DIR + "thumbnails/";
	public static final String PACK_SAMPLES_THUMBS_DIR = ASSETS_SAMPLES_DIR + "pack_thumbnails/";

	public String assetPath;
	public boolean isPackSample;
	/**
	 * The constructor leaves this unset, but AssetSampleArrayAdapter.loadThumbnail opens it, so it
	 * must be assigned before the item is shown.
	 */
	public String thumbnailPath;

	public AssetFile(String name, String assetPath) {
		super(name);
		this.assetPath = assetPath;
	}

	@Override
	public String toString() {
		return "AssetFile{" +
				"name='" + name + '\'' +
				", fileName='" + assetPath + '\'' +
				", cachedThumbnailWeakReference=" + thumbnailBitmap +
				'}';
	}
}
