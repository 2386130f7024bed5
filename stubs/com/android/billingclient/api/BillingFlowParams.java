// Stand-in for the billing library's BillingFlowParams: what a purchase flow is started for.
package com.android.billingclient.api;

public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /** The product to buy; the stand-in's flow takes no payment, so it keeps none. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams a() {
            // Holds no product, unlike the library's params.
            return new BillingFlowParams();
        }
    }
}
