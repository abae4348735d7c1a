package com.jaltatia.weather.data.TWC.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.DailyForecast;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;

import java.util.List;

/**
 * Parcelable report. The field order in writeToParcel must match the read order in the Parcel
 * constructor exactly, or fields are read into the wrong slots.
 */
public class WeatherReport implements Parcelable {
    /**
     * create and createArray simply back the two Creator methods that Android calls.
     */
    public static final Parcelable.Creator<WeatherReport> CREATOR = new Parcelable.Creator<WeatherReport>() {
        public WeatherReport create(Parcel parcel) {
            return new WeatherReport(parcel);
        }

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
    private String locationName;
    private String source;
    private String units;

    /**
     * Reads in the same order writeToParcel writes: current, hourly, daily, alerts, locationName,
     * units, source. Each list element type must supply a CREATOR.
     */
    protected WeatherReport(Parcel parcel) {
        this.current = (CurrentConditions) parcel.readParcelable(CurrentConditions.class.getClassLoader());
        // createTypedArrayList returns null when a null list was written, so a null list stays
        // null after a round trip.
        this.hourly = parcel.createTypedArrayList(HourlyForecast.CREATOR);
        this.daily = parcel.createTypedArrayList(DailyForecast.CREATOR);
        this.alerts = parcel.createTypedArrayList(WeatherAlert.CREATOR);
        this.locationName = parcel.readString();
        this.units = parcel.readString();
        this.source = parcel.readString();
    }

    /**
     * Stores the given lists without copying, so later changes by the caller show up in this
     * report. locationName, units and source stay null until they are set.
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

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setDaily(List<DailyForecast> daily) {
        this.daily = daily;
    }

    public List<HourlyForecast> getHourly() {
        return this.hourly;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public List<DailyForecast> getDaily() {
        return this.daily;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<WeatherAlert> getAlerts() {
        return this.alerts;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Checks all seven fields with null-aware comparison, in the same set that hashCode uses.
     * Lists compare element by element through their own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WeatherReport weatherReport = (WeatherReport) obj;
        // A mismatch in current falls through to the final return false; the other fields return
        // false early.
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
            if (this.locationName != null ? !this.locationName.equals(weatherReport.locationName) : weatherReport.locationName != null) {
                return false;
            }
            if (this.units != null ? !this.units.equals(weatherReport.units) : weatherReport.units != null) {
                return false;
            }
            if (this.source != null) {
                return this.source.equals(weatherReport.source);
            }
            return weatherReport.source == null;
        }
        return false;
    }

    /**
     * Classic 31-multiplier fold over current, hourly, daily, alerts, locationName, units and
     * source, in that order, with 0 for null. For example, if only current has hash 1 and all else
     * is null, the result is 1 × 31⁶ in int arithmetic. Overflow wraps silently.
     */
    @Override
    public int hashCode() {
        int dailyHash;
        int alertsHash;
        int unitsHash;
        int sourceHash;
        int hashCode = ((this.current != null ? this.current.hashCode() : 0) * 31) + (this.hourly != null ? this.hourly.hashCode() : 0);
        if (this.daily != null) {
            dailyHash = this.daily.hashCode();
        } else {
            dailyHash = 0;
        }
        // The trailing × 31 here is the multiplier that belongs to alerts, which is added on the
        // next line.
        int hashCode2 = ((hashCode * 31) + dailyHash) * 31;
        if (this.alerts != null) {
            alertsHash = this.alerts.hashCode();
        } else {
            alertsHash = 0;
        }
        int hashCode3 = ((hashCode2 + alertsHash) * 31) + (this.locationName != null ? this.locationName.hashCode() : 0);
        if (this.units != null) {
            unitsHash = this.units.hashCode();
        } else {
            unitsHash = 0;
        }
        // As above, the trailing × 31 pre-multiplies for source, which is added at the return.
        int hashCode4 = ((hashCode3 * 31) + unitsHash) * 31;
        if (this.source != null) {
            sourceHash = this.source.hashCode();
        } else {
            sourceHash = 0;
        }
        return hashCode4 + sourceHash;
    }

    /**
     * Field order here defines the parcel layout read back by the protected constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.current, flags);
        parcel.writeTypedList(this.hourly);
        parcel.writeTypedList(this.daily);
        parcel.writeTypedList(this.alerts);
        parcel.writeString(this.locationName);
        parcel.writeString(this.units);
        parcel.writeString(this.source);
    }
}
