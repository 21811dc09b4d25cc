/*
 * Collects the base price and discount offers of one purchase option and selects the cheapest,
 * whose token getOfferToken returns. add runs once per offer, then update fills the title,
 * discount percent, HTML price text and the rental and limited-quantity flags from the selected
 * offer, and the getters read those results.
 */
package com.solvelin.payment.util;

import com.android.billingclient.api.ProductDetails;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class OneTimeProductPlan {
	public ArrayList<ProductDetails.OneTimePurchaseOfferDetails> offers = new ArrayList<>();
	/**
	 * The offer without an offer id; getPlanId and the struck-through price read it, so a base
	 * must have been added.
	 */
	public ProductDetails.OneTimePurchaseOfferDetails base;
	/**
	 * isOffer and getOfferFullId compare this with base by reference.
	 */
	public ProductDetails.OneTimePurchaseOfferDetails selected;
	public String formattedPriceEnum; // discount and price, plus rental and quantity notes
	public int discountPercent;
	public String title; // Purchase or Rent

	public boolean isRental;
	public boolean isLimitedQuantity;
	public long basePrice;
	public long selectedPrice;
	public String getPlanId() {
		return base.getPurchaseOptionId();
	}

	/**
	 * A base at 5,000,000 micros followed by an offer at 4,000,000 selects the offer; an equal
	 * price keeps the earlier one because the comparison is strict. With DEBUG_NO_OFFERS set,
	 * offers return before selection.
	 */
	public void add(ProductDetails.OneTimePurchaseOfferDetails details) {
		// adding plan (base -> create new, offer)
		if(details.getOfferId() == null) {
			base = details;
			basePrice = getPriceAmountMicros(details); // saving
		}
		else { // offer here
			if(IabHelper.DEBUG_NO_OFFERS)
				return;
			offers.add(details);
		}
		// choose cheaper
		long priceAmountMicros = getPriceAmountMicros(details);
		// selectedPrice starts at 0, so the null check is what lets the first offer win.
		if((selected == null) || (priceAmountMicros < selectedPrice)) {
			selected = details;
			selectedPrice = priceAmountMicros;
		}
	}
	public String getOfferToken() {
		return selected.getOfferToken();
	}
	@Override
	public String toString() {
		return "OneTimeProductPlan{, planId=" + getPlanId() + ", offers=" + offers.size() +
				", selected=" + ((selected == base) ? "base" : "offer=" + selected.getOfferId()) +
				", selectedPrice=" + selectedPrice + '}';
	}
	public void update() {
		title = "Purchase";

		ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo discountDisplayInfo = selected.getDiscountDisplayInfo();
		// The percent comes from the store's display info, not from the price difference; missing
		// info or a missing percent gives 0.
		discountPercent = (discountDisplayInfo != null) ? percentOrZero(discountDisplayInfo.getPercentageDiscount()) : 0;

		formattedPriceEnum = InventoryData.discount(discountPercent) + " " + InventoryData.price(selected.getFormattedPrice());

		ProductDetails.OneTimePurchaseOfferDetails.RentalDetails rentalDetails = selected.getRentalDetails();
		if(rentalDetails != null) {
			isRental = true;
			title = "Rent (test: do not buy! you get nothing!)";
			InventoryData.PeriodData expirationPeriod = InventoryData.getBillingPeriod(rentalDetails.getRentalExpirationPeriod());
			InventoryData.PeriodData rentalPeriod = InventoryData.getBillingPeriod(rentalDetails.getRentalPeriod());
			formattedPriceEnum += " for " + rentalPeriod.label(false);
			formattedPriceEnum += "<br/>" + "Activate in " + expirationPeriod.label(false);
		}

		ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo limitedQuantityInfo = selected.getLimitedQuantityInfo();
		if(limitedQuantityInfo != null) {
			isLimitedQuantity = true;
			int maxQuantity = limitedQuantityInfo.getMaximumQuantity();
			D.v("maxQuantity=" + maxQuantity);
			int remainingQuantity = limitedQuantityInfo.getRemainingQuantity();
			D.v("remainingQuantity=" + remainingQuantity);
			// Max 1, remaining 1 gives "only once"; max 3, remaining 3 gives "only 3 times"; max
			// 3, remaining 1 gives "only 3 times: 1 left".
			if(remainingQuantity == maxQuantity) {
				formattedPriceEnum += "<br/>" + "You can buy this only " + ((maxQuantity == 1) ? "once" : maxQuantity + " times");
			}
			else {
				formattedPriceEnum += "<br/>" + "You can buy this only " + maxQuantity + " times: " + remainingQuantity + " left";
			}
		}
	}
	public boolean isOffer() {
		return selected != base;
	}
	private int percentOrZero(Integer value) {
		return (value != null) ? value : 0;
	}
	/**
	 * An offer shows the base price struck through, a line break, then discount and offer price; a
	 * base price alone shows only its bold price, so its "−0%" label is not used here.
	 */
	public String getDisplayPrice() {
		if(isOffer()) {
			return InventoryData.deprecatedPrice(base.getFormattedPrice()) + "<br/>" + formattedPriceEnum;
		}
		else
			return InventoryData.price(selected.getFormattedPrice());
	}
	public String getPrice() {
		return selected.getFormattedPrice();
	}
	static long getPriceAmountMicros(ProductDetails.OneTimePurchaseOfferDetails details) {
		return details.getPriceAmountMicros();
	}
	public String getOfferFullId() {
		return getPlanId() + ((selected != base) ? "/" + selected.getOfferId() : "");
	}
	public String getSubtitle(String name) {
		if(isPurchase())
			return name + " forever";
		return "";
	}
	/**
	 * Valid only after update, since both flags are set there.
	 */
	public boolean isPurchase() {
		return !isRental && !isLimitedQuantity;
	}
}
