/*
 * Groups the Play Billing offers of one subscription base plan, picks the cheapest as the selected
 * offer, and builds display text from it. Offers arrive one at a time through add, which records
 * the base entry and keeps the lowest-priced offer seen so far, comparing each offer's penultimate
 * pricing phase. update must run after all adds to fill title, subtitle, discount and the HTML
 * price lines from the selected offer's phases. getDisplayPrice and getSubtitle only read those
 * fields, so they hold defaults or null until update has run.
 */
package com.solvelin.payment.util;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPlan {

    public String id;

    /**
     * base stays null if no added entry matches the base rule; selected holds the cheapest entry
     * added so far.
     */
    public ProductDetails.SubscriptionOfferDetails base, selected;

    public ArrayList<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
    public long basePrice;
    public long selectedPrice;
    public String title, subTitle;
    public int discountPercent;
    public String formattedPriceEnum;
    public int recurrenceMode;

    public SubscriptionPlan(String planId) { id = planId; }


    public void add(ProductDetails.SubscriptionOfferDetails offer) {
        // The base entry has no offer id and a base plan id equal to id; an entry with no offer id
        // but a different base plan id is filed as an offer.
        if (offer.getOfferId() == null && offer.getBasePlanId().equals(id)) {
            base = offer;
            basePrice = getPenultimatePhase(base).getPriceAmountMicros();
        } else {
            // With this flag on, non-base offers return before the price check, so only the base
            // can become selected.
            if (IabHelper.DEBUG_NO_OFFERS) return;
            offers.add(offer);
        }
        // A strictly lower price replaces the selection, so ties keep the earlier entry; phases
        // [trial 0, 4.99] compare 0, phases [0, 1.99, 4.99] compare 1.99.
        long currPrice = getPenultimatePhase(offer).getPriceAmountMicros();
        if (selected == null || currPrice < selectedPrice) {
            selected = offer;
            selectedPrice = currPrice;
        }
    }

    public String getOfferToken() { return selected.getOfferToken(); }

    @Override
    public String toString() {
        return "SubscriptionPlan{" +
                ", planId=" + getPlanId() +
                ", offers=" + ids(offers) +
                ", selected=" + (selected == base ? "base" : "offer=" + InventoryData.getFullId(selected)) +
                ", selectedPrice=" + selectedPrice +
                '}';
    }

    private String ids(ArrayList<ProductDetails.SubscriptionOfferDetails> list) {
        String ids = "";
        for (ProductDetails.SubscriptionOfferDetails offer : list)
            ids += InventoryData.getFullId(offer) + ", ";
        return "[" + list.size() + ": " + ids + "]";
    }

    public void update() {
        discountPercent = InventoryData.getDiscountPercent(basePrice, selectedPrice);
        title  = "Pay";
        subTitle = "";
        recurrenceMode = 0;
        formattedPriceEnum = null;
        long minPrice = 0;
        for (ProductDetails.PricingPhase phase : getPhases(selected)) {
            recurrenceMode = phase.getRecurrenceMode();
            InventoryData.PeriodData billingPeriod = InventoryData.getBillingPeriod(phase.getBillingPeriod());
            long priceMicros = phase.getPriceAmountMicros();
            int cycleCount = phase.getBillingCycleCount();

            String price = InventoryData.price(phase.getFormattedPrice());
            String line;
            // Phases that are neither one-off nor finite become "price/period".
            if (recurrenceMode != ProductDetails.RecurrenceMode.NON_RECURRING
                    && recurrenceMode != ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                line = price + "/" + billingPeriod.label(true);
            } else { // NON_RECURRING + FINITE_RECURRING
                int discount = InventoryData.getDiscountPercent(basePrice, priceMicros);
                // A paid finite phase priced below the base gets a discount prefix; a free phase
                // never does.
                if (priceMicros > 0 && discount > 0)
                    price = InventoryData.discount(discount) + " " + price;

                // A single cycle reads as "once" when paid or "trial" when free; more cycles read
                // as "price/period for N periods".
                if (cycleCount <= 1)
                    line = price + (priceMicros > 0 ? " once" : " trial") + " for " + billingPeriod.label(false);
                else
                    line = price + "/" + billingPeriod.label(true) + " for " + cycleCount + " " + InventoryData.plural(billingPeriod.singularPeriod, cycleCount);
            }
            // The first line stands alone; each later one is joined with ",<br/>then<br/>", the
            // join addLine builds.
            formattedPriceEnum = addLine(formattedPriceEnum, line);
            if (minPrice == 0)
                minPrice = priceMicros;
            if (minPrice > priceMicros)
                minPrice = priceMicros;

            // Any finite or infinite recurring phase switches the labels to subscription wording;
            // they stay set even if a later phase is one-off.
            if (recurrenceMode != ProductDetails.RecurrenceMode.NON_RECURRING) {
                title = "Subscribe";
                subTitle = "Cancel anytime";
            }
        }

        String info = getInfo(selected);
        if (info != null) {
            // The tag text is joined with " - " only when a subtitle already exists.
            if (!subTitle.isEmpty())
                subTitle += " - ";
            subTitle += info;
        }
    }

    private String getInfo(ProductDetails.SubscriptionOfferDetails from) {
        String res = null;
        // Only tags that getTagInfo decodes contribute; their texts are joined by single spaces,
        // and null means none matched.
        for (String tag : from.getOfferTags()) {
            String info = getTagInfo(tag);
            if (info == null) continue;
            if (res == null)
                res = info;
            else
                res += " " + info;
        }
        return res;
    }

    private String getTagInfo(String tag) {
        // Hyphens become spaces, then double spaces become a hyphen: "i-save-20prc" gives "save
        // 20%", and "a--b" gives "a-b".
        if (tag.startsWith("i-"))
            return tag.substring(2)
                    .replace("-", " ")
                    .replace("  ", "-")
                    .replace("prc", "%")
                    .replace("cmm", ",")
                    .replace("xcm", "!")
                    .replace("qmk", "?")
                    .replace("lst", "<")
                    .replace("mrt", ">")
                    .replace("mrt", ">")
                    .replace("sls", "/")
                    ;
        return null;
    }

    public String getDisplayPrice() {
        // Offers show the base plan's first-phase price through deprecatedPrice above the offer
        // lines, so base must not be null here.
        if (isOffer())
            return InventoryData.deprecatedPrice(getFirstPhase(base).getFormattedPrice()) + "<br/>" + formattedPriceEnum;
        else
            return formattedPriceEnum;
    }

    public boolean isOffer() {
        // This is an identity test on the references chosen in add.
        return selected != base;
    }

    static List<ProductDetails.PricingPhase> getPhases(ProductDetails.SubscriptionOfferDetails from) {
        return from.getPricingPhases().getPricingPhaseList();
    }

    static ProductDetails.PricingPhase getFirstPhase(ProductDetails.SubscriptionOfferDetails from) {
        return getPhases(from).get(0);
    }

    static ProductDetails.PricingPhase getPenultimatePhase(ProductDetails.SubscriptionOfferDetails from) {
        List<ProductDetails.PricingPhase> phases = getPhases(from);
        int size = phases.size();
        // Two or more phases pick the second-to-last, so for a trial plus a recurring phase this
        // is the trial; a single phase picks index 0.
        int index = size > 1 ? size - 2 : 0;
        return phases.get(index);
    }

    static long getPriceAmountMicros(ProductDetails.SubscriptionOfferDetails from) {
        return getPenultimatePhase(from).getPriceAmountMicros();
    }

    private static String addLine(String list, String line) {
        return (list == null ? "" : list + ",<br/>then<br/>") + line;
    }

    public String getPlanId() {
        return id;
    }

    public String getOfferFullId() {
        // The offer id suffix is added only when the selection is not the base entry.
        return getPlanId() + (selected!=base ? "/"+selected.getOfferId(): "");
    }

    public String getSubtitle() { return subTitle; }
}
