/*
 * Builds a purchase chooser dialog whose list is filled in two stages. First comes an optional
 * rewarded-ad trial entry; then, once the billing inventory refresh reports back, either the
 * subscription and one-time plans matching the two given product ids, or a single error entry.
 * Each entry carries its own Runnable, which the list click handler runs. The items list is shared
 * by the adapter and both stages, and it is locked while being rebuilt. show must run first,
 * because it creates the adapter and dialog that the later callbacks use.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.adapter.PurchaseOptionsAdapter;
import com.solvelin.appsupport.adapter.item.PurchaseOption;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.payment.AdManagerHelper;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.payment.util.IabHelper;
import com.solvelin.payment.util.InventoryData;
import com.solvelin.payment.util.OneTimeProduct;
import com.solvelin.payment.util.OneTimeProductPlan;
import com.solvelin.payment.util.Subscription;
import com.solvelin.payment.util.SubscriptionPlan;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Comparator;

public class DialogPayment {
	/**
	 * Backing list for the adapter. Clicks index into it by position, so its order must match what
	 * the adapter shows.
	 */
	final ArrayList<PurchaseOption> items = new ArrayList<PurchaseOption>();
	PurchaseOptionsAdapter listAdapter;
	BaseActivity activity;
	/**
	 * Kept so that the purchase, rewarded-ad and parental-control callbacks can close the chooser.
	 */
	AlertDialog alertDialog;
	SharedPreferences sPrefs;
	BasePreferenceFragment basePreferenceFragment;

	public DialogPayment() {
	}

	/**
	 * sPremiumEx and sNoAdsEx are the product ids whose plans are listed, and sWarnLessEx is text
	 * used in one-time plan subtitles and in the purchase confirmation. The dialog is shown before
	 * the options load, so it appears at once and fills in later.
	 */
	public void show(String title, String sWarnLessEx, String sPremiumEx, String sNoAdsEx, final BaseActivity ctx, BasePreferenceFragment basePreferenceFragment) {
		this.basePreferenceFragment = basePreferenceFragment;
		this.activity = ctx;
		sPrefs = AH.getSettings(activity);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
		builder.setTitle(title);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View layout = inflater.inflate(R.layout.dialog_choose, null);
		final ListView listView = (ListView) layout.findViewById(R.id.listView);
		listAdapter = new PurchaseOptionsAdapter(ctx, items);
		listView.setAdapter(listAdapter);
		// Looks up the clicked entry by position and runs its onSelectedListener; every kind of
		// entry added in this class sets one.
		listView.setOnItemClickListener((AdapterView<?> parent, final View view, int position, long id) -> {
			if (IabHelper.DEBUG_PURCHASES)
				D.w("position=" + position);
			PurchaseOption purchaseOption = items.get(position);
			if (IabHelper.DEBUG_PURCHASES)
				D.w("purchaseOption=" + purchaseOption);
			purchaseOption.onSelectedListener.run();
		});
		builder.setView(layout);
		builder.setNegativeButton(R.string.t_Cancel, (DialogInterface dialog, int which) -> {
			// Do nothing.
		});
		alertDialog = builder.create();
		alertDialog.show();

		// Called after the dialog is created so that the adapter and alertDialog already exist
		// when entries are added.
		updateOptions(sWarnLessEx, sPremiumEx, sNoAdsEx);
	}

	private void updateOptions(String sWarnLessEx, String sPremiumEx, String sNoAdsEx) {

		// Locked because the inventory callback later adds to and sorts the same list under this
		// lock.
		synchronized (items) {
			items.clear();

			/* Add fake ad */
			if (this.activity.app.hasRewardedAds && sPremiumEx == "no_ads") {
				double noAdsTrialRemaining = AdHelper.getRemainingRewardedNoAdsTime(sPrefs);
				// The ad trial stays selectable only while the remaining rewarded no-ads time is
				// below this threshold and neither the no-ads product nor the no-ads subscription
				// has been bought.
				boolean enabled = noAdsTrialRemaining < 2.3328E08;
				if (InAppBillingHelper.noAdsPurchased()) enabled = false;
				if (InAppBillingHelper.noAdsSubPurchased()) enabled = false;

				PurchaseOption purchaseOption = new PurchaseOption();
				purchaseOption.title = "View ad";
				purchaseOption.formattedPrice = InventoryData.price("Free") + " trial for 3 days";
				purchaseOption.enabled = enabled;
				purchaseOption.onSelectedListener = this::showRewardedAdForNoAds;
				items.add(purchaseOption);
				listAdapter.notifyDataSetChanged();
			}
		}

		// Paid options load only when settIAPNoAds is set; otherwise the list holds at most the ad
		// entry.
		if (activity.app.settIAPNoAds)
			InAppBillingHelper.updateInventoryProductsSafe(activity, (success, error) -> {
				if (IabHelper.DEBUG_PURCHASES)
					D.wc("success=" + success + ", error=" + error);
				// List edits and the adapter notification are moved onto the UI thread, where the
				// adapter reads items.
				activity.runOnUiThread(() -> {
					if (success) {
						synchronized (items) {
							addPurchaseOptions(sWarnLessEx, sPremiumEx, sNoAdsEx);
							// Sorts by sortOrder1, then by sortOrder2, which holds the plan's
							// selectedPrice. One-time plans, at Integer.MAX_VALUE, end up last,
							// and ties are ordered by ascending selectedPrice.
							items.sort(Comparator.<PurchaseOption>comparingInt(o -> o.sortOrder1).thenComparingLong(o -> o.sortOrder2));
						}
						listAdapter.notifyDataSetChanged();
					} else {
						// On failure, a single tappable error entry is appended; selecting it
						// restarts the app.
						A.sendNonFatalException(new Error("Could not retrieve paid options"));
						PurchaseOption purchaseOption = new PurchaseOption();
						purchaseOption.title = "Error" + (error != null ? ": " + error.getMessage() : "");
						purchaseOption.formattedPrice = "Could not retrieve paid options";
						purchaseOption.subtitle = "Press here to restart the app and try again";
						purchaseOption.enabled = true;
						purchaseOption.onSelectedListener = () -> TabbedBaseApplication.getApp().restartApp();
						items.add(purchaseOption);
					}
					listAdapter.notifyDataSetChanged();
				});
			});
	}

	/**
	 * Turns the refreshed inventory into list entries, one per plan, keeping only products whose
	 * id equals sNoAdsEx or sPremiumEx. It is called while holding the items lock.
	 */
	private void addPurchaseOptions(String sWarnLessEx, String sPremiumEx, String sNoAdsEx) {
		InAppBillingHelper.noAdsSubPurchased();
		// One-time plans are still listed but are disabled once the no-ads one-time product is
		// owned.
		boolean acceptOTMs = !InAppBillingHelper.noAdsPurchased();

		for (Subscription subscription : InAppBillingHelper.mInventory.subscriptionsMap.values()) {
			String productId = subscription.getProductId();
			if (!productId.equals(sNoAdsEx) && !productId.equals(sPremiumEx)) continue; // Not ours
			for (String key : subscription.plans.keySet()) {
				SubscriptionPlan plan = subscription.plans.get(key);
				final PurchaseOption purchaseOption = new PurchaseOption();
				purchaseOption.title = plan.title;
				purchaseOption.subtitle = plan.getSubtitle() + (IabHelper.DEBUG_IDS_IN_UI ? "\n" + plan.getOfferFullId() : "");
				purchaseOption.sortOrder2 = plan.selectedPrice;
				purchaseOption.formattedPrice = plan.getDisplayPrice();
				purchaseOption.enabled = true;
				purchaseOption.onSelectedListener = () -> {
					if (IabHelper.DEBUG_PURCHASES)
						D.i("plan=" + plan);
					InAppBillingHelper.launchPurchaseFlow(activity,
						productId, plan.getOfferFullId(), plan.getOfferToken(), this::onPurchased);
				};
				// Plans whose recurrenceMode is not 3 move one rank later in the sort than those
				// with mode 3.
				if (plan.recurrenceMode != 3)
					purchaseOption.sortOrder1++;
				items.add(purchaseOption);
			}
		}

		for (OneTimeProduct oneTimeProduct : InAppBillingHelper.mInventory.oneTimeProductsMap.values()) {
			String productId = oneTimeProduct.getProductId();
			if (!productId.equals(sNoAdsEx) && !productId.equals(sPremiumEx)) continue; // Not ours
			for (String key : oneTimeProduct.plans.keySet()) {
				OneTimeProductPlan plan = oneTimeProduct.plans.get(key);
				final PurchaseOption purchaseOption = new PurchaseOption();
				// Shared purchase launch: plans that are not a purchase run it directly, and
				// purchases run it only after both confirmations.
				final Runnable runnable = () -> {
					if (IabHelper.DEBUG_PURCHASES)
						D.i("plan=" + plan);
					InAppBillingHelper.launchPurchaseFlow(activity,
						productId, plan.getOfferFullId(), plan.getOfferToken(), this::onPurchased);
				};
				purchaseOption.title = plan.title;
				purchaseOption.subtitle = plan.getSubtitle(sWarnLessEx) + (IabHelper.DEBUG_IDS_IN_UI ? "\n\n" + plan.getOfferFullId() : "");
				purchaseOption.sortOrder2 = plan.selectedPrice;
				purchaseOption.formattedPrice = plan.getDisplayPrice();
				purchaseOption.enabled = acceptOTMs;
				purchaseOption.onSelectedListener = () -> {
					D.i("plan=" + plan);
					// A purchase passes two gates in order: a confirmation showing the price, then
					// the parental-control sum. A negative confirmation does nothing, while a
					// wrong sum closes the chooser and shows a refusal message.
					if (plan.isPurchase()) {
						DialogConfirm.show(activity, "Confirm purchase", Html.fromHtml("Pay " + InventoryData.red(InventoryData.price(plan.getPrice())) + " once for:<br/>" + sWarnLessEx + " forever",
							Html.FROM_HTML_MODE_COMPACT), "Ok",
							"Cancel",
							new LIS.OnFinishedListener() {
								@Override
								public void onFinished(boolean ok) {
									if (ok)
										DialogParentalControl.show(activity, new LIS.OnFinishedListener() {
											@Override
											public void onFinished(boolean ok) {
												if (ok) {
													runnable.run();
												} else {
													alertDialog.dismiss();
													activity.showMessage("You are not allowed to purchase this product.");
												}
											}
										});
								}
							});
					} else runnable.run();
				};
				purchaseOption.sortOrder1 = Integer.MAX_VALUE; // Make last entry
				items.add(purchaseOption);
			}
		}
	}

	/**
	 * Purchase-flow callback: closes the chooser and has the preference fragment refresh its ad
	 * settings.
	 */
	private void onPurchased() {
		if (IabHelper.DEBUG_PURCHASES) D.wc("");
		alertDialog.dismiss();
		basePreferenceFragment.updateAdsPreferencesAsync();
	}

	/**
	 * Closes the chooser first, then plays a rewarded ad; the no-ads trial is granted only in
	 * onInterstitialAdRewarded. If there is no ad manager, it reports the error and stops.
	 */
	private void showRewardedAdForNoAds() {
		D.i("activity.app.adManager=" + activity.app.adManager);
		alertDialog.dismiss();
		if (this.activity.app.adManager == null) {
			A.sendNonFatalException(new Error("invalid activity.app.adManager=" + activity.app.adManager));
			AH.msg(activity, "Error. Restart app and try again");
			return;
		}
		A.sendPaymentEvent("payment pressed View ad");

		activity.app.adManager.showFullscreenAdWithProgressIfCanShowAdsEver(
			activity,
			activity.app.getNewAdInfo(AdType.Rewarded, false, false), new FullscreenAd.FullscreenAdListener() {
				@Override
				public void onInterstitialAdOpened() {
				}

				@Override
				public void onInterstitialAdFinished(int showAdError) {
					// A code of -1 shows no message, code 3 shows the no-ad-available text, and
					// every other code shows a generic load error.
					if (showAdError != -1) {
						if (showAdError == 3) {
							activity.showMessage("No ad available. Try again later.");
						} else {
							activity.showMessage("Error loading ad. Try again later.");
						}
					}
				}

				@Override
				public void onInterstitialAdLeftApplication(String adNetwork, int payout) {
				}

				@Override
				public void onInterstitialAdRewarded() {
					// Grants the trial, reloads the app's ad type from settings, then refreshes
					// the fragment's ad preferences so the change is visible.
					FullscreenAd.rewardNoAdsTrial(activity);
					TabbedBaseApplication.getApp().loadAdType(TabbedBaseApplication.getApp().getSettings());
					basePreferenceFragment.updateAdsPreferencesAsync();
					activity.showActionMessage("Ads are hidden for 3 days", "OK");
				}

				@Override
				public void onAdError(int adErrorCode, String adErrorString, String adNetwork) {
					D.e("errorCode=" + adErrorCode + ", errorMessage=" + adErrorString);
					AdManagerHelper.handleAdError(activity, adErrorCode,
						adErrorString, adNetwork);
				}
			}
		);
	}

}
