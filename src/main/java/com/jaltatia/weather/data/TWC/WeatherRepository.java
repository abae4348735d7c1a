/*
 * Stores and serves a weather app's cities, current conditions, hourly and daily forecasts and
 * alerts in one local SQLite database, keyed by geo_key, through a single shared repository.
 * Writers build ContentValues and update, insert or delete rows. Readers either run a query once
 * and map the cursor to beans, or return SqlBrite observables that rerun their query whenever a
 * write through the same database touches a watched table. City rows are ordered by city_sequence,
 * with sequence 0 as the located city, and the show_notification column is kept in step with the
 * LocateCityKey, NotifyCityKey and FirstCityKey preferences. Day or night is worked out from
 * stored local sunrise and sunset strings, with an hour-of-day fallback.
 */
package com.jaltatia.weather.data.TWC;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.utils.WeatherApp;
import com.squareup.sqlbrite3.BriteDatabase;
import com.squareup.sqlbrite3.SqlBrite;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.beans.ConditionBean;
import com.jaltatia.weather.data.TWC.beans.DailyBean;
import com.jaltatia.weather.data.TWC.beans.HourlyBean;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.DailyForecast;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;
import com.jaltatia.weather.data.TWC.model.DayForecast;
import com.jaltatia.weather.data.TWC.model.LocationInfo;
import com.jaltatia.weather.data.TWC.model.TimeSlot;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.data.TWC.model.WeatherReport;
import com.jaltatia.weather.utils.CityManager;
import com.jaltatia.weather.utils.CityNameFormatter;
import com.jaltatia.weather.utils.CursorUtils;
import com.jaltatia.weather.utils.WeatherLog;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function4;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every method goes through the one BriteDatabase, so writes made here wake the observables built
 * here for the same tables. Callers get the instance from getInstance.
 */
public class WeatherRepository {

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own "HH:mm" formatter the first
   * time it calls get. The day/night checks set the time zone before every format call, so a zone
   * left over from an earlier call on the same thread never leaks into a result.
   */
  private static final ThreadLocal timeFormatter = new ThreadLocal() {
    // Builds a formatter that prints hours and minutes only. Zero-padded 24-hour text such as
    // "06:05" compares as strings in the same order as it does in time.
    protected DateFormat createFormat() {
      return new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    }

    // Called once per thread on its first get, so each thread pays the construction cost once.
    @Override protected Object initialValue() {
      return createFormat();
    }
  };

  /**
   * The wrapped database that every query, insert, update, delete and transaction here goes
   * through. Its query observables emit on the io scheduler given in the constructor.
   */
  private BriteDatabase db;

  /**
   * Runs only once, from InstanceHolder. It opens "weather.db" with WeatherDbCallback as the open
   * helper callback and wraps the helper so that SqlBrite queries emit on Schedulers.io().
   */
  private WeatherRepository() {
    SqlBrite sqlBrite =
        new SqlBrite.Builder().build();
    SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(WeatherApp.getInstance())
        .name("weather.db")
        .callback(new WeatherDbCallback())
        .build();

    db = sqlBrite.wrapDatabaseHelper(
        new FrameworkSQLiteOpenHelperFactory().create(configuration),
        Schedulers.io()
    );
  }

  /**
   * The holder class is loaded, and the repository built, on the first call. Class initialisation
   * makes that a one-time step even when several threads call at once.
   */
  public static WeatherRepository getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * For each city row whose show_notification is 1, cancels that city's notifications through
   * CityManager and sets the flag to "0". Afterwards no row carries the flag, so the caller can
   * give it to exactly one new row. insertCity calls this before a new located city takes the
   * flag.
   */
  private void clearOldNotifications() {
    CityManager cityManager = CityManager.getInstance();

    Cursor cursor =
        db.query("SELECT geo_key FROM cityInfo WHERE show_notification = 1");

    if (cursor != null) {
      // Puts the cursor before the first row so that the moveToNext loop visits every row, the
      // first one included.
      cursor.moveToPosition(-1);

      while (cursor.moveToNext()) {
        cityManager.cancelNotifications(CursorUtils.getStringColumn(cursor, "geo_key"));

        ContentValues values = new ContentValues();
        values.put("show_notification", "0");

        String geoKey = CursorUtils.getStringColumn(cursor, "geo_key");

        WeatherLog.info("WeatherRepository", "clearOldNotify: " + geoKey);

        // Clears the flag on every row with this geo key. A city stored at two sequences loses the
        // flag on both.
        db.update("cityInfo", SQLiteDatabase.CONFLICT_REPLACE, values,
            "geo_key = ?", new String[] { geoKey });
      }

      cursor.close();
    }
  }

  /**
   * Gives show_notification = 1 to the row with the lowest city_sequence, so after a removal the
   * first remaining city takes over notifications. Flags on other rows are left alone. An empty
   * table leaves nothing to update.
   */
  private void restoreFirstCityNotify() {
    Cursor cursor = db.query(
        "SELECT geo_key FROM cityInfo"
            + " ORDER BY city_sequence"
    );
    // Only the first row of the ordered result is used, so the cursor is closed in both branches,
    // even when it has no rows.
    if (cursor != null && cursor.moveToFirst()) {
      ContentValues values = new ContentValues();
      values.put("show_notification", "1");

      db.update("cityInfo", SQLiteDatabase.CONFLICT_REPLACE, values,
          "geo_key = ?",
          new String[] { CursorUtils.getStringColumn(cursor, "geo_key") }
      );

      cursor.close();
    } else if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * Emits one CurrentConditions each time the "condition" table changes. It never emits empty:
   * with no row for the key, the object keeps icon code -1 and no geo key. That keeps
   * observeWeather's combineLatest from waiting for ever on a city that has no stored condition.
   */
  private Observable<CurrentConditions> observeCondition(final String geoKey) {
    return db
        .createQuery("condition", "SELECT * FROM condition WHERE geo_key=?", geoKey)
        .map(new Function<SqlBrite.Query, CurrentConditions>() {
          @Override public CurrentConditions apply(SqlBrite.Query query) {
            Cursor cursor = query.run();

            CurrentConditions c = new CurrentConditions();
            // -1 marks "no stored condition". It stays in place when the cursor is null or has no
            // rows.
            c.setIconCode(-1);

            if (cursor != null) {
              if (cursor.moveToFirst()) {
                c.setGeoKey(geoKey);
                c.setIconCode(CursorUtils.getIntColumn(cursor, "icon_index"));
                c.setValidTimeUtc(CursorUtils.getLongColumn(cursor, "date_time"));
                c.setDayOrNight(CursorUtils.getStringColumn(cursor, "day_index"));
                c.setTemperature(CursorUtils.getIntColumn(cursor, "temperature"));
                c.setTemperatureFeelsLike(CursorUtils.getIntColumn(cursor, "real_feel_temperature"));
                c.setRelativeHumidity(CursorUtils.getIntColumn(cursor, "relative_humidity"));
                c.setTemperatureDewPoint(CursorUtils.getIntColumn(cursor, "dew_point"));
                c.setWindSpeed(CursorUtils.getIntColumn(cursor, "wind_speed"));
                c.setUvIndex(CursorUtils.getIntColumn(cursor, "uv_index"));
                c.setVisibility(CursorUtils.getDoubleColumn(cursor, "visibility"));
                c.setPressureAltimeter(CursorUtils.getDoubleColumn(cursor, "pressure"));
                c.setCachedTime(CursorUtils.getLongColumn(cursor, "user_update_time"));
              }

              cursor.close();
            }

            return c;
          }
        });
  }

  /**
   * Reads the same columns as observeCondition, but once and on the caller's thread. With no row
   * it returns a new object carrying icon code -1 rather than null.
   */
  private CurrentConditions queryCondition(final String geoKey) {
    Cursor cursor = db.query("SELECT * FROM condition WHERE geo_key=?", geoKey);

    CurrentConditions c = new CurrentConditions();
    c.setIconCode(-1);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        c.setGeoKey(geoKey);
        c.setIconCode(CursorUtils.getIntColumn(cursor, "icon_index"));
        c.setValidTimeUtc(CursorUtils.getLongColumn(cursor, "date_time"));
        c.setDayOrNight(CursorUtils.getStringColumn(cursor, "day_index"));
        c.setTemperature(CursorUtils.getIntColumn(cursor, "temperature"));
        c.setTemperatureFeelsLike(CursorUtils.getIntColumn(cursor, "real_feel_temperature"));
        c.setRelativeHumidity(CursorUtils.getIntColumn(cursor, "relative_humidity"));
        c.setTemperatureDewPoint(CursorUtils.getIntColumn(cursor, "dew_point"));
        c.setWindSpeed(CursorUtils.getIntColumn(cursor, "wind_speed"));
        c.setUvIndex(CursorUtils.getIntColumn(cursor, "uv_index"));
        c.setVisibility(CursorUtils.getDoubleColumn(cursor, "visibility"));
        c.setPressureAltimeter(CursorUtils.getDoubleColumn(cursor, "pressure"));
        c.setCachedTime(CursorUtils.getLongColumn(cursor, "user_update_time"));
      }

      cursor.close();
    }

    return c;
  }

  /**
   * Maps every hourly row for the key into a list and emits it again on each change to "hourly".
   * With no rows it emits an empty list. The query has no ORDER BY, so rows arrive in whatever
   * order SQLite returns them.
   */
  private Observable<List<HourlyForecast>> observeHourly(final String geoKey) {
    return db
        .createQuery("hourly", "SELECT * FROM hourly WHERE geo_key=?", geoKey)
        .mapToList(new Function<Cursor, HourlyForecast>() {
          @Override public HourlyForecast apply(Cursor cursor) {
            HourlyForecast hf = new HourlyForecast();
            hf.setGeoKey(geoKey);
            hf.setValidTimeUtc(CursorUtils.getLongColumn(cursor, "epoch_date_time"));
            hf.setValidTimeLocal(CursorUtils.getStringColumn(cursor, "date_time"));
            hf.setTemperature(CursorUtils.getIntColumn(cursor, "temperature"));
            hf.setIconCode(CursorUtils.getIntColumn(cursor, "icon_index"));
            hf.setPrecipChance(CursorUtils.getIntColumn(cursor, "precipitation_probability"));
            return hf;
          }
        });
  }

  /**
   * One-shot, caller-thread version of observeHourly. It returns an empty list when the cursor is
   * null or has no rows, and closes the cursor after the loop.
   */
  private List<HourlyForecast> queryHourly(final String geoKey) {
    Cursor cursor = db.query("SELECT * FROM hourly WHERE geo_key=?", geoKey);

    List<HourlyForecast> hourlyForecasts = new ArrayList<>();

    if (cursor != null) {
      cursor.moveToPosition(-1);

      while (cursor.moveToNext()) {
        HourlyForecast hf = new HourlyForecast();
        hf.setGeoKey(geoKey);
        hf.setValidTimeUtc(CursorUtils.getLongColumn(cursor, "epoch_date_time"));
        hf.setValidTimeLocal(CursorUtils.getStringColumn(cursor, "date_time"));
        hf.setTemperature(CursorUtils.getIntColumn(cursor, "temperature"));
        hf.setIconCode(CursorUtils.getIntColumn(cursor, "icon_index"));
        hf.setPrecipChance(CursorUtils.getIntColumn(cursor, "precipitation_probability"));

        hourlyForecasts.add(hf);
      }

      cursor.close();
    }

    return hourlyForecasts;
  }

  /**
   * Maps every daily row for the key, sunrise and sunset included, into a list and emits it again
   * on each change to "daily". With no rows it emits an empty list, and row order is SQLite's own.
   */
  private Observable<List<DailyForecast>> observeDaily(final String geoKey) {
    return db
        .createQuery("daily",
            "SELECT * FROM daily WHERE geo_key=?",
            geoKey)
        .mapToList(new Function<Cursor, DailyForecast>() {
          @Override public DailyForecast apply(Cursor cursor) {
            DailyForecast df = new DailyForecast();
            df.setGeoKey(geoKey);
            df.setValidTimeUtc(CursorUtils.getLongColumn(cursor, "epoch_date_time"));
            df.setValidTimeLocal(CursorUtils.getStringColumn(cursor, "date_time"));
            df.setSunriseTimeUtc(CursorUtils.getLongColumn(cursor, "sun_rise_epoch"));
            df.setSunriseTimeLocal(CursorUtils.getStringColumn(cursor, "sun_rise_local"));
            df.setSunsetTimeUtc(CursorUtils.getLongColumn(cursor, "sun_set_epoch"));
            df.setSunsetTimeLocal(CursorUtils.getStringColumn(cursor, "sun_set_local"));
            df.setTemperatureMin(CursorUtils.getIntColumn(cursor, "min_temperature"));
            df.setTemperatureMax(CursorUtils.getIntColumn(cursor, "max_temperature"));
            df.setDayIconCode(CursorUtils.getIntColumn(cursor, "day_icon_index"));
            df.setNightIconCode(CursorUtils.getIntColumn(cursor, "night_icon_index"));
            return df;
          }
        });
  }

  /**
   * One-shot, caller-thread version of observeDaily. It never returns null.
   */
  private List<DailyForecast> queryDaily(final String geoKey) {
    Cursor cursor = db.query(
        "SELECT * FROM daily WHERE geo_key=?", geoKey
    );

    List<DailyForecast> dailyForecasts = new ArrayList<>();

    if (cursor != null) {
      cursor.moveToPosition(-1);

      while (cursor.moveToNext()) {
        DailyForecast df = new DailyForecast();
        df.setGeoKey(geoKey);
        df.setValidTimeUtc(CursorUtils.getLongColumn(cursor, "epoch_date_time"));
        df.setValidTimeLocal(CursorUtils.getStringColumn(cursor, "date_time"));
        df.setSunriseTimeUtc(CursorUtils.getLongColumn(cursor, "sun_rise_epoch"));
        df.setSunriseTimeLocal(CursorUtils.getStringColumn(cursor, "sun_rise_local"));
        df.setSunsetTimeUtc(CursorUtils.getLongColumn(cursor, "sun_set_epoch"));
        df.setSunsetTimeLocal(CursorUtils.getStringColumn(cursor, "sun_set_local"));
        df.setTemperatureMin(CursorUtils.getIntColumn(cursor, "min_temperature"));
        df.setTemperatureMax(CursorUtils.getIntColumn(cursor, "max_temperature"));
        df.setDayIconCode(CursorUtils.getIntColumn(cursor, "day_icon_index"));
        df.setNightIconCode(CursorUtils.getIntColumn(cursor, "night_icon_index"));

        dailyForecasts.add(df);
      }

      cursor.close();
    }

    return dailyForecasts;
  }

  /**
   * Removes everything stored for one geo key except its cityInfo row. That is the condition,
   * daily and hourly rows through deleteWeatherResults, plus the alerts.
   */
  private void deleteWeatherData(final String geoKey) {
    deleteWeatherResults(geoKey);
    deleteAlerts(geoKey);
  }

  /**
   * Sequence 0 is the located-city slot, so removing it also clears the LocateCityKey preference.
   */
  public int removeCity(final int sequence) {
    if (sequence == 0) {
      AppPreferences.getInstance().remove("LocateCityKey");
    }

    // Reads the notify-city preference before anything is deleted. The branches below compare it
    // with the removed row.
    AppPreferences appPreferences = AppPreferences.getInstance();
    String notifyCity = appPreferences.getString("NotifyCityKey");

    // Finds the row at the given sequence. When no row is there, nothing is deleted and 0 is
    // returned.
    Cursor cursor = db.query("SELECT geo_key, show_notification FROM cityInfo"
            + " WHERE city_sequence = ?",
        String.valueOf(sequence)
    );

    int rowsAffected = 0;

    if (cursor != null && cursor.moveToFirst()) {
      String geoKey = CursorUtils.getStringColumn(cursor, "geo_key");

      // True only when no notify-city preference is set and the removed row carries the flag. In
      // that case the default flag has to move to another city.
      boolean cityNotificationRemoved =
          TextUtils.isEmpty(notifyCity) && CursorUtils.getBooleanColumn(cursor, "show_notification");

      // Counts every row holding this geo key. The same city can be stored twice, for example once
      // as the located city at sequence 0 and once at sequence 3.
      Cursor queryCursor = db.query("SELECT * FROM cityInfo WHERE geo_key = ?",
          geoKey
      );

      BriteDatabase.Transaction transaction = db.newTransaction();
      boolean notifyCityDeleted = false;

      if (queryCursor != null) {
        // Weather data is shared by geo key, so it is deleted only when no other row still uses
        // the key. Example: the key sits at sequences 0 and 3 and sequence 3 is removed. Then
        // queryCursor has 2 rows and cursor has 1, so the data is kept for the located copy.
        if (queryCursor.getCount() == cursor.getCount()) {
          deleteWeatherData(geoKey);
          // When the removed city was the preferred notify city, the notification has to be handed
          // on as well.
          notifyCityDeleted = geoKey.equals(notifyCity);
        }

        queryCursor.close();
      }

      cursor.close();

      // The return value is the number of rows deleted at this sequence.
      rowsAffected = db.delete("cityInfo",
          "city_sequence = ?",
          String.valueOf(sequence)
      );

      // restoreFirstCityNotify runs after the delete, so it picks the lowest remaining sequence.
      // The removed city's notifications are then cancelled, and the preference is cleared so that
      // the first-city default applies.
      if (cityNotificationRemoved || notifyCityDeleted) {
        restoreFirstCityNotify();
        CityManager.getInstance().cancelNotifications(geoKey);
        AppPreferences.getInstance().remove("NotifyCityKey");
      }

      // SqlBrite holds back table-change notifications until the outermost transaction ends, so
      // observers see the removal and the new notify flag together.
      transaction.markSuccessful();
      transaction.end();
    } else if (cursor != null) {
      cursor.close();
    }

    return rowsAffected;
  }

  /**
   * Updates the existing condition row for geoKey and inserts one only when no row matched. It
   * returns the updated row count, or the insert's row id cast to int (-1 on failure). The insert
   * takes its geo key from current.getGeoKey(), not from this argument, so the caller must set it
   * on the object.
   */
  public synchronized int saveCondition(String geoKey, CurrentConditions current) {
    ContentValues values = new ContentValues();

    values.put("date_time", current.getValidTimeUtc());
    values.put("icon_index", current.getIconCode());
    values.put("day_index", current.getDayOrNight());
    values.put("temperature", current.getTemperature());
    values.put("real_feel_temperature", current.getTemperatureFeelsLike());
    values.put("relative_humidity", current.getRelativeHumidity());
    values.put("dew_point", current.getTemperatureDewPoint());
    values.put("wind_speed", current.getWindSpeed());
    values.put("uv_index", current.getUvIndex());
    values.put("visibility", current.getVisibility());
    values.put("pressure", current.getPressureAltimeter());
    // -1 means "no cached time". On update the stored user_update_time is then kept, while
    // insertCondition writes the -1 as it is.
    if (current.getCachedTime() != -1) {
      values.put("user_update_time", current.getCachedTime());
    }

    int rowsAffected = db.update("condition", SQLiteDatabase.CONFLICT_REPLACE,
        values,
        "geo_key =?",
        geoKey);

    if (rowsAffected <= 0) {
      return (int) insertCondition(current);
    }

    return rowsAffected;
  }

  /**
   * Switching the flag off cancels any notification already shown for the city before the row
   * changes. The return value is the number of cityInfo rows updated.
   */
  public int updateNotification(String geoKey, boolean value) {
    if (! value) {
      CityManager.getInstance().cancelNotifications(geoKey);
    }

    ContentValues values = new ContentValues();
    values.put("show_notification", value ? "1" : "0");

    return db.update("cityInfo",
        SQLiteDatabase.CONFLICT_REPLACE,
        values,
        "geo_key = ?",
        geoKey);
  }

  /**
   * Adds a city, or replaces the located city at sequence 0, and decides its show_notification
   * flag from the LocateCityKey and NotifyCityKey preferences. It returns an insert row id, an
   * update row count, or 0 when the same located city is added again. The Error for sequence -1 is
   * thrown before any preference or database write.
   */
  public long insertCity(CityEntry city) {
    ContentValues values = new ContentValues();
    values.put("geo_key", city.getGeoKey());
    values.put("place_id", city.getPlaceId());
    values.put("display_name", city.getDisplayName());
    values.put("city_name", city.getCityName());
    values.put("admin_area_name", city.getAdminAreaName());
    values.put("country_name", city.getCountryName());
    values.put("country_code", city.getCountryCode());
    values.put("city_sequence", city.getCitySequence());
    values.put("show_notification", city.isShowNotification() ? "1" : "0");

    values.put("locale_1", city.getLocale1());
    values.put("locale_2", city.getLocale2());
    values.put("locale_3", city.getLocale3());
    values.put("locale_4", city.getLocale4());

    if (city.getCitySequence() == - 1) {
      throw new Error("Sequence has not inited");
    }

    long rowId;

    AppPreferences appPreferences = AppPreferences.getInstance();
    String locateCity = appPreferences.getString("LocateCityKey", "");
    String notifyCity = appPreferences.getString("NotifyCityKey");

    // Taken only when a located city is already stored and the new entry is the located one. Then
    // the sequence 0 row is updated in place rather than a second sequence 0 row being inserted.
    if (! TextUtils.isEmpty(locateCity) && city.getCitySequence() == 0) {
      if (locateCity.equals(city.getGeoKey())) {
        WeatherLog.info("WeatherRepository", "Add the same locate city");
        // Re-adding the current located city writes nothing and returns 0.
        rowId = 0;
      } else {
        // With no notify preference, every existing flag is cleared and the new located city
        // becomes the single notify city.
        if (TextUtils.isEmpty(notifyCity)) {
          clearOldNotifications();
          values.put("show_notification", "1");
        } else if (! locateCity.equals(notifyCity)) {
          values.put("show_notification",
              notifyCity.equals(city.getGeoKey()) ? "1" : "0"
          );
        } else {
          // The outgoing located city was the notify city. Its key is counted before the update,
          // while the old row is still there.
          values.put("show_notification", "1");

          Cursor notifyCursor = db.query("SELECT * FROM cityInfo WHERE geo_key = ?",
              notifyCity
          );
          int count = 0;
          if (notifyCursor != null) {
            count = notifyCursor.getCount();
          }

          // Two rows mean the notify city is also stored at another sequence. That copy keeps the
          // notification and the preference, so the new located row gets "0". Otherwise the
          // preference is dropped and the new located city keeps "1". Example: notify key K at
          // sequences 0 and 2 gives a count of 2, so K stays notified through sequence 2.
          if (count == 2) {
            values.put("show_notification", "0");
          } else {
            appPreferences.remove("NotifyCityKey");
          }

          if (notifyCursor != null) {
            notifyCursor.close();
          }
        }

        appPreferences.putString("LocateCityKey", city.getGeoKey());
        appPreferences.putString("FirstCityKey", city.getGeoKey());

        WeatherLog.info("WeatherRepository", "Locate city changed");

        // Here rowId holds the number of rows updated at sequence 0, not a row id.
        rowId = db.update("cityInfo",
            SQLiteDatabase.CONFLICT_REPLACE,
            values,
            "city_sequence = ?",
            String.valueOf(0));
      }
    } else {
      // The new row is inserted in a transaction, so clearOldNotifications and the insert commit
      // or roll back together. Only a successful insert marks it successful.
      BriteDatabase.Transaction transaction = db.newTransaction();
      if (! TextUtils.isEmpty(notifyCity)) {
        // Once a notify city is chosen, a newly added city never takes the flag, whatever the
        // caller set.
        values.put("show_notification", "0");
      } else {
        // With no notify preference, adding the first located city clears the other flags, and the
        // entry keeps the caller's own flag.
        if (city.getCitySequence() == 0) {
          clearOldNotifications();
        }
      }

      // Records the located key only when none was stored before. A change of located city goes
      // through the update branch above.
      if (TextUtils.isEmpty(locateCity) && city.getCitySequence() == 0) {
        appPreferences.putString("LocateCityKey", city.getGeoKey());
        appPreferences.putString("FirstCityKey", city.getGeoKey());
      }

      try {
        rowId = db.insert("cityInfo", SQLiteDatabase.CONFLICT_REPLACE, values);

        if (rowId != -1) {
          transaction.markSuccessful();
        }
      } finally {
        transaction.end();
      }
    }

    return rowId;
  }

  /**
   * Inserts one condition row with CONFLICT_REPLACE in its own transaction. A row that clashes
   * with an existing one on a unique constraint is replaced. It returns the new row id, or -1 when
   * the insert fails and the transaction is left unmarked.
   */
  public long insertCondition(CurrentConditions current) {
    ContentValues values = new ContentValues();

    values.put("geo_key", current.getGeoKey());
    values.put("date_time", current.getValidTimeUtc());
    values.put("icon_index", current.getIconCode());
    values.put("day_index", current.getDayOrNight());
    values.put("temperature", current.getTemperature());
    values.put("real_feel_temperature", current.getTemperatureFeelsLike());
    values.put("relative_humidity", current.getRelativeHumidity());
    values.put("dew_point", current.getTemperatureDewPoint());
    values.put("wind_speed", current.getWindSpeed());
    values.put("uv_index", current.getUvIndex());
    values.put("visibility", current.getVisibility());
    values.put("pressure", current.getPressureAltimeter());
    values.put("user_update_time", current.getCachedTime());

    long rowId;

    BriteDatabase.Transaction transaction = db.newTransaction();
    try {
      rowId = db.insert("condition", SQLiteDatabase.CONFLICT_REPLACE, values);
      if (rowId != -1) {
        transaction.markSuccessful();
      }
    } finally {
      transaction.end();
    }

    return rowId;
  }

  /**
   * Emits the key's alerts with the newest process_time first, again on every change to "alert",
   * and as an empty list when there are none.
   */
  public Observable<List<WeatherAlert>> observeAlerts(String geoKey) {
    return db.createQuery("alert",
        "SELECT * FROM alert"
            + " WHERE geo_key =?"
            + " ORDER BY process_time DESC",
        geoKey
    ).mapToList(new Function<Cursor, WeatherAlert>() {
      @Override public WeatherAlert apply(Cursor cursor) {
        WeatherAlert weatherAlert = new WeatherAlert();

        weatherAlert.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
        weatherAlert.setContent(CursorUtils.getStringColumn(cursor, "content"));
        weatherAlert.setIdentifier(CursorUtils.getStringColumn(cursor, "identifier"));
        weatherAlert.setProcessTime(CursorUtils.getLongColumn(cursor, "process_time"));
        weatherAlert.setEndTime(CursorUtils.getLongColumn(cursor, "end_time"));
        weatherAlert.setHandled(CursorUtils.getBooleanColumn(cursor, "is_handled"));

        return weatherAlert;
      }
    });
  }

  /**
   * Latitude and longitude are not stored in cityInfo, so the caller supplies them. getCity never
   * returns null, so an unknown key yields a CityInfo built from an entry with no fields set.
   */
  public CityInfo getCityInfo(String geoKey, double latitude, double longitude) {
    CityEntry c = getCity(geoKey);
    return new CityInfo(
        latitude, longitude,
        c.getDisplayName(), c.getCityName(), c.getAdminAreaName(), c.getCountryName(), c.getCountryCode(),
        c.getPlaceId(), c.getLocale1(), c.getLocale2(), c.getLocale3(), c.getLocale4()
    );
  }

  /**
   * Swaps one city's hourly rows for the new list. The delete runs outside insertHourly's
   * transaction and is not undone if that insert rolls back. Being synchronized, it does not
   * interleave with replaceDaily or saveCondition on this repository.
   */
  public synchronized void replaceHourly(String geoKey, List<HourlyForecast> hourly) {
    deleteHourly(geoKey);
    insertHourly(hourly);
  }

  /**
   * Decides day or night from the first daily row's local sunrise and sunset, in the city's own
   * offset. If either is missing or shorter than 24 characters, it falls back to dayOrNight and
   * then to the device's hour. The query has no ORDER BY, so "first" is whatever row SQLite
   * returns first.
   */
  public boolean isDaytime(String geoKey, String dayOrNight) {
    Cursor dailyCursor =
        db.query("SELECT * FROM daily WHERE geo_key = ?",
            geoKey
        );

    String sunRise = null;
    String sunSet = null;
    if (dailyCursor != null && dailyCursor.moveToFirst()) {
      sunRise =
          dailyCursor.getString(dailyCursor.getColumnIndex("sun_rise_local"));
      sunSet =
          dailyCursor.getString(dailyCursor.getColumnIndex("sun_set_local"));
      dailyCursor.close();
    } else if (dailyCursor != null) {
      dailyCursor.close();
    }

    boolean day;

    // The length check guards the fixed substring positions below. Characters 11 to 15 hold HH:mm
    // and the text from index 19 on holds the UTC offset.
    if (sunRise != null && sunSet != null
        && sunRise.length() >= 24 && sunSet.length() >= 24) {

      // HH:mm part of the local sunrise and sunset times
      final String sunRiseHHmm = sunRise.substring(11, 16);
      final String sunSetHHmm = sunSet.substring(11, 16);
      // Example: a value whose characters 11 to 15 read "06:12" and whose tail from index 19 is
      // "+0800" gives a sunrise of 06:12 and the zone "GMT+0800". Only the sunrise offset is used,
      // for sunset too.
      String sunRiseOffset = sunRise.substring(19);
      final String timeZone = "GMT" + sunRiseOffset;

      long when = System.currentTimeMillis();
      Date date = new Date(when);

      SimpleDateFormat timeFormatter =
          (SimpleDateFormat) WeatherRepository.timeFormatter.get();

      // Current time in the city's own time zone
      timeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
      String current = timeFormatter.format(date);

      // Both comparisons are strict, so exactly at sunrise or sunset counts as night. In the
      // example, 06:12 gives night and 06:13 gives day. Sunset before sunrise in the text, with no
      // wrap past midnight handled, always gives night.
      day = (current.compareTo(sunRiseHHmm) > 0 && current.compareTo(sunSetHHmm) < 0);
    } else {
      Calendar calendar = Calendar.getInstance();
      int hour = calendar.get(Calendar.HOUR_OF_DAY);

      // Inclusive bounds: 18:59 local device time counts as day and 19:00 as night.
      boolean daytime = (hour >= 6 && hour <= 18);

      if (dayOrNight == null) {
        day = daytime;
      } else {
        // An explicit "D" or "N" overrides the hour rule. Any other non-null value falls back to
        // it.
        switch (dayOrNight) {
          case "D":
            day = true;
            break;
          case "N":
            day = false;
            break;
          default:
            day = daytime;
            break;
        }
      }
    }

    return day;
  }

  /**
   * Inserts all rows in one transaction. After the first failed insert, the && short-circuits, so
   * later rows are not attempted, the transaction stays unmarked and every insert rolls back, and
   * false is returned. An empty list commits nothing and returns true.
   */
  public boolean insertHourly(List<HourlyForecast> hourly) {
    BriteDatabase.Transaction transaction = db.newTransaction();

    boolean insertResult = true;
    try {
      for (HourlyForecast hf : hourly) {
        ContentValues values = new ContentValues();
        values.put("geo_key", hf.getGeoKey());
        values.put("epoch_date_time", hf.getValidTimeUtc());
        values.put("date_time", hf.getValidTimeLocal());
        values.put("temperature", hf.getTemperature());
        values.put("icon_index", hf.getIconCode());
        values.put("precipitation_probability", hf.getPrecipChance());

        insertResult = insertResult && db.insert("hourly", SQLiteDatabase.CONFLICT_REPLACE, values) != -1;
      }
      if (insertResult) {
        transaction.markSuccessful();
      }
    } finally {
      transaction.end();
    }

    return insertResult;
  }

  /**
   * Same rule and fallback as isDaytime, but the sunrise and sunset come from the first element of
   * the caller's list instead of the database. A null or empty list goes straight to the fallback.
   */
  public boolean isDaytimeForecast(List<DailyForecast> dailies, String dayOrNight) {
    String sunRise = null;
    String sunSet = null;
    if (dailies != null && dailies.size() > 0) {
      DailyForecast df = dailies.get(0);
      sunRise = df.getSunriseTimeLocal();
      sunSet = df.getSunsetTimeLocal();
    }

    boolean day;

    if (sunRise != null && sunSet != null
        && sunRise.length() >= 24 && sunSet.length() >= 24) {

      // HH:mm part of the local sunrise and sunset times
      final String sunRiseHHmm = sunRise.substring(11, 16);
      final String sunSetHHmm = sunSet.substring(11, 16);
      String sunRiseOffset = sunRise.substring(19);
      final String timeZone = "GMT" + sunRiseOffset;

      long when = System.currentTimeMillis();
      Date date = new Date(when);

      SimpleDateFormat timeFormatter =
          (SimpleDateFormat) WeatherRepository.timeFormatter.get();

      // Current time in the city's own time zone
      timeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
      String current = timeFormatter.format(date);

      day = (current.compareTo(sunRiseHHmm) > 0 && current.compareTo(sunSetHHmm) < 0);
    } else {
      Calendar calendar = Calendar.getInstance();
      int hour = calendar.get(Calendar.HOUR_OF_DAY);

      boolean daytime = (hour >= 6 && hour <= 18);

      if (dayOrNight == null) {
        day = daytime;
      } else {
        switch (dayOrNight) {
          case "D":
            day = true;
            break;
          case "N":
            day = false;
            break;
          default:
            day = daytime;
            break;
        }
      }
    }

    return day;
  }

  /**
   * Matches on place_id, so every row sharing that place id is updated, a located copy and a
   * manual copy alike. Geo key, sequence, flag and country code are left as they are, and the
   * return value is the number of rows changed.
   */
  public int updateCityInfo(CityEntry city) {
    ContentValues values = new ContentValues();
    values.put("display_name", city.getDisplayName());
    values.put("city_name", city.getCityName());
    values.put("admin_area_name", city.getAdminAreaName());
    values.put("country_name", city.getCountryName());
    values.put("locale_1", city.getLocale1());
    values.put("locale_2", city.getLocale2());
    values.put("locale_3", city.getLocale3());
    values.put("locale_4", city.getLocale4());

    return db.update("cityInfo", SQLiteDatabase.CONFLICT_REPLACE, values,
        "place_id=?", city.getPlaceId());
  }

  /**
   * Emits the number of city rows now and after each write to cityInfo. The cursor is closed by
   * countAndClose.
   */
  public Observable<Integer> observeCityCount() {
    return db
        .createQuery("cityInfo",
            "SELECT * FROM cityInfo", new Object[]{})
        .map(new Function<SqlBrite.Query, Integer>() {
          @Override public Integer apply(SqlBrite.Query query) {
            Cursor cursor = query.run();
            return countAndClose(cursor);
          }
        });
  }

  /**
   * combineLatest emits only after all four sources have emitted once. Each of them emits on
   * subscription: the condition as a placeholder when absent, the lists possibly empty. After
   * that, any change to one of the four tables yields a fresh report built from the latest values.
   */
  public Observable<WeatherReport> observeWeather(final String geoKey) {
    return Observable
        .combineLatest(observeCondition(geoKey), observeHourly(geoKey), observeDaily(geoKey), observeAlerts(geoKey),
            new Function4<CurrentConditions, List<HourlyForecast>, List<DailyForecast>,
                List<WeatherAlert>, WeatherReport>() {
              @Override public WeatherReport apply(CurrentConditions currentConditions,
                  List<HourlyForecast> hourlyForecasts, List<DailyForecast> dailyForecasts,
                  List<WeatherAlert> alerts) {

                WeatherReport weatherReport = new WeatherReport(currentConditions, hourlyForecasts,
                    dailyForecasts, alerts);

                // Unit preferences are read each time a report is built, so a unit change shows up
                // only with the next table change that triggers an emission.
                weatherReport.setTempUnit(AppPreferences.getInstance().getString("TempUnit", "\u2103"));
                weatherReport.setWindSpeedUnit(AppPreferences.getInstance().getString("WindSpeedUnit", "km/h"));
                weatherReport.setPressureUnit(AppPreferences.getInstance().getString("PressureUnit", "mb"));

                return weatherReport;
              }
            });
  }

  /**
   * Same delete-then-insert swap as replaceHourly, for daily rows. The delete is not rolled back
   * if insertDaily fails.
   */
  public synchronized void replaceDaily(String geoKey, List<DailyForecast> daily) {
    deleteDaily(geoKey);
    insertDaily(daily);
  }

  /**
   * Same all-or-nothing pattern as insertHourly: the first failed insert stops the loop and rolls
   * back every daily row from this call.
   */
  public boolean insertDaily(List<DailyForecast> dailyForecasts) {
    BriteDatabase.Transaction transaction = db.newTransaction();

    boolean insertResult = true;
    try {
      for (DailyForecast df : dailyForecasts) {
        ContentValues values = new ContentValues();
        values.put("geo_key", df.getGeoKey());
        values.put("epoch_date_time", df.getValidTimeUtc());
        values.put("date_time", df.getValidTimeLocal());
        values.put("sun_rise_epoch", df.getSunriseTimeUtc());
        values.put("sun_rise_local", df.getSunriseTimeLocal());
        values.put("sun_set_epoch", df.getSunsetTimeUtc());
        values.put("sun_set_local", df.getSunsetTimeLocal());
        values.put("min_temperature", df.getTemperatureMin());
        values.put("max_temperature", df.getTemperatureMax());
        values.put("day_icon_index", df.getDayIconCode());
        values.put("night_icon_index", df.getNightIconCode());

        insertResult = insertResult && db.insert("daily", SQLiteDatabase.CONFLICT_REPLACE, values) != -1;
      }

      if (insertResult) {
        transaction.markSuccessful();
      }
    } finally {
      transaction.end();
    }

    return insertResult;
  }

  /**
   * A one-shot count of city rows, taken on the caller's thread.
   */
  public int getCityCount() {
    Cursor cursor = db.query("SELECT * FROM cityInfo");
    return countAndClose(cursor);
  }

  /** The cursor's row count, 0 for no cursor; the cursor is closed. */
  private static int countAndClose(Cursor cursor) {
    int count = cursor != null ? cursor.getCount() : 0;
    if (cursor != null) {
      cursor.close();
    }
    return count;
  }

  /**
   * Reads only the first matching row. When no row or no cursor exists, it returns a new CityEntry
   * with no fields set rather than null, so callers cannot detect a missing city by a null check.
   */
  public CityEntry getCity(String geoKey) {
    Cursor cursor = db.query(
        "SELECT * FROM cityInfo WHERE geo_key =?",
        geoKey
    );

    CityEntry city = new CityEntry();

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        city.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
        city.setPlaceId(CursorUtils.getStringColumn(cursor, "place_id"));
        city.setDisplayName(CursorUtils.getStringColumn(cursor, "display_name"));
        city.setCityName(CursorUtils.getStringColumn(cursor, "city_name"));
        city.setAdminAreaName(CursorUtils.getStringColumn(cursor, "admin_area_name"));
        city.setCountryName(CursorUtils.getStringColumn(cursor, "country_name"));
        city.setCountryCode(CursorUtils.getStringColumn(cursor, "country_code"));
        city.setCitySequence(CursorUtils.getIntColumn(cursor, "city_sequence"));
        city.setShowNotification(CursorUtils.getBooleanColumn(cursor, "show_notification"));

        city.setLocale1(CursorUtils.getStringColumn(cursor, "locale_1"));
        city.setLocale2(CursorUtils.getStringColumn(cursor, "locale_2"));
        city.setLocale3(CursorUtils.getStringColumn(cursor, "locale_3"));
        city.setLocale4(CursorUtils.getStringColumn(cursor, "locale_4"));
      }

      cursor.close();
    }

    return city;
  }

  /**
   * Inserts all alerts in one transaction with the same stop-at-first-failure,
   * roll-back-everything rule as insertHourly. An empty list returns true.
   */
  public boolean insertAlerts(List<WeatherAlert> weatherAlerts) {
    BriteDatabase.Transaction transaction = db.newTransaction();

    boolean insertResult = true;
    try {
      for (WeatherAlert wa : weatherAlerts) {
        ContentValues values = new ContentValues();

        values.put("geo_key", wa.getGeoKey());
        values.put("content", wa.getContent());
        values.put("identifier", wa.getIdentifier());
        values.put("end_time", wa.getEndTime());
        values.put("process_time", wa.getProcessTime());
        values.put("is_handled", wa.isHandled());

        insertResult = insertResult && db.insert("alert", SQLiteDatabase.CONFLICT_REPLACE, values) != -1;
      }

      if (insertResult) {
        transaction.markSuccessful();
      }
    } finally {
      transaction.end();
    }

    return insertResult;
  }

  /**
   * Marks every alert for the key as handled, not one alert. It returns how many rows changed.
   */
  public int markAlertHandled(String geoKey) {
    ContentValues values = new ContentValues();
    values.put("is_handled", "1");

    return db.update("alert",
        SQLiteDatabase.CONFLICT_REPLACE,
        values,
        "geo_key =?",
        geoKey
    );
  }

  /**
   * Emits every city ordered by city_sequence, and again after each write to cityInfo. It is also
   * the trigger for observeDayNightUpdate.
   */
  public Observable<List<CityEntry>> observeCities() {
    return db.createQuery("cityInfo",
        "SELECT * FROM cityInfo"
            + " ORDER BY city_sequence", new Object[]{})
        .mapToList(new Function<Cursor, CityEntry>() {
          @Override public CityEntry apply(Cursor cursor) {
            CityEntry city = new CityEntry();
            city.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
            city.setPlaceId(CursorUtils.getStringColumn(cursor, "place_id"));
            city.setDisplayName(CursorUtils.getStringColumn(cursor, "display_name"));
            city.setCityName(CursorUtils.getStringColumn(cursor, "city_name"));
            city.setAdminAreaName(CursorUtils.getStringColumn(cursor, "admin_area_name"));
            city.setCountryName(CursorUtils.getStringColumn(cursor, "country_name"));
            city.setCountryCode(CursorUtils.getStringColumn(cursor, "country_code"));
            city.setCitySequence(CursorUtils.getIntColumn(cursor, "city_sequence"));
            city.setShowNotification(CursorUtils.getBooleanColumn(cursor, "show_notification"));

            city.setLocale1(CursorUtils.getStringColumn(cursor, "locale_1"));
            city.setLocale2(CursorUtils.getStringColumn(cursor, "locale_2"));
            city.setLocale3(CursorUtils.getStringColumn(cursor, "locale_3"));
            city.setLocale4(CursorUtils.getStringColumn(cursor, "locale_4"));
            return city;
          }
        });
  }

  /**
   * The list gives the new order. The sequence numbers those cities already hold are sorted and
   * handed out in list order, so the set of numbers stays the same. Example: [B(3), A(1), C(2)]
   * sorts to [1, 2, 3], giving B=1, A=2, C=3.
   */
  public void reorderCities(List<DayForecast> locations) {
    List<Integer> sequences = new ArrayList<>(locations.size());
    for (DayForecast location : locations) {
      sequences.add(location.getCitySequence());
    }
    Collections.sort(sequences);

    boolean noNotifyCity =
        TextUtils.isEmpty(AppPreferences.getInstance().getString("NotifyCityKey"));

    BriteDatabase.Transaction transaction = db.newTransaction();

    ContentValues values = new ContentValues();

    for (int i = 0; i < locations.size(); i++) {
      DayForecast dayForecast = locations.get(i);

      // One ContentValues is reused, so it is cleared each time; a flag set for an earlier row
      // must not carry over to the next.
      values.clear();
      // With no notify preference, the default notify city follows the first position of the new
      // order. Otherwise the flags are not touched.
      if (noNotifyCity) {
        if (i == 0) {
          values.put("show_notification", "1");
        } else {
          values.put("show_notification", "0");
        }
      }
      values.put("city_sequence", sequences.get(i));
      db.update("cityInfo", SQLiteDatabase.CONFLICT_REPLACE, values,
          "geo_key=?",
          dayForecast.getGeoKey());
    }

    // All updates commit together, and cityInfo observers are notified once, when the transaction
    // ends.
    transaction.markSuccessful();
    transaction.end();
  }

  /**
   * One-shot list of every city in sequence order. It is empty when there are no rows.
   */
  public List<CityEntry> getCities() {
    Cursor cursor = db.query("SELECT * FROM cityInfo"
        + " ORDER BY city_sequence");

    List<CityEntry> cities = new ArrayList<>();

    if (cursor != null) {
      cursor.moveToPosition(-1);

      while (cursor.moveToNext()) {
        CityEntry city = new CityEntry();
        city.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
        city.setPlaceId(CursorUtils.getStringColumn(cursor, "place_id"));
        city.setDisplayName(CursorUtils.getStringColumn(cursor, "display_name"));
        city.setCityName(CursorUtils.getStringColumn(cursor, "city_name"));
        city.setAdminAreaName(CursorUtils.getStringColumn(cursor, "admin_area_name"));
        city.setCountryName(CursorUtils.getStringColumn(cursor, "country_name"));
        city.setCountryCode(CursorUtils.getStringColumn(cursor, "country_code"));
        city.setCitySequence(CursorUtils.getIntColumn(cursor, "city_sequence"));
        city.setShowNotification(CursorUtils.getBooleanColumn(cursor, "show_notification"));

        city.setLocale1(CursorUtils.getStringColumn(cursor, "locale_1"));
        city.setLocale2(CursorUtils.getStringColumn(cursor, "locale_2"));
        city.setLocale3(CursorUtils.getStringColumn(cursor, "locale_3"));
        city.setLocale4(CursorUtils.getStringColumn(cursor, "locale_4"));

        cities.add(city);
      }

      cursor.close();
    }

    return cities;
  }

  /**
   * Deletes the condition, daily and hourly rows for the key and logs the three counts. Alerts are
   * not deleted here.
   */
  public void deleteWeatherResults(String geoKey) {
    int rowsCurrent = deleteCondition(geoKey);
    int rowsDaily = deleteDaily(geoKey);
    int rowsHourly = deleteHourly(geoKey);

    WeatherLog.info("WeatherRepository", "deleteCurrentResult: " + rowsCurrent
        + " deleteDailyResult: " + rowsDaily + " deleteHourlyResult: " + rowsHourly);
  }

  /**
   * Returns the number of condition rows deleted for the key.
   */
  public int deleteCondition(String geoKey) {
    return db.delete("condition",
        "geo_key = ?",
        geoKey);
  }

  /**
   * Lists cities in sequence order with the icon, temperature and day index of their current
   * condition. It reruns when cityInfo or condition changes. The LEFT JOIN keeps cities that have
   * no condition row, with those columns null.
   */
  public Observable<List<DayForecast>> observeCityList() {
    List<String> tables = new ArrayList<>();
    tables.add("cityInfo");
    tables.add("condition");

    String sql = "SELECT "
        + "cityInfo.geo_key, "
        + "cityInfo.place_id, "
        + "cityInfo.display_name, "
        + "cityInfo.admin_area_name, "
        + "cityInfo.city_sequence, "
        + "cityInfo.city_name, "
        + "cityInfo.country_name, "
        + "cityInfo.locale_1, "
        + "cityInfo.locale_2, "
        + "cityInfo.locale_3, "
        + "cityInfo.locale_4, "
        + "condition.icon_index, "
        + "condition.temperature, "
        + "condition.day_index "

        + "FROM cityInfo "
        + "LEFT JOIN condition "
        + "ON cityInfo.geo_key="
        + "condition.geo_key "

        + "ORDER BY cityInfo.city_sequence";

    return db.createQuery(tables, sql)
        .mapToList(new Function<Cursor, DayForecast>() {
          @Override public DayForecast apply(Cursor cursor) {
            DayForecast dayForecast = new DayForecast();
            dayForecast.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
            dayForecast.setPlaceId(CursorUtils.getStringColumn(cursor, "place_id"));
            dayForecast.setDisplayName(CursorUtils.getStringColumn(cursor, "display_name"));
            dayForecast.setAdminAreaName(CursorUtils.getStringColumn(cursor, "admin_area_name"));

            int sequence = CursorUtils.getIntColumn(cursor, "city_sequence");
            dayForecast.setCitySequence(sequence);
            // Sequence 0 is the located city.
            dayForecast.setLocated(sequence == 0);
            dayForecast.setCityName(CursorUtils.getStringColumn(cursor, "city_name"));
            dayForecast.setCountryName(CursorUtils.getStringColumn(cursor, "country_name"));
            dayForecast.setLocale1(CursorUtils.getStringColumn(cursor, "locale_1"));
            dayForecast.setLocale2(CursorUtils.getStringColumn(cursor, "locale_2"));
            dayForecast.setLocale3(CursorUtils.getStringColumn(cursor, "locale_3"));
            dayForecast.setLocale4(CursorUtils.getStringColumn(cursor, "locale_4"));

            // A null icon means the join found no condition row. Icon -1, temperature -500 and a
            // null day index then mark the city as having no data.
            boolean noCondition = CursorUtils.isColumnNull(cursor, "icon_index");
            if (noCondition) {
              dayForecast.setIconCode(- 1);
              dayForecast.setTemperature(- 500);
              dayForecast.setDayIndex(null);
            } else {
              dayForecast.setIconCode(CursorUtils.getIntColumn(cursor, "icon_index"));
              dayForecast.setTemperature(CursorUtils.getIntColumn(cursor, "temperature"));
              dayForecast.setDayIndex(CursorUtils.getStringColumn(cursor, "day_index"));
            }

            return dayForecast;
          }
        })
        .map(new Function<List<DayForecast>, List<DayForecast>>() {
          @Override public List<DayForecast> apply(List<DayForecast> dayForecasts) {
            // Removes cities with the same formatted address, keeping the first one in sequence
            // order. A located city at sequence 0 that is also stored manually is therefore the
            // copy that remains.
            Set<String> cities = new HashSet<>(dayForecasts.size());
            List<DayForecast> dayForecastList = new ArrayList<>();

            for (DayForecast df : dayForecasts) {
              String key = CityNameFormatter.formatAddress(df);
              if (cities.contains(key)) {
                continue;
              }

              cities.add(key);
              dayForecastList.add(df);
            }

            return dayForecastList;
          }
        });
  }

  /**
   * Returns the number of hourly rows deleted for the key.
   */
  public int deleteHourly(String geoKey) {
    return db.delete("hourly",
        "geo_key = ?",
        geoKey);
  }

  /**
   * Builds the city cards in sequence order from cityInfo LEFT JOIN condition, rerunning when
   * either table changes. Each card's full name is formatted from the display name, the city, area
   * and country names and the first three locale columns.
   */
  public Observable<List<LocationInfo>> observeCityCards() {
    List<String> tables = new ArrayList<>();
    tables.add("cityInfo");
    tables.add("condition");

    String sql = "SELECT "
        + "cityInfo.geo_key, "
        + "cityInfo.place_id, "
        + "cityInfo.display_name, "
        + "cityInfo.city_sequence, "
        + "cityInfo.admin_area_name, "
        + "cityInfo.city_name, "
        + "cityInfo.country_name, "
        + "cityInfo.locale_1, "
        + "cityInfo.locale_2, "
        + "cityInfo.locale_3, "
        + "condition.icon_index, "
        + "condition.user_update_time, "
        + "condition.day_index "

        + "FROM cityInfo "
        + "LEFT JOIN condition "
        + "ON cityInfo.geo_key="
        + "condition.geo_key "

        + "ORDER BY cityInfo.city_sequence";

    return db.createQuery(tables, sql)
        .mapToList(new Function<Cursor, LocationInfo>() {
          @Override public LocationInfo apply(Cursor cursor) {
            LocationInfo ci = new LocationInfo();
            ci.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
            ci.setPlaceId(CursorUtils.getStringColumn(cursor, "place_id"));
            String displayName = CursorUtils.getStringColumn(cursor, "display_name");
            ci.setDisplayName(displayName);
            ci.setLocated(CursorUtils.getIntColumn(cursor, "city_sequence") == 0);
            ci.setFullName(CityNameFormatter.formatAddress(
                displayName,
                CursorUtils.getStringColumn(cursor, "city_name"),
                CursorUtils.getStringColumn(cursor, "admin_area_name"),
                CursorUtils.getStringColumn(cursor, "country_name"),
                CursorUtils.getStringColumn(cursor, "locale_1"),
                CursorUtils.getStringColumn(cursor, "locale_2"),
                CursorUtils.getStringColumn(cursor, "locale_3")
            ));

            // With no condition row, the card shows icon -1 and is treated as daytime ("D").
            boolean noCondition = CursorUtils.isColumnNull(cursor, "icon_index");
            if (noCondition) {
              ci.setIconCode(- 1);
              ci.setDayIndex("D");
            } else {
              ci.setIconCode(CursorUtils.getIntColumn(cursor, "icon_index"));
              ci.setDayIndex(CursorUtils.getStringColumn(cursor, "day_index"));
            }

            ci.setUpdateTime(CursorUtils.getLongColumn(cursor, "user_update_time"));
            return ci;
          }
        })
        .map(new Function<List<LocationInfo>, List<LocationInfo>>() {
          @Override public List<LocationInfo> apply(List<LocationInfo> locations) {
            // Removes cards with the same formatted full name, keeping the first one in sequence
            // order.
            Set<String> cities = new HashSet<>(locations.size());
            List<LocationInfo> locationInfos = new ArrayList<>();

            for (LocationInfo location : locations) {
              if (cities.contains(location.getFullName())) {
                continue;
              }

              cities.add(location.getFullName());
              locationInfos.add(location);
            }

            return locationInfos;
          }
        });
  }

  /**
   * Returns the number of daily rows deleted for the key.
   */
  public int deleteDaily(String geoKey) {
    return db.delete("daily",
        "geo_key = ?",
        geoKey
    );
  }

  /**
   * Returns the lowest-sequence city with its current condition, or null when there are no cities.
   * It is read once, on the caller's thread.
   */
  public WeatherDetails getFirstCity() {
    Cursor cursor = db
        .query("SELECT * FROM cityInfo ORDER BY city_sequence");

    String geoKey = null;

    if (cursor != null && cursor.moveToFirst()) {
      geoKey = CursorUtils.getStringColumn(cursor, "geo_key");
    }

    WeatherDetails firstWeather = null;

    if (geoKey != null) {
      Cursor cursorCondition = db
          .query("SELECT * FROM condition"
              + " WHERE geo_key = ?", geoKey
          );

      firstWeather = new WeatherDetails();
      firstWeather.setGeoKey(geoKey);

      // geoKey is set only when cursor is non-null and has a first row, so this call cannot fail
      // and re-reads the same row.
      if (cursor.moveToFirst()) {
        String displayName = CursorUtils.getStringColumn(cursor, "display_name");
        int sequence = CursorUtils.getIntColumn(cursor, "city_sequence");
        firstWeather.setDisplayName(displayName);
        firstWeather.setLocated(sequence == 0);
      }

      cursor.close();

      String dayIndex;
      int iconCode;
      int temperature;
      long timeStamp;

      // A missing condition row and a null icon are handled alike: icon -1, temperature -100, day
      // "D" and update time -1.
      if (cursorCondition != null && cursorCondition.moveToFirst()) {
        boolean noIcon = CursorUtils.isColumnNull(cursorCondition, "icon_index");

        if (noIcon) {
          iconCode = -1;
          temperature = -100;
          dayIndex = "D";
          timeStamp = -1;
        } else {
          iconCode = CursorUtils.getIntColumn(cursorCondition, "icon_index");
          temperature = CursorUtils.getIntColumn(cursorCondition, "temperature");
          dayIndex = CursorUtils.getStringColumn(cursorCondition, "day_index");
          timeStamp = CursorUtils.getLongColumn(cursorCondition, "user_update_time");
        }
      } else {
        iconCode = -1;
        temperature = -100;
        dayIndex = "D";
        timeStamp = -1;
      }

      firstWeather.setDayIndex(dayIndex);
      firstWeather.setIconCode(iconCode);
      firstWeather.setTemperature(temperature);
      firstWeather.setUpdateTime(timeStamp);

      if (cursorCondition != null) {
        cursorCondition.close();
      }
    } else if (cursor != null) {
      cursor.close();
    }

    return firstWeather;
  }

  public int deleteAlerts(String geoKey) {
    return db.delete("alert",
        "geo_key =?",
        geoKey);
  }

  /**
   * Each time cityInfo changes, recomputes day or night for every city and writes it to
   * condition.day_index. The emitted list holds the updated row count per city, in sequence order,
   * and 0 for a city with no condition row. The writes wake condition observers such as
   * observeWeather, but not this chain, which watches cityInfo only.
   */
  public Observable<List<Integer>> observeDayNightUpdate() {
    return observeCities()
        .map(new Function<List<CityEntry>, List<Integer>>() {
          @Override public List<Integer> apply(List<CityEntry> cityEntries) {
            List<Integer> results = new ArrayList<>();

            for (CityEntry city : cityEntries) {
              String geoKey = city.getGeoKey();
              // Passing "D" means a city without usable sunrise and sunset times is always written
              // as day, because the hour rule is never reached.
              boolean daytime = isDaytime(geoKey, "D");
              String dayIndex = daytime ? "D" : "N";

              ContentValues values = new ContentValues();
              values.put("day_index", dayIndex);

              int rows = db.update("condition",
                  SQLiteDatabase.CONFLICT_REPLACE,
                  values,
                  "geo_key = ?",
                  geoKey);

              results.add(rows);
            }

            return results;
          }
        });
  }

  /**
   * queryCondition runs when this method is called, not on subscription, so the observable holds
   * that one snapshot and never updates. With no stored row the bean gets icon code -1, because
   * queryCondition never returns null.
   */
  public Observable<ConditionBean> observeConditionBean(final String geoKey) {
    return Observable.just(queryCondition(geoKey))
        .map(new Function<CurrentConditions, ConditionBean>() {
          @Override public ConditionBean apply(CurrentConditions current) {
            ConditionBean conditionBean = new ConditionBean();

            if (current != null) {
              conditionBean.setDayOrNight(current.getDayOrNight());
              conditionBean.setIconCode(current.getIconCode());
              conditionBean.setPressureAltimeter(current.getPressureAltimeter());
              conditionBean.setRelativeHumidity(current.getRelativeHumidity());
              conditionBean.setTemperature(current.getTemperature());
              conditionBean.setTemperatureDewPoint(current.getTemperatureDewPoint());
              conditionBean.setTemperatureFeelsLike(current.getTemperatureFeelsLike());
              conditionBean.setUvIndex(current.getUvIndex());
              conditionBean.setValidTimeUtc(current.getValidTimeUtc());
              conditionBean.setVisibility(current.getVisibility());
              conditionBean.setWindSpeed(current.getWindSpeed());
            }

            return conditionBean;
          }
        });
  }

  /**
   * Always returns exactly two entries. Index 0 is the lowest-sequence city, which need not be
   * sequence 0. Index 1 is a row with show_notification = 1; with no ORDER BY, which one depends
   * on SQLite when several are flagged. Either entry gets an empty geo key when nothing matches.
   */
  public List<CityEntry> getLocatedAndNotifyCities() {
    Cursor cursor = db.query("SELECT geo_key, city_sequence FROM cityInfo"
        + " ORDER BY city_sequence");

    Cursor notifyCursor =
        db.query("SELECT geo_key, city_sequence FROM cityInfo"
                + " WHERE show_notification = ?",
            "1"
        );

    List<CityEntry> cities = new ArrayList<>();

    CityEntry locateCity = new CityEntry();
    CityEntry notifyCity = new CityEntry();

    if (cursor != null && cursor.moveToFirst()) {
      locateCity.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
      locateCity.setCitySequence(CursorUtils.getIntColumn(cursor, "city_sequence"));
      cursor.close();
    } else {
      locateCity.setGeoKey("");
      if (cursor != null) {
        cursor.close();
      }
    }

    cities.add(locateCity);

    if (notifyCursor != null && notifyCursor.moveToFirst()) {
      notifyCity.setGeoKey(CursorUtils.getStringColumn(notifyCursor, "geo_key"));
      notifyCity.setCitySequence(CursorUtils.getIntColumn(notifyCursor, "city_sequence"));
      notifyCursor.close();
    } else {
      notifyCity.setGeoKey("");
      if (notifyCursor != null) {
        notifyCursor.close();
      }
    }

    cities.add(notifyCity);

    return cities;
  }

  /**
   * Emits the lowest-sequence flagged city, with only its geo key, sequence and display name set,
   * and again on every cityInfo change. With no flagged row it emits a CityEntry with nothing set.
   */
  public Observable<CityEntry> observeNotifyCity() {
    return db.createQuery("cityInfo",
        "SELECT * FROM cityInfo WHERE show_notification = ? ORDER BY city_sequence",
        new Object[]{ "1" }
    ).map(new Function<SqlBrite.Query, CityEntry>() {
      @Override public CityEntry apply(SqlBrite.Query query) {
        CityEntry notifyCity = new CityEntry();
        Cursor cursor = query.run();

        if (cursor != null && cursor.moveToFirst()) {
          notifyCity.setGeoKey(CursorUtils.getStringColumn(cursor, "geo_key"));
          notifyCity.setCitySequence(CursorUtils.getIntColumn(cursor, "city_sequence"));
          notifyCity.setDisplayName(CursorUtils.getStringColumn(cursor, "display_name"));
        }

        if (cursor != null) {
          cursor.close();
        }

        return notifyCity;
      }
    });
  }

  /**
   * A snapshot taken when the method is called. It turns the hourly records into parallel lists,
   * where index i in each list describes the same hour. With no rows the bean is returned without
   * any lists set.
   */
  public Observable<HourlyBean> observeHourlyBean(final String geoKey) {
    return Observable.just(queryHourly(geoKey))
        .map(new Function<List<HourlyForecast>, HourlyBean>() {
          @Override public HourlyBean apply(List<HourlyForecast> hourlyForecasts) {
            HourlyBean hourlyBean = new HourlyBean();

            if (hourlyForecasts != null && hourlyForecasts.size() > 0) {
              List<Integer> iconCodes = new ArrayList<>();
              List<Integer> precipChances = new ArrayList<>();
              List<Integer> temperatures = new ArrayList<>();
              List<String> validTimeLocals = new ArrayList<>();
              List<Long> validTimeUtcs = new ArrayList<>();

              for (HourlyForecast forecast : hourlyForecasts) {
                iconCodes.add(forecast.getIconCode());
                precipChances.add(forecast.getPrecipChance());
                temperatures.add(forecast.getTemperature());
                validTimeLocals.add(forecast.getValidTimeLocal());
                validTimeUtcs.add(forecast.getValidTimeUtc());
              }

              hourlyBean.setIconCode(iconCodes);
              hourlyBean.setPrecipChance(precipChances);
              hourlyBean.setTemperature(temperatures);
              hourlyBean.setValidTimeLocal(validTimeLocals);
              hourlyBean.setValidTimeUtc(validTimeUtcs);
            }

            return hourlyBean;
          }
        });
  }

  /**
   * A snapshot taken when the method is called. It turns the daily records into parallel per-day
   * lists plus a single DaypartBean. With no rows the bean is returned empty.
   */
  public Observable<DailyBean> observeDailyBean(final String geoKey) {
    return Observable.just(queryDaily(geoKey))
        .map(new Function<List<DailyForecast>, DailyBean>() {
          @Override public DailyBean apply(List<DailyForecast> dailyForecasts) {
            DailyBean dailyBean = new DailyBean();

            if (dailyForecasts != null && dailyForecasts.size() > 0) {
              List<String> sunriseTimeLocals = new ArrayList<>();
              List<Long> sunriseTimeUtcs = new ArrayList<>();
              List<String> sunsetTimeLocals = new ArrayList<>();
              List<Long> sunsetTimeUtcs = new ArrayList<>();

              List<Integer> temperatureMaxs = new ArrayList<>();
              List<Integer> temperatureMins = new ArrayList<>();
              List<String> validTimeLocals = new ArrayList<>();
              List<Long> validTimeUtcs = new ArrayList<>();
              List<DailyBean.DaypartBean> daypart = new ArrayList<>();

              DailyBean.DaypartBean part = new DailyBean.DaypartBean();
              List<Integer> iconCodes = new ArrayList<>();

              for (DailyForecast df : dailyForecasts) {
                sunriseTimeLocals.add(df.getSunriseTimeLocal());
                sunriseTimeUtcs.add(df.getSunriseTimeUtc());
                sunsetTimeLocals.add(df.getSunsetTimeLocal());
                sunsetTimeUtcs.add(df.getSunsetTimeUtc());
                temperatureMaxs.add(df.getTemperatureMax());
                temperatureMins.add(df.getTemperatureMin());
                validTimeLocals.add(df.getValidTimeLocal());
                validTimeUtcs.add(df.getValidTimeUtc());
                // Day and night codes are interleaved in one list: index 2i is day i and index
                // 2i+1 is night i. Example: three days give [d0, n0, d1, n1, d2, n2].
                iconCodes.add(df.getDayIconCode());
                iconCodes.add(df.getNightIconCode());
              }

              part.setIconCode(iconCodes);
              daypart.add(part);

              dailyBean.setSunriseTimeLocal(sunriseTimeLocals);
              dailyBean.setSunriseTimeUtc(sunriseTimeUtcs);
              dailyBean.setSunsetTimeLocal(sunsetTimeLocals);
              dailyBean.setSunsetTimeUtc(sunsetTimeUtcs);
              dailyBean.setTemperatureMax(temperatureMaxs);
              dailyBean.setTemperatureMin(temperatureMins);
              dailyBean.setValidTimeLocal(validTimeLocals);
              dailyBean.setValidTimeUtc(validTimeUtcs);
              dailyBean.setDaypart(daypart);
            }

            return dailyBean;
          }
        });
  }

  /**
   * Builds one TimeSlot per daily row with its start time, minimum and maximum temperatures and an
   * icon. Rows come in SQLite's order, and the list is empty when there are no rows.
   */
  public List<TimeSlot> getDailyTemps(String geoKey) {
    Cursor cursor = db.query(
        "SELECT * FROM daily"
            + " WHERE geo_key = ?",
        geoKey
    );

    List<TimeSlot> timeSlots = new ArrayList<>();

    if (cursor != null) {
      cursor.moveToPosition(-1);

      long epochTime;
      int minTemperature;
      int maxTemperature;
      int iconIndex;

      while (cursor.moveToNext()) {
        TimeSlot timeSlot = new TimeSlot();
        epochTime = CursorUtils.getLongColumn(cursor, "epoch_date_time");

        // A null night icon marks the whole row as lacking data: icon -1 and both temperatures
        // -100. The epoch time is still used.
        boolean noWeatherData = CursorUtils.isColumnNull(cursor, "night_icon_index");

        if (noWeatherData) {
          iconIndex = -1;
          minTemperature = -100;
          maxTemperature = -100;
        } else {
          minTemperature = CursorUtils.getIntColumn(cursor, "min_temperature");
          maxTemperature = CursorUtils.getIntColumn(cursor, "max_temperature");
          // Uses the day icon when present and the night icon otherwise. Example: a null day icon
          // with night icon 29 gives 29.
          iconIndex = CursorUtils.isColumnNull(cursor, "day_icon_index") ?
              CursorUtils.getIntColumn(cursor, "night_icon_index") :
              CursorUtils.getIntColumn(cursor, "day_icon_index");
        }

        timeSlot.setStartTime(epochTime);
        timeSlot.setMinTemperature(minTemperature);
        timeSlot.setMaxTemperature(maxTemperature);
        timeSlot.setIconCode(iconIndex);

        timeSlots.add(timeSlot);
      }

      cursor.close();
    }

    return timeSlots;
  }

  /**
   * Returns the city's place id, or an empty string when no row has this geo key.
   */
  public String getPlaceId(String geoKey) {
    Cursor cursor = db.query("SELECT place_id FROM cityInfo WHERE geo_key = ?", geoKey);

    String placeId = "";

    if (cursor != null && cursor.moveToFirst()) {
      placeId = CursorUtils.getStringColumn(cursor, "place_id");
    }

    if (cursor != null) {
      cursor.close();
    }

    return placeId;
  }

  /**
   * Holds the singleton. The JVM initialises it on first access from getInstance.
   */
  private static class InstanceHolder {
    private static final WeatherRepository INSTANCE = new WeatherRepository();
  }
}
