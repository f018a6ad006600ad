// Stand-in for Google Play Billing's client: the billing service is not rebuilt here. It holds a
// store of in-app products and owned purchases and answers through the listeners at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_UNAVAILABLE = 4;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	public interface ProductType {
		String INAPP = "inapp";
	}

	private static final List<SkuDetails> products = new ArrayList<>();
	private static final List<Purchase> ownedPurchases = new ArrayList<>();
	private static boolean buyerPays;
	private static int orderCount;

	/** Replaces the store's products. */
	public static void setProducts(SkuDetails... details) {
		products.clear();
		products.addAll(Arrays.asList(details));
	}

	/** Replaces the purchases that the buyer owns. */
	public static void setOwnedPurchases(Purchase... purchases) {
		ownedPurchases.clear();
		ownedPurchases.addAll(Arrays.asList(purchases));
	}

	/** Unpaid by default: a started purchase flow ends cancelled unless this is set. */
	public static void setBuyerPays(boolean pays) {
		buyerPays = pays;
	}

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		purchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Marks the client ready and reports OK before returning, and never calls
	 * onBillingServiceDisconnected; the library connects to Google Play's billing service
	 * asynchronously and reports setup later.
	 */
	public void startConnection(BillingClientStateListener listener) {
		ready = true;
		listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
	}

	public boolean isReady() {
		return ready;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> found = new ArrayList<>();
		for (SkuDetails details : products) {
			if (params.skus.contains(details.getSku())) {
				found.add(details);
			}
		}
		if (found.isEmpty()) {
			listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such product"), found);
		} else {
			listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
		}
	}

	/**
	 * The listener hears the outcome before this returns, with no purchase screen; in the library
	 * the flow opens Google Play's purchase screen and the outcome comes afterwards.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!products.contains(params.skuDetails)) {
			return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such product");
		}
		if (buyerPays) {
			orderCount++;
			Purchase purchase = new Purchase(UUID.randomUUID().toString(), "order-" + orderCount, Purchase.PurchaseState.PURCHASED, params.skuDetails.getSku());
			ownedPurchases.add(purchase);
			purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
		} else {
			purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
		}
		return new BillingResult(BillingResponseCode.OK, "");
	}

	/**
	 * Answers at once from the static owned list; the library sends the request to Google Play and
	 * answers later.
	 */
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		for (Purchase purchase : ownedPurchases) {
			if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
				ownedPurchases.remove(purchase);
				listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
				return;
			}
		}
		listener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.purchaseToken);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
		listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases));
	}
}
