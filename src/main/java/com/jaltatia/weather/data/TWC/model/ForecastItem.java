package com.jaltatia.weather.data.TWC.model;

import com.jaltatia.weather.data.TWC.forecast.CityEntry;

/**
 * Built from a CityEntry once. Afterwards only enabled can change; title, subtitle and complete
 * are fixed at construction.
 */
public class ForecastItem {
    private boolean complete;
    private boolean enabled;
    private String subtitle;
    private String title;

    /**
     * A null cityEntry throws NullPointerException here. complete is true only when the entry's
     * status is exactly 0, and every other status maps to false.
     */
    public ForecastItem(CityEntry cityEntry) {
        this.title = cityEntry.getGeoKey();
        this.subtitle = cityEntry.getDisplayName();
        this.complete = cityEntry.getCitySequence() == 0;
        this.enabled = cityEntry.isShowNotification();
    }

    public String getTitle() {
        return this.title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
