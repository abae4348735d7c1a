/*
 * Robolectric tests of the weather content provider, used through a ContentResolver, and of
 * WeatherDbHelper's schema upgrades. Rows go in and out by insert, bulkInsert, update and delete
 * on the table paths (city, current, hourly, daily, alert) and are read back through the
 * city_manage view, which pairs each city with its current weather. The tests also check that
 * every write notifies the base URI, that a number after "city" selects a row by sequence, and
 * that a batch fails as a whole. The upgrade tests write an old database file and old preferences
 * by hand; the provider's next open then runs the upgrade, and its effects on rows and
 * AppPreferences are checked.
 */
package com.jaltatia.weather.data.ACCU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.common.storage.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The weather content provider through a ContentResolver, and its helper's schema upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final Uri city = uri("city");
    private final Uri current = uri("current");

    private static Uri uri(String path) {
        // withAppendedPath takes the text as an encoded path, so "city/7" becomes the two segments
        // "city" and "7".
        return Uri.withAppendedPath(WeatherContract.baseUri, path);
    }

    /**
     * Takes alternating column and value arguments and stores every value as a string, leaving
     * conversion to SQLite's column affinity; an odd count throws ArrayIndexOutOfBoundsException.
     * For example, values("key", "d") gives only key = "d".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private static ContentValues cityRow(String key, String name, int sequence) {
        // The minimal columns a city row needs, with sequence stored as its string form.
        return values("key", key, "city_name", name, "admin_area_name", "Area", "sequence", sequence);
    }

    private static ContentValues currentRow(String key, int icon, int temperature) {
        // A full current-weather row in which only the icon and temperature vary, so two rows for
        // the same key can be told apart.
        return values("key", key, "epoch_date_time", 1700000000, "date_time", "2023-11-14T22:13:20+0000",
                "icon_index", icon, "weather_text", 0, "is_day_time", 1, "temperature", temperature,
                "real_feel_temperature", temperature, "relative_humidity", 50, "dew_point", 5, "wind_speed", 10,
                "uv_index", 2, "visibility", 10, "pressure", "1013", "user_update_time", 1700000000000L,
                "mobile_link", "");
    }

    private int count(Uri uri) {
        // All-null arguments select every row; try-with-resources closes the cursor before the
        // count is used.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void citiesAndWeatherGoInAndTheManageViewComesOut() {
        // insert returns the table path with the new row id appended, which the two assertions
        // below take apart.
        Uri paris = resolver.insert(city, cityRow("48.86,2.35", "Paris", 0));
        resolver.insert(city, cityRow("59.91,10.75", "Oslo", 1));
        assertEquals("city", paris.getPathSegments().get(0));
        assertTrue(ContentUris.parseId(paris) > 0);

        resolver.insert(current, currentRow("48.86,2.35", 32, 21));
        // One current row per key: a second one for the same key replaces it.
        assertEquals(1, resolver.bulkInsert(current, new ContentValues[]{currentRow("48.86,2.35", 12, 18)}));
        assertEquals(2, resolver.bulkInsert(uri("hourly"), new ContentValues[]{
                values("key", "48.86,2.35", "epoch_date_time", 1, "date_time", "a", "temperature", 18, "icon_index", 12),
                values("key", "48.86,2.35", "epoch_date_time", 2, "date_time", "b", "temperature", 17, "icon_index", 11)}));
        assertEquals(1, resolver.bulkInsert(uri("daily"), new ContentValues[]{values("key", "48.86,2.35",
                "epoch_date_time", 1, "date_time", "a", "min_temperature", 9, "max_temperature", 19,
                "icon_index", 12, "icon_phrase", "Rain")}));
        assertEquals(1, resolver.bulkInsert(uri("alert"), new ContentValues[]{values("key", "48.86,2.35",
                "color", "red", "description", "Storm", "content", "Storm warning", "start_time", 1)}));
        // Updates by key; the alert update with no selection changes every alert row, and there is
        // exactly one.
        assertEquals(1, resolver.update(city, values("city_name", "Paris 1er"), "key=?", new String[]{"48.86,2.35"}));
        assertEquals(1, resolver.update(uri("alert"), values("is_handled", 1), null, null));

        // Sorted by sequence, Paris (0) comes before Oslo (1).
        try (Cursor view = resolver.query(uri("city_manage"), null, null, null, "sequence")) {
            assertEquals(2, view.getCount());
            view.moveToFirst();
            assertEquals("Paris 1er", view.getString(view.getColumnIndexOrThrow("city_name")));
            // 12 and 18 come from the bulk-inserted row that replaced the first current row (icon
            // 32, temperature 21).
            assertEquals(12, view.getInt(view.getColumnIndexOrThrow("icon_index")));
            assertEquals(18, view.getInt(view.getColumnIndexOrThrow("temperature")));
            view.moveToNext();
            assertEquals("Oslo", view.getString(view.getColumnIndexOrThrow("city_name")));
            // Oslo has no current row, so the view still returns it with null weather columns.
            assertTrue(view.isNull(view.getColumnIndexOrThrow("icon_index")));
        }
        assertEquals(1, count(current));
        assertEquals(2, count(uri("hourly")));
        assertEquals(1, count(uri("daily")));
        assertEquals(2, resolver.delete(uri("hourly"), "key=?", new String[]{"48.86,2.35"}));
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().allMatch(n -> n.uri.equals(WeatherContract.baseUri)));
        // Ten notifications: 2 city inserts, 1 current insert, 4 bulkInserts (one each, even for
        // two hourly rows), 2 updates and 1 delete; the queries add none.
        assertEquals(10, shadowOf(resolver).getNotifiedUris().size());
    }

    @Test
    public void deletingRowsThroughATablePathRefreshesOpenCursors() {
        resolver.insert(city, cityRow("a", "A", 0));
        boolean[] changed = {false};
        try (Cursor cursor = resolver.query(city, null, null, null, null)) {
            // With a null handler, onChange runs on the notifying thread; the one-element array
            // lets the anonymous observer set a flag that is read after the cursor closes.
            cursor.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            assertEquals(1, resolver.delete(city, "key=?", new String[]{"a"}));
        }
        assertTrue(changed[0]);
    }

    @Test
    public void cityPathWithNumberDeletesBySequenceAndBatchesAreAllOrNothing() throws Exception {
        resolver.insert(city, cityRow("a", "A", 5));
        resolver.insert(city, cityRow("b", "B", 7));
        // Rows 1 and 2 exist, but no row has sequence 1.
        assertEquals(0, resolver.delete(uri("city/1"), null, null));
        // Sequence 7 belongs to B, so the number selects by sequence, not by row id.
        assertEquals(1, resolver.delete(uri("city/7"), null, null));
        try (Cursor cursor = resolver.query(city, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("A", cursor.getString(cursor.getColumnIndexOrThrow("city_name")));
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(city).withValues(cityRow("c", "C", 8)).build());
        // A row with only a key has no city name, which makes this insert throw.
        batch.add(ContentProviderOperation.newInsert(city).withValues(values("key", "d")).build());
        try {
            resolver.applyBatch(WeatherContract.authority, batch);
            fail("a row without a name must fail the batch");
        } catch (SQLException expected) {
            // The first insert of the failed batch is rolled back too, leaving only A.
            assertEquals(1, count(city));
        }
        batch.remove(1);
        batch.add(ContentProviderOperation.newDelete(uri("city/5")).build());
        // Insert of C plus deletion of A at sequence 5 give two results and leave C alone.
        assertEquals(2, resolver.applyBatch(WeatherContract.authority, batch).length);
        try (Cursor cursor = resolver.query(city, new String[]{"key"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("c", cursor.getString(0));
        }
    }

    /** Opens the database file "db" directly, as an older app version left it. */
    private SQLiteDatabase oldDatabase(int version) {
        // The database folder may not exist yet, and openOrCreateDatabase cannot create it.
        context.getDatabasePath("db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db"), null);
        // Writing the schema version before any helper opens the file makes the helper's next open
        // upgrade from this version.
        db.setVersion(version);
        return db;
    }

    @Test
    public void upgradeFromVersion10KeepsRowsAndTakesAutoUpdateFromTheWidgets() {
        SQLiteDatabase db = oldDatabase(10);
        // The helper's onCreate supplies the version-10 tables on the raw database.
        new WeatherDbHelper(context).onCreate(db);
        db.insert("cityInfo", null, cityRow("k", "Kept", 0));
        db.close();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putBoolean("AutoUpdate", true);
        // With the normal widget flag off and no other widget flag set, the upgrade is expected to
        // derive AutoUpdate = false.
        prefs.putBoolean("eventNormalWidgetState", false);

        // Opening through a new helper runs the upgrade to version 11.
        assertEquals(11, new WeatherDbHelper(context).getReadableDatabase().getVersion());
        assertEquals(1, count(city));
        assertFalse(prefs.getBoolean("AutoUpdate", true));
    }

    @Test
    public void upgradeFromVersion2KeepsTheLegacyCities() {
        SQLiteDatabase db = oldDatabase(2);
        db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY, CITY_ID INTEGER, CITY_CODE TEXT, CITY_NAME TEXT,"
                + " PROVINCE_NAME TEXT, WEATHER_PHRASE TEXT, ICON_INDEX TEXT, TEMPERATURE_MAX TEXT, TEMPERATURE_MIN TEXT,"
                + " TEMPERATURE_CURRENT_IN_C TEXT, TEMPERATURE_CURRENT_IN_F TEXT, SERVER_RESPONSE_DATE TEXT, LAST_UPDATE_TIME TEXT)");
        // Only identity columns are filled; the legacy weather columns stay null.
        db.execSQL("INSERT INTO city (CITY_ID, CITY_CODE, CITY_NAME, PROVINCE_NAME) VALUES (0, '48.86,2.35', 'Paris', 'IDF')");
        db.execSQL("CREATE TABLE forecast (_id INTEGER PRIMARY KEY, CITY_CODE TEXT)");
        db.execSQL("CREATE TABLE hour_weather_table (_id INTEGER PRIMARY KEY, CITY_CODE TEXT, HOUR_TIME TEXT,"
                + " WEATHER_ICON TEXT, TEMPERATURE_INF TEXT)");
        db.execSQL("CREATE TABLE alert_weather_table (_id INTEGER PRIMARY KEY, CITY_CODE TEXT)");
        db.close();

        // The first resolver query opens the provider's helper, which upgrades the file from
        // version 2.
        try (Cursor cursor = resolver.query(city, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Paris", cursor.getString(cursor.getColumnIndexOrThrow("city_name")));
            // PROVINCE_NAME is carried over into admin_area_name.
            assertEquals("IDF", cursor.getString(cursor.getColumnIndexOrThrow("admin_area_name")));
        }
    }

    @Test
    public void upgradeFromVersion7MovesLegacyCitiesAndSpnPreferences() {
        SQLiteDatabase db = oldDatabase(7);
        db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY, CITY_ID INTEGER, CITY_CODE TEXT,"
                + " CITY_NAME TEXT, PROVINCE_NAME TEXT, CITY_IS_NOTIFICATION TEXT)");
        db.execSQL("INSERT INTO city VALUES (1, 0, '48.86,2.35', 'Paris', 'IDF', '1')");
        db.close();
        // commit writes the old preferences before the query below, which is when the upgrade
        // reads them.
        context.getSharedPreferences("SPN", Context.MODE_PRIVATE).edit().putString("SPN_TEMP_TYPE", "F")
                .putInt("SPN_AUTO_UPDATE_INTERVAL", 7200000).putString("LOCATION_CITY", "48.86,2.35").commit();

        try (Cursor cursor = resolver.query(city, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Paris", cursor.getString(cursor.getColumnIndexOrThrow("city_name")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndexOrThrow("sequence")));
            // CITY_IS_NOTIFICATION "1" is carried over into show_notification, and the only city
            // gets sequence 0.
            assertEquals("1", cursor.getString(cursor.getColumnIndexOrThrow("show_notification")));
        }
        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals("\u2109", prefs.getString("TempUnit"));
        assertEquals(7200000, prefs.getInt("AutoUpdateInterval", 0));
        assertEquals("48.86,2.35", prefs.getString("LocateCityKey"));
    }
}
