/*
 * Lazily created, process-wide analytics entry point. Creating it schedules a server time sync and
 * builds an EventTracker registered for sync callbacks. initialize applies a config once,
 * recordEvent forwards plain named events to the tracker, and checkInitialized lets callers
 * require that initialize ran first.
 */
package com.jaltatia.tpanalytics;

import android.content.Context;

import com.jaltatia.tpanalytics.model.DeviceInfo;

public class Analytics implements EventRecorder {
    private static final String TAG = Analytics.class.getSimpleName();

    private static Analytics instance = null;
    private final EventTracker tracker;
    /**
     * Volatile so checkInitialized, which runs without the lock, sees the value set by the
     * synchronized initialize.
     */
    private volatile boolean initialized = false;

    private Analytics(Context context) {
        //Time synchronize
        ServerClock.getInstance().scheduleSync(context, false);

        tracker = new EventTracker(context);
        ServerClock.getInstance().addListener(tracker);
    }

    public static Analytics getInstance() {
        return instance;
    }

    public static Analytics getOrCreateInstance(Context context) {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics(context);
                }
            }
        }

        return instance;
    }

    /**
     * Only the first call configures the tracker; later calls return at once, so any second config
     * is ignored.
     */
    synchronized void initialize(AnalyticsConfig config) {
        if (initialized)
            return;

        tracker.configure(config);
        initialized = true;
    }

    @Override
    public void recordEvent(String eventName) {
        // Null info makes the tracker record a type 0 event with no custom content.
        tracker.trackCustomEvent(eventName, null);
    }

    public DeviceInfo getDeviceInfo() {
        return tracker.getDeviceInfo();
    }

    void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("TPAnalytics isn't initialized!" +
                    "Should call init() before this.");
        }
    }
}
