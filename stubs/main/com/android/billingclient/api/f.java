/*
 * Stand-in for Google Play Billing (BillingFlowParams), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public class f {
	public static class a_2 {
		private n item;

		public a_2 a(n item) {
			this.item = item;
			return this;
		}

		public f a() {
			return new f(item);
		}
	}

	final n item;

	private f(n item) {
		this.item = item;
	}

	public static a_2 e() {
		return new a_2();
	}
}
