/*
 * Stand-in for Google Play Billing (SkuDetailsResponseListener), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface p {
	void c(g billingResult, List<n> skuDetails);
}
