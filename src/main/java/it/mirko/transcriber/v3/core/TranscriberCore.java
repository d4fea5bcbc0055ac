package it.mirko.transcriber.v3.core;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAd;

import interstitial.FullscreenAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import updates.UpdateManager;

import logging.AppLogger;

import prefs.DeviceInfo;

import versioncheck.VersionCheckTask;

import data.FileManager;

import core.app.kit.features.billing.BillingManager;

/**
 * Process-wide entry point. The ad fields are static so screens can read them without a reference
 * to this Application.
 */
public class TranscriberCore extends Application implements VersionCheckTask.VersionCheckListener {
    public static List<NativeAd> nativeAds = new ArrayList<>();
    public static List<NativeAd> pendingNativeAds = new ArrayList<>();
    /**
     * The default value until onCapReceived replaces it.
     */
    public static long cap = 3;
    public static FullscreenAd adRequestConfig;
    public static FullscreenAd startupAd;
    public static FullscreenAd fullscreenAd;
    public static boolean initialized = false;
    // mirror prefs.DeviceInfo's premium (the subscription also removes the ads); BillingManager keeps them current
    public static boolean purchased = false;
    public static boolean adsRemoved = false;
    // the earlier screens' ads decision: no ads once premium (ad-free); BillingManager keeps it current
    public static boolean showAds = true;
    // logging.AppLogger's switch
    public static boolean loggingEnabled = true;
    private UpdateManager updateManager;
    private DeviceInfo settings;
    private FileManager fileManager;
    private BillingManager billingManager;

    private void initAds() {
        // Initialize the Google Mobile Ads SDK and log the state of each adapter.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                Log.e("TranscriberCore", "onInitializationComplete: ");
                // Set before the broadcast so a receiver that checks initialized already sees
                // true. The action sent reflects showAds at completion time.
                initialized = true;
                // a chooser opened before this point waits for it (PreActivity)
                LocalBroadcastManager.getInstance(TranscriberCore.this).sendBroadcast(new Intent(showAds ? "local_ad" : "local_not_ad"));

                Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus adapterStatus = statusMap.get(adapterClass);
                    Log.e("TranscriberCore", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d, State: %s",
                            adapterClass, adapterStatus.getDescription(), adapterStatus.getLatency(),
                            adapterStatus.getInitializationState().name()));
                }
            }
        });

        // Built right after the initialize call, without waiting for the completion callback.
        startupAd = new FullscreenAd(this);
    }

    @Override
    public void onLatestVersion(int version) {
        Log.e("TranscriberCore", "latestVersion: " + version);
        // Only a reported version above 222 raises the update notice; 222 or lower is ignored.
        if (version > 222) {
            updateManager.notifyUpdateAvailable();
        }
    }

    @Override
    public void onCapReceived(int cappa) {
        Log.e("TranscriberCore", "cap: " + cappa);
        // Taken as is with no range check; the int widens into the long field.
        cap = cappa;
    }

    public void checkLatestVersion() {
        VersionCheckTask vct = new VersionCheckTask(this, this);
        vct.execute();
    }

    public UpdateManager getUpdateManager() {
        // onCreate also assigns this, so the lazy path only runs if this is called before
        // onCreate.
        if (updateManager == null) {
            updateManager = new UpdateManager(this);
        }
        return updateManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait, including undefined, is reported as landscape.
        String orientation = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        AppLogger.log(getClass(), orientation);
        final Intent orientationIntent = new Intent();
        orientationIntent.setAction("ORIENTATION_CHANGE_WORKAROUND");
        orientationIntent.putExtra("orientation_workaround", orientation);
        // A system-wide broadcast, unlike the local one in initAds. Receivers must register for
        // this exact action string.
        sendBroadcast(orientationIntent);
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate so the night mode is set before any activity starts. A theme
        // value outside 0 to 2 keeps the current default mode. It uses its own DeviceInfo because
        // settings is assigned later.
        switch (new DeviceInfo(this).getThemeMode()) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        super.onCreate();
        AppLogger.log(getClass(), "created");

        updateManager = new UpdateManager(this);
        settings = new DeviceInfo(this);
        fileManager = new FileManager(this);
        billingManager = new BillingManager(this);
        // The version check starts before the ads SDK initialization is requested.
        checkLatestVersion();
        initAds();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("TranscriberCore", "onLowMemory: ");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("TranscriberCore", "onTrimMemory: " + level);
    }

    /**
     * Null until onCreate has run.
     */
    public DeviceInfo getSettings() {
        return settings;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    // the history store under the earlier screens' name
    public FileManager getHistoryDatabase() {
        // Returns the same instance as getFileManager.
        return fileManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }
}
