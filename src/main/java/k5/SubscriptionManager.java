package k5;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

import j1.ProductDetails;
import logging.AppLogger;
import prefs.DeviceInfo;

/**
 * The premium subscription: lists it with its price, launches the purchase and stores the store's answer.
 */
public class SubscriptionManager implements BillingClientStateListener, PurchasesUpdatedListener {
    public static final String PRODUCT_ID = "premium_monthly";

    public interface ProductsListener {
        void onProducts(List<ProductDetails> productDetails);
    }

    public interface ResultListener {
        void onResult(boolean ownsSubscription, boolean showToast, boolean finishActivity);
    }

    private final Activity activity;
    private final DeviceInfo deviceInfo;
    private final BillingClient billingClient;
    private ProductsListener productsListener;
    private ResultListener resultListener;
    private ProductDetails product;

    public SubscriptionManager(Activity activity) {
        this.activity = activity;
        deviceInfo = new DeviceInfo(activity);
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Connection and queries start here and answer asynchronously. Listeners set after
        // construction get only the answers that arrive after they are set.
        billingClient.startConnection(this);
    }

    // Premium only for a paid purchase of the subscription
    public static boolean isOwned(List<Purchase> purchases) {
        // A failed query can give null, which counts as not owned.
        if (purchases == null) return false;
        for (Purchase purchase : purchases) {
            // Pending purchases do not count.
            if (purchase.getProducts().contains(PRODUCT_ID) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    public void setProductsListener(ProductsListener productsListener) {
        this.productsListener = productsListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void launchSubscription() {
        // Does nothing until the product details have arrived.
        if (product == null) return;
        // The first offer is the one bought, the same one whose price ProductDetails shows.
        BillingResult result = billingClient.launchBillingFlow(activity, product.getDetails(), product.getOffers().get(0).getOfferToken());
        AppLogger.log(getClass(), "launch: " + result.getResponseCode());
    }

    public void release() {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On a failed setup nothing is queried, and the stored premium flag is left as it was.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        billingClient.queryProductDetailsAsync(PRODUCT_ID, (result, list) -> {
            List<ProductDetails> products = new ArrayList<>();
            for (com.android.billingclient.api.ProductDetails details : list) products.add(new ProductDetails(details));
            // An empty answer keeps the product found earlier.
            if (!products.isEmpty()) product = products.get(0);
            if (productsListener != null) productsListener.onProducts(products);
        });
        // Every connection rewrites the premium flag from the purchases the store holds. An empty
        // list clears it.
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> onOwnership(isOwned(purchases)));
    }

    @Override
    public void onBillingServiceDisconnected() {
        AppLogger.log(getClass(), "billing disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any answer but OK, a user cancel included, stores not-premium.
        onOwnership(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && isOwned(purchases));
    }

    private void onOwnership(boolean owned) {
        deviceInfo.setPremium(owned);
        // The toast is shown and the screen finished only when the subscription is owned.
        if (resultListener != null) resultListener.onResult(owned, owned, owned);
    }
}
