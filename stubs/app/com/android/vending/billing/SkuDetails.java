/*
 * Stand-in for the billing helper's item details (see IabHelper): the item's price as the store
 * shows it. The stand-in store gives no details.
 */
package com.android.vending.billing;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
