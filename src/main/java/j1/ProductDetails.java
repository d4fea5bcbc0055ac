package j1;

import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import java.util.List;

/**
 * The subscription as the store lists it: its offers and the price of the first one.
 */
public class ProductDetails {
    private final com.android.billingclient.api.ProductDetails details;

    public ProductDetails(com.android.billingclient.api.ProductDetails details) {
        this.details = details;
    }

    public com.android.billingclient.api.ProductDetails getDetails() {
        return details;
    }

    public List<SubscriptionOfferDetails> getOffers() {
        return details.getSubscriptionOfferDetails();
    }

    public String getFormattedPrice() {
        // getSubscriptionOfferDetails is null for a non-subscription product. get(0) fails when
        // there are no offers.
        return getOffers().get(0).getFormattedPrice();
    }
}
