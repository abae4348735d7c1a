package com.jaltatia.weather.data.TWC.model;

import com.jaltatia.weather.data.TWC.forecast.CityEntry;

/**
 * Built from a CityEntry once. Afterwards only showNotification can change; geoKey, displayName
 * and located are fixed at construction.
 */
public class ForecastItem {
    private boolean located;
    private boolean showNotification;
    private String displayName;
    private String geoKey;

    /**
     * A null cityEntry throws NullPointerException here. located is true only when the entry's
     * city sequence is exactly 0, and every other sequence maps to false.
     */
    public ForecastItem(CityEntry cityEntry) {
        this.geoKey = cityEntry.getGeoKey();
        this.displayName = cityEntry.getDisplayName();
        this.located = cityEntry.getCitySequence() == 0;
        this.showNotification = cityEntry.isShowNotification();
    }

    public String getGeoKey() {
        return this.geoKey;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isLocated() {
        return this.located;
    }

    public boolean isShowNotification() {
        return this.showNotification;
    }
}
