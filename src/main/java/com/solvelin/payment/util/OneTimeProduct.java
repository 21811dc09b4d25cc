/*
 * Wraps one in-app product and groups its one-time purchase offers into plans keyed by purchase
 * option id. The constructor works in two passes: first it files each non-rental offer that passes
 * the tag check into its plan, then it calls update on every plan so each can build its display
 * fields from the cheapest offer it selected. Limited-quantity, preorder and time-window data are
 * only logged here.
 */
package com.solvelin.payment.util;

import com.android.billingclient.api.ProductDetails;
import com.zalvotec.debug.D;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class OneTimeProduct {

	/**
	 * Keyed by purchase option id and filled only by the constructor.
	 */
	public HashMap<String, OneTimeProductPlan> plans = new HashMap<>();

	protected ProductDetails productDetails;

	public OneTimeProduct(ProductDetails productDetails) {
		if(IabHelper.DEBUG_PURCHASES) D.v("#######################################################################################################");
		if(IabHelper.DEBUG_PURCHASES) D.v("productDetails.getProductId()=" + productDetails.getProductId());
		this.productDetails = productDetails;
		List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList = productDetails.getOneTimePurchaseOfferDetailsList();
		// A null offer list leaves plans empty, so the product shows no purchase options.
		if(offerDetailsList != null) {
			if(IabHelper.DEBUG_PURCHASES) D.v("offerDetailsList.size()=" + offerDetailsList.size());
			// group active, non-rental offers into plans by purchase option
			for(ProductDetails.OneTimePurchaseOfferDetails offerDetails : offerDetailsList) {
				if(IabHelper.DEBUG_PURCHASES) D.v("-----------------------------------------------------------------------------------------------");
				String basePlanId = offerDetails.getPurchaseOptionId();
				if(IabHelper.DEBUG_PURCHASES) D.v("basePlanId=" + basePlanId + ", offerId=" + offerDetails.getOfferId());
				if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getLimitedQuantityInfo()=" + offerDetails.getLimitedQuantityInfo());
				if(offerDetails.getLimitedQuantityInfo() != null) {
					if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getLimitedQuantityInfo().getMaximumQuantity()=" +
							offerDetails.getLimitedQuantityInfo().getMaximumQuantity());
					if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getLimitedQuantityInfo().getRemainingQuantity()=" +
							offerDetails.getLimitedQuantityInfo().getRemainingQuantity());
				}

				if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getPreorderDetails()=" + offerDetails.getPreorderDetails());
				if(offerDetails.getPreorderDetails() != null) {
					if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getPreorderDetails().getPreorderPresaleEndTimeMillis()=" +
							offerDetails.getPreorderDetails().getPreorderPresaleEndTimeMillis());
					if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getPreorderDetails().getPreorderReleaseTimeMillis()=" +
							offerDetails.getPreorderDetails().getPreorderReleaseTimeMillis());
				}

				if(IabHelper.DEBUG_PURCHASES) D.v("offerDetails.getValidTimeWindow()=" + offerDetails.getValidTimeWindow());

				// Rental offers are dropped before the tag check and never join a plan.
				if(offerDetails.getRentalDetails() != null) {
					if(IabHelper.DEBUG_PURCHASES) D.w("skipped rental plan: basePlanId=" + basePlanId + ", getOfferId=" + offerDetails.getOfferId());
					continue;
				}

				if(!InventoryData.isActiveOffer(InventoryData.getFullId(offerDetails), offerDetails.getOfferTags())) {
					if(IabHelper.DEBUG_PURCHASES) D.w("skipped inactive offer: basePlanId=" + basePlanId + ", getOfferId=" + offerDetails.getOfferId());
					continue;
				}

				// adding price list if necessary
				OneTimeProductPlan plan = genPlan(basePlanId);
				plan.add(offerDetails); // selects the cheapest offer
			}
		}
		// updating plans
		for(OneTimeProductPlan plan : plans.values()) {
			if(IabHelper.DEBUG_PURCHASES) D.v("_____________________");
			if(IabHelper.DEBUG_PURCHASES) D.v("plan.getPlanId()=" + plan.getPlanId());
			// update must run only after all offers have been added, because the cheapest offer,
			// which the labels come from, is known only then.
			plan.update();
			if(IabHelper.DEBUG_PURCHASES) D.v("plan=" + plan);
		}
	}
	/**
	 * Returns the plan for the id, creating and storing an empty one on first use, so a base price
	 * and discount offers that share an option id end up in one plan.
	 */
	private OneTimeProductPlan genPlan(String purchaseOptionId) {
		OneTimeProductPlan plan = plans.get(purchaseOptionId);
		if(plan == null) {
			plan = new OneTimeProductPlan();
			plans.put(purchaseOptionId, plan);
		}
		return plan;
	}

	public String getProductId() {
		return productDetails.getProductId();
	}
}
