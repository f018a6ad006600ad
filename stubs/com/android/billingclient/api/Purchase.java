// Stand-in for Google Play Billing: the billing service is not rebuilt here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;

/** A purchase of one or more SKUs, purchased or pending. */
public class Purchase {
	public interface PurchaseState {
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private final String purchaseToken;
	private final String orderId;
	private final int purchaseState;
	private final ArrayList<String> skus;

	public Purchase(String purchaseToken, String orderId, int purchaseState, String... skus) {
		this.purchaseToken = purchaseToken;
		this.orderId = orderId;
		this.purchaseState = purchaseState;
		this.skus = new ArrayList<>(Arrays.asList(skus));
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}
}
