package network;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import status.ConnectionResult;

/**
 * Follows the connection to the billing service while a screen is in front.
 */
public class ConnectionMonitor implements BillingClientStateListener {

    public interface Listener {
        // true while connecting, false when the connection failed or dropped
        default void onConnectionChanged(boolean isConnecting) {
        }

        default void onConnected(ConnectionResult result) {
        }

        // told whether billing is connected
        default void onScrollVisibilityChanged(boolean connected) {
        }
    }

    private final Context context;
    private final Listener listener;
    private BillingClient billingClient;

    public ConnectionMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        // Told it is connecting before the client exists.
        listener.onConnectionChanged(true);
        billingClient = BillingClient.newBuilder(context).build();
        billingClient.startConnection(this);
    }

    public void stop() {
        // A later start() builds a new client. stop() before start() does nothing.
        if (billingClient != null) billingClient.endConnection();
        billingClient = null;
    }

    public void register() {
        start();
    }

    public void unregister() {
        stop();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        boolean connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        // On success, onConnected takes the place of onConnectionChanged(false).
        if (connected) {
            listener.onConnected(new ConnectionResult(billingResult.getResponseCode()));
        } else {
            listener.onConnectionChanged(false);
        }
        // Told on both outcomes.
        listener.onScrollVisibilityChanged(connected);
    }

    @Override
    public void onBillingServiceDisconnected() {
        listener.onConnectionChanged(false);
        listener.onScrollVisibilityChanged(false);
    }
}
