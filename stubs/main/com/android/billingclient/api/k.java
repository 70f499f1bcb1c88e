/*
 * Stand-in for Google Play Billing (PurchaseHistoryRecord: product id and token), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public class k {
	private final String sku;
	private final String token;

	public k(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String a() {
		return sku;
	}

	public String b() {
		return token;
	}
}
