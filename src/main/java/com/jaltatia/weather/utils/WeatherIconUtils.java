/*
 * Turns a weather icon code into resource ids in two steps: KINDS reduces the code to one of seven
 * kinds, and that kind indexes parallel drawable arrays chosen by day or night and by widget text
 * colour. Phrases skip the kind step and are read directly by code. Drawable lookups never throw
 * for out-of-range codes because kindOf falls back to sunny, and the clear-night override is
 * checked before any array lookup.
 */
package com.jaltatia.weather.utils;

import com.jaltatia.weather.R;

/**
 * Maps the weather icon codes 0-47 (-1 for no data) to the app's drawables and phrases. The codes
 * fall into seven weather kinds; a clear sky at night has its own icon.
 */
public class WeatherIconUtils {

    /**
     * The kind constants double as indexes into the seven-entry drawable arrays below, so their
     * values and the order of those arrays must stay in step.
     */
    private static final int SUNNY = 0;
    private static final int CLOUDY = 1;
    private static final int OVERCAST = 2;
    private static final int RAINY = 3;
    private static final int SNOWY = 4;
    private static final int HAIL = 5;
    private static final int THUNDERSTORM = 6;

    /**
     * The kind of each icon code, by index.
     */
    private static final int[] KINDS = {
            THUNDERSTORM, THUNDERSTORM, THUNDERSTORM, THUNDERSTORM, THUNDERSTORM, // 0-4
            RAINY, RAINY, SNOWY, RAINY, RAINY, RAINY, RAINY, RAINY,             // 5-12
            SNOWY, SNOWY, SNOWY, SNOWY, HAIL, HAIL,                             // 13-18
            OVERCAST, OVERCAST, OVERCAST, OVERCAST, SUNNY, SUNNY, SUNNY,        // 19-25
            OVERCAST, CLOUDY, CLOUDY, CLOUDY, CLOUDY,                           // 26-30
            SUNNY, SUNNY, SUNNY, SUNNY, HAIL, SUNNY,                            // 31-36
            THUNDERSTORM, THUNDERSTORM, RAINY, RAINY,                           // 37-40
            SNOWY, SNOWY, SNOWY, SUNNY, RAINY, SNOWY, THUNDERSTORM              // 41-47
    };

    /**
     * Indexed by kind in the order SUNNY to THUNDERSTORM; NIGHT_BACKGROUNDS, ICONS, DARK_ICONS and
     * SHADOW_ICONS follow the same order.
     */
    private static final int[] DAY_BACKGROUNDS = {
            R.drawable.gradient_bg_sunny_day, R.drawable.gradient_bg_cloudy_day,
            R.drawable.gradient_bg_overcast_day, R.drawable.gradient_bg_rainy_day,
            R.drawable.gradient_bg_snowy_day, R.drawable.gradient_bg_hail_day,
            R.drawable.gradient_bg_thunderstorm_day
    };

    private static final int[] NIGHT_BACKGROUNDS = {
            R.drawable.gradient_bg_sunny_night, R.drawable.gradient_bg_cloudy_night,
            R.drawable.gradient_bg_overcast_night, R.drawable.gradient_bg_rainy_night,
            R.drawable.gradient_bg_snowy_night, R.drawable.gradient_bg_hail_night,
            R.drawable.gradient_bg_thunderstorm_night
    };

    private static final int[] ICONS = {
            R.drawable.ic_weather_sunny, R.drawable.ic_weather_cloudy, R.drawable.ic_weather_overcast,
            R.drawable.ic_weather_rainy, R.drawable.ic_weather_snowy, R.drawable.ic_weather_hail,
            R.drawable.ic_weather_thunderstorm
    };

    private static final int[] DARK_ICONS = {
            R.drawable.dark_sunny, R.drawable.dark_cloudy, R.drawable.dark_overcast,
            R.drawable.dark_rainy, R.drawable.dark_snowy, R.drawable.dark_hail,
            R.drawable.dark_thunderstorm
    };

    private static final int[] SHADOW_ICONS = {
            R.drawable.shadow_ic_sunny, R.drawable.shadow_ic_cloudy, R.drawable.shadow_ic_overcast,
            R.drawable.shadow_ic_rainy, R.drawable.shadow_ic_snowy, R.drawable.shadow_ic_hail,
            R.drawable.shadow_ic_thunderstorm
    };

    /**
     * 48 entries indexed directly by icon code, not by kind.
     */
    private static final int[] PHRASES = {
            R.string.weather_0, R.string.weather_1, R.string.weather_2, R.string.weather_3,
            R.string.weather_4, R.string.weather_5, R.string.weather_6, R.string.weather_7,
            R.string.weather_8, R.string.weather_9, R.string.weather_10, R.string.weather_11,
            R.string.weather_12, R.string.weather_13, R.string.weather_14, R.string.weather_15,
            R.string.weather_16, R.string.weather_17, R.string.weather_18, R.string.weather_19,
            R.string.weather_20, R.string.weather_21, R.string.weather_22, R.string.weather_23,
            R.string.weather_24, R.string.weather_25, R.string.weather_26, R.string.weather_27,
            R.string.weather_28, R.string.weather_29, R.string.weather_30, R.string.weather_31,
            R.string.weather_32, R.string.weather_33, R.string.weather_34, R.string.weather_35,
            R.string.weather_36, R.string.weather_37, R.string.weather_38, R.string.weather_39,
            R.string.weather_40, R.string.weather_41, R.string.weather_42, R.string.weather_43,
            R.string.weather_44, R.string.weather_45, R.string.weather_46, R.string.weather_47
    };

    /**
     * Codes outside 0-47, -1 (no data) among them, count as sunny.
     */
    private static int kindOf(int iconCode) {
        // KINDS holds 48 entries, one per code; e.g. code 32 gives KINDS[32] = SUNNY, while 48 or
        // 100 fall outside the table and also give SUNNY.
        return iconCode >= 0 && iconCode < KINDS.length ? KINDS[iconCode] : SUNNY;
    }

    private static boolean isClearNight(int iconCode, boolean isDay) {
        // Any code of sunny kind at night counts, out-of-range codes included, since kindOf maps
        // them to SUNNY.
        return !isDay && kindOf(iconCode) == SUNNY;
    }

    public static int getGradientBackground(int iconCode, boolean isDay) {
        // e.g. code 11 at night: KINDS[11] = RAINY (3), so NIGHT_BACKGROUNDS[3], the rainy night
        // gradient.
        return (isDay ? DAY_BACKGROUNDS : NIGHT_BACKGROUNDS)[kindOf(iconCode)];
    }

    /**
     * The background of a row in the city list.
     */
    public static int getCityRowBackground(int iconCode, boolean isDay) {
        return getGradientBackground(iconCode, isDay);
    }

    public static int getWeatherIcon(int iconCode, boolean isDay) {
        // e.g. code 34 at night gives the clear-night icon and by day ICONS[0]; code 35 at night
        // is HAIL, so ICONS[5].
        return isClearNight(iconCode, isDay) ? R.drawable.ic_weather_clear_night : ICONS[kindOf(iconCode)];
    }

    public static int getNotificationIcon(int iconCode, boolean isDay) {
        // Makes the same choice as getWeatherIcon, the clear-night override included.
        return getWeatherIcon(iconCode, isDay);
    }

    /**
     * A widget icon: dark for light wallpapers, light with a shadow for dark ones.
     */
    public static int getDarkOrShadowIcon(int iconCode, boolean isDay, boolean darkText) {
        // The clear-night case is tested first because neither DARK_ICONS nor SHADOW_ICONS has a
        // clear-night entry.
        if (isClearNight(iconCode, isDay)) {
            return darkText ? R.drawable.dark_clear_night : R.drawable.shadow_ic_clear_night;
        }
        return (darkText ? DARK_ICONS : SHADOW_ICONS)[kindOf(iconCode)];
    }

    public static int getLocationIcon(boolean enabled, boolean darkText) {
        // Each of the four enabled and darkText combinations has its own drawable.
        if (enabled) {
            return darkText ? R.drawable.dark_location_on : R.drawable.shadow_ic_location_on;
        }
        return darkText ? R.drawable.dark_location_off : R.drawable.shadow_ic_location_off;
    }

    public static int getRefreshIcon(boolean darkText) {
        return darkText ? R.drawable.dark_refresh : R.drawable.shadow_ic_refresh;
    }

    public static int getSunriseIcon() {
        return R.drawable.ic_sunrise;
    }

    public static int getSunsetIcon() {
        return R.drawable.ic_sunset;
    }

    /**
     * The phrase of a code; "no data" for -1, and -1 for any other code outside 0-47.
     */
    public static int getWeatherDescriptionRes(int iconCode, boolean isDay) {
        // Checked before the range test so that -1 gets the no-data string instead of the -1
        // sentinel. Callers must check for that sentinel before calling getString, which throws
        // Resources.NotFoundException for it.
        if (iconCode == -1) {
            return R.string.str_null;
        }
        // isDay plays no part in choosing the phrase.
        return iconCode >= 0 && iconCode < PHRASES.length ? PHRASES[iconCode] : -1;
    }
}
