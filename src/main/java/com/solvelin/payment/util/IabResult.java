/*
 * Wraps a raw billing response code so callers can test for success and get readable text for it.
 * Only OK counts as success. getMessage runs through separate checks against the library's
 * response-code constants and returns null for any code not listed.
 */
package com.solvelin.payment.util;

import com.android.billingclient.api.BillingClient;

/**
 * Represents the result of an in-app billing operation.
 * A IabResult is returned by many of the methods in IabHelper.
 */
public class IabResult {
    // instance var
    int billingResponseCode;

    // constructor
    public IabResult(int resultCode) {
        // The code is stored as given with no range check, so any integer is accepted, including
        // ones the library does not define.
        billingResponseCode = resultCode;
    }

    /* public helper methods */
    public int getResponse() {
        return billingResponseCode;
    }

    public boolean isSuccess() {
        // Only OK counts as success; USER_CANCELED, ITEM_ALREADY_OWNED and every other code are
        // failures, so isFailure alone cannot tell a user cancel from an error.
        return billingResponseCode == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    // public methods
    public String getMessage() {
        // Each check compares against a different constant, so at most one assignment runs. A code
        // outside this list leaves message null, and callers that display it must handle that.
        String message = null;
        if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
            message = "SERVICE TIMEOUT";
        if (billingResponseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
            message = "Requested feature is not supported by Play Store on the current device";
        if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            message = "Play Store service is not connected now";
        if (billingResponseCode == BillingClient.BillingResponseCode.OK)
            message = "Success";
        if (billingResponseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            message = "User pressed back or canceled a dialog";
        if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
            message = "Network connection is down";
        if (billingResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
            message = "Billing API version is not supported for the type requested";
        if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
            message = "Requested product is not available for purchase";
        if (billingResponseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
            message = "Invalid arguments provided to the API, application not correctly signed or properly set up in Google Play, or does not have necessary the permissions in its manifest";
        if (billingResponseCode == BillingClient.BillingResponseCode.ERROR)
            message = "Fatal error during the API action";
        if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            message = "Failure to purchase since item is already owned";
        if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            message = "Failure to consume since item is not owned";
        if (billingResponseCode == BillingClient.BillingResponseCode.NETWORK_ERROR)
            message = "No internet";
        return message;
    }

    @Override
    public String toString() {
        // Shows only the numeric code, not the text from getMessage.
        return "IabResult{" +
                "billingResponseCode=" + billingResponseCode +
                '}';
    }
}
