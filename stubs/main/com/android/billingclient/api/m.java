/*
 * Stand-in for Google Play Billing (PurchasesUpdatedListener), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface m {
	void b(g billingResult, List<j> purchases);
}
