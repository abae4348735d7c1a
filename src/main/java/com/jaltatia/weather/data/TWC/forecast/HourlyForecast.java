/*
 * Models one hour of forecast for a location key, and turns the parallel per-hour lists of an
 * HourlyBean into 24 such hours. buildList takes index i from each list for hour i. The Parcel
 * constructor and writeToParcel share one field order, and equals and hashCode cover all six
 * fields.
 */
package com.jaltatia.weather.data.TWC.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.weather.data.TWC.beans.HourlyBean;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecast implements Parcelable {

    private int temperature;
    private int iconCode;
    private int precipChance;
    private long validTimeUtc;
    private String geoKey;
    private String validTimeLocal;

    public HourlyForecast() {
    }

    /**
     * Reads fields in the order writeToParcel writes them. Changing either side without the other
     * misassigns every later value.
     */
    protected HourlyForecast(Parcel in) {
        geoKey = in.readString();
        validTimeUtc = in.readLong();
        validTimeLocal = in.readString();
        temperature = in.readInt();
        iconCode = in.readInt();
        precipChance = in.readInt();
    }

    /**
     * Returns an empty list if the bean or its temperature list is null or has fewer than 24
     * entries; otherwise it returns exactly 24 entries and ignores anything past index 23. Only
     * the temperature list is size-checked, so validTimeUtc, validTimeLocal, iconCode and
     * precipChance must each hold at least 24 entries. Their numeric values must be non-null,
     * because they are unboxed into primitive setters.
     */
    public static List<HourlyForecast> buildList(String geoKey, HourlyBean bean) {
        List<HourlyForecast> list = new ArrayList<>();
        if ((bean == null) || (bean.getTemperature() == null) || (bean.getTemperature().size() < 24)) {
            return list;
        }
        for (int i = 0; i < 24; i++) {
            HourlyForecast hourForecast = new HourlyForecast();
            hourForecast.setGeoKey(geoKey);
            hourForecast.setValidTimeUtc(bean.getValidTimeUtc().get(i));
            hourForecast.setValidTimeLocal(bean.getValidTimeLocal().get(i));
            hourForecast.setTemperature(bean.getTemperature().get(i));
            hourForecast.setIconCode(bean.getIconCode().get(i));
            hourForecast.setPrecipChance(bean.getPrecipChance().get(i));
            list.add(hourForecast);
        }
        return list;
    }

    public String getGeoKey() {
        return geoKey;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setValidTimeUtc(long validTimeUtc) {
        this.validTimeUtc = validTimeUtc;
    }

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public long getValidTimeUtc() {
        return validTimeUtc;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
    }

    public void setValidTimeLocal(String validTimeLocal) {
        this.validTimeLocal = validTimeLocal;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setPrecipChance(int precipChance) {
        this.precipChance = precipChance;
    }

    public int getIconCode() {
        return iconCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPrecipChance() {
        return precipChance;
    }

    /**
     * Order here must match the Parcel constructor: geoKey, validTimeUtc, validTimeLocal,
     * temperature, iconCode, precipChance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoKey);
        dest.writeLong(validTimeUtc);
        dest.writeString(validTimeLocal);
        dest.writeInt(temperature);
        dest.writeInt(iconCode);
        dest.writeInt(precipChance);
    }

    /**
     * Compares all six fields, with null-safe checks for the two strings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HourlyForecast that = (HourlyForecast) o;

        if (validTimeUtc != that.validTimeUtc) return false;
        if (temperature != that.temperature) return false;
        if (iconCode != that.iconCode) return false;
        if (precipChance != that.precipChance) return false;
        if (geoKey != null ? !geoKey.equals(that.geoKey) : that.geoKey != null)
            return false;
        return validTimeLocal != null ? validTimeLocal.equals(that.validTimeLocal) : that.validTimeLocal == null;

    }

    /**
     * Uses the same six fields as equals, so equal hours always hash equally. validTimeUtc is
     * folded to an int by XORing its two 32-bit halves.
     */
    @Override
    public int hashCode() {
        int result;
        result = geoKey != null ? geoKey.hashCode() : 0;
        result = 31 * result + (int) (validTimeUtc ^ (validTimeUtc >>> 32));
        result = 31 * result + (validTimeLocal != null ? validTimeLocal.hashCode() : 0);
        result = 31 * result + temperature;
        result = 31 * result + iconCode;
        result = 31 * result + precipChance;
        return result;
    }

    public String getValidTimeLocal() {
        return validTimeLocal;
    }

    /**
     * Android rebuilds instances through this field. createFromParcel calls the Parcel
     * constructor, so it relies on that read order.
     */
    public static final Parcelable.Creator<HourlyForecast> CREATOR = new Parcelable.Creator<HourlyForecast>() {
        @Override
        public HourlyForecast createFromParcel(Parcel source) {
            return new HourlyForecast(source);
        }

        @Override
        public HourlyForecast[] newArray(int size) {
            return new HourlyForecast[size];
        }
    };
}
