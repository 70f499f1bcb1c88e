/*
 * Stand-in for Google Play Billing (AcknowledgePurchaseParams), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public class a_2 {
	public static class a {
		private String token;

		public a a(String token) {
			this.token = token;
			return this;
		}

		public a_2 a() {
			return new a_2(token);
		}
	}

	final String token;

	private a_2(String token) {
		this.token = token;
	}

	public static a b() {
		return new a();
	}
}
