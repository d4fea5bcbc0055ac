/* Stand-in for Google Play Billing: see BillingClient. A subscription with one monthly offer. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {

    public static class SubscriptionOfferDetails {
        private final String formattedPrice;

        SubscriptionOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /**
         * Fixed here; Play issues each offer its own token.
         */
        public String getOfferToken() {
            return "monthly";
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(formattedPrice));
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }
}
