/*
 * Holds one item's product id, title, currency and prices, filled through setters by
 * BillingManager's item query and read by native code through the cppGet accessors.
 */
package com.meldavex.mix;

class PurchaseSkuDetails {
    String productID;
    String title;
    String currency;
    /**
     * Numeric price in micros, kept beside the formatted price string.
     */
    long priceMicros;
    String price;

    public void setProductID(String value) {
        productID = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setCurrency(String value) {
        currency = value;
    }

    public void setPriceMicros(long value) {
        priceMicros = value;
    }

    public void setPrice(String value) {
        price = value;
    }

    public String cppGetCurrency() {
        return currency;
    }

    public String cppGetPrice() {
        return price;
    }

    public long cppGetPriceMicros() {
        return priceMicros;
    }

    public String cppGetProductID() {
        return productID;
    }

    public String cppGetTitle() {
        return title;
    }
}
