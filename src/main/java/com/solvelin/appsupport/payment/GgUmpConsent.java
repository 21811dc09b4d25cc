/*
 * Reads per-purpose flags from strings of '1' characters, where position n (counted from 1) marks
 * purpose n; canShowAds returns false for any input.
 */
package com.solvelin.appsupport.payment;

import android.content.Context;

import java.util.List;

public class GgUmpConsent
{
	private static boolean hasAttribute(final String input, final int index) {
		if (input == null) {
			return false;
		}
		// The index is 1-based, so index 3 reads charAt(2); a string shorter than the index counts
		// as not set.
		return input.length() >= index && input.charAt(index - 1) == '1';
	}


	private static boolean hasConsentFor(final List<Integer> list, final String consent, boolean strict) {
		for (int value : list) {
			if (!hasAttribute(consent, value)) {
				return false;
			}
		}
		return strict;
	}


	private static boolean hasConsentOrLegitimateInterestFor(final List<Integer> list, final String consent, final String li, boolean strict, boolean useLegitimateInterest) {
		for (int value : list) {
			boolean hasLegitimateInterest = hasAttribute(li, value) && useLegitimateInterest;
			boolean hasConsent = hasAttribute(consent, value) && strict;
			if (!hasLegitimateInterest && !hasConsent)
				return false;
		}
		return true;
	}


	public static boolean canShowAds(Context context, boolean perConsentOrInterest) {
		return false;
	}
}
