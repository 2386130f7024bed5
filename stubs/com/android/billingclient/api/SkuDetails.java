// Stand-in for the billing library's SkuDetails: the product that a purchase flow is started for.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Takes a bare SKU, not the library's JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ")";
    }
}
