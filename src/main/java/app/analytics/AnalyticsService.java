package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.u2_2;

import common.Preconditions;
import config.CollectionConfig;
import config.CollectionStateEvent;
import events.EventBus;
import measurement.MeasurementClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one process-wide instance; the first caller's config, context and bus decide how
 * collection is set up.
 */
public class AnalyticsService implements Analytics
{
    /**
     * Instance of {@link Analytics}.
     */
    private static volatile Analytics instance;

    /**
     * Measurement client.
     */
    final MeasurementClient measurement;
    /**
     * Map of listeners.
     */
    final Map listeners;

    /**
     * Constructor.
     *
     * @param measurement    Measurement client
     */
    AnalyticsService(MeasurementClient measurement)
    {
        Preconditions.checkNotNull(measurement);
        this.measurement = measurement;
        this.listeners = new ConcurrentHashMap<>();
    }

    /**
     * Gets an instance of {@link Analytics}.
     *
     * @param config    Configuration of data collection.
     * @param context   Application context.
     * @param bus       Event bus.
     *
     * @return  Instance of {@link Analytics}.
     */
    public static Analytics getInstance(CollectionConfig config, Context context, EventBus bus)
    {
        // Every argument is checked on each call, even though only the first successful call uses
        // them.
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(bus);
        Preconditions.checkNotNull(context.getApplicationContext());

        // The second null check inside the lock stops two threads from both building an instance;
        // the field is volatile so the unlocked first check sees a fully assigned reference.
        if (instance == null) {
            synchronized (AnalyticsService.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);

                    if (config.isAvailable()) {
                        // Runnable::run delivers the event on the publishing thread. The handler
                        // takes the same lock as initialisation, so an event from another thread
                        // waits until instance is assigned.
                        bus.subscribe(CollectionStateEvent.class, Runnable::run, event -> {
                            boolean enabled = ((CollectionStateEvent) event.getPayload()).enabled;

                            synchronized (AnalyticsService.class) {
                                ((AnalyticsService) Preconditions.checkNotNull(instance)).measurement
                                    .setMeasurementEnabled(enabled);
                            }
                        });
                        // The bundle is sized for this single key; it stays empty when collection
                        // config is not available.
                        bundle.putBoolean("dataCollectionDefaultEnabled", config.isDefaultEnabled());
                    }
                    instance = new AnalyticsService(
                        u2_2.t(context, null, null, null, bundle).q()
                    );
                }
            }
        }
        return instance;
    }

}
