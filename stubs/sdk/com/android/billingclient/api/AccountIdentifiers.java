// Stand-in for Google Play Billing, which is not served. It answers unpaid: connected, no products,
// no purchases; only a test may add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
