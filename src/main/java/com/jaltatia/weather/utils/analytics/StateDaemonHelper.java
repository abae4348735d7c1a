package com.jaltatia.weather.utils.analytics;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.tpanalytics.AnalyticsProvider;
import com.jaltatia.weather.utils.WeatherApp;

/**
 * Records the app's usage and state events through the analytics library. The _by_day and
 * _by_week suffixes name the period over which the collecting side counts an event.
 */
public final class StateDaemonHelper {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private StateDaemonHelper() {
    }

    /**
     * A widget kind counts as used while it is placed, so only placing it is recorded.
     */
    public static void reportWidgetState(String event, boolean placed) {
        // Removal records nothing: a kind that is no longer placed simply stops appearing in the
        // counts.
        if (placed) {
            record(event);
        }
    }

    /**
     * One event per use; the collecting side adds them up per day.
     */
    public static void accumulateHourly(String event) {
        record(event);
    }

    /**
     * A jump from the app to the weather details web page.
     */
    public static void reportDetailJump() {
        record("tpweather_detail_jump_by_day");
    }

    /**
     * One event for each reminder that is switched on (each one is on until the user turns it off).
     */
    public static void reportRemindStates() {
        AppPreferences preferences = AppPreferences.getInstance();
        // Each key is read with default true, so a reminder whose preference was never written
        // counts as on.
        if (preferences.getBoolean("AlertRemind", true)) {
            record("tpweather_alert_remind_by_week");
        }
        if (preferences.getBoolean("RainfallRemind", true)) {
            record("tpweather_rainfall_remind_by_week");
        }
        if (preferences.getBoolean("SnowfallOrHailRemind", true)) {
            record("tpweather_snowfall_or_hail_remind_by_week");
        }
        if (preferences.getBoolean("CoolingRemind", true)) {
            record("tpweather_cooling_remind_by_week");
        }
    }

    /**
     * Uses the application instance rather than a caller's context, so none of these helpers needs
     * a context argument.
     */
    private static void record(String event) {
        AnalyticsProvider.getRecorder(WeatherApp.getInstance()).recordEvent(event);
    }
}
