package com.jaltatia.weather.data.TWC.model;

import java.util.Objects;

/**
 * The four string fields that start as "" differ from the others, which start as null. A fresh
 * instance therefore has non-null sunrise, sunset, moonPhase and note. Equality still tells ""
 * apart from null.
 */
public class DayForecast {
    private String date;
    private String dayType;
    /**
     * hasPrecip has only a setter and the isHasPrecip getter; no other code here derives it.
     */
    private boolean hasPrecip;
    /**
     * Temperatures are kept as strings, so any number formatting or unit is decided before the
     * value is set.
     */
    private String highTemp;
    private String icon;
    private int humidity;
    private String lowTemp;
    private String moonPhase = "";
    private String note = "";
    private String summary;
    private String sunrise = "";
    private String sunset = "";
    private String time;
    private int uvIndex;
    private int windSpeed;

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public void setHasPrecip(boolean hasPrecip) {
        this.hasPrecip = hasPrecip;
    }

    /**
     * True only when dayType is exactly "D". A null, lowercase or any other value gives false, and
     * a null dayType does not throw.
     */
    public boolean isDaytime() {
        return "D".equals(this.dayType);
    }

    public String getDayType() {
        return this.dayType;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setHighTemp(String highTemp) {
        this.highTemp = highTemp;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public void setLowTemp(String lowTemp) {
        this.lowTemp = lowTemp;
    }

    public boolean isHasPrecip() {
        return this.hasPrecip;
    }

    public String getHighTemp() {
        return this.highTemp;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getHumidity() {
        return this.humidity;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSunrise(String sunrise) {
        this.sunrise = sunrise;
    }

    public int getWindSpeed() {
        return this.windSpeed;
    }

    public int getUvIndex() {
        return this.uvIndex;
    }

    public void setSunset(String sunset) {
        this.sunset = sunset;
    }

    public String getDate() {
        return this.date;
    }

    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    public String getTime() {
        return this.time;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Every one of the fifteen fields takes part in equality, including those defaulted to "".
     * Keep this list matched with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DayForecast dayForecast = (DayForecast) obj;
        if (this.hasPrecip == dayForecast.hasPrecip && this.humidity == dayForecast.humidity && this.windSpeed == dayForecast.windSpeed && this.uvIndex == dayForecast.uvIndex && Objects.equals(this.dayType, dayForecast.dayType) && Objects.equals(this.highTemp, dayForecast.highTemp) && Objects.equals(this.lowTemp, dayForecast.lowTemp) && Objects.equals(this.summary, dayForecast.summary) && Objects.equals(this.icon, dayForecast.icon) && Objects.equals(this.date, dayForecast.date) && Objects.equals(this.time, dayForecast.time) && Objects.equals(this.sunrise, dayForecast.sunrise) && Objects.equals(this.sunset, dayForecast.sunset) && Objects.equals(this.moonPhase, dayForecast.moonPhase) && Objects.equals(this.note, dayForecast.note)) {
            return true;
        }
        return false;
    }

    public String getSunrise() {
        return this.sunrise;
    }

    public String getSunset() {
        return this.sunset;
    }

    public String getMoonPhase() {
        return this.moonPhase;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal forecasts give equal hashes.
        return Objects.hash(this.dayType, Boolean.valueOf(this.hasPrecip), this.highTemp, this.lowTemp, this.summary, this.icon, Integer.valueOf(this.humidity), Integer.valueOf(this.windSpeed), Integer.valueOf(this.uvIndex), this.date, this.time, this.sunrise, this.sunset, this.moonPhase, this.note);
    }
}
