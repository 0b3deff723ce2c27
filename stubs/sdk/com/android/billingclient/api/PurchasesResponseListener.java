// Stand-in for Google Play Billing, which is not served. It answers unpaid: connected, no products,
// no purchases; only a test may add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
