// Stand-in for Google Play Billing (not served): billing is unavailable on this device; nothing is ever purchased.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
