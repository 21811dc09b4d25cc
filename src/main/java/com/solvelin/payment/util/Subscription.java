/*
 * Wraps one subscription product and groups its active offers into plans. Base plans whose ids
 * carry a "-discount" suffix are merged into the plan of the id without it, so a discount base
 * plan sits with the regular one. As with one-time products, all offers are added first and each
 * plan is updated afterwards.
 */
package com.solvelin.payment.util;

import com.android.billingclient.api.ProductDetails;
import com.zalvotec.debug.D;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Subscription {

	/**
	 * Keyed by base plan id with any "-discount..." suffix removed.
	 */
	public HashMap<String, SubscriptionPlan> plans = new HashMap<>();

	protected ProductDetails productDetails;

	public Subscription(ProductDetails productDetails) {
		if(IabHelper.DEBUG_PURCHASES) D.v("#######################################################################################################");
		if(IabHelper.DEBUG_PURCHASES) D.v("productDetails=" + productDetails);
		if(IabHelper.DEBUG_PURCHASES) D.v("productDetails.getProductId()=" + productDetails.getProductId());
		if(IabHelper.DEBUG_PURCHASES) D.v("productDetails.getName()=" + productDetails.getName());
		if(IabHelper.DEBUG_PURCHASES) D.v("productDetails.getTitle()=" + productDetails.getTitle());
		this.productDetails = productDetails;
		List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
		if(offerDetailsList != null) {
			if(IabHelper.DEBUG_PURCHASES) D.v("offerDetailsList.size()=" + offerDetailsList.size());
			// group active offers into plans by base plan
			for(ProductDetails.SubscriptionOfferDetails details : offerDetailsList) {
				String fullBasePlanId = details.getBasePlanId();
				String basePlanId = getPlanId(fullBasePlanId);
				List<String> offerTags = details.getOfferTags();
				if(IabHelper.DEBUG_PURCHASES) D.v("basePlanId=" + fullBasePlanId + ", offerId=" + details.getOfferId() + ", planId=" + basePlanId + ", tags=" + offerTags);
				// Activity is decided on the unstripped full id, so discount markers in it still
				// reach the debug overrides in isActiveOffer.
				if(!InventoryData.isActiveOffer(InventoryData.getFullId(details), offerTags)) {
					if(IabHelper.DEBUG_PURCHASES) D.w("skipped inactive offer: basePlanId=" + fullBasePlanId +
							", getOfferId=" + details.getOfferId() + ", planId=" + basePlanId + ", tags=" + offerTags);
					continue;
				}

				// adding price list if necessary
				SubscriptionPlan plan = genPlan(basePlanId);
				plan.add(details);
			}
		}
		// updating plans
		for(SubscriptionPlan plan : plans.values()) {
			if(IabHelper.DEBUG_PURCHASES) D.v("_____________________");
			if(IabHelper.DEBUG_PURCHASES) D.v("plan.getPlanId()=" + plan.getPlanId());
			plan.update();
			if(IabHelper.DEBUG_PURCHASES) D.v("plan=" + plan);
			if(IabHelper.DEBUG_PURCHASES) D.v("plan.formattedPriceEnum=" + plan.formattedPriceEnum);
		}
	}


	// base plans ending in "-discount..." belong to the plan without that suffix
	private String getPlanId(String fullBasePlanId) {
		// "yearly-discount-50p" gives "yearly"; the cut is at the first "-discount", and an id
		// without it is kept whole.
		int pos = fullBasePlanId.indexOf("-discount");
		return (pos > -1) ? fullBasePlanId.substring(0, pos) : fullBasePlanId;
	}
	/**
	 * Creates the plan on first use and passes it the stripped id.
	 */
	private SubscriptionPlan genPlan(String basePlanId) {
		SubscriptionPlan plan = plans.get(basePlanId);
		if(plan == null) {
			plan = new SubscriptionPlan(basePlanId);
			plans.put(basePlanId, plan);
		}
		return plan;
	}

	public String getProductId() {
		return productDetails.getProductId();
	}
}
