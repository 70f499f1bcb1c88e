/*
 * Stand-in for Google Play Billing's BillingClient, which no registry reachable here serves. Only
 * the one-letter members that BillingManager calls. It keeps the store's state itself: it knows no
 * products and owns nothing, and a purchase flow does not pay, until a test's own call says
 * otherwise. Every answer is computed from that state.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class c {

	/** Builder */
	public static class a_2 {
		private m listener;

		public a_2 a(m listener) {
			this.listener = listener;
			return this;
		}

		/** enablePendingPurchases */
		public a_2 a() {
			return this;
		}

		/**
		 * Builds with no checks, where Play Billing's build throws without a purchases listener or
		 * enabled pending purchases.
		 */
		public c b() {
			return new c(listener);
		}
	}

	public static a_2 a(Context context) {
		return new a_2();
	}

	private static final Map<String, n> products = new LinkedHashMap<>();
	/** owned purchases by token */
	private static final Map<String, j> owned = new LinkedHashMap<>();
	private static final List<k> history = new ArrayList<>();
	private static final List<c> connected = new ArrayList<>();
	/** 1: the user cancels */
	private static int flowResponse = 1;
	private static int flowState = 0;

	/** for tests: a product the store sells */
	public static void addProduct(n item) {
		products.put(item.b(), item);
	}

	/** for tests: a purchase the user holds */
	public static j own(String sku, int state, boolean acknowledged) {
		j purchase = new j(sku, UUID.randomUUID().toString(), state, acknowledged);
		owned.put(purchase.b(), purchase);
		return purchase;
	}

	/** for tests: how the next purchase flows end; (0, 1) pays */
	public static void setFlowResult(int responseCode, int purchaseState) {
		flowResponse = responseCode;
		flowState = purchaseState;
	}

	/** for tests: the service drops every connection */
	public static void disconnectService() {
		for (c client : new ArrayList<>(connected)) {
			client.b();
			client.stateListener.a();
		}
	}

	/** for tests: back to unpaid */
	public static void reset() {
		products.clear();
		owned.clear();
		history.clear();
		connected.clear();
		setFlowResult(1, 0);
	}

	private final m purchasesListener;
	private e stateListener;

	private c(m purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	private static g result(boolean ok) {
		return ok ? new g(0, "") : new g(8, "Item not owned");
	}

	/** startConnection */
	public void a(e listener) {
		stateListener = listener;
		connected.add(this);
		// Setup finishes inside this call and always succeeds; Play Billing reports it later, once
		// bound to its service.
		listener.b(result(true));
	}

	/** endConnection */
	public void b() {
		connected.remove(this);
	}

	/** isReady */
	public boolean a() {
		return connected.contains(this);
	}

	/** querySkuDetailsAsync */
	public void a(o params, p listener) {
		List<n> list = new ArrayList<>();
		for (String sku : params.skus) {
			if (products.containsKey(sku)) {
				list.add(products.get(sku));
			}
		}
		listener.c(result(true), list);
	}

	/** queryPurchases */
	public j.a_2 a(String type) {
		// The type is ignored; Play Billing answers for in-app or subscription by it.
		return new j.a_2(result(true), new ArrayList<>(owned.values()));
	}

	/** queryPurchaseHistoryAsync */
	public void a(String type, l listener) {
		listener.a(result(true), new ArrayList<>(history));
	}

	/** consumeAsync */
	public void a(h params, i listener) {
		listener.a(result(owned.remove(params.token) != null), params.token);
	}

	/** acknowledgePurchase */
	public void a(com.android.billingclient.api.a_2 params, b listener) {
		j purchase = owned.get(params.token);
		if (purchase != null) {
			purchase.acknowledged = true;
		}
		listener.a(result(purchase != null));
	}

	/** launchBillingFlow: the flow's end reaches the PurchasesUpdated listener. */
	public g a(Activity activity, f params) {
		// The listener hears the end before this returns and no screen is shown, unlike Play
		// Billing's purchase screen.
		String sku = params.item.b();
		for (j purchase : owned.values()) {
			if (purchase.a().equals(sku)) {
				purchasesListener.b(new g(7, "Item already owned"), null);
				return result(true);
			}
		}
		List<j> purchases = null;
		if (flowResponse == 0) {
			j purchase = own(sku, flowState, false);
			if (flowState == 1) {
				history.add(new k(sku, purchase.b()));
			}
			purchases = Collections.singletonList(purchase);
		}
		purchasesListener.b(new g(flowResponse, ""), purchases);
		return result(true);
	}
}
