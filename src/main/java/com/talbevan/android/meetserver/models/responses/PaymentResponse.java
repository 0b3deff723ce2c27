/*
 * Parses a price list and a subscription list from a payment reply, after the base Response part.
 * The "priceList" object supplies a version, Price entries and a lookAtMeRules text. The
 * "subscriptions" object supplies Subscription entries. The two blocks run independently, so
 * either list stays null when its object is absent, while the other may still be filled.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Price;
import com.talbevan.android.meetserver.models.Subscription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PaymentResponse extends Response {
    private List<Subscription> subscriptions;
    private String version;
    private String lookAtMeRules;
    private List<Price> prices;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject priceNode = jsonObject.optJSONObject("priceList");
        if (priceNode != null) {
            // The version comes from the price list's attribute key and is what the overriding
            // getVersion returns, not any value held by the base class.
            version = priceNode.optString("@version");
            prices = new ArrayList<Price>();
            JSONUtils.fillJSONableList(JSONUtils.array(priceNode, "price"), prices, new Price());
            // Read without the @ prefix, so this is a child value of the price list rather than
            // one of its attributes; optString gives an empty string when it is missing.
            lookAtMeRules = priceNode.optString("lookAtMeRules");
        }

        JSONObject subscriptionNode = jsonObject.optJSONObject("subscriptions");
        if (subscriptionNode != null) {
            subscriptions = new ArrayList<Subscription>();
            // Each "subscription" entry is parsed through the Subscription prototype into the
            // freshly created list.
            JSONUtils.fillJSONableList(JSONUtils.array(subscriptionNode, "subscription"), subscriptions, new Subscription());
        }
    }

    public String getLookAtMeRules() {
        return lookAtMeRules;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
