/*
 * Turns named events into EventModel records and hands them to EventStorage. Before that,
 * configure copies device, app and debug settings from an AnalyticsConfig and starts the upload
 * strategy. Each event is stamped with ServerClock's current time and its synced flag. Once the
 * clock syncs, onTimeSynchronized passes the offset to the storage so earlier unsynced times can
 * be shifted. A static HandlerThread is started when the class loads, and its Looper is exposed
 * for other components.
 */
package com.jaltatia.tpanalytics;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltatia.tpanalytics.model.DeviceInfo;
import com.jaltatia.tpanalytics.model.EventModel;
import com.jaltatia.tpanalytics.model.EventStorage;
import com.jaltatia.tpanalytics.store.EventStore;
import com.jaltatia.tpanalytics.upload.UploadStrategyFactory;
import com.jaltatia.tpanalytics.util.AppInfoUtils;
import com.jaltatia.tpanalytics.util.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class EventTracker implements ServerClock.TimeSyncListener {

    /**
     * Shared by all instances and started once in the static block, so getLooper is backed by a
     * running thread from first use.
     */
    private static final HandlerThread modelThread = new HandlerThread("model-thread");

    private final EventStore eventStore;
    private final EventStorage eventRepository;
    private final Gson gson;
    private boolean debug = false;
    private Properties properties;

    private DeviceInfo deviceInfo;
    private String deviceId;

    private Context context;

    static {
        modelThread.start();
    }

    EventTracker(Context context) {
        this.context = context;
        eventStore = EventStore.getInstance(this.context);
        eventRepository = new EventStorage(this.context);
        gson = new GsonBuilder().serializeNulls().create();
    }

    public static Looper getLooper() {
        return modelThread.getLooper();
    }

    /**
     * Timestamps use ServerClock, which may not be synced yet; the synced flag is stored with the
     * event so the repository can adjust it later through shiftUpdateTimes.
     */
    private void sendEvent(String eventName, EventModel.EventOptions options, int type) {
        ServerClock.TimeReading timeReading = ServerClock.getInstance().getCurrentTime();
        // Locale is read per event, so a change of default locale shows up in the next event.
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        EventModel eventModel = new EventModel(eventName,
                type,
                options.toString(),
                deviceId,
                timeReading.time, country, language, debug);

        Logger.info("UserEvent", "EventInfo: " + gson.toJson(eventModel));
        eventRepository.saveEvent(eventModel, timeReading.synced);
    }

    private void uploadEvents(AnalyticsConfig config) {
        UploadStrategyFactory.create(context, eventRepository, config).execute();
    }

    /**
     * Until this runs, deviceId and properties stay null, so events tracked earlier carry null for
     * both.
     */
    void configure(AnalyticsConfig config) {
        debug = config.isDebug();
        // Uploading is started before the cache limit and device fields below are set.
        uploadEvents(config);
        eventStore.setMaxCacheSize(config.getMaxCacheSize());
        String applicationIdDefault = context.getPackageName();
        // A null appId falls back to the package name, which is also passed on separately as the
        // default id.
        String appId = config.getAppId() == null ? applicationIdDefault : config.getAppId();
        String channel = config.getChannel();
        deviceInfo = new DeviceInfo(Build.PRODUCT, channel, appId, applicationIdDefault, AppInfoUtils.getAppVersion(context));
        properties = config.getProperties();
        deviceId = config.getDeviceId();
    }

    <T> void trackCustomEvent(String eventName, T eventInfo) {
        Logger.info("UserEvent", "Add a custom event.");
        EventModel.EventOptions.OptionsBuilder builder = new EventModel.EventOptions.OptionsBuilder().setUserProperties(properties);
        // A Map is serialized as JSON, e.g. a map of "level" to 3 gives {"level":3}; any other
        // non-null value uses toString.
        if (eventInfo instanceof Map) {
            builder.setCustomContent(gson.toJson(eventInfo));
        } else if (eventInfo != null) {
            builder.setCustomContent(eventInfo.toString());
        }

        // Type 0 marks an event with no extra info, type 1 one with custom content.
        int type = 0;
        if (eventInfo != null) {
            type = 1;
        }

        sendEvent(eventName, builder.build(), type);
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void onTimeSynchronized(long timeOffset) {
        eventRepository.shiftUpdateTimes(timeOffset);
    }
}
