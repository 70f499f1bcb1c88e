/*
 * Stand-in for Google Play Billing (Purchase, and PurchasesResult as j.a_2), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public class j {
	/** PurchasesResult */
	public static class a_2 {
		private final g result;
		private final List<j> purchases;

		a_2(g result, List<j> purchases) {
			this.result = result;
			this.purchases = purchases;
		}

		public g a() {
			return result;
		}

		public List<j> b() {
			return purchases;
		}
	}

	private final String sku;
	private final String token;
	/** 1: purchased, 2: pending */
	private final int state;
	boolean acknowledged;

	/**
	 * Built from fields; Play Billing's Purchase is built from its JSON and signature and reads
	 * these from the JSON.
	 */
	public j(String sku, String token, int state, boolean acknowledged) {
		this.sku = sku;
		this.token = token;
		this.state = state;
		this.acknowledged = acknowledged;
	}

	public String a() {
		return sku;
	}

	public String b() {
		return token;
	}

	public int c() {
		return state;
	}

	public boolean d() {
		return acknowledged;
	}

	/** The purchase as JSON. */
	public String e() {
		return String.format(Locale.US,
				"{\"productId\":\"%s\",\"purchaseToken\":\"%s\",\"purchaseState\":%d,\"acknowledged\":%b}",
				sku, token, state, acknowledged);
	}

	/** A digest of the JSON; this stand-in holds no signing key. */
	public String f() {
		try {
			return Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(e().getBytes("UTF-8")));
		} catch (Exception ex) {
			return null;
		}
	}
}
