/*
 * Wraps the Google Play Billing client to sell one-time products and subscriptions and to credit
 * them as points through the app's backend. connect must run first, and its state listener keeps
 * the connected flag that the public query methods check. Product ids registered with addInapp or
 * addSubscription are queried by requestInappsDetails and requestSubsDetails, and the answers fill
 * skuDetailsMap, which purchase and getFormattedPrice read. Purchases from onPurchasesUpdated or
 * checkPurchases go through handlePurchase to the backend, and only a response with status
 * "accepted" leads to consuming or acknowledging them and to showing the new balance.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.snackbar.Snackbar;
import com.talbevan.android.FindView;
import com.talbevan.android.meetserver.HttpCommand;
import com.talbevan.android.meetserver.HttpCommandListener;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.responses.AddPointsResponse;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class PlayBilling implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "BillingClient";
    /**
     * With false, every Log.d call guarded by this flag is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Set only by the connection state listener in connect: true after setup returns OK, false
     * again on disconnect.
     */
    private boolean connected;
    /**
     * Null until connect runs; every method that uses it relies on connect having been called
     * first.
     */
    private BillingClient client;

    /**
     * Registered one-time product ids; acknowledge consumes purchases of these, and
     * requestInappsDetails queries them as INAPP.
     */
    private final Set<String> inapps = new HashSet<>();
    /**
     * Registered subscription ids; acknowledge acknowledges purchases of these, and
     * requestSubsDetails queries them as SUBS.
     */
    private final Set<String> subs = new HashSet<>();

    /**
     * Product details keyed by product id, filled by productDetailsResponseListener; an id absent
     * here cannot be bought through purchase and has no price.
     */
    private final Map<String, ProductDetails> skuDetailsMap = new HashMap<>();

    private final ProductDetailsResponseListener
            productDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<ProductDetails> list) {
            if(DEBUG) Log.d(LOG_TAG, "onSkuDetailsResponse: responseCode="+billingResult.getResponseCode()+" size="+list.size());
            // On a non-OK result the list is ignored and entries from earlier queries stay in the
            // map; a later answer for the same id replaces the old entry.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for(ProductDetails details : list) {
                    skuDetailsMap.put(details.getProductId(), details);
                }
            }
        }
    };

    private final PurchasesResponseListener
            purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@org.jetbrains.annotations.NotNull BillingResult billingResult, @org.jetbrains.annotations.NotNull List<Purchase> list) {
            if(DEBUG) Log.d(LOG_TAG, "onQueryPurchasesResponse: responseCode="+billingResult.getResponseCode() + " size="+list.size());
            if (list.size() > 0) {
                for (Purchase purchase : list) {
                    // Already-acknowledged purchases are skipped, so a repeated checkPurchases
                    // does not send them to the backend again.
                    if (!purchase.isAcknowledged()) {
                        handlePurchase(purchase);
                    }
                }
            }
        }
    };

    /**
     * Finishes a purchase after the backend accepted it, once for each product it contains: a
     * registered one-time product is consumed so it can be bought again, while a registered
     * subscription is acknowledged. A product id in neither set is left alone, and both results
     * are only logged.
     */
    private void acknowledge(Purchase purchase) {
        for(String sku : purchase.getProducts()) {
            if(inapps.contains(sku)) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@org.jetbrains.annotations.NotNull BillingResult result, @org.jetbrains.annotations.NotNull String s) {
                        if(DEBUG) Log.d(LOG_TAG, "onConsumeResponse: responseCode="+result.getResponseCode() + " debugMessage=" + result.getDebugMessage());
                    }
                });
            }
            else if(subs.contains(sku)) {
                AcknowledgePurchaseParams ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                client.acknowledgePurchase(ackPurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@org.jetbrains.annotations.NotNull BillingResult billingResult) {
                        if(DEBUG) Log.d(LOG_TAG, "onAcknowledgePurchaseResponse: responseCode="+billingResult.getResponseCode() + " debugMessage=" + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }

    /**
     * Reads the account id string as base 16, e.g. "1f" gives 31. A null string, or one that does
     * not parse or does not fit in a signed long, gives -1.
     */
    private long deobfuscate(String account) {
        if(account == null)
            return -1;

        long accountId = -1;

        try {
            accountId = Long.parseLong(account, 16);
        }
        catch (NumberFormatException ex) {}

        return accountId;
    }

    /**
     * Only purchases in the PURCHASED state go on; pending and other states return here and are
     * not sent to the backend.
     */
    private void handlePurchase(Purchase purchase) {
        if(DEBUG) Log.d(LOG_TAG, "handlePurchase: state=" + purchase.getPurchaseState());

        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        // When the purchase carries no account identifiers, the backend receives -1 as account id.
        sendAddPointsCommand(purchase, accountIdentifiers != null ? deobfuscate(accountIdentifiers.getObfuscatedAccountId()) : -1L);
    }

    private String obfuscate(long accountId) {
        return Long.toHexString(accountId);
    }

    /**
     * Launches the Play purchase screen for one product; nothing happens when the product's
     * details were not loaded into skuDetailsMap.
     */
    private void purchase(Activity activity, String sku, long accountId) {
        ProductDetails details = skuDetailsMap.get(sku);
        if(details == null)
            return;

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();

        builder.setProductDetails(details);

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
        // Only subscriptions have offer details; the first offer's token is used, and one-time
        // products are built without a token.
        if(subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
            builder.setOfferToken(subscriptionOfferDetails.get(0).getOfferToken());
        }

        BillingFlowParams.ProductDetailsParams productDetailsParams = builder.build();

        // The account id travels with the purchase and comes back in its account identifiers when
        // handlePurchase runs.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setObfuscatedAccountId(obfuscate(accountId))
                .build();

        client.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Builds one product entry of the given type per id and queries them all in a single async
     * call whose results arrive in productDetailsResponseListener. An empty list sends no query.
     */
    private void requestDetails(List<String> list, @BillingClient.ProductType String productType) {
        if(DEBUG) Log.d(LOG_TAG, "requestDetails: size="+list.size());

        if(list.size() == 0)
            return;

        final List<QueryProductDetailsParams.Product> products = new ArrayList<>(list.size());
        for(String sku : list) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(productType)
                    .setProductId(sku)
                    .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        client.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Sends one add-points command per product id in the purchase, each with the order id, token
     * and original JSON. Errors and responses other than "accepted" do nothing, so the purchase
     * stays unacknowledged and a later checkPurchases sends it again.
     */
    private void sendAddPointsCommand(final Purchase purchase, long accountId) {
        for(String productId : purchase.getProducts()) {
            MeetApp.getBackend().sendAddPointsCommand(
                    productId,
                    purchase.getOrderId(),
                    accountId,
                    purchase.getPurchaseToken(),
                    purchase.getOriginalJson(),
                    new HttpCommandListener() {
                        @Override
                        public void beforeSend(HttpCommand command) {

                        }

                        @Override
                        public void onPartSent(HttpCommand command, int totalBytes, int sent) {

                        }

                        @Override
                        public void afterReceive(HttpCommand command) {

                        }

                        @Override
                        public void onResponse(HttpCommand command, Response response) {
                            // The cast relies on the backend answering this command with an
                            // AddPointsResponse.
                            AddPointsResponse rsp = (AddPointsResponse) response;
                            if ("accepted".equals(rsp.getStatus())) {
                                // acknowledge handles every product of the purchase, not only this
                                // productId.
                                acknowledge(purchase);
                                // The stored point count and an open MoneyActivity are updated
                                // only when the response includes the balance.
                                if(rsp.isBalanceAvailable()) {
                                    MeetApp app = MeetApp.getInstance();
                                    int points = rsp.getPoints();
                                    app.getSessionState().setPoints(points);
                                    MeetActivity activity = app.getCurrentActivity();
                                    if (activity instanceof MoneyActivity) {
                                        ((MoneyActivity) activity).updateAccount(points);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(HttpCommand command, int error, String errorMessage) {

                        }
                    }
            );
        }
    }

    public void addInapp(String id) {
        inapps.add(id);
    }

    public void addSubscription(String id) {
        subs.add(id);
    }

    /**
     * Asks for owned purchases of both types, each answer going to purchasesResponseListener;
     * returns without querying while not connected.
     */
    public void checkPurchases() {
        if(!connected)
            return;

        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                purchasesResponseListener
        );

        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                purchasesResponseListener
        );
    }

    public void connect(Context context) {
        // Each call builds a new client that replaces the previous one; pending purchases are
        // enabled, and handlePurchase skips them until they reach PURCHASED.
        client = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@org.jetbrains.annotations.NotNull BillingResult billingResult) {
                if(DEBUG) Log.d(LOG_TAG, "onBillingSetupFinished: responseCode="+billingResult.getResponseCode() + " debugMessage=" + billingResult.getDebugMessage());
                // Any response code other than OK leaves the public methods here returning early,
                // since they check this flag.
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
                if(DEBUG) Log.d(LOG_TAG, "onBillingServiceDisconnected");
                connected = false;
            }
        });
    }

    /**
     * Returns the display price of a product whose details are loaded, or null otherwise. A
     * subscription uses the first pricing phase of its first offer; a product without subscription
     * offers uses its one-time price.
     */
    @Nullable
    public String getFormattedPrice(String id) {
        ProductDetails details = skuDetailsMap.get(id);
        if(details == null)
            return null;

        if(details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            List<ProductDetails.PricingPhase> phases = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
            if(phases != null && !phases.isEmpty()) {
                return phases.get(0).getFormattedPrice();
            }
        }
        if(details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }

        return null;
    }

    /**
     * Shows a "billing not supported" snackbar when not connected or when the product's details
     * are missing, then still calls purchase, which returns without launching when the details are
     * missing.
     */
    public void meetPurchase(Activity activity, String sku, long accountId) {
        if(!connected || !skuDetailsMap.containsKey(sku)) {
            Snackbar.make(FindView.id(activity, android.R.id.content), R.string.billing_not_supported, Snackbar.LENGTH_LONG).show();
        }
        purchase(activity, sku, accountId);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        if(DEBUG) Log.d(LOG_TAG, "onPurchasesUpdated: responseCode="+billingResult.getResponseCode() + " debugMessage=" + billingResult.getDebugMessage());
        // A null list ends handling here, and only an OK result hands each purchase to
        // handlePurchase.
        if(list == null)
            return;
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for(Purchase purchase : list) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Copies the registered ids into a list and queries their details as INAPP; does nothing while
     * not connected.
     */
    public void requestInappsDetails() {
        if(!connected)
            return;
        requestDetails(new ArrayList<>(inapps), BillingClient.ProductType.INAPP);
    }

    /**
     * Same as requestInappsDetails, for the subscription ids queried as SUBS.
     */
    public void requestSubsDetails() {
        if(!connected)
            return;
        requestDetails(new ArrayList<>(subs), BillingClient.ProductType.SUBS);
    }
}
