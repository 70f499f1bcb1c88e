/*
 * Stand-in for Google Play Billing (BillingClientStateListener), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public interface e {
	/** The service disconnected. */
	void a();

	/** Setup finished. */
	void b(g billingResult);
}
