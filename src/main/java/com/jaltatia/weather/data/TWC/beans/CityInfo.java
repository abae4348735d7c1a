/*
 * Holds one place: its coordinates, display and administrative names, a place id, and a nested
 * object of four locale strings. The twelve-argument constructor builds the nested object from its
 * last four strings and delegates to the nine-argument one, which assigns every field. Setters
 * then change single fields, but the locale object has no setter and can only be given at
 * construction. toString lists every field except the locale object.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

public class CityInfo{
    private double latitude;
    private double longitude;
    private String displayName;
    private String cityName;
    private String adminDistrictName;
    private String countryName;
    private String countryCode;
    private String placeId;
    /**
     * Assigned only in the constructor. getLocaleInfo returns this same object, so changes made
     * through its setters are seen by everything holding this CityInfo.
     */
    private LocaleInfo localeInfo;

    public CityInfo(double latitude, double longitude, String displayName, String cityName, String adminDistrictName, String countryName, String countryCode, String placeId, LocaleInfo localeInfo) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.displayName = displayName;
        this.cityName = cityName;
        this.adminDistrictName = adminDistrictName;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.placeId = placeId;
        this.localeInfo = localeInfo;
    }

    /**
     * Wraps the four locale strings into a fresh LocaleInfo in order, locale1 through locale4,
     * then delegates; null strings pass through unchanged.
     */
    public CityInfo(double latitude, double longitude, String displayName, String cityName, String adminDistrictName, String countryName, String countryCode, String placeId, String locale1, String locale2, String locale3, String locale4) {
        this(latitude, longitude, displayName, cityName, adminDistrictName, countryName, countryCode, placeId, new LocaleInfo(locale1, locale2, locale3, locale4));
    }

    public String getAdminDistrictName() {
        return adminDistrictName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getLatitude() {
        return latitude;
    }

    public LocaleInfo getLocaleInfo() {
        return localeInfo;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setAdminDistrictName(String adminDistrictName) {
        this.adminDistrictName = adminDistrictName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public static class LocaleInfo {
        @Expose private String locale1;
        @Expose private String locale2;
        @Expose private String locale3;
        @Expose private String locale4;

        public LocaleInfo() {
        }

        public LocaleInfo(String locale1, String locale2, String locale3, String locale4) {
            this.locale1 = locale1;
            this.locale2 = locale2;
            this.locale3 = locale3;
            this.locale4  = locale4;
        }

        public String getLocale1() {
            return locale1;
        }

        public String getLocale2() {
            return locale2;
        }

        public String getLocale3() {
            return locale3;
        }

        public String getLocale4() {
            return locale4;
        }

        public void setLocale1(String locale1) {
            this.locale1 = locale1;
        }

        public void setLocale2(String locale2) {
            this.locale2 = locale2;
        }

        public void setLocale3(String locale3) {
            this.locale3 = locale3;
        }

        public void setLocale4(String locale4) {
            this.locale4 = locale4;
        }

    }

    /**
     * Builds a one-line dump with each string in single quotes, so a null name prints as
     * displayName='null' and latitude 1.5 prints as latitude=1.5; localeInfo is left out entirely.
     */
    @Override
    public String toString() {
        return "CityInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", displayName='" + displayName + '\'' +
                ", cityName='" + cityName + '\'' +
                ", adminDistrictName='" + adminDistrictName + '\'' +
                ", countryName='" + countryName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", placeId='" + placeId + '\'' +
                '}';
    }
}
