/*
 * Stand-in for Google Play Billing (PurchaseHistoryResponseListener), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface l {
	void a(g billingResult, List<k> records);
}
