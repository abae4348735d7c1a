/*
 * Receives an hourly forecast from Gson as separate arrays that callers must read by a shared
 * index. The class neither checks that the lists have equal length nor fills a list whose key is
 * missing, which then stays null.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson binding for an hourly forecast response as parallel lists: entry i of each list belongs to
 * the same hour.
 */
public class HourlyBean {
    /**
     * Elements are boxed, so a JSON null inside an array arrives as a null element and throws when
     * unboxed to int.
     */
    @Expose private List<Integer> iconCode;
    @Expose private List<Integer> precipChance;
    @Expose private List<Integer> temperature;
    @Expose private List<String> validTimeLocal;
    /**
     * A boxed Long per hour, matched to validTimeLocal by index.
     */
    @Expose private List<Long> validTimeUtc;

    public List<Integer> getIconCode() {
        return iconCode;
    }

    public void setIconCode(List<Integer> iconCode) {
        this.iconCode = iconCode;
    }

    public List<Integer> getPrecipChance() {
        return precipChance;
    }

    public void setPrecipChance(List<Integer> precipChance) {
        this.precipChance = precipChance;
    }

    public List<Integer> getTemperature() {
        return temperature;
    }

    public void setTemperature(List<Integer> temperature) {
        this.temperature = temperature;
    }

    public List<String> getValidTimeLocal() {
        return validTimeLocal;
    }

    public void setValidTimeLocal(List<String> validTimeLocal) {
        this.validTimeLocal = validTimeLocal;
    }

    public List<Long> getValidTimeUtc() {
        return validTimeUtc;
    }

    public void setValidTimeUtc(List<Long> validTimeUtc) {
        this.validTimeUtc = validTimeUtc;
    }
}
