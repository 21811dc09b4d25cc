// Stand-in for Google Play Billing (not served): billing is unavailable on this device; nothing is ever purchased.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
