/*
 * Represents one tracked event both as a database row and as a JSON line. The MODEL_CREATOR and
 * MODELS_CREATOR cursor factories turn rows into models. convertToContentValues turns a model back
 * into a row, using the same column names that the cursor constructor reads. EventModelAdapter,
 * bound through @JsonAdapter, writes a model as one flat JSON object and appends device fields
 * taken from the Analytics singleton; reading JSON is not supported. EventOptions is a separate
 * immutable value, built through OptionsBuilder, whose toString yields JSON.
 */
package com.jaltatia.tpanalytics.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.jaltatia.tpanalytics.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Every Gson instance, including the one FileZipper builds, uses EventModelAdapter for this type
 * instead of reflecting over the fields.
 */
@com.google.gson.annotations.JsonAdapter(value = EventModel.EventModelAdapter.class)
public class EventModel implements CursorModel {

    /**
     * Builds a model from the cursor's current row without moving the cursor; a null cursor gives
     * null.
     */
    public static final CursorModel.CursorCreator<EventModel> MODEL_CREATOR = new CursorModel.CursorCreator<EventModel>() {
        @Override
        public EventModel create(Cursor cursor) {
            return cursor != null ? new EventModel(cursor) : null;
        }
    };

    /**
     * Walks every row from the first. A null or empty cursor yields an empty list, never null. The
     * cursor is left past its last row and is not closed here.
     */
    public static final CursorModel.CursorCreator<List<EventModel>> MODELS_CREATOR = new CursorModel.CursorCreator<List<EventModel>>() {
        @Override
        public List<EventModel> create(Cursor cursor) {
            List<EventModel> eventModels = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    EventModel eventModel = MODEL_CREATOR.create(cursor);
                    eventModels.add(eventModel);
                } while (cursor.moveToNext());
            }
            return eventModels;
        }
    };

    /**
     * Public constructor for new events; the cursor constructor below is private and is reached
     * only through MODEL_CREATOR.
     */
    public EventModel(String eventId, int eventType, String eventContent, String eventVersion, long updateTime, String localCountry, String localLanguage, boolean isDebugMode) {
        this.mEventId = eventId;
        this.mEventType = eventType;
        this.mContent = eventContent;
        this.mEventVersion = eventVersion;
        this.mUpdateTime = updateTime;
        this.mLocalCountry = localCountry;
        this.mLocalLanguage = localLanguage;
        // Stored as 1 or 0 because the isDebugMode column is filtered with the strings "1" and "0"
        // when events are exported.
        this.mDebugMode = isDebugMode ? 1 : 0;
    }

    /**
     * Reads the same eight column names that convertToContentValues writes, so a row stored from a
     * model reads back with equal field values.
     */
    private EventModel(Cursor cursor) {
        mEventId = cursor.getString(cursor.getColumnIndex("eventId"));
        mEventType = cursor.getInt(cursor.getColumnIndex("eventType"));
        mContent = cursor.getString(cursor.getColumnIndex("content"));
        mEventVersion = cursor.getString(cursor.getColumnIndex("eventVersion"));
        mUpdateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        mLocalCountry = cursor.getString(cursor.getColumnIndex("localCountry"));
        mLocalLanguage = cursor.getString(cursor.getColumnIndex("localLanguage"));
        mDebugMode = cursor.getInt(cursor.getColumnIndex("isDebugMode"));
    }

    private String mEventId;

    private int mEventType;

    private String mContent;

    private String mEventVersion;

    private long mUpdateTime;

    private String mLocalCountry;

    private String mLocalLanguage;

    /**
     * Holds 1 or 0 when set by the public constructor, while setDebugMode stores any int
     * unchanged.
     */
    private int mDebugMode;

    /**
     * Builds a new ContentValues on each call, so the result is a snapshot of the fields at that
     * moment.
     */
    public ContentValues convertToContentValues() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("eventId", mEventId);
        contentValues.put("eventType", mEventType);
        contentValues.put("content", mContent);
        contentValues.put("eventVersion", mEventVersion);
        contentValues.put("updateTime", mUpdateTime);
        contentValues.put("localCountry", mLocalCountry);
        contentValues.put("localLanguage", mLocalLanguage);
        contentValues.put("isDebugMode", mDebugMode);
        return contentValues;
    }

    public String getContent() {
        return mContent;
    }

    public int getDebugMode() {
        return mDebugMode;
    }

    public String getEventId() {
        return mEventId;
    }

    public int getEventType() {
        return mEventType;
    }

    public String getEventVersion() {
        return mEventVersion;
    }

    public String getLocalCountry() {
        return mLocalCountry;
    }

    public String getLocalLanguage() {
        return mLocalLanguage;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public void setDebugMode(int debugMode) {
        this.mDebugMode = debugMode;
    }

    public void setEventId(String mEventId) {
        this.mEventId = mEventId;
    }

    public void setEventType(int mEventType) {
        this.mEventType = mEventType;
    }

    public void setEventVersion(String mEventVersion) {
        this.mEventVersion = mEventVersion;
    }

    public void setLocalCountry(String mLocalCountry) {
        this.mLocalCountry = mLocalCountry;
    }

    public void setLocalLanguage(String mLocalLanguage) {
        this.mLocalLanguage = mLocalLanguage;
    }

    public void setUpdateTime(long mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }

    /**
     * Immutable once built. Its fields are set only from an OptionsBuilder, and the SerializedName
     * keys are the JSON names that toString emits.
     */
    public static class EventOptions {

        @com.google.gson.annotations.SerializedName(value = "eventCount")
        private final int eventCount;

        @com.google.gson.annotations.SerializedName(value = "groupValue")
        private final int groupValue;

        @com.google.gson.annotations.SerializedName(value = "computeValue")
        private final double computeValue;

        @com.google.gson.annotations.SerializedName(value = "customContent")
        private final String customContent;

        @com.google.gson.annotations.SerializedName(value = "userProperties")
        private final Properties userProperties;

        private EventOptions(OptionsBuilder builder) {
            this.eventCount = builder.eventCount;
            this.groupValue = builder.groupValue;
            this.computeValue = builder.computeValue;
            this.customContent = builder.customContent;
            this.userProperties = builder.userProperties;
        }

        @Override
        public String toString() {
            // A default Gson skips null fields, so customContent and userProperties are left out
            // of the JSON when they were never set.
            return new Gson().toJson(this);
        }

        /**
         * Only customContent and userProperties have setters, so in every built EventOptions
         * eventCount stays 1, and groupValue and computeValue stay 0.
         */
        public static final class OptionsBuilder {
            private int eventCount = 1;
            private int groupValue = 0;
            private double computeValue = 0;
            private String customContent = null;
            private Properties userProperties = null;

            public OptionsBuilder setCustomContent(String customContent) {
                this.customContent = customContent;
                return this;
            }


            public OptionsBuilder setUserProperties(Properties userProperties) {
                this.userProperties = userProperties;
                return this;
            }

            public EventOptions build() {
                return new EventOptions(this);
            }
        }
    }

    /**
     * Write-only: read throws UnsupportedOperationException, so Gson can serialize an EventModel
     * but cannot parse one.
     */
    public static class EventModelAdapter extends TypeAdapter<EventModel> {

        @Override
        public EventModel read(JsonReader in) {
            throw new UnsupportedOperationException("read method not realized");
        }

        @Override
        public void write(JsonWriter out, EventModel value) throws IOException {
            // Writes the eight event fields, eventId through isDebugMode, then appId, model,
            // modelDetail, module and source, all in one flat object.
            out.beginObject();
            out.name("eventId").value(value.getEventId())
                    .name("eventType").value(value.getEventType())
                    .name("content").value(value.getContent())
                    .name("eventVersion").value(value.getEventVersion())
                    .name("updateTime").value(value.getUpdateTime())
                    .name("localCountry").value(value.getLocalCountry())
                    .name("localLanguage").value(value.getLocalLanguage())
                    .name("isDebugMode").value(value.getDebugMode());

            // Device fields are looked up on every write. With no Analytics instance or no device
            // info, the RuntimeException aborts the whole toJson call.
            Analytics analytics = Analytics.getInstance();
            DeviceInfo deviceInfo = analytics != null ? analytics.getDeviceInfo() : null;
            if (deviceInfo == null) {
                throw new RuntimeException("Device info isn't initialed!");
            }
            out.name("appId").value(deviceInfo.appId)
                    .name("model").value(deviceInfo.model)
                    .name("modelDetail").value(deviceInfo.modelDetail)
                    .name("module").value(deviceInfo.module)
                    .name("source").value(deviceInfo.source);
            out.endObject();
        }
    }
}
