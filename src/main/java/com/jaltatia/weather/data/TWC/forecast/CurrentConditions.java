/*
 * Holds one snapshot of current weather readings for a location key, built either from a
 * ConditionBean or from an Android Parcel. The bean constructor copies each reading, forces an
 * out-of-range icon code to -1, and leaves cachedTime at -1 until setCachedTime is called.
 * writeToParcel and the Parcel constructor must handle the fields in one shared order, and CREATOR
 * connects them when Android rebuilds the object. equals and hashCode use every field, so two
 * snapshots match only when all readings, the key and cachedTime agree.
 */
package com.jaltatia.weather.data.TWC.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.weather.data.TWC.beans.ConditionBean;

public class CurrentConditions implements Parcelable {

    private int iconCode;
    private int temperature;
    private int temperatureFeelsLike;
    private int relativeHumidity;
    private int temperatureDewPoint;
    private int windSpeed;
    private int uvIndex;
    private double pressureAltimeter;
    private double visibility;
    private long validTimeUtc;
    private String geoKey;
    private String dayOrNight;
    /**
     * The bean constructor sets this to -1 and the no-argument constructor leaves it at 0, until
     * setCachedTime assigns it. It is parcelled and compared like any reading.
     */
    private long cachedTime;

    /**
     * Leaves every number at zero and both strings null, so callers fill the object through the
     * setters.
     */
    public CurrentConditions() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so any mismatch shifts every later value into the wrong field.
     */
    protected CurrentConditions(Parcel in) {
        geoKey = in.readString();
        validTimeUtc = in.readLong();
        iconCode = in.readInt();
        dayOrNight = in.readString();
        temperature = in.readInt();
        temperatureFeelsLike = in.readInt();
        relativeHumidity = in.readInt();
        temperatureDewPoint = in.readInt();
        windSpeed = in.readInt();
        uvIndex = in.readInt();
        visibility = in.readDouble();
        pressureAltimeter = in.readDouble();
        cachedTime = in.readLong();
    }

    /**
     * Copies each reading from the bean and tags it with the given key. The bean must be non-null,
     * because its getters are called directly.
     */
    public CurrentConditions(String geoKey, ConditionBean bean) {
        this.geoKey = geoKey;

        iconCode = bean.getIconCode();
        // Any icon code outside 0..47 becomes -1. For example, 48 and -5 both map to -1, while 0
        // and 47 are kept.
        if (iconCode < 0 || iconCode > 47) {
            iconCode = -1;
        }

        validTimeUtc = bean.getValidTimeUtc();
        dayOrNight = bean.getDayOrNight();
        temperature = bean.getTemperature();
        temperatureFeelsLike = bean.getTemperatureFeelsLike();
        relativeHumidity = bean.getRelativeHumidity();
        temperatureDewPoint = bean.getTemperatureDewPoint();
        windSpeed = bean.getWindSpeed();
        uvIndex = bean.getUvIndex();
        visibility = bean.getVisibility();
        pressureAltimeter = bean.getPressureAltimeter();
        // -1 marks a snapshot that has not yet been given a cache time through setCachedTime.
        cachedTime = -1;
    }

    public String getGeoKey() {
        return geoKey;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public void setIconCode(int iconCode) {
        this.iconCode = iconCode;
    }

    public void setValidTimeUtc(long validTimeUtc) {
        this.validTimeUtc = validTimeUtc;
    }

    public void setGeoKey(String geoKey) {
        this.geoKey = geoKey;
    }

    public long getValidTimeUtc() {
        return validTimeUtc;
    }

    public void setPressureAltimeter(double pressureAltimeter) {
        this.pressureAltimeter = pressureAltimeter;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setCachedTime(long cachedTime) {
        this.cachedTime = cachedTime;
    }

    public void setDayOrNight(String dayOrNight) {
        this.dayOrNight = dayOrNight;
    }

    public String getDayOrNight() {
        return dayOrNight;
    }

    public void setTemperatureFeelsLike(int temperatureFeelsLike) {
        this.temperatureFeelsLike = temperatureFeelsLike;
    }

    public int getIconCode() {
        return iconCode;
    }

    public void setRelativeHumidity(int relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperatureDewPoint(int temperatureDewPoint) {
        this.temperatureDewPoint = temperatureDewPoint;
    }

    public int getTemperatureFeelsLike() {
        return temperatureFeelsLike;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getRelativeHumidity() {
        return relativeHumidity;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public int getTemperatureDewPoint() {
        return temperatureDewPoint;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public double getVisibility() {
        return visibility;
    }

    public double getPressureAltimeter() {
        return pressureAltimeter;
    }

    public long getCachedTime() {
        return cachedTime;
    }

    /**
     * Nothing special such as a file descriptor is written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field: geoKey,
     * validTimeUtc, iconCode, dayOrNight, the six ints, visibility, pressureAltimeter, then
     * cachedTime.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoKey);
        dest.writeLong(validTimeUtc);
        dest.writeInt(iconCode);
        dest.writeString(dayOrNight);
        dest.writeInt(temperature);
        dest.writeInt(temperatureFeelsLike);
        dest.writeInt(relativeHumidity);
        dest.writeInt(temperatureDewPoint);
        dest.writeInt(windSpeed);
        dest.writeInt(uvIndex);
        dest.writeDouble(visibility);
        dest.writeDouble(pressureAltimeter);
        dest.writeLong(cachedTime);
    }

    /**
     * Android uses this static field to rebuild instances. createFromParcel hands off to the
     * Parcel constructor, so it shares that constructor's read order.
     */
    public static final Parcelable.Creator<CurrentConditions> CREATOR = new Parcelable.Creator<CurrentConditions>() {
        @Override
        public CurrentConditions createFromParcel(Parcel source) {
            return new CurrentConditions(source);
        }

        @Override
        public CurrentConditions[] newArray(int size) {
            return new CurrentConditions[size];
        }
    };

    /**
     * Compares every field. The doubles go through Double.compare, so two NaN visibilities count
     * as equal, while 0.0 and -0.0 do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CurrentConditions that = (CurrentConditions) o;

        if (validTimeUtc != that.validTimeUtc) return false;
        if (iconCode != that.iconCode) return false;
        if (temperature != that.temperature) return false;
        if (temperatureFeelsLike != that.temperatureFeelsLike)
            return false;
        if (relativeHumidity != that.relativeHumidity)
            return false;
        if (temperatureDewPoint != that.temperatureDewPoint)
            return false;
        if (windSpeed != that.windSpeed)
            return false;
        if (uvIndex != that.uvIndex)
            return false;
        if (Double.compare(that.visibility, visibility) != 0)
            return false;
        if (Double.compare(that.pressureAltimeter, pressureAltimeter) != 0)
            return false;
        if (cachedTime != that.cachedTime)
            return false;
        // Null-safe string check: two null keys are equal, and null against non-null is not.
        if (geoKey != null ? !geoKey.equals(that.geoKey) : that.geoKey != null)
            return false;
        return dayOrNight != null ? dayOrNight.equals(that.dayOrNight) : that.dayOrNight == null;

    }

    /**
     * Mixes every field that equals compares, using multiply-by-31 steps, so equal objects always
     * get equal hashes. Longs and double bit patterns are folded by XORing their high and low
     * halves; for example, a long of 1L<<32 folds to 1.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = geoKey != null ? geoKey.hashCode() : 0;
        result = 31 * result + (int) (validTimeUtc ^ (validTimeUtc >>> 32));
        result = 31 * result + iconCode;
        result = 31 * result + (dayOrNight != null ? dayOrNight.hashCode() : 0);
        result = 31 * result + temperature;
        result = 31 * result + temperatureFeelsLike;
        result = 31 * result + relativeHumidity;
        result = 31 * result + temperatureDewPoint;
        result = 31 * result + windSpeed;
        result = 31 * result + uvIndex;
        temp = Double.doubleToLongBits(visibility);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(pressureAltimeter);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (cachedTime ^ (cachedTime >>> 32));
        return result;
    }
}
