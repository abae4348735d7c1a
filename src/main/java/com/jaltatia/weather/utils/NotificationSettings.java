/*
 * Builds the bitmask of reminder types the user has left on, with each preference defaulting to
 * on: 16 alert, 4 rain, 2 and 8 together for snow or hail, and 1 cooling, so all on gives 31.
 * AlertNotifier.resolveRemindFlags masks its type bits with this value.
 */
package com.jaltatia.weather.utils;

import com.common.storage.prefs.AppPreferences;

/**
 * Notification Settings
 */

public class NotificationSettings {
    private static final String TAG = NotificationSettings.class.getSimpleName();
    private NotificationSettings(){
        super();
    }

    public static int getEnabledFlags(){
        int flags = 0;
        if (AppPreferences.getInstance().getBoolean("AlertRemind", true)) {
            flags |= 16;
        } else {
            flags &= ~16;
        }
        if (AppPreferences.getInstance().getBoolean("RainfallRemind", true)) {
            flags |= 4;
        } else {
            flags &= ~4;
        }
        if (AppPreferences.getInstance().getBoolean("SnowfallOrHailRemind", true)) {
            flags |= 2;
            flags |= 8;
        } else {
            flags &= ~2;
            flags &= ~8;
        }
        if (AppPreferences.getInstance().getBoolean("CoolingRemind", true)) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        WeatherLog.debug(TAG, "notification enabled state: " + flags);
        return flags;
    }
}
