/*
 * Marker interface for cursor-backed models, with a nested Cursor-to-value factory.
 */
package com.jaltatia.tpanalytics.model;

import android.database.Cursor;

public interface CursorModel {
    interface CursorCreator<T> {
        T create(Cursor cursor);
    }
}
