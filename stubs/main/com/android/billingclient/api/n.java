/*
 * Stand-in for Google Play Billing (SkuDetails: one product of the store), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public class n {
	private final String sku;
	private final String title;
	private final String price;
	private final long priceMicros;
	private final String currency;

	/**
	 * Built from fields; Play Billing's SkuDetails parses them from its JSON.
	 */
	public n(String sku, String title, String price, long priceMicros, String currency) {
		this.sku = sku;
		this.title = title;
		this.price = price;
		this.priceMicros = priceMicros;
		this.currency = currency;
	}

	public String b() {
		return sku;
	}

	public String d() {
		return price;
	}

	public long e() {
		return priceMicros;
	}

	public String f() {
		return currency;
	}

	public String g() {
		return title;
	}
}
