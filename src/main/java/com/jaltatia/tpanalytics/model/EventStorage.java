/*
 * Queues event rows into two tables and counts how many land in correct_time_table. When that
 * count reaches the UploadTrigger's threshold, the trigger is asked to schedule an upload. Every
 * database access runs inside a Runnable posted to a Handler on the looper from
 * EventTracker.getLooper(), so inserts, time shifts and counter updates happen one after another
 * on that looper's thread. saveEvent routes an event to correct_time_table or
 * incorrect_time_table, and shiftUpdateTimes later moves the incorrect-time rows across with
 * adjusted times. Counting starts only after setUploadTrigger.
 */
package com.jaltatia.tpanalytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.jaltatia.tpanalytics.EventTracker;
import com.jaltatia.tpanalytics.db.EventDatabase;
import com.jaltatia.tpanalytics.util.Logger;
import com.jaltatia.tpanalytics.upload.UploadTrigger;

import java.util.ArrayList;
import java.util.List;

public final class EventStorage {

    private EventDatabase database;

    private Handler handler;

    /**
     * Rows added to correct_time_table since the last scheduled upload; reset to 0 each time an
     * upload is scheduled.
     */
    private long eventCount;

    private UploadTrigger uploadTrigger;

    public EventStorage(Context context) {
        this.handler = new Handler(EventTracker.getLooper());
        this.database = EventDatabase.getInstance(context);
        this.eventCount = 0;
    }

    /**
     * Called only from the posted runnables, so the counter is touched only on the handler's
     * thread. With no trigger set, added rows are not counted at all. Example with threshold 50: a
     * count of 40 plus 30 gives 70, which schedules an upload and resets to 0, so the 20 over the
     * threshold are not carried over.
     */
    private void addEventCount(int eventCount) {
        if (uploadTrigger != null) {
            this.eventCount += eventCount;
            if (this.eventCount >= uploadTrigger.getThreshold()) {
                uploadTrigger.scheduleUpload();
                this.eventCount = 0;
            }
        }
    }

    /**
     * Moves every row of incorrect_time_table into correct_time_table, adding delta to each
     * updateTime; for example, 1000 with delta 500 becomes 1500. Only rows actually inserted count
     * toward the threshold.
     */
    public void shiftUpdateTimes(final long delta) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = database.query("incorrect_time_table", null, null);
                List<EventModel> eventModels = EventModel.MODELS_CREATOR.create(cursor);
                if (!eventModels.isEmpty()) {
                    // Deletes as many rows as were read, before their shifted copies are inserted.
                    database.delete("incorrect_time_table", eventModels.size());
                    ArrayList<ContentValues> contentValues = new ArrayList<>();
                    for (EventModel eventModel : eventModels) {
                        eventModel.setUpdateTime(delta + eventModel.getUpdateTime());
                        contentValues.add(eventModel.convertToContentValues());
                    }
                    int inserted = database.insertAll("correct_time_table", contentValues);
                    addEventCount(inserted);
                }
            }
        });
    }

    public void saveEvent(EventModel event, final boolean correctTime) {
        final String targetTable = correctTime ? "correct_time_table" : "incorrect_time_table";
        // The row values are copied on the caller's thread, so setters called on event after
        // saveEvent returns do not change what is inserted.
        final ContentValues contentValues = event.convertToContentValues();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("UserEvent", "Insert event into database.");
                long id = database.insert(targetTable, contentValues);
                // Only successful inserts (non-negative id) into correct_time_table count;
                // incorrect-time rows are counted when shiftUpdateTimes moves them.
                if (id >= 0 && correctTime) {
                    addEventCount(1);
                }
            }
        });
    }

    /**
     * Scheduling right away covers rows saved before any trigger existed, since those were never
     * counted.
     */
    public void setUploadTrigger(UploadTrigger uploadTrigger) {
        this.uploadTrigger = uploadTrigger;
        this.uploadTrigger.scheduleUpload();
    }
}
