/*
 * Carries one saved city between the weather service's place lookup and storage: the CityInfo
 * constructors copy the place fields, and the setters let a stored row be rebuilt field by field.
 * geoKey identifies the city, citySequence gives its slot and showNotification its flag. The class
 * keeps no rule tying these together, so keeping keys and sequences unique is up to the caller.
 */
package com.jaltatia.weather.data.TWC.forecast;

import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.utils.SupportUtils;

/**
 * One saved city, a row of the cityInfo table. Sequence 0 is the located city; -1 means no slot
 * was assigned yet.
 */
public class CityEntry {

    private String geoKey;
    private String placeId;
    private String displayName;
    private String cityName;
    private String adminAreaName;
    private String countryName;
    private String countryCode;
    /**
     * Starts at -1 so an entry built from a search or by the no-arg constructor stays unslotted
     * until setCitySequence is called.
     */
    private int citySequence = -1;
    private boolean showNotification;
    private String locale1;
    private String locale2;
    private String locale3;
    private String locale4;

    /**
     * Leaves every field null, false or -1, for filling through the setters.
     */
    public CityEntry() {
    }

    /**
     * A searched city, keyed by its coordinates.
     */
    public CityEntry(CityInfo info) {
        // Coordinates are rounded to two decimals, so 48.8566, 2.3522 gives the key "48.86,2.35",
        // and places closer together than that rounding share one key.
        this(SupportUtils.formatCoordinates(info.getLatitude(), info.getLongitude()), info);
    }

    /**
     * Takes the key as given, for callers that already hold one; its format is not checked here.
     */
    public CityEntry(String geoKey, CityInfo info) {
        this.geoKey = geoKey;
        placeId = info.getPlaceId();
        displayName = info.getDisplayName();
        cityName = info.getCityName();
        // The admin district name of CityInfo is kept under a different field name.
        adminAreaName = info.getAdminDistrictName();
        countryName = info.getCountryName();
        countryCode = info.getCountryCode();
        // Locale info is optional; without it the four locale fields stay null rather than
        // failing.
        if (info.getLocaleInfo() != null) {
            locale1 = info.getLocaleInfo().getLocale1();
            locale2 = info.getLocaleInfo().getLocale2();
            locale3 = info.getLocaleInfo().getLocale3();
            locale4 = info.getLocaleInfo().getLocale4();
        }
    }

    public String getGeoKey() {
        return geoKey;
    }

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAdminAreaName() {
        return adminAreaName;
    }

    public void setAdminAreaName(String adminAreaName) {
        this.adminAreaName = adminAreaName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getCitySequence() {
        return citySequence;
    }

    public void setCitySequence(int citySequence) {
        this.citySequence = citySequence;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public String getLocale1() {
        return locale1;
    }

    public void setLocale1(String locale1) {
        this.locale1 = locale1;
    }

    public String getLocale2() {
        return locale2;
    }

    public void setLocale2(String locale2) {
        this.locale2 = locale2;
    }

    public String getLocale3() {
        return locale3;
    }

    public void setLocale3(String locale3) {
        this.locale3 = locale3;
    }

    public String getLocale4() {
        return locale4;
    }

    public void setLocale4(String locale4) {
        this.locale4 = locale4;
    }
}
