/*
 * Stand-in for Google Play Billing (AcknowledgePurchaseResponseListener), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public interface b {
	void a(g billingResult);
}
