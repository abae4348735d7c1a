/*
 * Reads one column of the cursor's current row by column name, converted to a given type. Every
 * lookup goes through getColumnIndexOrThrow, so an unknown column name throws
 * IllegalArgumentException. The cursor must already be positioned on a row.
 */
package com.jaltatia.weather.utils;

import android.database.Cursor;

public final class CursorUtils {


    public static String getStringColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getString(index);
    }

    public static boolean getBooleanColumn(Cursor cursor, String columnName) {
        // Only the exact text "1" counts as true. "0", "true" and a null value all give false.
        return "1".equals(getStringColumn(cursor, columnName));
    }

    public static long getLongColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getLong(index);
    }

    public static int getIntColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getInt(index);
    }

    public static double getDoubleColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.getDouble(index);
    }

    public static boolean isColumnNull(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index);
    }
}
