/*
 * Holds daily weather values in column form: each attribute, such as maximum temperature or local
 * sunrise time, is its own list, and the nested DaypartBean stores its per-daypart attributes the
 * same way. The class only stores and hands back references. Getters return the stored list itself
 * and setters keep the caller's list, so the bean and its callers share the same list objects.
 * Fields marked @Expose are the ones Gson keeps when its builder excludes unannotated fields.
 * toString prints only part of those fields.
 */
package com.jaltatia.weather.data.TWC.beans;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Nothing here ties the list lengths together. Code that reads position i from several lists at
 * once must check each list's size first. Any list may be null if the source had no such value or
 * no setter was called.
 */
public class DailyBean {

    @Expose
    private List<Long> sunriseTimeUtc;

    @Expose
    private List<Long> sunsetTimeUtc;

    private List<Integer> moonPhaseDay;

    /**
     * The sunrise and sunset UTC lists hold Long, but the moonrise, moonset and expiration UTC
     * lists hold Integer. Code that compares or merges these times must convert between the two
     * element types.
     */
    private List<Integer> moonriseTimeUtc;

    private List<Integer> moonsetTimeUtc;

    @Expose
    private List<Integer> temperatureMax;

    @Expose
    private List<Integer> temperatureMin;

    private List<Integer> expirationTimeUtc;

    private List<Integer> qpf;

    private List<Integer> qpfSnow;

    @Expose
    private List<String> sunriseTimeLocal;

    @Expose
    private List<String> sunsetTimeLocal;

    private List<String> narrative;

    private List<String> moonriseTimeLocal;

    private List<String> moonsetTimeLocal;

    private List<String> moonPhase;

    private List<String> moonPhaseCode;

    private List<String> dayOfWeek;

    /**
     * validTimeLocal and validTimeUtc are exposed, but toString leaves them out, so log output
     * from this bean never shows them.
     */
    @Expose
    private List<String> validTimeLocal;

    @Expose
    private List<Long> validTimeUtc;


    /**
     * Every getter in this class returns the field as stored, without a copy. Adding to or
     * removing from the returned list changes this bean, and an unset field comes back as null.
     */
    public List<String> getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Returns the daypart field declared further down. Java lets methods use a field wherever it
     * is declared in the class.
     */
    public List<DaypartBean> getDaypart() {
        return daypart;
    }

    public List<Integer> getExpirationTimeUtc() {
        return expirationTimeUtc;
    }

    public List<String> getMoonPhase() {
        return moonPhase;
    }

    public List<String> getMoonPhaseCode() {
        return moonPhaseCode;
    }

    public List<Integer> getMoonPhaseDay() {
        return moonPhaseDay;
    }

    public List<String> getMoonriseTimeLocal() {
        return moonriseTimeLocal;
    }

    public List<Integer> getMoonriseTimeUtc() {
        return moonriseTimeUtc;
    }

    public List<String> getMoonsetTimeLocal() {
        return moonsetTimeLocal;
    }

    public List<Integer> getMoonsetTimeUtc() {
        return moonsetTimeUtc;
    }

    public List<String> getNarrative() {
        return narrative;
    }

    public List<Integer> getQpf() {
        return qpf;
    }

    public List<Integer> getQpfSnow() {
        return qpfSnow;
    }

    public List<String> getSunriseTimeLocal() {
        return sunriseTimeLocal;
    }

    public List<Long> getSunriseTimeUtc() {
        return sunriseTimeUtc;
    }

    public List<String> getSunsetTimeLocal() {
        return sunsetTimeLocal;
    }

    public List<Long> getSunsetTimeUtc() {
        return sunsetTimeUtc;
    }

    public List<Integer> getTemperatureMax() {
        return temperatureMax;
    }

    public List<Integer> getTemperatureMin() {
        return temperatureMin;
    }

    public List<String> getValidTimeLocal() {
        return validTimeLocal;
    }

    public List<Long> getValidTimeUtc() {
        return validTimeUtc;
    }

    /**
     * Every setter stores the given reference unchanged. Passing null clears the field, and later
     * changes the caller makes to the passed list are visible through this bean.
     */
    public void setDayOfWeek(List<String> dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setDaypart(List<DaypartBean> daypart) {
        this.daypart = daypart;
    }

    public void setExpirationTimeUtc(List<Integer> expirationTimeUtc) {
        this.expirationTimeUtc = expirationTimeUtc;
    }

    public void setMoonPhase(List<String> moonPhase) {
        this.moonPhase = moonPhase;
    }

    public void setMoonPhaseCode(List<String> moonPhaseCode) {
        this.moonPhaseCode = moonPhaseCode;
    }

    public void setMoonPhaseDay(List<Integer> moonPhaseDay) {
        this.moonPhaseDay = moonPhaseDay;
    }

    public void setMoonriseTimeLocal(List<String> moonriseTimeLocal) {
        this.moonriseTimeLocal = moonriseTimeLocal;
    }

    public void setMoonriseTimeUtc(List<Integer> moonriseTimeUtc) {
        this.moonriseTimeUtc = moonriseTimeUtc;
    }

    public void setMoonsetTimeLocal(List<String> moonsetTimeLocal) {
        this.moonsetTimeLocal = moonsetTimeLocal;
    }

    public void setMoonsetTimeUtc(List<Integer> moonsetTimeUtc) {
        this.moonsetTimeUtc = moonsetTimeUtc;
    }

    public void setNarrative(List<String> narrative) {
        this.narrative = narrative;
    }

    public void setQpf(List<Integer> qpf) {
        this.qpf = qpf;
    }

    public void setQpfSnow(List<Integer> qpfSnow) {
        this.qpfSnow = qpfSnow;
    }

    public void setSunriseTimeLocal(List<String> sunriseTimeLocal) {
        this.sunriseTimeLocal = sunriseTimeLocal;
    }

    public void setSunriseTimeUtc(List<Long> sunriseTimeUtc) {
        this.sunriseTimeUtc = sunriseTimeUtc;
    }

    public void setSunsetTimeLocal(List<String> sunsetTimeLocal) {
        this.sunsetTimeLocal = sunsetTimeLocal;
    }

    public void setSunsetTimeUtc(List<Long> sunsetTimeUtc) {
        this.sunsetTimeUtc = sunsetTimeUtc;
    }

    public void setTemperatureMax(List<Integer> temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public void setTemperatureMin(List<Integer> temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    public void setValidTimeLocal(List<String> validTimeLocal) {
        this.validTimeLocal = validTimeLocal;
    }

    public void setValidTimeUtc(List<Long> validTimeUtc) {
        this.validTimeUtc = validTimeUtc;
    }

    /**
     * Declared after the accessors, but it is an ordinary exposed field. Each element is a
     * DaypartBean whose own fields are lists.
     */
    @Expose
    private List<DaypartBean> daypart;

    @Override
    public String toString() {
        // Concatenates seven fields, each list printed through List.toString. For example,
        // temperatureMax of [30, 28] prints as "temperatureMax=[30, 28]", while an unset field
        // prints as "null". The daypart entries are printed through DaypartBean.toString, so they
        // show only iconCode.
        return "DailyBean{" +
                "sunriseTimeLocal=" + sunriseTimeLocal +
                ", sunriseTimeUtc=" + sunriseTimeUtc +
                ", sunsetTimeLocal=" + sunsetTimeLocal +
                ", sunsetTimeUtc=" + sunsetTimeUtc +
                ", temperatureMax=" + temperatureMax +
                ", temperatureMin=" + temperatureMin +
                ", daypart=" + daypart +
                '}';
    }

    /**
     * A static nested class, so it can be created and parsed without a DailyBean instance. Like
     * the outer class, it keeps one list per attribute, and no code checks that these lists have
     * matching sizes.
     */
    public static class DaypartBean {
        private List<Integer> cloudCover;

        private List<String> dayOrNight;

        private List<String> daypartName;

        /**
         * iconCode is the only exposed field in this class. If Gson excludes unannotated fields,
         * every other list here stays null after parsing.
         */
        @Expose
        private List<Integer> iconCode;

        private List<Integer> iconCodeExtend;

        private List<String> narrative;

        private List<Integer> precipChance;

        private List<String> precipType;

        private List<Integer> qpf;

        private List<Integer> qpfSnow;

        private List<String> qualifierPhrase;

        private List<Integer> relativeHumidity;

        private List<String> snowRange;

        private List<Integer> temperature;

        private List<Integer> temperatureHeatIndex;

        private List<Integer> temperatureWindChill;

        private List<String> thunderCategory;

        private List<Integer> thunderIndex;

        private List<String> uvDescription;

        private List<Integer> uvIndex;

        private List<Integer> windDirection;

        private List<String> windDirectionCardinal;

        private List<String> windPhrase;

        private List<Integer> windSpeed;

        private List<String> wxPhraseLong;

        private List<String> wxPhraseShort;

        /**
         * As in the outer class, each getter returns the stored list reference without copying,
         * and null when the field was never set.
         */
        public List<Integer> getCloudCover() {
            return cloudCover;
        }

        public List<String> getDayOrNight() {
            return dayOrNight;
        }

        public List<String> getDaypartName() {
            return daypartName;
        }

        public List<Integer> getIconCode() {
            return iconCode;
        }

        public List<Integer> getIconCodeExtend() {
            return iconCodeExtend;
        }

        public List<String> getNarrative() {
            return narrative;
        }

        public List<Integer> getPrecipChance() {
            return precipChance;
        }

        public List<String> getPrecipType() {
            return precipType;
        }

        public List<Integer> getQpf() {
            return qpf;
        }

        public List<Integer> getQpfSnow() {
            return qpfSnow;
        }

        public List<String> getQualifierPhrase() {
            return qualifierPhrase;
        }

        public List<Integer> getRelativeHumidity() {
            return relativeHumidity;
        }

        public List<String> getSnowRange() {
            return snowRange;
        }

        public List<Integer> getTemperature() {
            return temperature;
        }

        public List<Integer> getTemperatureHeatIndex() {
            return temperatureHeatIndex;
        }

        public List<Integer> getTemperatureWindChill() {
            return temperatureWindChill;
        }

        public List<String> getThunderCategory() {
            return thunderCategory;
        }

        public List<Integer> getThunderIndex() {
            return thunderIndex;
        }

        public List<String> getUvDescription() {
            return uvDescription;
        }

        public List<Integer> getUvIndex() {
            return uvIndex;
        }

        public List<Integer> getWindDirection() {
            return windDirection;
        }

        public List<String> getWindDirectionCardinal() {
            return windDirectionCardinal;
        }

        public List<String> getWindPhrase() {
            return windPhrase;
        }

        public List<Integer> getWindSpeed() {
            return windSpeed;
        }

        public List<String> getWxPhraseLong() {
            return wxPhraseLong;
        }

        public List<String> getWxPhraseShort() {
            return wxPhraseShort;
        }

        /**
         * Each setter keeps the caller's list reference, so the caller and this bean share one
         * list afterwards.
         */
        public void setCloudCover(List<Integer> cloudCover) {
            this.cloudCover = cloudCover;
        }

        public void setDayOrNight(List<String> dayOrNight) {
            this.dayOrNight = dayOrNight;
        }

        public void setDaypartName(List<String> daypartName) {
            this.daypartName = daypartName;
        }

        public void setIconCode(List<Integer> iconCode) {
            this.iconCode = iconCode;
        }

        public void setIconCodeExtend(List<Integer> iconCodeExtend) {
            this.iconCodeExtend = iconCodeExtend;
        }

        public void setNarrative(List<String> narrative) {
            this.narrative = narrative;
        }

        public void setPrecipChance(List<Integer> precipChance) {
            this.precipChance = precipChance;
        }

        public void setPrecipType(List<String> precipType) {
            this.precipType = precipType;
        }

        public void setQpf(List<Integer> qpf) {
            this.qpf = qpf;
        }

        public void setQpfSnow(List<Integer> qpfSnow) {
            this.qpfSnow = qpfSnow;
        }

        public void setQualifierPhrase(List<String> qualifierPhrase) {
            this.qualifierPhrase = qualifierPhrase;
        }

        public void setRelativeHumidity(List<Integer> relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
        }

        public void setSnowRange(List<String> snowRange) {
            this.snowRange = snowRange;
        }

        public void setTemperature(List<Integer> temperature) {
            this.temperature = temperature;
        }

        public void setTemperatureHeatIndex(List<Integer> temperatureHeatIndex) {
            this.temperatureHeatIndex = temperatureHeatIndex;
        }

        public void setTemperatureWindChill(List<Integer> temperatureWindChill) {
            this.temperatureWindChill = temperatureWindChill;
        }

        public void setThunderCategory(List<String> thunderCategory) {
            this.thunderCategory = thunderCategory;
        }

        public void setThunderIndex(List<Integer> thunderIndex) {
            this.thunderIndex = thunderIndex;
        }

        public void setUvDescription(List<String> uvDescription) {
            this.uvDescription = uvDescription;
        }

        public void setUvIndex(List<Integer> uvIndex) {
            this.uvIndex = uvIndex;
        }

        public void setWindDirection(List<Integer> windDirection) {
            this.windDirection = windDirection;
        }

        public void setWindDirectionCardinal(List<String> windDirectionCardinal) {
            this.windDirectionCardinal = windDirectionCardinal;
        }

        public void setWindPhrase(List<String> windPhrase) {
            this.windPhrase = windPhrase;
        }

        public void setWindSpeed(List<Integer> windSpeed) {
            this.windSpeed = windSpeed;
        }

        public void setWxPhraseLong(List<String> wxPhraseLong) {
            this.wxPhraseLong = wxPhraseLong;
        }

        public void setWxPhraseShort(List<String> wxPhraseShort) {
            this.wxPhraseShort = wxPhraseShort;
        }

        @Override
        public String toString() {
            // Prints only iconCode, for example "DaypartBean{iconCode=[1, 2]}". The other lists
            // never appear in DailyBean's output either.
            return "DaypartBean{" +
                    "iconCode=" + iconCode +
                    '}';
        }
    }
}
