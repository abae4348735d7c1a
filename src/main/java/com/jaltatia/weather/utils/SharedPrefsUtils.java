/*
 * Reads a string from the private preferences file "SPN", returning the given default when the key
 * is absent.
 */
package com.jaltatia.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class SharedPrefsUtils {

    public static String getSharedString(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("SPN", Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }
}
