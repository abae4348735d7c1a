/*
 * Manages the SQLite database "db" for weather data: it creates the current schema, migrates older
 * layouts step by step, and rebuilds everything on a downgrade. onCreate builds five tables and a
 * view keyed by a city key. onUpgrade runs every migration step newer than the stored version
 * inside one transaction. The three *ToValues helpers copy rows from renamed legacy tables into
 * rebuilt ones. Some steps also rewrite app preferences, moving legacy settings or deriving the
 * auto-update flag from widget state.
 */
package com.jaltatia.weather.data.ACCU;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.utils.DateHelper;
import com.jaltatia.weather.utils.SharedPrefsUtils;
import com.jaltatia.weather.utils.WeatherApp;
import com.jaltatia.weather.utils.WeatherLog;

public class WeatherDbHelper extends SQLiteOpenHelper {

    private final static String TAG = "WeatherDbHelper";

    /**
     * Version 11 is what SQLiteOpenHelper compares against the stored version on open: a fresh
     * file goes to onCreate, an older one to onUpgrade, a newer one to onDowngrade.
     */
    public WeatherDbHelper(Context context) {
        super(context, "db", null, 11);
    }

    // Moves the settings from the legacy "SPN" preference store into the default store.
    private void syncSpnPreferences() {
        boolean isAutoUpdate = AppPreferences.getInstance("SPN").getBoolean("SPN_AUTO_UPDATE", true);
        AppPreferences.getInstance().putBoolean("AutoUpdate", isAutoUpdate);

        int iAutoUpdateInterval = AppPreferences.getInstance("SPN").getInt("SPN_AUTO_UPDATE_INTERVAL", 3600000);
        AppPreferences.getInstance().putInt("AutoUpdateInterval", iAutoUpdateInterval);

        String strTempType = AppPreferences.getInstance("SPN").getString("SPN_TEMP_TYPE");
        // "C" maps to the Celsius sign U+2103 and "F" to the Fahrenheit sign U+2109. Any other
        // value, including a missing one, falls back to Celsius.
        String strTempUnit = "C".equals(strTempType) ? "\u2103" : "F".equals(strTempType) ? "\u2109" : "\u2103";
        AppPreferences.getInstance().putString("TempUnit", strTempUnit);

        // Zero means no update was ever recorded in the legacy store, so the default store's value
        // is left untouched rather than set to 0.
        long lLastAutoUpdateTime = AppPreferences.getInstance("SPN").getLong("SPN_LAST_AUTO_UPDATE_TIME", 0L);
        if (lLastAutoUpdateTime != 0)
            AppPreferences.getInstance().putLong("LastAutoUpdateTime", lLastAutoUpdateTime);

        String strLocationCityKey = AppPreferences.getInstance("SPN").getString("LOCATION_CITY");
        // With no located city stored, the method returns here. This is the last step, so no other
        // setting is skipped.
        if (TextUtils.isEmpty(strLocationCityKey))
            return;

        AppPreferences.getInstance().putString("LocateCityKey", strLocationCityKey);
    }

    /**
     * Creates the full current schema. There is no IF NOT EXISTS, so none of these tables or the
     * view may already exist; onDowngrade drops them first, and onUpgrade reaches this only from
     * versions before 8.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cityInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT NOT NULL, city_name TEXT NOT NULL, "
                + "admin_area_name TEXT NOT NULL, sequence INTEGER NOT NULL, "
                + "show_notification TEXT NOT NULL DEFAULT 0"
                + ");");

        // UNIQUE(key) ON CONFLICT REPLACE keeps at most one current-conditions row per city:
        // inserting a row whose key already exists deletes the old row and stores the new one.
        // hourly, daily and alert have no such constraint and hold many rows per key.
        db.execSQL("CREATE TABLE current (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT NOT NULL, epoch_date_time INTEGER NOT NULL, "
                + "date_time TEXT NOT NULL, icon_index INTEGER NOT NULL, "
                + "weather_text INTEGER NOT NULL, is_day_time INTEGER NOT NULL, "
                + "temperature INTEGER NOT NULL, real_feel_temperature INTEGER NOT NULL, "
                + "relative_humidity INTEGER NOT NULL, dew_point INTEGER NOT NULL, "
                + "wind_speed INTEGER NOT NULL, uv_index INTEGER NOT NULL, "
                + "visibility INTEGER NOT NULL, pressure TEXT NOT NULL, "
                + "user_update_time INTEGER NOT NULL, min_temp_yesterday INTEGER, "
                + "max_temp_yesterday INTEGER, mobile_link TEXT NOT NULL, "
                + " UNIQUE (key) ON CONFLICT REPLACE "
                + ");");

        db.execSQL("CREATE TABLE hourly (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT NOT NULL, epoch_date_time INTEGER NOT NULL, "
                + "date_time TEXT NOT NULL, temperature INTEGER NOT NULL, "
                + "icon_index INTEGER NOT NULL, precipitation_probability INTEGER DEFAULT 0"
                + ");");

        db.execSQL("CREATE TABLE daily (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT NOT NULL, epoch_date_time INTEGER NOT NULL, "
                + "date_time TEXT NOT NULL, sun_epoch_rise INTEGER, "
                + "sun_rise TEXT, sun_epoch_set INTEGER, "
                + "sun_set TEXT, min_temperature INTEGER NOT NULL, "
                + "max_temperature INTEGER NOT NULL, icon_index INTEGER NOT NULL, "
                + "icon_phrase TEXT NOT NULL"
                + ");");

        db.execSQL("CREATE TABLE alert (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT NOT NULL, color TEXT NOT NULL, "
                + "description TEXT NOT NULL, content TEXT NOT NULL, "
                + "start_time INTEGER NOT NULL, end_time INTEGER, "
                + "is_handled TEXT NOT NULL DEFAULT 0"
                + ");");

        // The LEFT JOIN keeps every cityInfo row even when no current row exists for its key; the
        // weather columns are then NULL. The unqualified columns is_day_time, temperature and
        // user_update_time resolve to current, because cityInfo has none of them.
        db.execSQL("CREATE VIEW city_manage AS SELECT cityInfo.key, "
                + "is_day_time, sequence, city_name"
                + ", admin_area_name, current.icon_index, "
                + "temperature, user_update_time FROM cityInfo Left JOIN "
                + "current ON cityInfo.key = current.key");
    }

    /**
     * Downgrades do not migrate. Every table and view is dropped and the schema is recreated
     * empty, so all stored cities and weather are lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WeatherLog.error(TAG, "onDowngrade from " + oldVersion + " to " + newVersion);
        dropAllTablesAndViews(db);
        onCreate(db);
    }

    /**
     * Drops every table first, then every view, using names read from sqlite_master.
     * sqlite_sequence is skipped because SQLite maintains it for AUTOINCREMENT and does not allow
     * it to be dropped. Names are concatenated into the statement unquoted.
     */
    static void dropAllTablesAndViews(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                WeatherLog.debug(TAG, "Drop table: " + cursor.getString(0));
                db.execSQL("DROP TABLE " + cursor.getString(0));
            }
            cursor.close();
        }
        cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='view'", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                WeatherLog.debug(TAG, "Drop view: " + cursor.getString(0));
                db.execSQL("DROP VIEW " + cursor.getString(0));
            }
            cursor.close();
        }
    }

    /**
     * Reports whether tableName has a column named columnName. It runs a query with LIMIT 0, which
     * returns no rows but still exposes the result's column names to getColumnIndex. Any failure,
     * such as a missing table, is logged and yields false.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                isExist = true;
            }
        } catch (Exception e) {
            WeatherLog.error(TAG, "checkColumnExists...", e);
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return isExist;
    }

    /**
     * AutoUpdate becomes true if any of the three widget flags is true. Because the normal-widget
     * flag defaults to true, a store where none of the flags were ever written also ends with
     * AutoUpdate true.
     */
    private void syncAutoUpdateWithWidgets() {
        boolean normalWidgetState = AppPreferences.getInstance().getBoolean("eventNormalWidgetState", true);
        boolean aloneWidgetState = AppPreferences.getInstance().getBoolean("eventAloneWidgetState", false);
        boolean bigWidgetState = AppPreferences.getInstance().getBoolean("eventBigWidgetState", false);
        if (aloneWidgetState || bigWidgetState || normalWidgetState) {
            AppPreferences.getInstance().putBoolean("AutoUpdate", true);
        } else {
            AppPreferences.getInstance().putBoolean("AutoUpdate", false);
        }
    }

    /**
     * Each "oldVersion < n" block moves the schema from version n-1 to n. The blocks are
     * cumulative and ordered, so a database at version 4 runs the blocks for 5 through 11 in
     * sequence. Everything runs in one transaction, which is committed only if execution reaches
     * setTransactionSuccessful.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        if (oldVersion < 2)
            db.execSQL("alter table city add PROVINCE_NAME varchar(30)");
        // The city and forecast tables are rebuilt by renaming them, creating the new shape,
        // copying each row through the helpers, then dropping the renamed copies. New city columns
        // get fixed placeholder values; new forecast columns get the current timestamp.
        if (oldVersion < 3) {
            db.execSQL("alter table city rename to temp_city");
            db.execSQL("alter table forecast rename to temp_forecast");
            db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY AUTOINCREMENT , CITY_ID INTEGER, CITY_CODE TEXT, CITY_NAME TEXT, "
                    + "PROVINCE_NAME TEXT, WEATHER_PHRASE TEXT, ICON_INDEX TEXT, TEMPERATURE_MAX TEXT, TEMPERATURE_MIN TEXT, "
                    + "TEMPERATURE_CURRENT_IN_C TEXT, TEMPERATURE_CURRENT_IN_F TEXT, SERVER_RESPONSE_DATE TEXT, LAST_UPDATE_TIME TEXT, "
                    + "CITY_WIND TEXT, CITY_UVINDEX TEXT, CITY_HIMIDITY TEXT, CITY_IS_NIGHT TEXT" + ");");
            db.execSQL("CREATE TABLE forecast (_id INTEGER PRIMARY KEY AUTOINCREMENT , CITY_CODE TEXT, WEATHER_PHRASE TEXT, ICON_INDEX TEXT, "
                    + "TEMPERATURE_MAX TEXT, TEMPERATURE_MIN TEXT, DATE TEXT, DATE_IN_WEEK TEXT, INDEX_KEEK_DAY INTEGER, "
                    + "SERVER_RESPONSE_DATE TEXT, SUN_RISE TEXT, SUN_SET TEXT" + ");");

            String nowTime = DateHelper.formatCurrent("yyyy-MM-dd'T'HH:mm:ssZ");

            Cursor cursor = db.query("temp_city", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Version 3 makes cityToValues copy only the twelve base columns, since the
                    // old table has no wind, UV, humidity or night columns yet.
                    ContentValues contentValues = cityToValues(cursor, 3);
                    contentValues.put("CITY_WIND", "10km/h");
                    contentValues.put("CITY_UVINDEX", "中");
                    contentValues.put("CITY_HIMIDITY", "80");
                    contentValues.put("CITY_IS_NIGHT", false);
                    db.insert("city", null, contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = db.query("temp_forecast", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = forecastToValues(cursor);
                    contentValues.put("SUN_RISE", nowTime);
                    contentValues.put("SUN_SET", nowTime);
                    // This overwrites the DATE value that forecastToValues just copied, so every
                    // migrated forecast row carries the migration time.
                    contentValues.put("DATE", nowTime);
                    db.insert("forecast", null, contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.execSQL("delete from temp_city");
            db.execSQL("drop table if exists temp_city");
            db.execSQL("delete from temp_forecast");
            db.execSQL("drop table if exists temp_forecast");
        }

        // If a located city code is stored in shared preferences, its city row gets CITY_ID "0".
        // An empty code means nothing is marked.
        if (oldVersion < 4) {
            String locationCityCode = SharedPrefsUtils.getSharedString(WeatherApp.getInstance(), "LOCATION_CITY",
                    "");
            if (!locationCityCode.equals("")) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("CITY_ID", "0");
                db.update("city", contentValues, "CITY_CODE=?", new String[]{locationCityCode});
            }
        }

        // The hourly table is rebuilt to add PrecipitationProbability, with "0" for every copied
        // row. The city table is then rebuilt in the same way to add CITY_IS_NOTIFICATION.
        if (oldVersion < 5) {
            db.execSQL("alter table hour_weather_table rename to temp_hour");
            db.execSQL("CREATE TABLE hour_weather_table (_id INTEGER PRIMARY KEY AUTOINCREMENT , CITY_CODE TEXT, HOUR_TIME TEXT, WEATHER_ICON TEXT, "
                    + "TEMPERATURE_INF TEXT, " + "PrecipitationProbability TEXT" + ");");
            Cursor cursor = db.query("temp_hour", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = hourlyToValues(cursor);
                    contentValues.put("PrecipitationProbability", "0");
                    db.insert("hour_weather_table", null, contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.execSQL("delete from temp_hour");
            db.execSQL("drop table if exists temp_hour");

            db.execSQL("alter table city rename to temp_city");
            db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY AUTOINCREMENT , CITY_ID INTEGER, CITY_CODE TEXT, CITY_NAME TEXT, "
                    + "PROVINCE_NAME TEXT, WEATHER_PHRASE TEXT, ICON_INDEX TEXT, TEMPERATURE_MAX TEXT, TEMPERATURE_MIN TEXT, "
                    + "TEMPERATURE_CURRENT_IN_C TEXT, TEMPERATURE_CURRENT_IN_F TEXT, SERVER_RESPONSE_DATE TEXT, LAST_UPDATE_TIME TEXT, "
                    + "CITY_WIND TEXT, CITY_UVINDEX TEXT, CITY_HIMIDITY TEXT, CITY_IS_NIGHT TEXT, CITY_IS_NOTIFICATION TEXT" + ");");

            cursor = db.query("temp_city", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Version 5 makes cityToValues also copy CITY_WIND, CITY_UVINDEX,
                    // CITY_HIMIDITY and CITY_IS_NIGHT, which exist in the table built by step 3.
                    ContentValues contentValues = cityToValues(cursor, 5);
                    // A Boolean in ContentValues is stored by SQLite as an integer, so every
                    // migrated city starts with 0 here.
                    contentValues.put("CITY_IS_NOTIFICATION", false);
                    db.insert("city", null, contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.execSQL("delete from temp_city");
            db.execSQL("drop table if exists temp_city");
        }

        if (oldVersion < 6) {
            db.execSQL("alter table alert_weather_table add IS_HANDLE TEXT");
        }

        if (oldVersion < 7) {
            db.execSQL("alter table alert_weather_table add STARTTIME TEXT");
        }

        // Switches to the current schema. onCreate builds the new tables, and only city identity
        // is carried over: CITY_CODE becomes key, CITY_ID becomes sequence, and
        // CITY_IS_NOTIFICATION becomes show_notification. Old forecast, hourly and alert data is
        // dropped rather than converted. The legacy preferences are moved in the same step.
        if (oldVersion < 8) {
            onCreate(db);
            db.execSQL("INSERT INTO cityInfo(key, city_name"
                    + ", admin_area_name, sequence, "
                    + "show_notification) SELECT CITY_CODE, CITY_NAME, PROVINCE_NAME, CITY_ID, CITY_IS_NOTIFICATION FROM city;");
            db.execSQL("DROP TABLE IF EXISTS city");
            db.execSQL("DROP TABLE IF EXISTS forecast");
            db.execSQL("DROP TABLE IF EXISTS hour_weather_table");
            db.execSQL("DROP TABLE IF EXISTS alert_weather_table");
            syncSpnPreferences();
        }

        // These columns are added only when absent. A database that passed through step 8 already
        // has them from onCreate, and an ALTER TABLE ADD on an existing column would fail and
        // abort the upgrade. Rows that get the column here receive -500.
        if (oldVersion < 9) {
            if (!columnExists(db, "current", "min_temp_yesterday"))
                db.execSQL("ALTER TABLE current ADD min_temp_yesterday"
                        + " INTEGER DEFAULT -500");

            if (!columnExists(db, "current", "max_temp_yesterday"))
                db.execSQL("ALTER TABLE current ADD max_temp_yesterday"
                        + " INTEGER DEFAULT -500");
        }

        // SQLite requires a non-NULL default when ALTER TABLE adds a NOT NULL column, so existing
        // rows can be filled.
        if (oldVersion < 10) {
            if (!columnExists(db, "current", "mobile_link"))
                db.execSQL("ALTER TABLE current ADD mobile_link"
                        + " TEXT NOT NULL DEFAULT \"\"");
        }

        // Version 11 changes no schema; it only recomputes the AutoUpdate preference from the
        // widget flags.
        if (oldVersion < 11) {
            syncAutoUpdateWithWidgets();

        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Copies nine forecast columns from the cursor's current row, found by name, so the column
     * order of the source table does not matter. Every named column must exist: getColumnIndex
     * returns -1 for a missing one and the read at -1 fails. SUN_RISE and SUN_SET are left for the
     * caller.
     */
    public ContentValues forecastToValues(Cursor cursor) {
        int columnIndexCity = cursor.getColumnIndex("CITY_CODE");
        int columnIndexMax = cursor.getColumnIndex("TEMPERATURE_MAX");
        int columnIndexMin = cursor.getColumnIndex("TEMPERATURE_MIN");
        int columnIndexPhrase = cursor.getColumnIndex("WEATHER_PHRASE");
        int columnIndexDate = cursor.getColumnIndex("DATE");
        int columnIndexDateInWeek = cursor.getColumnIndex("DATE_IN_WEEK");
        int columnIndexIcon = cursor.getColumnIndex("ICON_INDEX");
        int columnIndexIndexKeekDay = cursor.getColumnIndex("INDEX_KEEK_DAY");
        int columnIndexServerTime = cursor.getColumnIndex("SERVER_RESPONSE_DATE");

        ContentValues contentValues = new ContentValues();
        contentValues.put("CITY_CODE", cursor.getString(columnIndexCity));
        contentValues.put("WEATHER_PHRASE", cursor.getString(columnIndexPhrase));
        contentValues.put("ICON_INDEX", cursor.getString(columnIndexIcon));
        contentValues.put("TEMPERATURE_MAX", cursor.getString(columnIndexMax));
        contentValues.put("TEMPERATURE_MIN", cursor.getString(columnIndexMin));
        contentValues.put("DATE", cursor.getString(columnIndexDate));
        contentValues.put("DATE_IN_WEEK", cursor.getString(columnIndexDateInWeek));
        // INDEX_KEEK_DAY is read as an int, matching its INTEGER type in the rebuilt forecast
        // table.
        contentValues.put("INDEX_KEEK_DAY", cursor.getInt(columnIndexIndexKeekDay));
        contentValues.put("SERVER_RESPONSE_DATE", cursor.getString(columnIndexServerTime));
        return contentValues;
    }

    /**
     * Copies a city row for the step named by version. Every value except 5 copies only the twelve
     * base columns; 5 adds the four detail columns, which must then exist in the source.
     */
    public ContentValues cityToValues(Cursor cursor, int version) {
        int columnIndexCityCode = cursor.getColumnIndex("CITY_CODE");
        int columnIndexCityName = cursor.getColumnIndex("CITY_NAME");
        int columnIndexProvinceName = cursor.getColumnIndex("PROVINCE_NAME");
        int columnIndexCityId = cursor.getColumnIndex("CITY_ID");
        int columnIndexWeather = cursor.getColumnIndex("WEATHER_PHRASE");
        int columnIndexWeatherIndex = cursor.getColumnIndex("ICON_INDEX");
        int columnIndexTemperatureInC = cursor.getColumnIndex("TEMPERATURE_CURRENT_IN_C");
        int columnIndexTemperatureInF = cursor.getColumnIndex("TEMPERATURE_CURRENT_IN_F");
        int columnIndexLastUpdateTime = cursor.getColumnIndex("LAST_UPDATE_TIME");
        int columnIndexTemperatureMax = cursor.getColumnIndex("TEMPERATURE_MAX");
        int columnIndexTemperatureMin = cursor.getColumnIndex("TEMPERATURE_MIN");
        int columnIndexServerResponseDate = cursor.getColumnIndex("SERVER_RESPONSE_DATE");

        ContentValues cvCity = new ContentValues();
        cvCity.put("CITY_CODE", cursor.getString(columnIndexCityCode));
        cvCity.put("CITY_NAME", cursor.getString(columnIndexCityName));
        cvCity.put("PROVINCE_NAME", cursor.getString(columnIndexProvinceName));
        // CITY_ID is read as an int and stored as its decimal text, so 2 becomes "2".
        cvCity.put("CITY_ID", cursor.getInt(columnIndexCityId) + "");
        cvCity.put("ICON_INDEX", cursor.getString(columnIndexWeatherIndex));
        cvCity.put("WEATHER_PHRASE", cursor.getString(columnIndexWeather));
        cvCity.put("TEMPERATURE_MAX", cursor.getString(columnIndexTemperatureMax));
        cvCity.put("TEMPERATURE_MIN", cursor.getString(columnIndexTemperatureMin));
        cvCity.put("TEMPERATURE_CURRENT_IN_C", cursor.getString(columnIndexTemperatureInC));
        cvCity.put("TEMPERATURE_CURRENT_IN_F", cursor.getString(columnIndexTemperatureInF));
        cvCity.put("LAST_UPDATE_TIME", cursor.getString(columnIndexLastUpdateTime));
        cvCity.put("SERVER_RESPONSE_DATE", cursor.getString(columnIndexServerResponseDate));

        if (version == 5) {
            int columnIndexWind = cursor.getColumnIndex("CITY_WIND");
            int columnIndexUVIndex = cursor.getColumnIndex("CITY_UVINDEX");
            int columnIndexCityHimidity = cursor.getColumnIndex("CITY_HIMIDITY");
            int columnIndexCityIsNight = cursor.getColumnIndex("CITY_IS_NIGHT");

            cvCity.put("CITY_WIND", cursor.getString(columnIndexWind));
            cvCity.put("CITY_UVINDEX", cursor.getString(columnIndexUVIndex));
            cvCity.put("CITY_HIMIDITY", cursor.getString(columnIndexCityHimidity));
            cvCity.put("CITY_IS_NIGHT", cursor.getString(columnIndexCityIsNight));

        }
        return cvCity;
    }

    /**
     * Copies the four columns that existed before step 5. The caller adds
     * PrecipitationProbability, which the source table does not have.
     */
    public ContentValues hourlyToValues(Cursor cursor) {
        int columnIndexCity = cursor.getColumnIndex("CITY_CODE");
        int columnIndexDateTime = cursor.getColumnIndex("HOUR_TIME");
        int columnIndexTemperatureInf = cursor.getColumnIndex("TEMPERATURE_INF");
        int columnIndexWeatherIcon = cursor.getColumnIndex("WEATHER_ICON");

        ContentValues contentValues = new ContentValues();
        contentValues.put("CITY_CODE", cursor.getString(columnIndexCity));
        contentValues.put("HOUR_TIME", cursor.getString(columnIndexDateTime));
        contentValues.put("TEMPERATURE_INF", cursor.getString(columnIndexTemperatureInf));
        contentValues.put("WEATHER_ICON", cursor.getString(columnIndexWeatherIcon));
        return contentValues;
    }
}
