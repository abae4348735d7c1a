package com.jaltatia.weather.data.TWC.model;

import java.util.Objects;

/**
 * Equality and hashing cover every field except url, so two locations differing only in url count
 * as equal.
 */
public class LocationInfo {
    private String country;
    private boolean favorite;
    private String name;
    private int priority;
    private String region;
    private String timeZone;
    private long updatedAt;
    private String url;

    public String getName() {
        return this.name;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public String getRegion() {
        return this.region;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Compares the same seven fields that hashCode hashes. Adding one to either method without the
     * other breaks hash-based lookups.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // LocationInfo.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LocationInfo locationInfo = (LocationInfo) obj;
        if (this.favorite == locationInfo.favorite && this.priority == locationInfo.priority && this.updatedAt == locationInfo.updatedAt && Objects.equals(this.name, locationInfo.name) && Objects.equals(this.region, locationInfo.region) && Objects.equals(this.country, locationInfo.country) && Objects.equals(this.timeZone, locationInfo.timeZone)) {
            return true;
        }
        return false;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Boolean, int and long are boxed because Objects.hash takes varargs of Object. Order matters
     * to the value but not to the contract with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.name, Boolean.valueOf(this.favorite), this.region, this.country, this.timeZone, Integer.valueOf(this.priority), Long.valueOf(this.updatedAt));
    }
}
