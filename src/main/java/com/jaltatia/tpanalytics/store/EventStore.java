package com.jaltatia.tpanalytics.store;

import android.content.Context;

import com.jaltatia.tpanalytics.db.EventDatabase;

/**
 * Holds the limit on cached events: after rows are inserted, each event table is cut back to
 * maxCacheSize rows by deleting its oldest rows. Until a limit is set, none applies.
 */
public final class EventStore {

    private static EventStore instance;

    private final Context context;

    /**
     * Long.MAX_VALUE means no limit: count minus it is never positive.
     */
    private long maxCacheSize = Long.MAX_VALUE;

    private EventStore(Context context) {
        this.context = context;
    }

    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    /**
     * Applies from the next trim; rows already stored stay until then.
     */
    public void setMaxCacheSize(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Deletes the oldest rows of the table beyond the limit.
     */
    public void trim(String table) {
        EventDatabase database = EventDatabase.getInstance(context);
        // Example: 1,050 rows with a limit of 1,000 gives 50, so the oldest 50 rows go.
        long excess = database.count(table, null, null) - maxCacheSize;
        if (excess > 0) {
            database.delete(table, excess);
        }
    }
}
