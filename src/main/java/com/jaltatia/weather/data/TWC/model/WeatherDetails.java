package com.jaltatia.weather.data.TWC.model;

/**
 * Plain mutable holder with no equals or hashCode, so two instances with the same values compare
 * unequal and hash separately in sets and maps.
 */
public class WeatherDetails {
    private int code;
    private String description;
    private String iconUrl;
    private int count;
    private boolean visible;
    /**
     * Kept as a raw long. No unit or epoch is applied here, so callers must agree on one.
     */
    private long timestamp;
    private String title;

    public String getTitle() {
        return title;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCode() {
        return this.code;
    }

    public int getCount() {
        return this.count;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
