/*
 * Wraps one billing client: a connection step queues setup listeners and releases them all at once
 * when the client reports that setup has finished. After that, product details and owned purchases
 * are queried into an InventoryData that the caller supplies. Purchases start in
 * launchPurchaseFlow, which stores the finished-listener. Their results come back through the
 * purchases-updated callback built in the constructor, which acknowledges each completed,
 * unacknowledged purchase before passing the first one on. Owned purchases are gathered by two
 * chained queries, subscriptions first and one-time products second. After destroy ends a ready
 * connection, a later connect call throws.
 */
package com.solvelin.payment.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class IabHelper {
    public static boolean ENABLE_BILLING_ON_TEST_DEVICES = false;
    public static boolean ENABLE_CONSUME_BTN_ON_TEST_DEVICES = false;

    static public boolean DEBUG_FORCE_OFFERS_DISCOUNT_75 = false;
    static public boolean DEBUG_FORCE_OFFERS_DISCOUNT_50 = false;
    static public boolean DEBUG_FORCE_OFFERS_DISCOUNT_25 = false;
    static public boolean DEBUG_NO_OFFERS = false;
    static public boolean DEBUG_FORCE_OFFERS_OTHER = false;

    static public boolean DEBUG_IDS_IN_UI = false;
    /**
     * DEBUG_PURCHASES gates most of the extra diagnostic calls in this class; it is a mutable
     * static, so setting it affects every instance at once.
     */
    static public boolean DEBUG_PURCHASES = false;

    /**
     * Hint text passed on when a purchases-updated result carries the exact signing debug message
     * checked in the constructor.
     */
    static public String SETUP_ERROR_SOLUTION = "TO FIX IAB: Add Play Store logged-in google email to DevConsole>Settings>License testing>License testers>Email lists>check testers list and add email to list, then run app in any 'debug'/'release' build flavor > any keystore";

    /**
     * Setup listeners waiting on the current connection attempt; both the code that adds to it and
     * the code that drains it lock on this list object.
     */
    final ArrayList<OnIabSetupFinishedListener> onIabSetupFinishedListeners = new ArrayList<>();
    private BillingClient billingClient;
    /**
     * Only one purchase listener is kept; each launchPurchaseFlow call replaces it, so overlapping
     * flows all report to the latest caller.
     */
    private OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public IabHelper(Context context) {
        if (DEBUG_PURCHASES) D.d();

        // The application context is used so the client keeps no reference to a passed Activity;
        // pending one-time purchases are enabled and the client reconnects on its own after a
        // drop.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())

                .enableAutoServiceReconnection()
                .setListener((billingResult, purchases) -> {
                    /***
                     * called when purchases are updated, e.g. after a purchase flow
                     */

                    final int responseCode = billingResult.getResponseCode();
                    if (DEBUG_PURCHASES)
                        D.d("responseCode=" + responseCode + " (0=OK, 1=USER_CANCELED)");
                    if (DEBUG_PURCHASES)
                        D.d("getOnPurchasesUpdatedSubResponseCode=" + billingResult.getOnPurchasesUpdatedSubResponseCode());
                    if (DEBUG_PURCHASES)
                        D.d("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());
                    if (DEBUG_PURCHASES)
                        D.d("purchases=" + purchases);
                    if (DEBUG_PURCHASES && purchases != null)
                        D.d("purchases.size()=" + purchases.size());
                    if (DEBUG_PURCHASES)
                        D.d("onIabPurchaseFinishedListener=" + onIabPurchaseFinishedListener);
                    // The match is on the exact debug text, so any change in the service's wording
                    // stops SETUP_ERROR_SOLUTION from being passed on.
                    if ("Please ensure the app is signed correctly.".equals(billingResult.getDebugMessage()))
                        D.e(SETUP_ERROR_SOLUTION);

                    // Only an OK result with at least one purchase is processed here; canceled or
                    // failed flows skip acknowledgement but still reach the listener below.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null && !purchases.isEmpty()) {
                        /** valid purchase received */
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }

                    // The listener gets the raw code and only the first purchase, or null for a
                    // null or empty list; any further purchases in the same update are
                    // acknowledged but not forwarded. Example: code 1 with null purchases gives
                    // IabResult(1) and null.
                    if (onIabPurchaseFinishedListener != null)
                        onIabPurchaseFinishedListener.onIabPurchaseFinished(
                                new IabResult(responseCode),
                                purchases != null && !purchases.isEmpty() ? purchases.get(0) : null);
                })
                .build();
    }

    /**
     * Consume a purchase asynchronously
     */
    public void consumeAsync(final String purchaseToken, final Runnable onFinished) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(params, (billingResult1, purchaseToken1) -> {
            D.i("billingResult=" + billingResult1 + " (OK = 0)");
            D.i("purchaseToken1=" + purchaseToken1);
            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK)
                D.v("consumed"); // success
            else
                D.v("not consumed"); // failure
            // Runs once the client answers, whether or not consumption succeeded, so the callback
            // alone cannot tell the caller which outcome happened.
            onFinished.run();
        });
    }

    /**
     * Hands each field of the purchase to D; both callers in this class call it only when
     * DEBUG_PURCHASES is set.
     */
    public void debugPurchase(Purchase purchase) {
        D.o("purchase=" + purchase);
        D.v("purchase.getPackageName()=" + purchase.getPackageName());
        D.v("purchase.getSkus()=" + purchase.getSkus());
        D.v("purchase.getOrderId()=" + purchase.getOrderId());
        D.v("purchase.isAutoRenewing()=" + purchase.isAutoRenewing());
        D.v("purchase.getPurchaseTime()=" + purchase.getPurchaseTime() + "=" + getDate(purchase.getPurchaseTime(), "yyyy-dd-MM hh:mm:ss.SSS"));
        D.v("purchase.getPurchaseState()=" + purchase.getPurchaseState() + " (1=PURCHASED, 2=PENDING)");
        D.v("purchase.isAcknowledged()=" + purchase.isAcknowledged());
        D.v("purchase.getDeveloperPayload()=" + purchase.getDeveloperPayload());
        D.v("purchase.getPurchaseToken()=" + purchase.getPurchaseToken());
        D.v("purchase.getSignature()=" + purchase.getSignature());
        D.v("purchase.getOriginalJson()=" + purchase.getOriginalJson());
    }

    private void handlePurchase(Purchase purchase) {
        if (DEBUG_PURCHASES) debugPurchase(purchase);

        // Any state other than PURCHASED takes the else branch, so an unspecified state is
        // reported the same way as a pending one.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement outcome goes to no listener, and because it is asynchronous
                // the purchase listener may already have been called before it arrives.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (DEBUG_PURCHASES)
                        D.d("billingResult.getResponseCode()=" + billingResult.getResponseCode() + " (0=OK)");
                    if (DEBUG_PURCHASES)
                        D.d("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());
                });
            }
        } else
            D.d("Purchase is still pending");
    }

    /**
     * Start in-app billing purchase
     * <p>
     * The result will be delivered through the purchases-updated listener, which forwards it
     * to the listener registered on this method.</p>
     */
    public void launchPurchaseFlow(Activity act,
                                   List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList, OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {
        if (DEBUG_PURCHASES) D.i();
        // Stored before launching so that the purchases-updated callback, which fires later, finds
        // this caller's listener.
        this.onIabPurchaseFinishedListener = onIabPurchaseFinishedListener;

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // This synchronous result only says whether the purchase screen could be launched; the
        // outcome comes later through the constructor's callback, and a launch failure here is not
        // forwarded to the stored listener.
        final BillingResult billingResult = billingClient.launchBillingFlow(act, billingFlowParams);
        final int responseCode = billingResult.getResponseCode();
        if (DEBUG_PURCHASES)
            D.d("responseCode=" + responseCode + " (0=OK), billingResult.getDebugMessage()=" + billingResult.getDebugMessage());
    }

    public void enableDebugLogging(boolean on) {
        if (DEBUG_PURCHASES) D.d("on=" + on);
    }

    /**
     * Purchase results are delivered through the purchases-updated listener, so this
     * only logs the request code.
     *
     * @param requestCode The requestCode as you received it.
     * @param resultCode  The resultCode as you received it.
     * @param data        The data (Intent) as you received it.
     * @return always false
     */
    @Deprecated
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG_PURCHASES) D.d("requestCode=" + requestCode);
        return false;
    }

    /**
     * Looks up a single product of the given type, appends whatever details come back to
     * outInventory, then hands that same inventory to the listener together with the raw response
     * code.
     */
    public void queryProductsAsync(String productId, String productType, final InventoryData outInventory, final QueryInventoryFinishedListener listener) {
        if (DEBUG_PURCHASES) D.i("productId=" + productId + ", productType=" + productType);
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(productType)
                        .setProductId(productId).build()
        );
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult1) -> {
            // Anything thrown inside the callback, including by the listener, is caught and
            // printed; if it is thrown before the listener call, the listener is never called.
            try {
                // check billingResult
                // process returned productDetailsList
                final int responseCode = billingResult.getResponseCode();
                if (DEBUG_PURCHASES) D.v("responseCode=" + responseCode + " (0=OK, -1=SERVICE_DISCONNECTED)");
                if (DEBUG_PURCHASES) D.v("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> productDetailsList = productDetailsResult1.getProductDetailsList();
                    if (DEBUG_PURCHASES) D.v("productDetailsList.size()=" + productDetailsList.size());
                    for (ProductDetails s : productDetailsList) {
                        outInventory.addProductDetails(s);
                    }
                } else {
                    // On failure outInventory is left unchanged, but the listener below still runs
                    // with the failing code, so callers must check isSuccess before trusting the
                    // inventory.
                    D.e("responseCode=" + responseCode +
                            " (OK = 0, SERVICE_DISCONNECTED=-1, NETWORK_ERROR=12), " +
                            "billingResult.getDebugMessage()=" + billingResult.getDebugMessage() + ", billingClient.isReady()=" + billingClient.isReady());

                    A.sendNonFatalException(new Error("queryProductDetails: Code=" + responseCode + ", DebugMessage=" + billingResult.getDebugMessage()));
                }
                listener.onQueryInventoryFinished(new IabResult(responseCode), outInventory);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Query all subscription and in-app purchases and add them to the inventory.
     */
    public void queryPurchasesAsync(final InventoryData outInventory, final QueryInventoryFinishedListener listener) {
        if (DEBUG_PURCHASES) D.i("");
        PurchasesResponseListener responseListener = (billingResult1, purchasesList) -> {
            try {
                // check billingResult
                final int responseCode = billingResult1.getResponseCode();

                // Purchases are added only when the combined result is OK; on failure the
                // purchases that came back are not added, yet the listener is still called.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing library returns a list of purchases
                    for (Purchase purchase : purchasesList) {
                        if (DEBUG_PURCHASES) debugPurchase(purchase);
                        outInventory.addPurchase(purchase);
                    }
                } else {
                    D.e("responseCode1=" + responseCode + " (OK = 0, SERVICE_DISCONNECTED = " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED + "), billingResult1.getDebugMessage()=" +
                            billingResult1.getDebugMessage() + ", billingClient.isReady()=" + billingClient.isReady());

                    A.sendNonFatalException(new Error("queryPurchases: Code=" + responseCode + ", DebugMessage=" + billingResult1.getDebugMessage()));
                }
                if (DEBUG_PURCHASES) D.v("purchasesList.size()=" + purchasesList.size());

                listener.onQueryInventoryFinished(new IabResult(responseCode), outInventory);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        // What arrives at responseListener is the combined list for both product types, tagged
        // with the result of the last query that ran.
        queryAllPurchasesAsync(responseListener);
    }

    /**
     * Chains two queries so the listener is called once: subscriptions first, then in-app products
     * only if the subscription query succeeded, with allPurchases gathering both. Example:
     * subscriptions OK with 1 item and in-app OK with 2 items gives 3 purchases and the in-app
     * result; a failed subscription query gives an empty list with its own result, and the in-app
     * query never runs.
     */
    private void queryAllPurchasesAsync(PurchasesResponseListener allPurchasesResponseListener) {
        if (DEBUG_PURCHASES) D.i("");
        List<Purchase> allPurchases = new ArrayList<>();
        QueryPurchasesParams queryAllSubPurchasesParam =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

        billingClient.queryPurchasesAsync(queryAllSubPurchasesParam, (subsResult, subsList) -> {
            if (DEBUG_PURCHASES)
                D.w("subsResult=" + subsResult + ", subsList=" + subsList + ", subsList.size()=" + subsList.size());
            if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                allPurchasesResponseListener.onQueryPurchasesResponse(subsResult, allPurchases);
                return;
            }
            allPurchases.addAll(subsList);

            QueryPurchasesParams queryAllInAppPurchasesParam =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();

            billingClient.queryPurchasesAsync(queryAllInAppPurchasesParam, (inAppResult, inAppList) -> {
                if (DEBUG_PURCHASES)
                    D.w("inAppResult=" + inAppResult + ", inAppList=" + inAppList + ", inAppList.size()=" + inAppList.size());
                if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    allPurchases.addAll(inAppList);
                    allPurchasesResponseListener.onQueryPurchasesResponse(inAppResult, allPurchases);
                    return;
                }
                // When the in-app query fails, the subscriptions gathered so far still go out,
                // paired with the failing in-app result, so queryPurchasesAsync does not add them.
                allPurchasesResponseListener.onQueryPurchasesResponse(inAppResult, allPurchases);
            });
        });
    }

    /**
     * The price of the first one-time offer, else of the first subscription offer's first phase;
     * null for null details or details without offers.
     */
    public String getFormattedPrice(ProductDetails productDetails) {
        if (productDetails == null) return null;
        List<ProductDetails.OneTimePurchaseOfferDetails> oneTimeOffers = productDetails.getOneTimePurchaseOfferDetailsList();
        // One-time offers win: a product that has both kinds of offer returns the one-time price.
        if (oneTimeOffers != null && !oneTimeOffers.isEmpty()) return oneTimeOffers.get(0).getFormattedPrice();
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOffers != null && !subscriptionOffers.isEmpty()) return SubscriptionPlan.getFirstPhase(subscriptionOffers.get(0)).getFormattedPrice();
        return null;
    }

    /**
     * Calendar.getInstance and the formatter use the device's default time zone, so one instant
     * can show as different dates on different devices. Example: 0 ms formatted with yyyy gives
     * 1970 at UTC or east of it, but 1969 west of UTC. The US locale keeps digits and names the
     * same on every device. A new formatter is created on each call, so no SimpleDateFormat
     * instance is shared.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * The listener is called either right away with OK when already connected, or when the pending
     * or newly started connection attempt reports its result. It is queued before the connecting
     * check, so a caller that arrives during an attempt is included in that attempt's drain.
     */
    public void startConnectionIfNecessary(OnIabSetupFinishedListener onIabSetupDoneListener) {
        D.d("<<< Billing enabled >>>");
        if (DEBUG_PURCHASES)
            D.i("billingClient.isReady()=" + billingClient.isReady() +
                    ", isConnecting()=" + isConnecting() + ", isConnected()=" + isConnected() +
                    ", getConnectionState()=" + billingClient.getConnectionState() + " (DISCONNECTED = " + BillingClient.ConnectionState.DISCONNECTED + "; CONNECTING = " + BillingClient.ConnectionState.CONNECTING + "; CONNECTED = " + BillingClient.ConnectionState.CONNECTED + "; CLOSED = " + BillingClient.ConnectionState.CLOSED + ";)"
            );

        // Once endConnection has run, the client cannot be reused, so this throws instead of
        // queueing a listener on a closed client.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED)
            throw new Error("billingClient.endConnection() was already called");
        if (isReadyAndConnected()) {
            if (DEBUG_PURCHASES)
                D.w("skip: isReadyAndConnected()=" + isReadyAndConnected());
            // On this path the listener runs synchronously on the caller's thread, unlike the
            // queued path below.
            onIabSetupDoneListener.onIabSetupFinished(new IabResult(BillingClient.BillingResponseCode.OK));
            return;
        }
        synchronized (onIabSetupFinishedListeners) {
            onIabSetupFinishedListeners.add(onIabSetupDoneListener);
        }

        // a connection is already being set up; its result is delivered to all queued listeners
        if (isConnecting()) {
            if (DEBUG_PURCHASES) D.w("skip: isConnecting()=" + isConnecting());
            return;
        }

        if (DEBUG_PURCHASES) D.v("calling billingClient.startConnection..");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int billingResponseCode = billingResult.getResponseCode();
                if (DEBUG_PURCHASES)
                    D.v("billingResponseCode=" + billingResponseCode + " (OK = " + BillingClient.BillingResponseCode.OK + ", SERVICE_DISCONNECTED = " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED + ")");

                IabResult iabResult = new IabResult(billingResponseCode);
                if (iabResult.isFailure())
                    A.sendNonFatalException(new Error("billingClient.startConnection billingResponseCode=" + billingResponseCode));

                // The queue is drained and cleared under the lock, so each queued listener gets
                // this result once and the next attempt starts with an empty queue; a failure is
                // delivered the same way, so listeners must check isFailure.
                synchronized (onIabSetupFinishedListeners) {
                    for (OnIabSetupFinishedListener l : onIabSetupFinishedListeners)
                        l.onIabSetupFinished(iabResult);
                    onIabSetupFinishedListeners.clear();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnection is left to the automatic reconnection enabled in the constructor;
                // no queued or future listener is told about the drop.
                if (DEBUG_PURCHASES) D.d();
            }
        });
    }

    /* public helper methods */
    public boolean isReadyAndConnected() {
        // Both the CONNECTED state and isReady are required, so a client that reports only one of
        // them counts as not ready.
        final boolean isConnected = isConnected();
        if (DEBUG_PURCHASES) D.v("isConnected=" + isConnected);

        final boolean isReady = billingClient.isReady();
        if (DEBUG_PURCHASES) D.v("isReady=" + isReady);
        return isConnected && isReady;
    }

    private boolean isConnected() {
        return billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    private boolean isConnecting() {
        return billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING;
    }

    /**
     * Ends the billing connection if it is ready.
     */
    public void destroy() {
        D.wc("");
        // Only a ready client is ended, so calling destroy while a connection is still being set
        // up, or a second time after closing, has no effect.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /* interfaces */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inventory is the same object passed in as outInventory, handed back on success and
         * failure alike.
         */
        void onQueryInventoryFinished(IabResult result, InventoryData inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is the first purchase of the update, or null when there is none; result carries the
         * raw response code.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
