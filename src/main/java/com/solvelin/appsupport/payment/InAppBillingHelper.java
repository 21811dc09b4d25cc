/*
 * Tracks whether the user owns the one-time or the subscription ad-removal product, and caches
 * their prices, by running the billing connection and product and purchase queries through
 * IabHelper. startSetup first restores a recent cached result from shared preferences, then
 * connects and chains queries for one-time products, subscriptions and purchases into one shared
 * InventoryData. Results update static flags, prices and the stored mInventory, which canShowAds
 * and launchPurchaseFlow read later. mSetupState moves from PENDING through the running states to
 * COMPLETED or an error state, and startSetup does nothing again once it has left PENDING.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.payment.util.IabHelper;
import com.solvelin.payment.util.IabResult;
import com.solvelin.payment.util.InventoryData;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InAppBillingHelper {

	public static final boolean DEBUG_PURCHASES = IabHelper.DEBUG_PURCHASES;

	public static final String SKU_NO_ADS = "no_ads";
	public static final String SKU_NO_ADS_SUB = "no_ads_sub";

	/**
	 * Volatile because billing callbacks write this while other threads read it through
	 * getSetupState and canShowAds.
	 */
	private static volatile SetupState mSetupState = SetupState.PENDING;
	/**
	 * Tri-state: null means not yet decided, so canShowAds can return null instead of guessing.
	 */
	private static volatile Boolean mNoAdsPurchased = null;
	private static volatile Boolean mNoAdsSubPurchased = null;
	private static String mNoAdsPrice;
	private static String mNoAdsSubPrice;

	public static SetupState getSetupState() {
		return mSetupState;
	}

	/**
	 * Initializes IabHelper and starts the in-app billing setup.
	 *
	 * @param context context
	 */
	public static void startSetup(final Context context) {
		if (DEBUG_PURCHASES) D.d("mSetupState=" + mSetupState);

		// Setup runs at most once per process: a running, completed or failed state all return
		// early, so an error state stays until the process restarts.
		if (SetupState.isRunning(mSetupState) || mSetupState == SetupState.COMPLETED
			|| SetupState.isError(mSetupState))
			return;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		mNoAdsPrice = settings.getString(SETTING_NO_ADS_PRICE, null);
		D.v("db mNoAdsPrice=" + mNoAdsPrice);
		mNoAdsSubPrice = settings.getString(SETTING_NO_ADS_SUB_PRICE, null);
		D.v("db mNoAdsSubPrice=" + mNoAdsSubPrice);

		String noAdsKey = settings.getString(SETTING_NO_ADS_KEY, null);
		String noAdsSubKey = settings.getString(SETTING_NO_ADS_SUB_KEY, null);

		long lastUpdateMillis = settings.getLong(SETTING_IAB_LAST_UPDATE, -1);
		// A missing timestamp reads as -1, which gives a huge age and skips the cache. For
		// example, a save made 3 hours ago gives 10,800,000 / 3,600,000 = 3.0 hours, which is
		// under the 6-hour limit.
		float lastUpdateHours = (new Date().getTime() - lastUpdateMillis) / (1000f * 60f * 60f);

		// The stored key only matches if it was written for this product on a device with the same
		// manufacturer, model and product strings.
		boolean isValidNoAdsKey = (noAdsKey != null && _generateUniqueKey(SKU_NO_ADS).equals(noAdsKey));
		if (DEBUG_PURCHASES) D.d("isValidNoAdsKey=" + isValidNoAdsKey);

		boolean isValidNoAdsSubKey = (noAdsSubKey != null && _generateUniqueKey(SKU_NO_ADS_SUB).equals(noAdsSubKey));
		if (DEBUG_PURCHASES) D.d("isValidNoAdsSubKey=" + isValidNoAdsSubKey);

		if (lastUpdateHours < FORCED_UPDATE_INTERVAL_HOURS) {
			// The cache is applied only when a price was cached and either the key matches or a
			// value was already decided in memory. In the second case an invalid key turns an
			// earlier decision into false.
			if (mNoAdsPrice != null && (isValidNoAdsKey || mNoAdsPurchased != null)) {
				mNoAdsPurchased = isValidNoAdsKey;
				if (DEBUG_PURCHASES) D.d("mNoAdsPurchased=" + mNoAdsPurchased);
			}
			if (mNoAdsSubPrice != null && (isValidNoAdsSubKey || mNoAdsSubPurchased != null)) {
				mNoAdsSubPurchased = isValidNoAdsSubKey;
				if (DEBUG_PURCHASES) D.d("mNoAdsSubPurchased=" + mNoAdsSubPurchased);
			}
		}

		_initIabHelper(context);
		// The state is set before connecting, so a second startSetup call made while the
		// connection is pending returns early.
		mSetupState = SetupState.RUNNING_SETUP;
		try {
			mIabHelper.startConnectionIfNecessary(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						D.e("in-app billing error: result.getResponse()=" + result.getResponse()
								+ ", result.getMessage()=" + result.getMessage());
						// Response 3 is kept apart as ERROR_BILLING_UNAVAILABLE; every other
						// failure becomes ERROR_GENERAL. Both error states make canShowAds return
						// true.
						if (result.getResponse() == 3)
							mSetupState = SetupState.ERROR_BILLING_UNAVAILABLE;
						else
							mSetupState = SetupState.ERROR_GENERAL;
						return;
					}
					// The listener may fire after the helper is gone, so it stops here instead of
					// querying.
					if (mIabHelper == null) return;

					_queryInventory(context);
				}
			});
		}
		catch (IllegalStateException e) {
			// If the connection call throws IllegalStateException, the inventory is queried
			// directly; a second such failure is ignored, and the state stays RUNNING_SETUP.
			e.printStackTrace();
			try {
				_queryInventory(context);
			}
			catch (IllegalStateException ee) { }
		}
	}

	private static void _queryInventory(@NonNull String skuType, @NonNull InventoryData mInventory, @NonNull IabHelper.QueryInventoryFinishedListener listener) {
		if(DEBUG_PURCHASES) D.i("productType=" + skuType);
		// The product id follows from the type: INAPP queries SKU_NO_ADS, and any other type
		// queries SKU_NO_ADS_SUB.
		mIabHelper.queryProductsAsync(skuType.equals(BillingClient.SkuType.INAPP) ? SKU_NO_ADS : SKU_NO_ADS_SUB, skuType, mInventory, listener);
	}

	public static void addNewProduct(@NonNull final List<QueryProductDetailsParams.Product> products, @NonNull final String productId, @NonNull final String productType) {
		products.add(QueryProductDetailsParams.Product.newBuilder()
			.setProductType(productType)
			.setProductId(productId)
			.build());
	}

	/**
	 * Runs three async steps in order, all filling the same InventoryData: one-time product
	 * details, then subscription details, then owned purchases. The caller's listener fires once,
	 * either with the first failure or with the result of the purchase query.
	 */
	private static void _queryAllInventories(IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
		InventoryData inventory = new InventoryData();
		IabHelper.QueryInventoryFinishedListener getInventorySubs = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, InventoryData subsInventory) {
				if (DEBUG_PURCHASES) D.i("retrieved subscriptions: isFailure()=" + result.isFailure());
				if (result.isFailure()) {
					queryInventoryFinishedListener.onQueryInventoryFinished(result, inventory);
					return;
				}
				mIabHelper.queryPurchasesAsync(inventory, queryInventoryFinishedListener);
			}
		};
		// The subscription query starts only from inside this callback, so the two product queries
		// never overlap on the shared inventory.
		_queryInventory(BillingClient.SkuType.INAPP, inventory, (IabResult result, InventoryData inventory1) -> {
			if(DEBUG_PURCHASES) D.i("retrieved one-time-purchases: isFailure()=" + result.isFailure());
			if (result.isFailure()) {
				queryInventoryFinishedListener.onQueryInventoryFinished(result, inventory1);
				return;
			}
			_queryInventory(BillingClient.SkuType.SUBS, inventory, getInventorySubs);
		});

	}

	private static void _queryInventory(final Context context) {
		mSetupState = SetupState.RUNNING_QUERY;
		// Runs after the whole chain; it stores the inventory and updates the purchase flags,
		// prices and timestamp that startSetup reads on its next cached start.
		_queryAllInventories((result, inv) -> {
			if (DEBUG_PURCHASES) D.i("retrieved subscriptions: isFailure()=" + result.isFailure());
			if (mIabHelper == null) return;
			if (result.isFailure()) {
				D.e("In-App Billing failed to query inventory: " + result);
				mSetupState = SetupState.ERROR_INVENTORY_QUERY_FAILED;
				return;
			}
			mInventory = inv;

			SharedPreferences settings = AH.getSettings(context);
			if (mInventory != null) {
				Purchase noAdsPurchase = mInventory.getPurchase(SKU_NO_ADS);
				D.w("noAdsPurchase=" + noAdsPurchase);
				Purchase noAdsSubPurchase = mInventory.getPurchase(SKU_NO_ADS_SUB);
				D.w("noAdsSubPurchase=" + noAdsSubPurchase);
				_updatePurchase(context, noAdsPurchase);
				// This is a reference check; it skips a second update when both lookups return the
				// same object, including when both are null.
				if (noAdsPurchase != noAdsSubPurchase)
					_updatePurchase(context, noAdsSubPurchase);

				ProductDetails productDetails = mInventory.getProductDetails(SKU_NO_ADS);
				D.w("noAdsProductDetails=" + productDetails);
				// Prices are stored even when they are null, so a missing product clears the
				// cached price, and startSetup then ignores the cached key for it.
				mNoAdsPrice = mIabHelper.getFormattedPrice(productDetails);
				if (DEBUG_PURCHASES) D.v(">mNoAdsPrice=" + mNoAdsPrice);
				settings.edit().putString(SETTING_NO_ADS_PRICE, mNoAdsPrice).apply();
				D.w("noAdsSubProductDetails=" + mInventory.getProductDetails(SKU_NO_ADS_SUB));
				mNoAdsSubPrice = mIabHelper.getFormattedPrice(mInventory.getProductDetails(SKU_NO_ADS_SUB));
				if (DEBUG_PURCHASES) D.v(">mNoAdsSubPrice=" + mNoAdsSubPrice);
				settings.edit().putString(SETTING_NO_ADS_SUB_PRICE, mNoAdsSubPrice).apply();
			}
			// The timestamp is written even when mInventory is null, which restarts the 6-hour
			// cache window.
			settings.edit().putLong(SETTING_IAB_LAST_UPDATE, new Date().getTime()).apply();

			mSetupState = SetupState.COMPLETED;
			if (DEBUG_PURCHASES) D.v(">mSetupState=" + mSetupState);
		});
	}

	public static boolean noAdsPurchased() {
		// Unboxes without risk: null, meaning undecided, reads as not purchased.
		return (mNoAdsPurchased != null && mNoAdsPurchased);
	}

	public static boolean noAdsSubPurchased() {
		return (mNoAdsSubPurchased != null && mNoAdsSubPurchased);
	}

	/**
	 * Connects if necessary and queries the products and purchases into a new inventory. The
	 * listener gets false and the error when the connection or a query fails.
	 */
	public static void updateInventoryProductsSafe(final Activity activity, final LIS.OnFinishedOrErrorListener listener) {
		try {
			_initIabHelper(activity);
			// Unlike startSetup, this ignores and does not change mSetupState, so it can refresh
			// the inventory after setup has completed or failed.
			mIabHelper.startConnectionIfNecessary(setupResult -> {
				if (setupResult.isFailure()) {
					listener.onFinished(false, new Error(setupResult.getMessage()));
					return;
				}
				_queryAllInventories((result, inv) -> {
					if (result.isFailure()) {
						listener.onFinished(false, new Error(result.getMessage()));
						return;
					}
					mInventory = inv;
					// Both products are updated unconditionally; _updatePurchase returns early for
					// a null purchase.
					_updatePurchase(activity, inv.getPurchase(SKU_NO_ADS));
					_updatePurchase(activity, inv.getPurchase(SKU_NO_ADS_SUB));
					listener.onFinished(true, null);
				});
			});
		}
		catch (Throwable t) {
			// Catches anything thrown while starting, such as from the helper's constructor, and
			// reports it through the same listener.
			listener.onFinished(false, t);
		}
	}

	public static void consumeAsync(String purchaseToken, Runnable onFinished) {
		// This needs the helper to exist already, from setup, an update or a purchase flow.
		mIabHelper.consumeAsync(purchaseToken, onFinished);
	}

	public static String getNoAdsPrice() {
		return mNoAdsPrice;
	}

	public static String getNoAdsSubPrice() {
		return mNoAdsSubPrice;
	}

	/**
	 * @return null if it couldn't be decided yet
	 */
	public static Boolean canShowAds(Context context) {
		// The check order decides the result: a "Pro" release never shows ads, a failed setup
		// always shows them, and after that the one-time purchase, if decided, takes precedence
		// over the subscription. Null means neither is known yet.
		if ("Pro".equals(context.getResources().getString(R.string.app_release))) {
			if (DEBUG_PURCHASES) D.d("is PRO");
			return false;
		}
		if (SetupState.isError(mSetupState)) {
			if (DEBUG_PURCHASES) D.d("state error: mSetupState=" + mSetupState);
			return true;
		}

		if (mNoAdsPurchased != null) {
			if (DEBUG_PURCHASES) D.d("mNoAdsPurchased=" + mNoAdsPurchased);
			return !mNoAdsPurchased;
		}

		if (mNoAdsSubPurchased != null) {
			if (DEBUG_PURCHASES) D.d("mNoAdsSubPurchased=" + mNoAdsSubPurchased);
			return !mNoAdsSubPurchased;
		}

		return null;
	}

	public static void launchPurchaseFlow(@NonNull final Activity activity, @Nullable final String skuId, @Nullable final String offerFullId, @Nullable final String offerToken, @Nullable final Runnable onPurchaseFinished) {
		_initIabHelper(activity);

		// The flow needs product details from a finished inventory query; calling it before setup
		// or updateInventoryProductsSafe has succeeded only shows a message.
		if (mInventory == null) {
			AH.msg(activity, "Error launching purchase flow: mInventory=" + mInventory);
			return;
		}

		try {
			List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
			addProductDetailsParamsIfNotNull(products, getProductDetailsParams(skuId, offerToken));

			// The list is empty when the inventory has no details for skuId.
			if (products.isEmpty()) {
				AH.msg(activity, "No purchases available for this app");
				return;
			}
			mIabHelper.launchPurchaseFlow(activity,
				products, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						if (DEBUG_PURCHASES) D.i("result: " + result.getMessage());
						// If the helper is gone by the time the purchase finishes, the callback
						// returns silently.
						if (mIabHelper == null) return;
						if (result.isFailure()) {
							// Responses 1 and -1005 end the flow silently; any other failure is
							// shown to the user and reported as a non-fatal exception.
							if (result.getResponse() != 1 && result.getResponse() != -1005) {
								AH.msg(activity, "Error purchasing: " + result.getMessage());
								A.sendNonFatalException(new Error("InAppBillingHelper.launchNoAdsPurchaseFlow() failure, ["
									+ result.getResponse() + "] " + result.getMessage()
									+ ", mSetupState=" + mSetupState
									+ ", mNoAdsPurchased=" + mNoAdsPurchased));
								if ("Invalid arguments provided to the API, application not correctly signed or properly set up in Google Play, or does not have necessary the permissions in its manifest".equals(result.getMessage()))
									D.e(IabHelper.SETUP_ERROR_SOLUTION);
							}//else: Status "User canceled"
							return;
						}

						// Only a purchase in the PURCHASED state unlocks; for any other state a
						// message is shown and the flags stay unchanged.
						if (!isValidPurchase(purchase)) {
							AH.msg(activity, "Error purchasing. Authenticity verification failed.");
							return;
						}

						_updatePurchase(activity, purchase);
						if (onPurchaseFinished != null) onPurchaseFinished.run();
					}
				});
		}
		catch (IllegalStateException e) {
			AH.msg(activity, "Error launching purchase flow: " + e.getMessage());
			A.sendNonFatalException(e);
		}
	}

	private static void addProductDetailsParamsIfNotNull(List<BillingFlowParams.ProductDetailsParams> products, BillingFlowParams.ProductDetailsParams addedProduct) {
		if (addedProduct != null) {
			products.add(addedProduct);
		}
	}

	/**
	 * Returns null when the inventory has no details for the id. An explicit offer token wins;
	 * otherwise a subscription uses its first offer's token, and a one-time product gets none.
	 */
	private static BillingFlowParams.ProductDetailsParams getProductDetailsParams(String productId, String offerToken) {
		ProductDetails productDetails = mInventory.getProductDetails(productId);
		D.w("productDetails=" + productDetails);
		if (productDetails == null) {
			return null;
		}
		BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
		params.setProductDetails(productDetails);
		if (offerToken != null) return params.setOfferToken(offerToken).build();
		if (BillingClient.SkuType.SUBS.equals(productDetails.getProductType())) {
			List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
			if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
				params.setOfferToken(subscriptionOfferDetails.get(0).getOfferToken());
			}
		}
		return params.build();
	}

	//---------------

	private static final String SETTING_IAB_LAST_UPDATE = "iablu";
	private static final float FORCED_UPDATE_INTERVAL_HOURS = 6f;
	private static final String SETTING_NO_ADS_KEY = "iap_no_ads_key";
	private static final String SETTING_NO_ADS_SUB_KEY = "iap_no_ads_sub_key";
	private static final String SETTING_NO_ADS_PRICE = "iap_no_ads_price";
	private static final String SETTING_NO_ADS_SUB_PRICE = "iap_no_ads_sub_price";

	public static void dispose() {
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	// Helpers
	//====================

	private static void _initIabHelper(final Context context) {
		// The helper is created once and reused by every later connection, query and purchase.
		if (mIabHelper != null) return;
		mIabHelper = new IabHelper(context);
		mIabHelper.enableDebugLogging(D.isDebugBuild);
	}

	private static void _updatePurchase(Context context, Purchase purchase) {
		if (DEBUG_PURCHASES) D.d("mNoAdsPurchased=" + mNoAdsPurchased);
		if (DEBUG_PURCHASES) D.d("mNoAdsSubPurchased=" + mNoAdsSubPurchased);
		// A null purchase leaves both flags unchanged, so an unowned product stays undecided
		// instead of becoming false.
		if (purchase == null) return;
		boolean isValid = isValidPurchase(purchase);
		// One purchase can list several products, and each known id is handled, so a single
		// purchase may set both flags.
		for (String sku : purchase.getProducts()) {
			if (sku.equals(InAppBillingHelper.SKU_NO_ADS)) {
				mNoAdsPurchased = isValid;
				if (DEBUG_PURCHASES) D.d(">mNoAdsPurchased=" + mNoAdsPurchased);
				// Only a valid purchase writes the device key and logs an event; an invalid one
				// just sets the flag to false and leaves an old key in place.
				if (mNoAdsPurchased) {
					saveSetting(context, SETTING_NO_ADS_KEY, SKU_NO_ADS);
					logIap(context, SKU_NO_ADS);
				}
			}
			if (sku.equals(InAppBillingHelper.SKU_NO_ADS_SUB)) {
				mNoAdsSubPurchased = isValid;
				if (DEBUG_PURCHASES) D.d(">mNoAdsSubPurchased=" + mNoAdsSubPurchased);
				if (mNoAdsSubPurchased) {
					saveSetting(context, SETTING_NO_ADS_SUB_KEY, SKU_NO_ADS_SUB);
					logIap(context, SKU_NO_ADS_SUB);
				}
			}
		}
	}

	private static void logIap(Context context, String productId) {
		A.sendBehaviorEvent("iap " + productId + " returning buyer");
		A.sendEvent("iap " + productId, "rb " + AdHelper.getDeviceUniqueId_T(context));
	}

	private static void saveSetting(Context context, String settingKey, String productId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(settingKey, _generateUniqueKey(productId)).apply();
	}

	private static String _generateUniqueKey(String productId) {
		String deviceUniqueString = Build.MANUFACTURER + "-"
				+ Build.MODEL + "-"
				+ Build.PRODUCT;

		// The key is the Base64 of the product id followed by manufacturer-model-product, with no
		// line breaks, so the same product on the same device model always gives the same string.
		return Base64.encodeToString((productId + deviceUniqueString).getBytes(), Base64.NO_WRAP);
	}

	public static boolean isValidPurchase(Purchase purchase) {
		if (DEBUG_PURCHASES) D.d("p.getPurchaseState()=" + purchase.getPurchaseState());
		// Any state other than PURCHASED, such as a pending payment, counts as not owned.
		return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
	}

	/**
	 * Null until a query succeeds; each successful update replaces it with the new inventory.
	 */
	public static InventoryData mInventory;
	private static IabHelper mIabHelper;

	/**
	 * The states of startSetup; isError and isRunning group them for the early return in
	 * startSetup and for canShowAds.
	 */
	private enum SetupState {
		PENDING, RUNNING_SETUP, RUNNING_QUERY, COMPLETED, ERROR_GENERAL, ERROR_BILLING_UNAVAILABLE,
		ERROR_INVENTORY_QUERY_FAILED
		;

		public static boolean isError(SetupState state) {
			return state == SetupState.ERROR_GENERAL
				|| state == SetupState.ERROR_BILLING_UNAVAILABLE
				|| state == SetupState.ERROR_INVENTORY_QUERY_FAILED
				;
		}

		public static boolean isRunning(SetupState state) {
			return state == SetupState.RUNNING_SETUP
				|| state == SetupState.RUNNING_QUERY
				;
		}
	}

}
