/*
 * Records in preferences the day of the year on which the last update happened and compares
 * today's day of the year against it. It also answers local-time hour-window checks for daytime
 * and for waking hours.
 */
package com.jaltatia.weather.utils;

import com.common.storage.prefs.AppPreferences;

import java.util.Calendar;

public class UpdateTimeUtils {
    private static final String PREF_KEY_LAST_UPDATE_DATE = "lastUpdateDate";

    public static boolean isUpdatedToday() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The default of -1 never equals a day of the year (1 to 366), so with nothing stored the
        // result is false. Only the day of the year is compared, not the year.
        return day == AppPreferences.getInstance().getInt(PREF_KEY_LAST_UPDATE_DATE,-1);
    }

    public static boolean isDaytime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // True from 05:00 through 17:59. For example, hour 17 is true and hour 18 is false.
        return hour >= 5 && hour < 18;
    }

    public static boolean isWakingHours() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // True from 05:00 through 22:59.
        return hour >= 5 && hour < 23;
    }

    public static void markUpdatedToday() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        AppPreferences.getInstance().putInt(PREF_KEY_LAST_UPDATE_DATE, day);

    }
}
