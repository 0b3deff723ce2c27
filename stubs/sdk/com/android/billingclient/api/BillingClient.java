// Stand-in for Google Play Billing, which is not served. It answers unpaid: connected, no products,
// no purchases; only a test may add a purchase (BillingClient.addTestPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Every answer is posted to the main looper, as the real client delivers its callbacks. The owned
 * purchases are one process-wide list (the "account"), empty unless a test calls addTestPurchase.
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ProductType.INAPP, ProductType.SUBS})
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final class Owned {
        final String productType;
        final Purchase purchase;
        boolean acknowledged;

        Owned(String productType, Purchase purchase) {
            this.productType = productType;
            this.purchase = purchase;
            this.acknowledged = purchase.isAcknowledged();
        }

        Purchase toPurchase() {
            return purchase.withAcknowledged(acknowledged);
        }
    }

    private static final List<Owned> owned = new ArrayList<>();
    /** The app holds one client; purchases added by a test go to the one that connected last. */
    private static volatile BillingClient lastConnected;

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the account now owns this purchase, of type ProductType.INAPP or SUBS (make it
     * with new Purchase(json, signature); see Purchase for the keys). The last connected client's
     * PurchasesUpdatedListener gets (OK, [purchase]) as after a finished purchase flow, and
     * queryPurchasesAsync lists it until it is consumed.
     */
    public static void addTestPurchase(@ProductType String productType, Purchase purchase) {
        final Owned entry = new Owned(productType, purchase);
        synchronized (owned) {
            owned.add(entry);
        }
        final BillingClient client = lastConnected;
        if (client != null) {
            post(() -> client.listener.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.OK, ""),
                    Collections.singletonList(entry.toPurchase())));
        }
    }

    /** For tests only: the account owns nothing again. */
    public static void clearTestPurchases() {
        synchronized (owned) {
            owned.clear();
        }
    }

    /**
     * For the stand-in server: the purchase with this token that the account owns, or null, as the
     * store answers a server that checks a purchase token.
     */
    public static Purchase ownedPurchase(String token) {
        synchronized (owned) {
            for (Owned o : owned) {
                if (o.purchase.getPurchaseToken().equals(token)) {
                    return o.purchase;
                }
            }
        }
        return null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(() -> {
            connected = true;
            lastConnected = this;
            stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        if (!connected) {
            post(() -> l.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Owned o : owned) {
                if (o.productType.equals(params.getProductType())) {
                    list.add(o.toPurchase());
                }
            }
        }
        post(() -> l.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), list));
    }

    /** The store sells nothing: every query answers OK with no details. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final BillingResult result = connected ? BillingResult.of(BillingResponseCode.OK, "") : disconnected();
        post(() -> l.onProductDetailsResponse(result, new ArrayList<>()));
    }

    /** No purchase flow can start: no product exists to buy. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "Product is not available for purchase.");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener l) {
        final String token = params.getPurchaseToken();
        final BillingResult result = update(token, true);
        post(() -> l.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        final BillingResult result = update(params.getPurchaseToken(), false);
        post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    /** Consumes (removes) or acknowledges the owned purchase with this token. */
    private BillingResult update(String token, boolean consume) {
        if (!connected) {
            return disconnected();
        }
        synchronized (owned) {
            for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
                Owned o = it.next();
                if (o.purchase.getPurchaseToken().equals(token)) {
                    if (consume) {
                        it.remove();
                    } else {
                        o.acknowledged = true;
                    }
                    return BillingResult.of(BillingResponseCode.OK, "");
                }
            }
        }
        return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
