/*
 * Reads and changes the system location mode, and checks whether the GPS or network location
 * provider is on. setLocationMode writes the secure setting directly, which needs the
 * WRITE_SECURE_SETTINGS permission. Without it the write throws SecurityException.
 * enableHighAccuracy is a shortcut that writes the high-accuracy mode.
 */
package com.jaltatia.weather.utils;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationSettings {

    public static void enableHighAccuracy(Context context) {
        setLocationMode(context, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    public static void setLocationMode(Context context, int mode) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,mode);
    }

    public static boolean isLocationEnabled() {
        // Uses the WeatherApp singleton, which is set only in onCreate and only outside the leak
        // analyzer process. It must not be called before that point.
        LocationManager locationManager = (LocationManager) WeatherApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;

        // Each provider is checked in its own try block, so an exception for one provider leaves
        // only that provider false and the other is still checked.
        try {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
            WeatherLog.error("isLocationServiceEnabled", "isGpsEnabled", ex);
        }
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
            WeatherLog.error("isLocationServiceEnabled", "isNetworkEnabled", ex);
        }

        return isGpsEnabled || isNetworkEnabled;
    }

    public static boolean isHighAccuracyMode(Context context) {
        // A missing setting counts as high accuracy, and so does any mode other than battery
        // saving, sensors only or off.
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return mode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING && mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                && mode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
