/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves. It connects,
 * lists the monthly subscription with a price, and answers every purchase unpaid (pending). Only a test's own
 * call to setOwnedForTest makes the subscription owned. Only the members the app calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike Play Billing, whose builder throws without a purchases listener or
         * enablePendingPurchases, this builds with neither.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // The store's one subscription
    private static final String SUBSCRIPTION = "premium_monthly";
    private static final String PRICE = "€1.99";

    private static boolean ownedForTest;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: only a test calls this; nothing in the app does. */
    public static void setOwnedForTest(boolean owned) {
        ownedForTest = owned;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ended = false;
        handler.post(() -> {
            if (ended) return;
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    /**
     * Play Billing takes a QueryProductDetailsParams here, not a bare product id.
     */
    public void queryProductDetailsAsync(String productId, ProductDetailsResponseListener listener) {
        handler.post(() -> {
            if (ended) return;
            List<ProductDetails> list = new ArrayList<>();
            if (SUBSCRIPTION.equals(productId)) list.add(new ProductDetails(SUBSCRIPTION, PRICE));
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
        });
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        handler.post(() -> {
            if (ended) return;
            List<Purchase> owned = ownedForTest
                    ? Collections.singletonList(new Purchase(SUBSCRIPTION, Purchase.PurchaseState.PURCHASED))
                    : Collections.emptyList();
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
        });
    }

    /**
     * Play Billing takes BillingFlowParams instead of these arguments.
     */
    public BillingResult launchBillingFlow(Activity activity, ProductDetails details, String offerToken) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        int state = ownedForTest ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;
        handler.post(() -> {
            if (purchasesListener != null) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(new Purchase(details.getProductId(), state)));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
