/*
 * Keeps the store's product details, split by product type into two maps of wrappers whose
 * constructors group offers into plans at once, plus the purchases in arrival order. It also holds
 * the static helpers the plan classes use to build HTML price text and to decide whether an offer
 * is live. An offer is live when its tags allow it: a "debug" tag vetoes it outside debug builds,
 * and otherwise any one tag matching a named sale day, a fixed date or a calendar field value
 * turns it on.
 */
package com.solvelin.payment.util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class InventoryData {

	public static String MINUS = "\u2212"; // minus sign

	/**
	 * Both maps are keyed by product id, so adding details for an id already present replaces the
	 * earlier wrapper.
	 */
	public TreeMap<String, Subscription> subscriptionsMap = new TreeMap<>(); // TreeMap sort items by id
	public TreeMap<String, OneTimeProduct> oneTimeProductsMap = new TreeMap<>(); // TreeMap sort items by id
	/**
	 * Duplicates are not filtered, and getPurchase returns the earliest match.
	 */
	public ArrayList<Purchase> purchaseList = new ArrayList<>();

	/**
	 * Subscriptions are checked first, so an id present in both maps resolves to the subscription;
	 * an unknown id gives null.
	 */
	public ProductDetails getProductDetails(String fullId) {
		Subscription subscription = subscriptionsMap.get(fullId);
		if(subscription != null)
			return subscription.productDetails;
		OneTimeProduct oneTimeProduct = oneTimeProductsMap.get(fullId);
		if(oneTimeProduct != null)
			return oneTimeProduct.productDetails;
		return null;
	}
	/**
	 * The first purchase that lists the product id, or null.
	 */
	public Purchase getPurchase(String productId) {
		for(Purchase purchase : purchaseList)
			if(purchase.getProducts().contains(productId))
				return purchase;
		return null;
	}
	/**
	 * Building the wrapper here already parses and groups all its offers; product types other than
	 * SUBS and INAPP are dropped.
	 */
	void addProductDetails(ProductDetails productDetails) {
		String productId = productDetails.getProductId();
		String productType = productDetails.getProductType();
		if(BillingClient.ProductType.SUBS.equals(productType))
			subscriptionsMap.put(productId, new Subscription(productDetails));
		else if(BillingClient.ProductType.INAPP.equals(productType))
			oneTimeProductsMap.put(productId, new OneTimeProduct(productDetails));
	}
	void addPurchase(Purchase purchase) {
		purchaseList.add(purchase);
	}
	void addPurchases(List<Purchase> purchases) {
		purchaseList.addAll(purchases);
	}

	// utility
	public static int getDiscountPercent(long priceAmountMicros, long discountPriceAmountMicros) {
		float discount = (priceAmountMicros - discountPriceAmountMicros) * 100; // (2000000 - 1600000): 10 - 8 = 2 _._. 2 * 100 / 10 = 20%
		// Float division, then rounding: 25,000,000 / 1,000,000 = 25.0 gives 25; when both prices
		// are zero, 0/0 is NaN and rounds to 0.
		return Math.round(discount / priceAmountMicros);
	}
	public static String red(String s) {
		return "<span style=\"color:#990000\">" + s + "</span>";
	}
	public static String gray(String s) {
		return "<span style=\"color:#808080\">" + s + "</span>";
	}
	/**
	 * discount(20) gives a red span holding "−20%"; a percent of 0 still gives "−0%".
	 */
	public static String discount(int discountPercent) {
		return red(MINUS + discountPercent + "%");
	}
	public static String deprecatedPrice(String formattedPrice) {
		return "<i><s>" + gray(formattedPrice) + "</s></i>";
	}
	public static String price(String formattedPrice) {
		return "<b>" + formattedPrice + "</b>";
	}
	/**
	 * Maps the one-letter ISO 8601 unit to a singular word; anything else is logged and becomes
	 * "unknown", which plural then turns into "unknowns".
	 */
	public static String getPeriod(String billingPeriod) {
		if("D".equals(billingPeriod))
			return "day";
		if("W".equals(billingPeriod))
			return "week";
		if("M".equals(billingPeriod))
			return "month";
		if("Y".equals(billingPeriod))
			return "year";
		D.w("unknown billingPeriod=" + billingPeriod);
		return "unknown";
	}
	static class PeriodData {
		String singularPeriod;
		int periodCount;
		String period;
		/**
		 * label(false) on P3D gives "3 days"; label(true) on P1M gives only "month", since the
		 * count is dropped just when it is 1.
		 */
		public String label(boolean ignoreIfOne) {
			if(ignoreIfOne && (periodCount == 1))
				return period;
			return periodCount + " " + period;
		}
	}
	// parses an ISO 8601 period like P1M: count and unit
	public static PeriodData getBillingPeriod(String period) {
		PeriodData ret = new PeriodData();
		// Drops the leading "P" and splits off the last character as the unit: "P3D" gives unit
		// "D" and number "3", so "day" and "days". A combined period such as "P1W2D" leaves "1W2"
		// to parse, which throws NumberFormatException.
		String numberAndMark = period.substring(1);
		String mark = numberAndMark.substring(numberAndMark.length() - 1);
		String number = numberAndMark.substring(0, numberAndMark.length() - 1);
		ret.periodCount = Integer.parseInt(number);
		ret.singularPeriod = getPeriod(mark);
		ret.period = plural(ret.singularPeriod, ret.periodCount);

		return ret;
	}
	public static String plural(String period, int periodCount) {
		if(periodCount == 1)
			return period; // 1 day
		return period + "s"; // 2 days
	}
	/**
	 * In debug builds a DEBUG_FORCE_OFFERS flag can force true, chosen by the first discount
	 * marker found in the full id; an id with "discount-25p" whose flag is off falls back to the
	 * tag result without trying the other flags.
	 */
	public static boolean isActiveOffer(String fullOfferId, List<String> tags) {
		if(IabHelper.DEBUG_PURCHASES)
			D.i("fullOfferId=" + fullOfferId + ", tags=" + tags);
		boolean isActive = isActive(tags);
		if(IabHelper.DEBUG_PURCHASES)
			D.v("isActive=" + isActive);
		if(D.isDebugBuild()) {
			if(fullOfferId.contains("discount-25p")) {
				if(IabHelper.DEBUG_FORCE_OFFERS_DISCOUNT_25)
					return true;
			}
			else if(fullOfferId.contains("discount-50p")) {
				if(IabHelper.DEBUG_FORCE_OFFERS_DISCOUNT_50)
					return true;
			}
			else if(fullOfferId.contains("discount-75p")) {
				if(IabHelper.DEBUG_FORCE_OFFERS_DISCOUNT_75)
					return true;
			}
			else if(IabHelper.DEBUG_FORCE_OFFERS_OTHER)
				return true;
		}
		return isActive;
	}
	public static boolean isActive(List<String> tags) {
		if((tags == null) || tags.isEmpty())
			return true;
		Calendar c = Calendar.getInstance();
		// The veto pass runs over all tags before any can activate the offer, so tag order does
		// not matter. In a debug build "debug" itself matches no rule, so such an offer still
		// needs a second tag such as "always".
		for(String tag : tags)
			if("debug".equals(tag) && !D.isDebugBuild()) // debug-only offers are inactive in non-debug builds
				return false;
		for(String tag : tags)
			if(isActiveTag(tag, c)) // at least one is active
				return true;
		return false;
	}
	/**
	 * Any exception, such as a NumberFormatException from a malformed number, is reported as
	 * non-fatal and makes only this tag count as inactive instead of reaching the caller.
	 */
	public static boolean isActiveTag(String tag, Calendar c) {
		try {
			if("always".equals(tag))
				return true;
			if("black-friday".equals(tag))
				return DateHelper.isBlackFriday(c);
			if("black-friday-weekend".equals(tag))
				return DateHelper.isBlackFridayWeekend(c);
			if("black-fr-cyber-mo-we".equals(tag))
				return DateHelper.isBlackFridayCyberMondayWeekend(c);
			if("cyber-monday".equals(tag))
				return DateHelper.isCyberMonday(c);
			if("catholic-easter".equals(tag))
				return DateHelper.isCatholicEaster(c);
			if("orthodox-easter".equals(tag))
				return DateHelper.isOrthodoxEaster(c);
			return isTagDate(tag, c);
		}
		catch(Exception e) {
			A.sendNonFatalException(e);
			e.printStackTrace();
			return false;
		}
	}
	private static boolean isTagDate(String tag, Calendar c) {
		// "date-2-14" splits into [date, 2, 14] and matches 14 February of any year,
		// "date-2022-2-14" also fixes the year, and "dayofweek-friday" gives [dayofweek, friday].
		String[] s = tag.split("-");
		String fieldStr = s[0];
		if("date".equals(fieldStr)) { // like date-2-14 or date-2022-2-14
			if(s.length == 3) { // 14th of February (any year)
				int month = Integer.parseInt(s[1]); // 1-12
				int dayOfMonth = Integer.parseInt(s[2]); // 1-31
				// Calendar.MONTH is zero-based, so tag month 2 is compared with 1.
				if((c.get(Calendar.MONTH) == (month - 1)) && (c.get(Calendar.DAY_OF_MONTH) == dayOfMonth))
					return true;
			}
			else if(s.length == 4) {
				int year = Integer.parseInt(s[1]); // 1900 - ...
				int month = Integer.parseInt(s[2]); // 1-12
				int dayOfMonth = Integer.parseInt(s[3]); // 1-31
				if((c.get(Calendar.YEAR) == year) && (c.get(Calendar.MONTH) == (month - 1)) && (c.get(Calendar.DAY_OF_MONTH) == dayOfMonth))
					return true;
			}
			else
				return false;
		}
		else { // like dayofweek-friday
			if(s.length != 2)
				return false;
			int field = getCalendarField(fieldStr);
			if(field < 0)
				return false;
			// Values other than day names are compared raw with c.get(field), so "month-0" is
			// January and "hourofday-18" matches from 18:00 to 18:59.
			int value = getCalendarValue(s[1]);
			if(c.get(field) == value) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Text that is not a day name must be an integer, otherwise parseInt throws and isActiveTag
	 * counts the tag as inactive.
	 */
	private static int getCalendarValue(String dayOfWeek) {
		if("monday".equals(dayOfWeek))
			return Calendar.MONDAY;
		if("tuesday".equals(dayOfWeek))
			return Calendar.TUESDAY;
		if("wednesday".equals(dayOfWeek))
			return Calendar.WEDNESDAY;
		if("thursday".equals(dayOfWeek))
			return Calendar.THURSDAY;
		if("friday".equals(dayOfWeek))
			return Calendar.FRIDAY;
		if("saturday".equals(dayOfWeek))
			return Calendar.SATURDAY;
		if("sunday".equals(dayOfWeek))
			return Calendar.SUNDAY;
		return Integer.parseInt(dayOfWeek);
	}
	/**
	 * Unknown names are logged and return -1, which isTagDate takes as no match.
	 */
	public static int getCalendarField(String fieldName) {
		if("millisecond".equals(fieldName))
			return Calendar.MILLISECOND;
		if("second".equals(fieldName))
			return Calendar.SECOND;
		if("minute".equals(fieldName))
			return Calendar.MINUTE;
		if("hour".equals(fieldName))
			return Calendar.HOUR;
		if("hourofday".equals(fieldName))
			return Calendar.HOUR_OF_DAY;
		if("am_pm".equals(fieldName))
			return Calendar.AM_PM;
		if("dayofweek".equals(fieldName))
			return Calendar.DAY_OF_WEEK;
		if("dayofmonth".equals(fieldName))
			return Calendar.DAY_OF_MONTH;
		if("dayofyear".equals(fieldName))
			return Calendar.DAY_OF_YEAR;
		if("dayofweekinmonth".equals(fieldName))
			return Calendar.DAY_OF_WEEK_IN_MONTH;
		if("weekofmonth".equals(fieldName))
			return Calendar.WEEK_OF_MONTH;
		if("weekofyear".equals(fieldName))
			return Calendar.WEEK_OF_YEAR;
		if("month".equals(fieldName))
			return Calendar.MONTH;
		if("year".equals(fieldName))
			return Calendar.YEAR;
		if("era".equals(fieldName))
			return Calendar.ERA;
		if("timezoneoffset".equals(fieldName))
			return Calendar.ZONE_OFFSET;
		if("dstoffset".equals(fieldName))
			return Calendar.DST_OFFSET;
		D.w("unsupported fieldName=" + fieldName);
		return -1;
	}
	/**
	 * Joins base plan and offer as "basePlan/offer"; a null offer id, as on a base plan,
	 * concatenates to "basePlan/null". isActiveOffer searches this id for discount markers.
	 */
	public static String getFullId(ProductDetails.SubscriptionOfferDetails details) {
		return details.getBasePlanId() + "/" + details.getOfferId();
	}
	public static String getFullId(ProductDetails.OneTimePurchaseOfferDetails details) {
		return details.getPurchaseOptionId() + "/" + details.getOfferId();
	}
}
