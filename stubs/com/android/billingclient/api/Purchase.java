// Stand-in for Google Play Billing (not served): billing is unavailable on this device; nothing is ever purchased.
// A purchase is only ever made by a test's own subclass; the stand-in client never returns one.
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {
    public abstract String getPackageName();

    public abstract List<String> getSkus();

    public abstract List<String> getProducts();

    public abstract String getOrderId();

    public abstract boolean isAutoRenewing();

    public abstract long getPurchaseTime();

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getDeveloperPayload();

    public abstract String getPurchaseToken();

    public abstract String getSignature();

    public abstract String getOriginalJson();

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
