/*
 * Bundles a full weather report so it can be passed between Android components as a Parcelable:
 * current conditions, hourly and daily forecast lists, alerts and three unit labels. writeToParcel
 * flattens the seven fields in a fixed order, and CREATOR rebuilds a report through the protected
 * constructor, which must read them back in that same order. equals and hashCode both cover all
 * seven fields, comparing the lists element by element.
 */
package com.jaltatia.weather.data.TWC.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.DailyForecast;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;

import java.util.List;

public class WeatherReport implements Parcelable {
    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static, final
     * and named CREATOR. createFromParcel and newArray just delegate to create and createArray.
     */
    public static final Parcelable.Creator<WeatherReport> CREATOR = new Parcelable.Creator<WeatherReport>() {
        public WeatherReport create(Parcel parcel) {
            return new WeatherReport(parcel);
        }

        // Returns an array holding size nulls.
        public WeatherReport[] createArray(int size) {
            return new WeatherReport[size];
        }

        @Override
        public WeatherReport createFromParcel(Parcel parcel) {
            return create(parcel);
        }

        @Override
        public WeatherReport[] newArray(int size) {
            return createArray(size);
        }
    };
    private List<WeatherAlert> alerts;
    private CurrentConditions current;
    private List<DailyForecast> daily;
    private List<HourlyForecast> hourly;
    private String tempUnit;
    private String pressureUnit;
    private String windSpeedUnit;

    /**
     * Reads in the same order writeToParcel writes: current, hourly, daily, alerts, tempUnit,
     * windSpeedUnit, pressureUnit. Each list element type must supply a CREATOR.
     */
    protected WeatherReport(Parcel parcel) {
        // A current written as null by writeParcelable reads back as null here. The
        // CurrentConditions class loader is passed so the stored class name can be resolved.
        this.current = (CurrentConditions) parcel.readParcelable(CurrentConditions.class.getClassLoader());
        // createTypedArrayList gives null for a list written as null, and otherwise a new
        // ArrayList built with the element CREATOR.
        this.hourly = parcel.createTypedArrayList(HourlyForecast.CREATOR);
        this.daily = parcel.createTypedArrayList(DailyForecast.CREATOR);
        this.alerts = parcel.createTypedArrayList(WeatherAlert.CREATOR);
        // All three are strings, so swapping two of these reads would not fail but would silently
        // hand each field another unit. The read order follows writeToParcel, not the field
        // declaration order.
        this.tempUnit = parcel.readString();
        this.windSpeedUnit = parcel.readString();
        this.pressureUnit = parcel.readString();
    }

    /**
     * Stores the given lists without copying, so later changes by the caller show up in this
     * report. tempUnit, windSpeedUnit and pressureUnit stay null until they are set.
     */
    public WeatherReport(CurrentConditions current, List<HourlyForecast> hourly, List<DailyForecast> daily, List<WeatherAlert> alerts) {
        this.current = current;
        this.hourly = hourly;
        this.daily = daily;
        this.alerts = alerts;
    }

    public CurrentConditions getCurrent() {
        return this.current;
    }

    public void setCurrent(CurrentConditions current) {
        this.current = current;
    }

    public void setTempUnit(String tempUnit) {
        this.tempUnit = tempUnit;
    }

    public void setDaily(List<DailyForecast> daily) {
        this.daily = daily;
    }

    public List<HourlyForecast> getHourly() {
        return this.hourly;
    }

    public void setWindSpeedUnit(String windSpeedUnit) {
        this.windSpeedUnit = windSpeedUnit;
    }

    public List<DailyForecast> getDaily() {
        return this.daily;
    }

    public void setPressureUnit(String pressureUnit) {
        this.pressureUnit = pressureUnit;
    }

    public List<WeatherAlert> getAlerts() {
        return this.alerts;
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened contents hold no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WeatherReport weatherReport = (WeatherReport) obj;
        // current is checked first, and a mismatch skips the block and reaches return false below.
        // Each later field returns false on its first mismatch, and lists use List.equals, which
        // compares elements in order with their own equals.
        if (this.current != null ? this.current.equals(weatherReport.current) : weatherReport.current == null) {
            if (this.hourly != null ? !this.hourly.equals(weatherReport.hourly) : weatherReport.hourly != null) {
                return false;
            }
            if (this.daily != null ? !this.daily.equals(weatherReport.daily) : weatherReport.daily != null) {
                return false;
            }
            if (this.alerts != null ? !this.alerts.equals(weatherReport.alerts) : weatherReport.alerts != null) {
                return false;
            }
            if (this.tempUnit != null ? !this.tempUnit.equals(weatherReport.tempUnit) : weatherReport.tempUnit != null) {
                return false;
            }
            if (this.windSpeedUnit != null ? !this.windSpeedUnit.equals(weatherReport.windSpeedUnit) : weatherReport.windSpeedUnit != null) {
                return false;
            }
            // The last field's comparison is returned directly, so reaching it means the other six
            // matched.
            if (this.pressureUnit != null) {
                return this.pressureUnit.equals(weatherReport.pressureUnit);
            }
            return weatherReport.pressureUnit == null;
        }
        return false;
    }

    /**
     * Classic 31-multiplier fold over current, hourly, daily, alerts, tempUnit, windSpeedUnit and
     * pressureUnit, in order, with 0 for null. For example, if only current has hash 1 and all else
     * is null, the result is 1 × 31⁶ in int arithmetic. Overflow wraps silently.
     */
    @Override
    public int hashCode() {
        int dailyHash;
        int alertsHash;
        int windSpeedUnitHash;
        int pressureUnitHash;
        // Starts the fold: current's hash times 31, plus hourly's hash.
        int hashCode = ((this.current != null ? this.current.hashCode() : 0) * 31) + (this.hourly != null ? this.hourly.hashCode() : 0);
        if (this.daily != null) {
            dailyHash = this.daily.hashCode();
        } else {
            dailyHash = 0;
        }
        // The trailing × 31 pre-multiplies for alerts, added on the next line. Example: with
        // hourly hashing to 2 and everything else null, hashCode is 2, then (2 × 31 + 0) × 31 =
        // 1922 here.
        int hashCode2 = ((hashCode * 31) + dailyHash) * 31;
        if (this.alerts != null) {
            alertsHash = this.alerts.hashCode();
        } else {
            alertsHash = 0;
        }
        int hashCode3 = ((hashCode2 + alertsHash) * 31) + (this.tempUnit != null ? this.tempUnit.hashCode() : 0);
        if (this.windSpeedUnit != null) {
            windSpeedUnitHash = this.windSpeedUnit.hashCode();
        } else {
            windSpeedUnitHash = 0;
        }
        // As above, the trailing × 31 pre-multiplies for pressureUnit, added at the return.
        int hashCode4 = ((hashCode3 * 31) + windSpeedUnitHash) * 31;
        if (this.pressureUnit != null) {
            pressureUnitHash = this.pressureUnit.hashCode();
        } else {
            pressureUnitHash = 0;
        }
        return hashCode4 + pressureUnitHash;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeParcelable records the object's class name before its contents, which is why the
        // reader needs a class loader; flags pass through unchanged.
        parcel.writeParcelable(this.current, flags);
        // writeTypedList writes the list size and then each element, or a null marker for a null
        // list, matching createTypedArrayList in the constructor.
        parcel.writeTypedList(this.hourly);
        parcel.writeTypedList(this.daily);
        parcel.writeTypedList(this.alerts);
        parcel.writeString(this.tempUnit);
        parcel.writeString(this.windSpeedUnit);
        parcel.writeString(this.pressureUnit);
    }
}
