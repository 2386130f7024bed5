// Stand-in for the billing library's PurchasesResponseListener: the answer to a purchases query.
package u;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface b_2 {
    void a(BillingResult billingResult, List purchases);
}
