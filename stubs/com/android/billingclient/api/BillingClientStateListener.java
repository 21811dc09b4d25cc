// Stand-in for Google Play Billing (not served): billing is unavailable on this device; nothing is ever purchased.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
