/*
 * A mutable record of one city's forecast state: names, keys, four locale strings, temperature,
 * icon code, day or night marker and list position. Each is set and read through its own accessor
 * with no validation. equals and hashCode both cover the same fifteen fields, so instances holding
 * the same values compare and hash alike.
 */
package com.jaltatia.weather.data.TWC.model;

import java.util.Objects;

/**
 * The four string fields that start as "" differ from the others, which start as null. A fresh
 * instance therefore has non-null locale1, locale2, locale3 and locale4. Equality still tells ""
 * apart from null.
 */
public class DayForecast {
    private String cityName;
    private String dayIndex;
    /**
     * located has only a setter and the isLocated getter; no other code here derives it.
     */
    private boolean located;
    /**
     * The city's key, the geo_key column of cityInfo; the manage screen tells rows apart and
     * stores the first city by it.
     */
    private String geoKey;
    private String adminAreaName;
    /**
     * Defaults to 0 and is stored as given; no unit or range is checked here.
     */
    private int temperature;
    private String placeId;
    private String locale3 = "";
    private String locale4 = "";
    private String displayName;
    private String locale1 = "";
    private String locale2 = "";
    private String countryName;
    /**
     * Kept apart from located: ForecastItem derives located from a sequence of exactly 0, but in
     * this class setting one never changes the other.
     */
    private int citySequence;
    private int iconCode;

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setDayIndex(String dayIndex) {
        this.dayIndex = dayIndex;
    }

    public void setLocated(boolean located) {
        this.located = located;
    }

    /**
     * True only when dayIndex is exactly "D". A null, lowercase or any other value gives false, and
     * a null dayIndex does not throw.
     */
    public boolean isDaytime() {
        return "D".equals(this.dayIndex);
    }

    public String getDayIndex() {
        return this.dayIndex;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
    }

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public void setCitySequence(int citySequence) {
        this.citySequence = citySequence;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public boolean isLocated() {
        return this.located;
    }

    public String getGeoKey() {
        return this.geoKey;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setAdminAreaName(String adminAreaName) {
        this.adminAreaName = adminAreaName;
    }

    public String getAdminAreaName() {
        return this.adminAreaName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getTemperature() {
        return this.temperature;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setLocale1(String locale1) {
        // Accepts null, which replaces the "" default, and equals then treats that instance as
        // different from one still holding "". The same holds for setLocale2, setLocale3 and
        // setLocale4.
        this.locale1 = locale1;
    }

    public int getIconCode() {
        return this.iconCode;
    }

    public int getCitySequence() {
        return this.citySequence;
    }

    public void setLocale2(String locale2) {
        this.locale2 = locale2;
    }

    public String getCityName() {
        return this.cityName;
    }

    public void setLocale3(String locale3) {
        this.locale3 = locale3;
    }

    public String getCountryName() {
        return this.countryName;
    }

    public void setLocale4(String locale4) {
        this.locale4 = locale4;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so an instance of any subclass never equals a plain
        // DayForecast, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DayForecast dayForecast = (DayForecast) obj;
        // Primitives are compared first, then each reference field through Objects.equals, which
        // treats two nulls as equal and never throws on null. Example: two fresh instances are
        // equal, since on both sides every string is null or "", located is false and every number
        // is 0.
        if (this.located == dayForecast.located && this.temperature == dayForecast.temperature && this.iconCode == dayForecast.iconCode && this.citySequence == dayForecast.citySequence && Objects.equals(this.dayIndex, dayForecast.dayIndex) && Objects.equals(this.geoKey, dayForecast.geoKey) && Objects.equals(this.placeId, dayForecast.placeId) && Objects.equals(this.displayName, dayForecast.displayName) && Objects.equals(this.adminAreaName, dayForecast.adminAreaName) && Objects.equals(this.cityName, dayForecast.cityName) && Objects.equals(this.countryName, dayForecast.countryName) && Objects.equals(this.locale1, dayForecast.locale1) && Objects.equals(this.locale2, dayForecast.locale2) && Objects.equals(this.locale3, dayForecast.locale3) && Objects.equals(this.locale4, dayForecast.locale4)) {
            return true;
        }
        return false;
    }

    public String getLocale1() {
        return this.locale1;
    }

    public String getLocale2() {
        return this.locale2;
    }

    public String getLocale3() {
        return this.locale3;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances get equal hashes; a field
        // added to one method must be added to the other. The primitives are boxed because
        // Objects.hash takes Object varargs.
        return Objects.hash(this.dayIndex, Boolean.valueOf(this.located), this.geoKey, this.placeId, this.displayName, this.adminAreaName, Integer.valueOf(this.temperature), Integer.valueOf(this.iconCode), Integer.valueOf(this.citySequence), this.cityName, this.countryName, this.locale1, this.locale2, this.locale3, this.locale4);
    }
}
