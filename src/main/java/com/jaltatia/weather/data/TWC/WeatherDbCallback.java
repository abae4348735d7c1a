/*
 * Creates the five weather tables on a new database and, on a version change, drops and recreates
 * them, so all stored rows are lost. Each table carries geo_key, so the rows for one place can be
 * matched across tables. None of them declares a primary key or index.
 */
package com.jaltatia.weather.data.TWC;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;

/**
 * Schema of weather.db, the store behind WeatherRepository. geo_key is the "lat,lon" key and is
 * not unique in cityInfo: a saved city can also hold the located slot (sequence 0).
 */
class WeatherDbCallback extends SupportSQLiteOpenHelper.Callback {

    /**
     * onUpgrade drops only the tables named here. A table added to onCreate but left out here
     * would still exist after the drop, and its CREATE TABLE would then fail.
     */
    private static final String[] TABLES = {"cityInfo", "condition", "hourly", "daily", "alert"};

    WeatherDbCallback() {
        // This is schema version 1; raising it makes the open helper run onUpgrade on databases
        // that already exist.
        super(1);
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        // show_notification is text with the default '0', not an integer flag, so a row inserted
        // without it holds the string '0'.
        db.execSQL("CREATE TABLE cityInfo (geo_key TEXT NOT NULL, place_id TEXT, display_name TEXT,"
                + " city_name TEXT, admin_area_name TEXT, country_name TEXT, country_code TEXT,"
                + " city_sequence INTEGER NOT NULL, show_notification TEXT NOT NULL DEFAULT '0',"
                + " locale_1 TEXT, locale_2 TEXT, locale_3 TEXT, locale_4 TEXT)");
        // When an insert leaves user_update_time out, it is stored as -1.
        db.execSQL("CREATE TABLE condition (geo_key TEXT NOT NULL, date_time INTEGER, icon_index INTEGER,"
                + " day_index TEXT, temperature INTEGER, real_feel_temperature INTEGER,"
                + " relative_humidity INTEGER, dew_point INTEGER, wind_speed INTEGER, uv_index INTEGER,"
                + " visibility REAL, pressure REAL, user_update_time INTEGER NOT NULL DEFAULT -1)");
        // Both hourly and daily keep each time twice, as an epoch integer and as text.
        db.execSQL("CREATE TABLE hourly (geo_key TEXT NOT NULL, epoch_date_time INTEGER, date_time TEXT,"
                + " temperature INTEGER, icon_index INTEGER, precipitation_probability INTEGER)");
        db.execSQL("CREATE TABLE daily (geo_key TEXT NOT NULL, epoch_date_time INTEGER, date_time TEXT,"
                + " sun_rise_epoch INTEGER, sun_rise_local TEXT, sun_set_epoch INTEGER, sun_set_local TEXT,"
                + " min_temperature INTEGER, max_temperature INTEGER, day_icon_index INTEGER,"
                + " night_icon_index INTEGER)");
        // is_handled starts at 0 unless the insert sets it.
        db.execSQL("CREATE TABLE alert (geo_key TEXT NOT NULL, content TEXT, identifier TEXT,"
                + " end_time INTEGER, process_time INTEGER, is_handled INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Version 1 is the first schema, so there is nothing to migrate: the tables are rebuilt.
     */
    @Override
    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
