package com.jaltatia.tpanalytics.util;

import android.util.Log;

/**
 * Tagged log lines of the analytics library.
 */
public final class Logger {

    private Logger() {
    }

    public static void info(String tag, String msg) {
        // Logged at info level under the caller's tag.
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
