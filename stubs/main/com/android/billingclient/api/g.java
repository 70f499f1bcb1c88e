/*
 * Stand-in for Google Play Billing (BillingResult: response code and debug message), which no registry reachable here serves. Only the
 * one-letter members that BillingManager calls.
 */
package com.android.billingclient.api;

public class g {
	private final int responseCode;
	private final String debugMessage;

	public g(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int a() {
		return responseCode;
	}

	public String b() {
		return debugMessage;
	}
}
