/*
 * Carries one forecast slot's start time, minimum and maximum temperature and icon code through
 * plain getters and setters. All four default to 0 until set, and nothing here keeps the minimum
 * at or below the maximum or gives startTime a unit.
 */
package com.jaltatia.weather.data.TWC.model;

/**
 * Mutable holder with identity equality. Nothing here checks that iconCode or the temperatures
 * are within any range.
 */
public class TimeSlot {
    private int minTemperature;
    private int maxTemperature;
    private int iconCode;
    private long startTime;

    public long getStartTime() {
        return this.startTime;
    }

    public void setMaxTemperature(int maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getMaxTemperature() {
        return this.maxTemperature;
    }

    public void setMinTemperature(int minTemperature) {
        this.minTemperature = minTemperature;
    }

    public int getMinTemperature() {
        return this.minTemperature;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
    }

    public int getIconCode() {
        return this.iconCode;
    }
}
