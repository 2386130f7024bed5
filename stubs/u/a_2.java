// Stand-in for the billing library's BillingClientStateListener: a() disconnected, b() set up.
package u;

import com.android.billingclient.api.BillingResult;

public interface a_2 {
    void a();

    void b(BillingResult billingResult);
}
