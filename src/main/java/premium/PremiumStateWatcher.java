package premium;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import k5.SubscriptionManager;
import prefs.DeviceInfo;

/**
 * Asks the store whether the subscription is owned, stores the answer and tells the listener.
 */
public class PremiumStateWatcher implements BillingClientStateListener {

    public interface Listener {
        void onPremiumStateChanged(boolean adFree, boolean premium, boolean hideAds);
    }

    private final Context context;
    private final DeviceInfo deviceInfo;
    private BillingClient billingClient;
    private Listener listener;

    public PremiumStateWatcher(Context context) {
        this.context = context;
        deviceInfo = new DeviceInfo(context);
    }

    public void observe(Listener listener) {
        this.listener = listener;
        billingClient = BillingClient.newBuilder(context).build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK setup goes on to query purchases; on any other response code the listener is
        // not called.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, (result, purchases) -> {
            boolean owned = SubscriptionManager.isOwned(purchases);
            // The answer is stored before the connection is ended and the listener is told.
            deviceInfo.setPremium(owned);
            billingClient.endConnection();
            // One ownership answer drives all three flags, so ad-free, premium and hidden ads are
            // always equal here.
            listener.onPremiumStateChanged(owned, owned, owned);
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
