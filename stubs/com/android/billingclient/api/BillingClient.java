// Stand-in for the Play billing library's BillingClient, under the names the app calls. Billing
// is a service and is not rebuilt here: this client answers as the store does for a user who has
// paid nothing. It connects, finds no purchase, offers each SKU asked for, and its purchase flow
// takes no payment and reports that the user cancelled. Only a test's own call can report a
// purchase, by calling the app's listener itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private final u.c_2 purchasesUpdatedListener;

    private BillingClient(u.c_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(u.a_2 stateListener) {
        // Calls the listener at once with code 0; the library connects in the background and
        // reports later.
        stateListener.b(new BillingResult(0, "OK"));
    }

    public void queryPurchasesAsync(String skuType, u.b_2 purchasesResponseListener) {
        purchasesResponseListener.a(new BillingResult(0, "OK"), new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, u.d_2 skuDetailsResponseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        skuDetailsResponseListener.a(new BillingResult(0, "OK"), details);
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Reports code 1, user canceled, with no purchases; the library opens Play's purchase
        // screen instead.
        purchasesUpdatedListener.b(new BillingResult(1, "User canceled"), null);
    }

    public static class Builder {
        private u.c_2 purchasesUpdatedListener;

        /** Enables pending purchases in the library; this stand-in has none. */
        public Builder b() {
            return this;
        }

        public Builder setListener(u.c_2 purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(purchasesUpdatedListener);
        }
    }
}
