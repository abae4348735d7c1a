/*
 * Holds one location's identity and latest weather stamp: keys, full and display names, day or
 * night marker, icon code and update time, all set through plain setters with no validation.
 */
package com.jaltatia.weather.data.TWC.model;

import java.util.Objects;

/**
 * Equality and hashing cover every field except displayName, so two locations differing only in
 * displayName count as equal.
 */
public class LocationInfo {
    private String placeId;
    private boolean located;
    private String dayIndex;
    private int iconCode;
    private String geoKey;
    private String fullName;
    /**
     * Part of equality, so the same location stamped at two different times compares unequal.
     */
    private long updateTime;
    private String displayName;

    public String getDayIndex() {
        return this.dayIndex;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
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

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public boolean isLocated() {
        return this.located;
    }

    public String getGeoKey() {
        return this.geoKey;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getFullName() {
        return this.fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getIconCode() {
        return this.iconCode;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            // getClass rather than instanceof, so a subclass instance never equals a plain
            // LocationInfo.
            return false;
        }
        LocationInfo locationInfo = (LocationInfo) obj;
        // Objects.equals makes each reference comparison null-safe, so two instances with every
        // reference field null and equal primitives are equal.
        if (this.located == locationInfo.located && this.iconCode == locationInfo.iconCode && this.updateTime == locationInfo.updateTime && Objects.equals(this.dayIndex, locationInfo.dayIndex) && Objects.equals(this.geoKey, locationInfo.geoKey) && Objects.equals(this.placeId, locationInfo.placeId) && Objects.equals(this.fullName, locationInfo.fullName)) {
            return true;
        }
        return false;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, leaving out displayName as well, so equal
        // instances always hash alike; widening one method without the other would break that.
        return Objects.hash(this.dayIndex, Boolean.valueOf(this.located), this.geoKey, this.placeId, this.fullName, Integer.valueOf(this.iconCode), Long.valueOf(this.updateTime));
    }
}
