// Stand-in for Google Play Billing (not served): billing is unavailable on this device; nothing is ever purchased.
// Product details never come back from the stand-in client: the types are here for the callers only.
package com.android.billingclient.api;

import java.util.List;

/**
 * Every getter is abstract, so an instance exists only as a caller's own subclass, unlike Play
 * Billing, which builds these from the store's response.
 */
public abstract class ProductDetails {
    public abstract String getProductId();

    public abstract String getProductType();

    public abstract String getName();

    public abstract String getTitle();

    public abstract List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class OneTimePurchaseOfferDetails {
        public abstract String getPurchaseOptionId();

        public abstract String getOfferId();

        public abstract String getOfferToken();

        public abstract List<String> getOfferTags();

        public abstract String getFormattedPrice();

        public abstract long getPriceAmountMicros();

        public abstract LimitedQuantityInfo getLimitedQuantityInfo();

        public abstract PreorderDetails getPreorderDetails();

        public abstract ValidTimeWindow getValidTimeWindow();

        public abstract RentalDetails getRentalDetails();

        public abstract DiscountDisplayInfo getDiscountDisplayInfo();

        public abstract static class LimitedQuantityInfo {
            public abstract int getMaximumQuantity();

            public abstract int getRemainingQuantity();
        }

        public abstract static class PreorderDetails {
            public abstract long getPreorderPresaleEndTimeMillis();

            public abstract long getPreorderReleaseTimeMillis();
        }

        /**
         * This declares no getters, unlike Play Billing, whose window gives start and end times.
         */
        public abstract static class ValidTimeWindow {
        }

        public abstract static class RentalDetails {
            public abstract String getRentalPeriod();

            public abstract String getRentalExpirationPeriod();
        }

        public abstract static class DiscountDisplayInfo {
            public abstract Integer getPercentageDiscount();
        }
    }

    public abstract static class SubscriptionOfferDetails {
        public abstract String getBasePlanId();

        public abstract String getOfferId();

        public abstract List<String> getOfferTags();

        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract long getPriceAmountMicros();

        public abstract int getRecurrenceMode();

        public abstract String getBillingPeriod();

        public abstract int getBillingCycleCount();

        public abstract String getFormattedPrice();
    }

    public interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
        int FINITE_RECURRING = 2;
        int NON_RECURRING = 3;
    }
}
