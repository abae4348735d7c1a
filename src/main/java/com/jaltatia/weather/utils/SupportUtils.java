package com.jaltatia.weather.utils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Locale and key helpers: the "lat,lon" city key, the language the weather service is asked in,
 * and right-to-left checks.
 */
public class SupportUtils {

    /**
     * Languages the weather service answers in; any other locale is asked in English.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("ar", "de", "en", "es", "fa",
            "fr", "hi", "in", "it", "ja", "ko", "ms", "nl", "pl", "pt", "ru", "th", "tr", "uk", "vi", "zh");

    /**
     * The city key: latitude and longitude with two decimals, e.g. "31.23,121.47".
     */
    public static String formatCoordinates(double latitude, double longitude) {
        // Locale.US keeps the decimal separator a dot. A comma-decimal locale would give
        // "31,23,121,47", and parseCoordinates would then split it wrongly.
        return String.format(Locale.US, "%.2f,%.2f", latitude, longitude);
    }

    /**
     * The inverse of formatCoordinates: {latitude, longitude}.
     */
    public static double[] parseCoordinates(String key) {
        // Expects exactly the formatCoordinates shape. A key without a comma throws
        // ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        String[] parts = key.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /**
     * The current locale as a language tag such as "fr-FR", or "en-US" when it is not supported.
     */
    public static String getSupportedLocale() {
        Locale locale = Locale.getDefault();
        if (!isCurrentLocaleSupported()) {
            return "en-US";
        }
        // Gives the language alone when the locale has no country, for example "fr".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Compares only the language code as Locale reports it, which for Indonesian is the older code
     * "in".
     */
    public static boolean isCurrentLocaleSupported() {
        return SUPPORTED_LANGUAGES.contains(Locale.getDefault().getLanguage());
    }

    public static boolean isFarsiLocale() {
        return "fa".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isRtlLanguage() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * False when the intent's extras cannot be read, e.g. a parcel with an unknown class from
     * another app.
     */
    public static boolean isIntentValid(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Reading the size forces the extras to be unparcelled, which is where an
                // unreadable parcel throws.
                extras.size();
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
