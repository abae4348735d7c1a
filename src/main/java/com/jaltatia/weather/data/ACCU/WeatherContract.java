/*
 * Defines the authority, content URIs, path segments and table names shared by the weather content
 * provider and its callers. The path constants are registered with the provider's URI matcher, and
 * the nested BaseColumns classes supply the table name each matched path is mapped to.
 */
package com.jaltatia.weather.data.ACCU;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("WeakerAccess")
public class WeatherContract {
    static final String authority = "com.jaltatia.weather";
    public static final Uri baseUri = Uri.parse("content://" + authority);
    public static final Uri allUri = baseUri.buildUpon().appendPath("all").build();
    /**
     * These path segments are what the provider's matcher recognises after the authority, so a
     * caller's URI must end in exactly one of them (or city/number).
     */
    public static final String CITY = "city";
    public static final String CURRENT = "current";
    public static final String HOURLY = "hourly";
    public static final String DAILY = "daily";
    public static final String ALERT = "alert";
    /**
     * The provider also uses this path string directly as the table name when querying, since no
     * nested class names a table for it.
     */
    public static final String CITY_MANAGE = "city_manage";

    /**
     * Table names differ from path names here: the path "city" maps to the "cityInfo" table, and
     * CityInfo2 carries the public URI for it.
     */
    static final class CityInfo implements BaseColumns{
        static final String TABLE_NAME = "cityInfo";
        /**
         * Delete on a city/number URI compares that number to this column.
         */
        static final String COLUMN_SEQUENCE = "sequence";
    }
    public static final class CurrentWeather implements BaseColumns{
        static final String TABLE_NAME = "current";
        public static final Uri currentUri = baseUri.buildUpon().appendPath(CURRENT).build();
    }
    static final class HourlyWeather implements BaseColumns{
        static final String TABLE_NAME = "hourly";
    }
    static final class DailyWeather implements BaseColumns{
        static final String TABLE_NAME = "daily";
    }
    static final class WeatherAlert implements BaseColumns{
        static final String TABLE_NAME = "alert";
    }

    public static final class CityInfo2 implements BaseColumns{
        public static final Uri cityUri = baseUri.buildUpon().appendPath(CITY).build();
    }
}
