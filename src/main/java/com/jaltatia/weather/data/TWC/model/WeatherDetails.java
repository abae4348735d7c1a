/*
 * Carries one city's weather reading for display: key, display name, located flag, temperature,
 * icon code, day index and update time, each with a plain getter and setter and no validation.
 */
package com.jaltatia.weather.data.TWC.model;

/**
 * Declares no equals or hashCode, so unlike LocationInfo and DayForecast, two instances with
 * identical fields are unequal.
 */
public class WeatherDetails {
    private int temperature;
    private String geoKey;
    private String displayName;
    private int iconCode;
    private boolean located;
    private long updateTime;
    /**
     * Stored as given; DayForecast.isDaytime treats only exactly "D" as day, and nothing here
     * applies that test.
     */
    private String dayIndex;

    public String getDayIndex() {
        return dayIndex;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setDayIndex(String dayIndex) {
        this.dayIndex = dayIndex;
    }

    public void setLocated(boolean located) {
        this.located = located;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isLocated() {
        return this.located;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public String getGeoKey() {
        return this.geoKey;
    }

    public int getTemperature() {
        return this.temperature;
    }

    public int getIconCode() {
        return this.iconCode;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }
}
