package com.jaltatia.tpanalytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltatia.tpanalytics.store.EventStore;

import java.util.Arrays;
import java.util.List;

/**
 * The event database. correct_time_table holds events stamped with the server-synced clock,
 * incorrect_time_table those stamped before the clock was synced. Rows are read and deleted
 * oldest first, in _id order.
 */
public final class EventDatabase extends SQLiteOpenHelper {

    /**
     * Both tables share one schema; onCreate and onUpgrade loop over this list.
     */
    private static final String[] TABLES = {"correct_time_table", "incorrect_time_table"};

    /**
     * One helper per process, so every caller uses the same connection.
     */
    private static EventDatabase instance;

    private final Context context;

    private EventDatabase(Context context) {
        // Raising the version runs onUpgrade, which drops every stored event.
        super(context, "tpanalytics.db", null, 1);
        this.context = context;
    }

    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is kept for the life of the process.
            instance = new EventDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventId TEXT,"
                    + " eventType INTEGER, content TEXT, eventVersion TEXT, updateTime INTEGER,"
                    + " localCountry TEXT, localLanguage TEXT, isDebugMode INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cached events are dropped, not migrated.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * All matching rows, oldest first; the caller closes the cursor.
     */
    public Cursor query(String table, String selection, String[] selectionArgs) {
        return getReadableDatabase().query(table, null, selection, selectionArgs, null, null, "_id");
    }

    /**
     * At most limit matching rows, oldest first; the caller closes the cursor.
     */
    public Cursor queryBatch(String table, long limit, String selection, String[] selectionArgs) {
        // The limit binds to the last ?, so selection needs exactly selectionArgs.length
        // placeholders. Example: "eventType = ?" with {"3"} and limit 50 binds {"3", "50"}.
        String[] args = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[selectionArgs.length] = String.valueOf(limit);
        // table and selection are pasted into the SQL text; only values go through the ?
        // arguments.
        return getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + selection
                + " ORDER BY _id LIMIT ?", args);
    }

    public long count(String table, String selection, String[] selectionArgs) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, selection, selectionArgs);
    }

    /**
     * Deletes the oldest count rows of the table and returns how many went.
     */
    public int delete(String table, long count) {
        // Android's SQLite DELETE takes no LIMIT, so the oldest ids are chosen in a subquery.
        return getWritableDatabase().delete(table,
                "_id IN (SELECT _id FROM " + table + " ORDER BY _id LIMIT ?)",
                new String[]{String.valueOf(count)});
    }

    /**
     * Deletes the oldest count matching rows of the table and returns how many went.
     */
    public int delete(String table, long count, String selection, String[] selectionArgs) {
        // As in queryBatch, count binds to the placeholder after the caller's arguments.
        String[] args = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[selectionArgs.length] = String.valueOf(count);
        return getWritableDatabase().delete(table,
                "_id IN (SELECT _id FROM " + table + " WHERE " + selection + " ORDER BY _id LIMIT ?)", args);
    }

    /**
     * Returns the new row id, or -1 on failure. The table is then cut back to the cache limit.
     */
    public long insert(String table, ContentValues values) {
        long id = getWritableDatabase().insert(table, null, values);
        // Trimmed after every insert, even one that failed.
        EventStore.getInstance(context).trim(table);
        return id;
    }

    /**
     * Inserts the rows in one transaction and returns how many were inserted. The table is then
     * cut back to the cache limit.
     */
    public int insertAll(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        int inserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                // insert returns -1 on failure; such rows are skipped and the rest still commit.
                if (db.insert(table, null, values) >= 0) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Trimmed once after the batch commits, so until then the table can hold more rows than
        // the limit.
        EventStore.getInstance(context).trim(table);
        return inserted;
    }
}
