/*
 * Models one day of a multi-day forecast for a location key, and turns the parallel per-day lists
 * of a DailyBean into eight such days. buildList reads index i from each list for day i, and takes
 * day and night icon codes from the first daypart, where they are interleaved two per day. Missing
 * icon data is marked with -1, and a missing maximum temperature with -500. Parcel writing and
 * reading share one field order, and equals and hashCode cover every field.
 */
package com.jaltatia.weather.data.TWC.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.weather.data.TWC.beans.DailyBean;

import java.util.ArrayList;
import java.util.List;

public class DailyForecast implements Parcelable {

    private long validTimeUtc;
    private String geoKey;
    private String validTimeLocal;

    private long sunriseTimeUtc;
    private String sunriseTimeLocal;
    private long sunsetTimeUtc;
    private String sunsetTimeLocal;

    private int temperatureMin;
    private int temperatureMax;
    private int dayIconCode;
    private int nightIconCode;

    /**
     * Leaves fields at zero or null; buildList fills them through the setters.
     */
    public DailyForecast() {
    }

    /**
     * Reads in the same order writeToParcel writes. Reordering one side without the other shifts
     * every later value into the wrong field.
     */
    protected DailyForecast(Parcel in) {
        geoKey = in.readString();
        validTimeUtc = in.readLong();
        validTimeLocal = in.readString();
        sunriseTimeUtc = in.readLong();
        sunriseTimeLocal = in.readString();
        sunsetTimeUtc = in.readLong();
        sunsetTimeLocal = in.readString();
        temperatureMin = in.readInt();
        temperatureMax = in.readInt();
        dayIconCode = in.readInt();
        nightIconCode = in.readInt();
    }

    /**
     * Returns an empty list when the bean or its validTimeUtc list is null or has fewer than 8
     * entries; otherwise it returns exactly eight entries. Only validTimeUtc is size-checked, so
     * the other per-day lists must also hold at least eight entries. Their numeric values, other
     * than temperatureMax, must be non-null at those indexes, because they are unboxed into
     * primitive setters.
     */
    public static List<DailyForecast> buildList(String geoKey, DailyBean bean) {
        List<DailyForecast> list = new ArrayList<>();
        if (bean == null || bean.getValidTimeUtc() == null || bean.getValidTimeUtc().size() < 8) {
            return list;
        }

        for (int i = 0; i < 8; i++) {
            DailyForecast forecast = new DailyForecast();
            forecast.setGeoKey(geoKey);
            forecast.setValidTimeUtc(bean.getValidTimeUtc().get(i));
            forecast.setValidTimeLocal(bean.getValidTimeLocal().get(i));
            forecast.setSunriseTimeUtc(bean.getSunriseTimeUtc().get(i));
            forecast.setSunriseTimeLocal(bean.getSunriseTimeLocal().get(i));
            forecast.setSunsetTimeUtc(bean.getSunsetTimeUtc().get(i));
            forecast.setSunsetTimeLocal(bean.getSunsetTimeLocal().get(i));
            // A null maximum becomes -500 instead of being unboxed. For example, a list starting
            // [null, 30] gives day 0 a maximum of -500 and day 1 a maximum of 30.
            forecast.setTemperatureMax(bean.getTemperatureMax().get(i) != null ? bean.getTemperatureMax().get(i) : -500);
            forecast.setTemperatureMin(bean.getTemperatureMin().get(i));

            // Only the first daypart is read. With no daypart at all, both icons fall back to -1.
            if (bean.getDaypart() != null && bean.getDaypart().size() > 0) {
                DailyBean.DaypartBean part = bean.getDaypart().get(0);

                // Icon codes run day, night, day, night, so day i reads index 2i and night reads
                // 2i+1. Day 3 therefore uses indexes 6 and 7, and eight days need at least 16
                // entries. The night value is unboxed, so it must be non-null.
                forecast.setNightIconCode(part.getIconCode().get(i*2 + 1));
                if (part.getIconCode().get(i * 2) != null) {
                    forecast.setDayIconCode(part.getIconCode().get(i * 2 ));
                } else {
                    // A null day icon also overwrites any maximum read above with -500 and sets
                    // the day icon to -1; the night icon keeps its value.
                    forecast.setTemperatureMax(-500);
                    forecast.setDayIconCode(-1);
                }
            } else {
                forecast.setDayIconCode(-1);
                forecast.setNightIconCode(-1);
            }

            list.add(forecast);
        }

        return list;
    }

    public String getGeoKey() {
        return geoKey;
    }

    public void setTemperatureMin(int temperatureMin) {
        this.temperatureMin = temperatureMin;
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

    public void setTemperatureMax(int temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public void setSunriseTimeUtc(long sunriseTimeUtc) {
        this.sunriseTimeUtc = sunriseTimeUtc;
    }

    public void setValidTimeLocal(String validTimeLocal) {
        this.validTimeLocal = validTimeLocal;
    }

    public int getTemperatureMin() {
        return temperatureMin;
    }

    public void setDayIconCode(int dayIconCode) {
        this.dayIconCode = dayIconCode;
    }

    public void setSunsetTimeUtc(long sunsetTimeUtc) {
        this.sunsetTimeUtc = sunsetTimeUtc;
    }

    public void setSunriseTimeLocal(String sunriseTimeLocal) {
        this.sunriseTimeLocal = sunriseTimeLocal;
    }

    public int getTemperatureMax() {
        return temperatureMax;
    }

    public void setNightIconCode(int nightIconCode) {
        this.nightIconCode = nightIconCode;
    }

    public void setSunsetTimeLocal(String sunsetTimeLocal) {
        this.sunsetTimeLocal = sunsetTimeLocal;
    }

    public int getDayIconCode() {
        return dayIconCode;
    }

    public long getSunriseTimeUtc() {
        return sunriseTimeUtc;
    }

    public long getSunsetTimeUtc() {
        return sunsetTimeUtc;
    }

    public String getValidTimeLocal() {
        return validTimeLocal;
    }

    public String getSunriseTimeLocal() {
        return sunriseTimeLocal;
    }

    public String getSunsetTimeLocal() {
        return sunsetTimeLocal;
    }

    public int getNightIconCode() {
        return nightIconCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must mirror the Parcel constructor: geoKey, then the validTime, sunrise and
     * sunset pairs (UTC then local), then minimum, maximum, day icon and night icon.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoKey);
        dest.writeLong(validTimeUtc);
        dest.writeString(validTimeLocal);
        dest.writeLong(sunriseTimeUtc);
        dest.writeString(sunriseTimeLocal);
        dest.writeLong(sunsetTimeUtc);
        dest.writeString(sunsetTimeLocal);
        dest.writeInt(temperatureMin);
        dest.writeInt(temperatureMax);
        dest.writeInt(dayIconCode);
        dest.writeInt(nightIconCode);
    }

    public static final Parcelable.Creator<DailyForecast> CREATOR = new Parcelable.Creator<DailyForecast>() {
        @Override
        public DailyForecast createFromParcel(Parcel source) {
            return new DailyForecast(source);
        }

        @Override
        public DailyForecast[] newArray(int size) {
            return new DailyForecast[size];
        }
    };

    /**
     * Compares every field, with null-safe checks for the strings. The final line is a plain
     * equality test on the night icon codes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DailyForecast that = (DailyForecast) o;

        if (validTimeUtc != that.validTimeUtc) return false;
        if (sunriseTimeUtc != that.sunriseTimeUtc) return false;
        if (sunsetTimeUtc != that.sunsetTimeUtc) return false;
        if (temperatureMin != that.temperatureMin) return false;
        if (temperatureMax != that.temperatureMax) return false;
        if (dayIconCode != that.dayIconCode) return false;
        if (geoKey != null ? !geoKey.equals(that.geoKey) : that.geoKey != null)
            return false;
        if (validTimeLocal != null ? !validTimeLocal.equals(that.validTimeLocal) : that.validTimeLocal != null)
            return false;
        if (sunriseTimeLocal != null ? !sunriseTimeLocal.equals(that.sunriseTimeLocal) : that.sunriseTimeLocal != null)
            return false;
        if (sunsetTimeLocal != null ? !sunsetTimeLocal.equals(that.sunsetTimeLocal) : that.sunsetTimeLocal != null)
            return false;
        return nightIconCode != that.nightIconCode ? false : true;

    }

    /**
     * Combines the same fields as equals with multiply-by-31 steps, so equal days always hash
     * equally. Each long is folded by XORing its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result;
        result = geoKey != null ? geoKey.hashCode() : 0;
        result = 31 * result + (int) (validTimeUtc ^ (validTimeUtc >>> 32));
        result = 31 * result + (validTimeLocal != null ? validTimeLocal.hashCode() : 0);
        result = 31 * result + (int) (sunriseTimeUtc ^ (sunriseTimeUtc >>> 32));
        result = 31 * result + (sunriseTimeLocal != null ? sunriseTimeLocal.hashCode() : 0);
        result = 31 * result + (int) (sunsetTimeUtc ^ (sunsetTimeUtc >>> 32));
        result = 31 * result + (sunsetTimeLocal != null ? sunsetTimeLocal.hashCode() : 0);
        result = 31 * result + temperatureMin;
        result = 31 * result + temperatureMax;
        result = 31 * result + dayIconCode;
        result = 31 * result + nightIconCode;
        return result;
    }
}
