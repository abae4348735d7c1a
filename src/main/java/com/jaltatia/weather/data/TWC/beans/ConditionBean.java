/*
 * Holds one current-conditions reading as Gson fills it from the service's JSON, then hands the
 * values out through plain getters; nothing here converts or checks them. Fields absent from the
 * JSON keep their Java defaults, so a missing reading looks the same as a real 0 (0 °C, 0 km/h),
 * and dayOrNight reads null.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

/**
 * Gson binding for a current-conditions response, metric units (°C, km/h, km, mb); times are
 * epoch seconds.
 */
public class ConditionBean {
    /**
     * WeatherIconUtils maps codes 0-47 and draws any other code as sunny.
     */
    @Expose private int iconCode;
    /**
     * Epoch seconds; multiply by 1000L before comparing with System.currentTimeMillis(), or the
     * value reads as a moment in January 1970.
     */
    @Expose private long validTimeUtc;
    @Expose private String dayOrNight;
    @Expose private int temperature;
    @Expose private int temperatureFeelsLike;
    @Expose private int relativeHumidity;
    @Expose private int temperatureDewPoint;
    /**
     * Whole km/h; the TemperatureUtils conversions round, e.g. kmhToMs(20) = round(5.56) = 6.
     */
    @Expose private int windSpeed;
    @Expose private int uvIndex;
    @Expose private double visibility;
    /**
     * In mb, which millibarToHPa passes through unchanged; hPaToInHg(1013.0) gives about 29.91.
     */
    @Expose private double pressureAltimeter;

    public int getIconCode() {
        return iconCode;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
    }

    public long getValidTimeUtc() {
        return validTimeUtc;
    }

    public void setValidTimeUtc(long validTimeUtc) {
        this.validTimeUtc = validTimeUtc;
    }

    public String getDayOrNight() {
        return dayOrNight;
    }

    public void setDayOrNight(String dayOrNight) {
        this.dayOrNight = dayOrNight;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getTemperatureFeelsLike() {
        return temperatureFeelsLike;
    }

    public void setTemperatureFeelsLike(int temperatureFeelsLike) {
        this.temperatureFeelsLike = temperatureFeelsLike;
    }

    public int getRelativeHumidity() {
        return relativeHumidity;
    }

    public void setRelativeHumidity(int relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    public int getTemperatureDewPoint() {
        return temperatureDewPoint;
    }

    public void setTemperatureDewPoint(int temperatureDewPoint) {
        this.temperatureDewPoint = temperatureDewPoint;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public double getVisibility() {
        return visibility;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public double getPressureAltimeter() {
        return pressureAltimeter;
    }

    public void setPressureAltimeter(double pressureAltimeter) {
        this.pressureAltimeter = pressureAltimeter;
    }
}
