// Stand-in for the billing library's PurchasesUpdatedListener: what a purchase flow ended with.
package u;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface c_2 {
    void b(BillingResult billingResult, List purchases);
}
