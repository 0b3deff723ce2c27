// Stand-in for Google Play Billing, which is not served. It answers unpaid: connected, no products,
// no purchases; only a test may add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Made by a test from a JSON object with the keys orderId, productId (or productIds, an array),
 * purchaseToken, purchaseState (a PurchaseState value; PURCHASED when absent), acknowledged and
 * obfuscatedAccountId. The JSON is kept as it was given, as getOriginalJson().
 */
public class Purchase {

    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    private final boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this(jsonPurchaseInfo, signature, new JSONObject(jsonPurchaseInfo));
    }

    private Purchase(String originalJson, String signature, JSONObject json) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = json;
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    private Purchase(Purchase other, boolean acknowledged) {
        this.originalJson = other.originalJson;
        this.signature = other.signature;
        this.json = other.json;
        this.acknowledged = acknowledged;
    }

    Purchase withAcknowledged(boolean acknowledged) {
        return acknowledged == this.acknowledged ? this : new Purchase(this, acknowledged);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", "");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null);
        return account == null ? null : new AccountIdentifiers(account);
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
