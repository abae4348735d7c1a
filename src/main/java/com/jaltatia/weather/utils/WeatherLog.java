/*
 * Thin wrappers over android.util.Log that add "Weather/" in front of every tag, so all of the
 * app's log lines share one filterable prefix. Each level, debug, info and error, has a variant
 * with and without a Throwable.
 */
package com.jaltatia.weather.utils;

import android.util.Log;

public final class WeatherLog {


    public static void debug(String tag, String msg) {
        // For example, tag "DateHelper" logs under "Weather/DateHelper".
        Log.d("Weather/" + tag, msg);
    }


    public static void debug(String tag, String msg, Throwable throwable) {
        // The Throwable's stack trace is appended to the message by Log.
        Log.d("Weather/" + tag, msg,throwable);
    }


    public static void info(String tag, String msg) {
        Log.i("Weather/" + tag, msg);
    }


    public static void info(String tag, String msg, Throwable throwable) {
        Log.i("Weather/" + tag, msg, throwable);

    }


    public static void error(String tag, String msg) {
        Log.e("Weather/" + tag, msg);
    }


    public static void error(String tag, String msg, Throwable throwable) {
        // Used by other classes here, such as DateHelper and LocationSettings, to record caught
        // exceptions together with their stack traces.
        Log.e("Weather/" + tag, msg, throwable);
    }
}
