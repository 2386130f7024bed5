// Stand-in for the billing library's SkuDetailsParams: the SKUs that a details query asks for.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** The product type; this stand-in sells in-app products only. */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus);
        }
    }
}
