// Stand-in for Google Play Billing: the billing service is not rebuilt here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store, read from its JSON text: productId, title, price, price_amount_micros, price_currency_code, original_price. */
public class SkuDetails {
	private final String originalJson;
	private final JSONObject json;

	public SkuDetails(String originalJson) throws JSONException {
		this.originalJson = originalJson;
		this.json = new JSONObject(originalJson);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public long getPriceAmountMicros() {
		return json.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return json.optString("price_currency_code");
	}

	public String getOriginalPrice() {
		return json.optString("original_price");
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
