// Stand-in for Google Play Billing: the billing service is not rebuilt here. Its store holds
// in-app products only, so the product type asked for picks nothing out.
package com.android.billingclient.api;

public class QueryPurchasesParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder setProductType(String productType) {
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams();
		}
	}
}
