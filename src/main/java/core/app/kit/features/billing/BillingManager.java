package core.app.kit.features.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import it.mirko.transcriber.sub.SubscribeActivity;
import it.mirko.transcriber.v3.core.TranscriberCore;
import premium.PremiumStateWatcher;
import prefs.DeviceInfo;

/**
 * Billing of the earlier screens. The purchase goes through SubscribeActivity (k5.SubscriptionManager); the premium
 * state is prefs.DeviceInfo's, which only the store's answer writes. Listeners hear each change of it.
 */
public class BillingManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface AdRemovalListener {
        default void onAdsRemoved(boolean isRemoved) {
        }
    }

    public interface PurchaseListener {
        default void onPurchased(boolean purchased) {
        }
    }

    public interface PurchaseStateListener {
        void onPurchaseChanged(boolean purchased);

        // no caller: SubscribeActivity shows the purchase and its answer
        default void showPurchasePrompt() {
        }
    }

    private final Context context;
    private final DeviceInfo settings;
    private final List<AdRemovalListener> adRemovalListeners = new ArrayList<>();
    private final List<PurchaseListener> purchaseListeners = new ArrayList<>();
    private final List<PurchaseStateListener> purchaseStateListeners = new ArrayList<>();
    /**
     * The premium state last seen. A preference change is compared against it.
     */
    private boolean premium;

    public BillingManager(Context context) {
        this.context = context;
        settings = new DeviceInfo(context);
        // refresh runs before the listener is registered, so the first change is compared with the
        // stored state.
        refresh();
        settings.registerListener(this);
    }

    // TranscriberCore's fields mirror the store
    private void refresh() {
        // adsRemoved follows isAdFree, not premium, and showAds is always its opposite.
        premium = settings.isPremium();
        TranscriberCore.purchased = premium;
        TranscriberCore.adsRemoved = settings.isAdFree();
        TranscriberCore.showAds = !TranscriberCore.adsRemoved;
    }

    // asks the store again: its answer lands in DeviceInfo and comes back through onSharedPreferenceChanged
    private void check() {
        // The observer does nothing itself. Listeners hear only through onSharedPreferenceChanged.
        new PremiumStateWatcher(context).observe((adFree, owned, hideAds) -> {
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only a change of premium refreshes and notifies. Any other change, even of isAdFree
        // alone, is ignored.
        if (settings.isPremium() == premium) return;
        refresh();
        // The loops run over copies, so a listener may add or remove listeners while being told.
        for (AdRemovalListener listener : new ArrayList<>(adRemovalListeners)) {
            listener.onAdsRemoved(TranscriberCore.adsRemoved);
        }
        for (PurchaseListener listener : new ArrayList<>(purchaseListeners)) {
            listener.onPurchased(premium);
        }
        for (PurchaseStateListener listener : new ArrayList<>(purchaseStateListeners)) {
            listener.onPurchaseChanged(premium);
        }
    }

    /**
     * The set methods replace every listener of that kind. The add methods keep the others.
     */
    public void setAdRemovalListener(AdRemovalListener listener) {
        adRemovalListeners.clear();
        addAdRemovalListener(listener);
    }

    public void addAdRemovalListener(AdRemovalListener listener) {
        adRemovalListeners.add(listener);
    }

    /**
     * Setting a purchase listener, or adding a purchase-state listener, asks the store again.
     * Ad-removal listeners do not.
     */
    public void setPurchaseListener(PurchaseListener listener) {
        purchaseListeners.clear();
        purchaseListeners.add(listener);
        check();
    }

    public void setPurchaseStateListener(PurchaseStateListener listener) {
        purchaseStateListeners.clear();
        addPurchaseStateListener(listener);
    }

    public void addPurchaseStateListener(PurchaseStateListener listener) {
        purchaseStateListeners.add(listener);
        check();
    }

    // the subscription, which also removes the ads
    public void launchPurchase(Activity activity) {
        activity.startActivity(new Intent(activity, SubscribeActivity.class));
    }

    /**
     * The ads are removed by the same subscription.
     */
    public void launchRemoveAds(Activity activity) {
        launchPurchase(activity);
    }

    // the store answers through its purchases listener, not through activity results
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
