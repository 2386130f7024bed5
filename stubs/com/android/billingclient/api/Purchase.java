// Stand-in for the billing library's Purchase: its state, b() (1 = purchased), and its SKUs, e().
// The billing stand-in never makes one; only a test builds it.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final int purchaseState;
    private final List<String> skus;

    /**
     * The library's builds from order JSON and a signature instead.
     */
    public Purchase(int purchaseState, List<String> skus) {
        this.purchaseState = purchaseState;
        this.skus = skus;
    }

    public int b() {
        return purchaseState;
    }

    public List<String> e() {
        return skus;
    }
}
