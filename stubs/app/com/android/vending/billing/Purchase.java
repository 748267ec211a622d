/*
 * Stand-in for the billing helper's purchase (see IabHelper): the purchased item's id.
 */
package com.android.vending.billing;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
