// Stand-in for Google Play Billing, which is not served. It answers unpaid: connected, no products,
// no purchases; only a test may add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
