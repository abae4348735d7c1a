package com.jaltatia.weather.utils;

/**
 * Unit conversions from the service's metric values (°C, km/h, mb) to the units the user picked.
 */
public class TemperatureUtils {

    public static int celsiusToFahrenheit(int celsius) {
        // The multiply is done in int before the float divide. For example, -3 °C gives -27 / 5f +
        // 32 = 26.6, which rounds to 27.
        return Math.round(celsius * 9 / 5f + 32);
    }

    public static int kmhToMph(int kmh) {
        // Rounds to the nearest whole number. For example, 100 km/h is 62.14, which gives 62 mph.
        return Math.round(kmh / 1.609344f);
    }

    public static int kmhToMs(int kmh) {
        return Math.round(kmh / 3.6f);
    }

    public static int kmhToKnots(int kmh) {
        return Math.round(kmh / 1.852f);
    }

    /**
     * Millibar and hectopascal are the same unit.
     */
    public static double millibarToHPa(double millibar) {
        return millibar;
    }

    public static double hPaToMmHg(double hPa) {
        return hPa * 0.750062;
    }

    public static double hPaToInHg(double hPa) {
        return hPa * 0.0295300;
    }
}
