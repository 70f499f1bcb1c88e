/*
 * Stand-in for Google Play Billing (ConsumeParams), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public class h {
	public static class a_2 {
		private String token;

		public a_2 a(String token) {
			this.token = token;
			return this;
		}

		public h a() {
			return new h(token);
		}
	}

	final String token;

	private h(String token) {
		this.token = token;
	}

	public static a_2 b() {
		return new a_2();
	}
}
