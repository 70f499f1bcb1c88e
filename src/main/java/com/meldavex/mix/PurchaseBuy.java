/*
 * Carries one purchase's fields to native code. MainActivity fills it through the setters and
 * passes it to nativeFinishPurchaseCheckTransaction. The cpp-prefixed getters return each field
 * unchanged. Fields never set stay null, and state stays 0.
 */
package com.meldavex.mix;

class PurchaseBuy {
	/**
	 * MainActivity's shown code only ever sets this to 3.
	 */
	int state;
	String purchaseData, signatureData, purchaseToken, productId;

	public void setState(int state) {
		this.state = state;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public String cppGetProductID() {
		return this.productId;
	}

	public String cppGetPurchaseData() {
		return this.purchaseData;
	}

	public String cppGetPurchaseToken() {
		return this.purchaseToken;
	}

	public String cppGetSignatureData() {
		return this.signatureData;
	}

	public int cppGetState() {
		return this.state;
	}

	public void setSignatureData(String signatureData) {
		this.signatureData = signatureData;
	}
}
