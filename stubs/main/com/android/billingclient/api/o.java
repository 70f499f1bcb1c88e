/*
 * Stand-in for Google Play Billing (SkuDetailsParams), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

import java.util.List;

public class o {
	public static class a_2 {
		private List<String> skus;

		public a_2 a(List<String> skus) {
			this.skus = skus;
			return this;
		}

		/** Only in-app products are sold here. */
		public a_2 a(String type) {
			// The type is dropped; Play Billing's query uses it.
			return this;
		}

		public o a() {
			return new o(skus);
		}
	}

	final List<String> skus;

	private o(List<String> skus) {
		this.skus = skus;
	}

	public static a_2 c() {
		return new a_2();
	}
}
