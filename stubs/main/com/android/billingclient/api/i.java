/*
 * Stand-in for Google Play Billing (ConsumeResponseListener), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public interface i {
	void a(g billingResult, String purchaseToken);
}
