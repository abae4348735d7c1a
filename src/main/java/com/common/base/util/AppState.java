package com.common.base.util;

import com.common.storage.prefs.AppPreferences;

/**
 * App-wide switches the user sets in the settings, read from the preference store.
 */
public class AppState {

    /**
     * True when the user switched the ongoing weather notification off: the boolean preference
     * "ShowWeatherNotification" (on when absent) is false.
     */
    public static boolean isNotificationHidden() {
        // Defaults to true, so with no stored value the notification shows and this returns false.
        return !AppPreferences.getInstance().getBoolean("ShowWeatherNotification", true);
    }
}
