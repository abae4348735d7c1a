/*
 * Exposes a SQLite weather database through Android's ContentProvider interface, with the database
 * opened through the WeatherDbHelper created in onCreate. Each call maps its URI to an integer
 * code with a static UriMatcher, picks the table for that code and runs the operation there. Each
 * method accepts its own subset of paths; unmatched ones throw UnsupportedOperationException,
 * except in bulkInsert, which hands them to the base class. Writes announce changes on the base
 * URI, and query cursors register on that same URI, so a write to any table refreshes cursors over
 * every table.
 */
package com.jaltatia.weather.data.ACCU;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class WeatherProvider extends ContentProvider {
    private WeatherDbHelper dbHelper;

    /**
     * Codes are grouped by hundreds, one per path, with CITY_CODE_WITH_ID as the only variant that
     * carries a trailing number.
     */
    private static final int CITY_CODE = 100;
    private static final int CITY_CODE_WITH_ID = 101;
    private static final int CURRENT_CODE = 200;
    private static final int HOURLY_CODE = 300;
    private static final int DAILY_CODE = 400;
    private static final int ALERT_CODE = 500;
    private static final int CITY_MANAGE_CODE = 600;

    /**
     * Built once when the class loads and shared by all instances, since the path table never
     * changes.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    public static UriMatcher buildUriMatcher(){
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(WeatherContract.authority, WeatherContract.CITY, CITY_CODE);
        // "#" matches one numeric segment, so city/3 gives CITY_CODE_WITH_ID while city/abc
        // matches nothing.
        uriMatcher.addURI(WeatherContract.authority, WeatherContract.CITY + "/#", CITY_CODE_WITH_ID);
        uriMatcher.addURI(WeatherContract.authority, WeatherContract.CURRENT, CURRENT_CODE);
        uriMatcher.addURI(WeatherContract.authority, WeatherContract.HOURLY, HOURLY_CODE);
        uriMatcher.addURI(WeatherContract.authority, WeatherContract.DAILY, DAILY_CODE);
        uriMatcher.addURI(WeatherContract.authority, WeatherContract.ALERT, ALERT_CODE);
        uriMatcher.addURI(WeatherContract.authority, WeatherContract.CITY_MANAGE, CITY_MANAGE_CODE);

        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database itself is opened on the first
        // getReadableDatabase or getWritableDatabase call, keeping provider start-up cheap.
        dbHelper = new WeatherDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        // Query has no case for CITY_CODE_WITH_ID, so city/3 falls to default and throws.
        switch (uriMatcher.match(uri)){
            case CITY_CODE:
                cursor = db.query(WeatherContract.CityInfo.TABLE_NAME, projection, selection, selectionArgs, null, null,  sortOrder);
                break;
            case CURRENT_CODE:
                cursor = db.query(WeatherContract.CurrentWeather.TABLE_NAME, projection, selection, selectionArgs, null, null,  sortOrder);
                break;
            case HOURLY_CODE:
                cursor = db.query(WeatherContract.HourlyWeather.TABLE_NAME, projection, selection, selectionArgs, null, null,  sortOrder);
                break;
            case DAILY_CODE:
                cursor = db.query(WeatherContract.DailyWeather.TABLE_NAME, projection, selection, selectionArgs, null, null,  sortOrder);
                break;
            case ALERT_CODE:
                cursor = db.query(WeatherContract.WeatherAlert.TABLE_NAME, projection, selection, selectionArgs, null, null,  sortOrder);
                break;
            case CITY_MANAGE_CODE:
                cursor = db.query(WeatherContract.CITY_MANAGE, projection, selection, selectionArgs, null, null,  sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // getContext can be null when the provider is not attached, and then the cursor is
        // returned without change notification.
        if (getContext() != null) {
            // Registering on the base URI rather than the requested one means any notifyChange on
            // the base URI, as every write method here sends, invalidates this cursor regardless
            // of which table changed.
            cursor.setNotificationUri(getContext().getContentResolver(), WeatherContract.baseUri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This throws for every URI, so any caller that asks the resolver for this authority's
        // MIME type receives the exception.
        throw new IllegalStateException("We are not implementing getType in Weather.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        Uri returnUri;
        // Only city and current accept single inserts; other tables are filled through bulkInsert.
        switch (uriMatcher.match(uri)){
            case CITY_CODE:
                id = db.insert(WeatherContract.CityInfo.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure; this check treats any id of zero or
                // below as failure and throws instead of returning a URI.
                if(id > 0){
                    returnUri = ContentUris.withAppendedId(WeatherContract.CityInfo2.cityUri, id);
                }else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                break;
            case CURRENT_CODE:
                id = db.insert(WeatherContract.CurrentWeather.TABLE_NAME, null, values);
                if(id > 0){
                    returnUri = ContentUris.withAppendedId(WeatherContract.CurrentWeather.currentUri, id);
                }else {
                    throw new SQLException("Failed to insert row into: " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(WeatherContract.baseUri, null);
        }
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)){
            case CITY_CODE:
                // A null selection deletes every row in the table, and the count returned is the
                // number removed.
                count = db.delete(WeatherContract.CityInfo.TABLE_NAME, selection, selectionArgs);
                break;
            case CITY_CODE_WITH_ID:
                // Segment 0 is "city" and segment 1 is the number, e.g. city/4 gives "4", which is
                // bound as an argument rather than concatenated; the caller's selection and
                // selectionArgs are ignored on this path.
                String sequenceString = uri.getPathSegments().get(1);
                count = db.delete(WeatherContract.CityInfo.TABLE_NAME, WeatherContract.CityInfo.COLUMN_SEQUENCE + "=?", new String[]{sequenceString});
                break;
            case CURRENT_CODE:
                count = db.delete(WeatherContract.CurrentWeather.TABLE_NAME, selection, selectionArgs);
                break;
            case HOURLY_CODE:
                count = db.delete(WeatherContract.HourlyWeather.TABLE_NAME, selection, selectionArgs);
                break;
            case DAILY_CODE:
                count = db.delete(WeatherContract.DailyWeather.TABLE_NAME, selection, selectionArgs);
                break;
            case ALERT_CODE:
                count = db.delete(WeatherContract.WeatherAlert.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notifies even when nothing was deleted.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(WeatherContract.baseUri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // Only city and alert rows can be updated; other paths throw.
        switch (uriMatcher.match(uri)){
            case CITY_CODE:
                count = db.update(WeatherContract.CityInfo.TABLE_NAME, values, selection, selectionArgs);
                break;
            case ALERT_CODE:
                count = db.update(WeatherContract.WeatherAlert.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(WeatherContract.baseUri, null);
        }
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)){
            case CURRENT_CODE:
                db.beginTransaction();
                try{
                    for (ContentValues value : values){
                        if(db.insert(WeatherContract.CurrentWeather.TABLE_NAME, null, value) != -1){
                            count++;
                        }
                    }
                    // Marking success before endTransaction commits; if the loop throws, the
                    // finally block ends the transaction unmarked and every row from this call is
                    // rolled back.
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
            case HOURLY_CODE:
                db.beginTransaction();
                try{
                    for (ContentValues value : values){
                        if(db.insert(WeatherContract.HourlyWeather.TABLE_NAME, null, value) != -1){
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
            case DAILY_CODE:
                db.beginTransaction();
                try{
                    for (ContentValues value : values){
                        if(db.insert(WeatherContract.DailyWeather.TABLE_NAME, null, value) != -1){
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
            case ALERT_CODE:
                db.beginTransaction();
                try{
                    for (ContentValues value : values){
                        if(db.insert(WeatherContract.WeatherAlert.TABLE_NAME, null, value) != -1){
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                break;
            default:
                // The base implementation calls insert once per value, so city rows go through
                // insert and notify per row, while paths that insert rejects throw on the first
                // value.
                return super.bulkInsert(uri, values);
        }

        // Unlike the other write methods, notifies only when at least one row was added.
        if (count > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(WeatherContract.baseUri, null);
        }

        return count;
    }

    @Override
    public void shutdown() {
        // Closes the helper's database before the base class shuts down.
        dbHelper.close();
        super.shutdown();
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentProviderResult[] provideResult;
        try {
            provideResult = super.applyBatch(operations);
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
            // Inside finally, observers are notified whether the batch committed or rolled back,
            // in addition to the notifications each individual operation already sent.
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(WeatherContract.baseUri, null);
            }
        }
        return provideResult;
    }
}
