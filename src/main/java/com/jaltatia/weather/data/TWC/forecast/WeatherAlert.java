/*
 * Turns the alert list of a service answer into WeatherAlert objects for one city and lets them
 * pass between Android components as Parcels. fromBean stamps every alert with the same geoKey and
 * leaves handled false. Parcel reading and writing must follow the same field order. Because
 * equals ignores the handled flag, an alert fetched again still matches its earlier copy after
 * that copy was marked handled.
 */
package com.jaltatia.weather.data.TWC.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.weather.data.TWC.beans.AlertBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One weather alert of a city, a row of the alert table. Times are epoch seconds. Alerts order by
 * process time; two alerts are equal when their content and times match, whatever their city key
 * and handled flag.
 */
public class WeatherAlert implements Parcelable, Comparable<WeatherAlert> {

    private String geoKey;
    private String content;
    private String identifier;
    private long processTime;
    private long endTime;
    private boolean handled;

    public WeatherAlert() {
    }

    /**
     * Reads the six fields in exactly the order writeToParcel writes them; adding or reordering a
     * field in one without the other shifts every later read.
     */
    protected WeatherAlert(Parcel in) {
        geoKey = in.readString();
        content = in.readString();
        identifier = in.readString();
        processTime = in.readLong();
        endTime = in.readLong();
        handled = in.readInt() == 1;
    }

    /**
     * The alerts of a server answer; an answer without alerts gives an empty list.
     */
    public static List<WeatherAlert> fromBean(String geoKey, AlertBean bean) {
        List<WeatherAlert> alerts = new ArrayList<>();
        if (bean.getAlerts() == null) {
            return alerts;
        }
        for (AlertBean.AlertsBean item : bean.getAlerts()) {
            WeatherAlert alert = new WeatherAlert();
            alert.setGeoKey(geoKey);
            alert.setContent(item.getEventDescription());
            alert.setIdentifier(item.getIdentifier());
            alert.setProcessTime(item.getProcessTimeUTC());
            alert.setEndTime(item.getExpireTimeUTC());
            alerts.add(alert);
        }
        return alerts;
    }

    public String getGeoKey() {
        return geoKey;
    }

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getProcessTime() {
        return processTime;
    }

    public void setProcessTime(long processTime) {
        this.processTime = processTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    @Override
    public int compareTo(WeatherAlert other) {
        // Long.compare avoids the overflow that a subtraction cast to int could give. Sorting puts
        // the earliest process time first, and alerts with equal process times compare as 0.
        return Long.compare(processTime, other.processTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WeatherAlert)) {
            return false;
        }
        WeatherAlert that = (WeatherAlert) o;
        // identifier counts too, so two alerts with the same text and times but different
        // identifiers are not equal.
        return processTime == that.processTime && endTime == that.endTime
                && Objects.equals(content, that.content) && Objects.equals(identifier, that.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal alerts hash alike; the same
        // alert stored for two cities therefore collapses to one entry in a HashSet.
        return Objects.hash(content, identifier, processTime, endTime);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoKey);
        dest.writeString(content);
        dest.writeString(identifier);
        dest.writeLong(processTime);
        dest.writeLong(endTime);
        dest.writeInt(handled ? 1 : 0);
    }

    /**
     * Parcelable requires this public static CREATOR; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<WeatherAlert> CREATOR = new Parcelable.Creator<WeatherAlert>() {
        @Override
        public WeatherAlert createFromParcel(Parcel source) {
            return new WeatherAlert(source);
        }

        @Override
        public WeatherAlert[] newArray(int size) {
            return new WeatherAlert[size];
        }
    };
}
