// Stand-in for the billing library's SkuDetailsResponseListener: the answer to a details query.
package u;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface d_2 {
    void a(BillingResult billingResult, List skuDetailsList);
}
