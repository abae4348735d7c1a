/*
 * Wraps one SharedPreferences in typed getters and setters. initialize fills two statics, the
 * application context and the default-store wrapper, and getInstance() returns that wrapper as it
 * is, so a call before initialize gets null. getInstance(name) builds a new wrapper over a private
 * named file on each call. Every put and remove commits with apply(), which changes the in-memory
 * values at once and writes to disk in the background.
 */
package com.common.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preference store: the default SharedPreferences, which the settings screen writes
 * too, and named files through getInstance(name).
 */
public class AppPreferences {

    private static Context appContext;
    private static AppPreferences defaultInstance;

    private final SharedPreferences preferences;

    private AppPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Keeps the application context; must run before the first getInstance.
     */
    public static synchronized void initialize(Context context) {
        // Keeping the application context rather than the given one keeps an activity from being
        // held by a static; the given context is used only when it reports no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Calling initialize again replaces the wrapper that getInstance() hands out.
        defaultInstance = new AppPreferences(PreferenceManager.getDefaultSharedPreferences(appContext));
    }

    public static AppPreferences getInstance() {
        return defaultInstance;
    }

    public static AppPreferences getInstance(String name) {
        // Nothing is cached, and appContext must have been set by initialize first, or this throws
        // NullPointerException.
        return new AppPreferences(appContext.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns -1 when the key is absent.
     */
    public long getLong(String key) {
        return preferences.getLong(key, -1);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
