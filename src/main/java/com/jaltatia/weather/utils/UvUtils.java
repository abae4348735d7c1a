/*
 * Checks upper bounds in rising order: 2 or less is Low, up to 5 Moderate, up to 7 High, up to 10
 * Very high, and anything above Extreme; negatives read Low.
 */
package com.jaltatia.weather.utils;

/**
 * UV index levels on the WHO scale.
 */
public class UvUtils {

    public static String getUvLevelDescription(int uvIndex) {
        if (uvIndex <= 2) {
            return "Low";
        } else if (uvIndex <= 5) {
            return "Moderate";
        } else if (uvIndex <= 7) {
            return "High";
        } else if (uvIndex <= 10) {
            return "Very high";
        }
        return "Extreme";
    }
}
