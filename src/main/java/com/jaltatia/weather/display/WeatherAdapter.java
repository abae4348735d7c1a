/*
 * Turns one WeatherReport into three RecyclerView rows: an hourly strip, a seven-day forecast and
 * a grid of extra readings. The constructor passes the report to setWeatherData, which clears the
 * three item lists and rebuilds them through populateItems, addHourItems, addForecastItems and
 * addAuxItems. Unit choices come from AppPreferences, and text and icons come from the application
 * context. Each row's position is also its view type, so onCreateViewHolder and onBindViewHolder
 * pair positions 0, 1 and 2 with the hourly, daily and auxiliary holders and give each holder its
 * list.
 */
package com.jaltatia.weather.display;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.DailyForecast;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.data.TWC.model.WeatherReport;
import com.jaltatia.weather.utils.DateHelper;
import com.jaltatia.weather.utils.TemperatureUtils;
import com.jaltatia.weather.utils.UvUtils;
import com.jaltatia.weather.utils.WeatherApp;
import com.jaltatia.weather.utils.WeatherIconUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

public class WeatherAdapter extends RecyclerView.Adapter {

    /**
     * Application context from WeatherApp, used for drawables, strings and layout inflation.
     */
    private Context context;
    /**
     * Passed into every item and into the daily holder.
     */
    private String location;
    private List<HourlyForecastView.HourlyForecastItem> hourItems = new ArrayList<>();
    private List<DailyForecastView.DailyForecastItem> forecastItems = new ArrayList<>();
    private List<AuxiliaryInfoView.AuxiliaryInfo> auxItems = new ArrayList<>();
    /**
     * Only tested for null in getItemCount; what is shown comes from the three item lists.
     */
    private WeatherReport weatherData;

    /**
     * Builds all items right away, so the report must be non-null and its current, hourly and
     * daily parts must be readable.
     */
    public WeatherAdapter(String weatherLocation, WeatherReport weatherReport) {
        context = WeatherApp.getInstance();
        location = weatherLocation;
        setWeatherData(weatherReport);
    }

    /**
     * Appends six tiles in a fixed order: humidity, UV, wind, dew point, visibility and pressure.
     * Each number is formatted with the default locale. If String.format throws, the
     * String.valueOf text is used instead, with the same unit label.
     */
    private void addAuxItems(CurrentConditions conditions) {
        AuxiliaryInfoView.AuxiliaryInfo info;
        // Humidity
        Drawable humidityIcon = context.getDrawable(R.drawable.ic_humidy);
        // Humidity arrives as a whole percentage, so 65 becomes 0.65, which the percent formatter
        // prints as 65% in the default locale's style.
        String humidity = NumberFormat.getPercentInstance().format((double)conditions.getRelativeHumidity() / 100);
        String humidityDescription = context.getString(R.string.str_humidity_indicate);
        info = new AuxiliaryInfoView.AuxiliaryInfo(location, humidityIcon, humidity, humidityDescription);
        auxItems.add(info);

        // UV index
        Drawable uvIcon = context.getDrawable(R.drawable.ic_uv);
        String uvIndex = UvUtils.getUvLevelDescription(conditions.getUvIndex());
        String uvDescription = context.getString(R.string.str_uvindex_indicate);
        info = new AuxiliaryInfoView.AuxiliaryInfo(location, uvIcon, uvIndex, uvDescription);
        auxItems.add(info);

        // Wind speed
        Drawable windIcon = context.getDrawable(R.drawable.ic_wind_speed);
        String windSpeed;
        int rawWindSpeed = conditions.getWindSpeed();
        // The raw speed is treated as km/h: that branch prints it unchanged while the others
        // convert it. Any unknown preference value falls into the km/h branch through default.
        String windspeedUnit = AppPreferences.getInstance().getString("WindSpeedUnit", "km/h");
        switch (windspeedUnit) {
            case "km/h":
            default:
                try {
                    windSpeed = String.format(Locale.getDefault(), "%d", rawWindSpeed)
                            + " " + context.getString(R.string.str_wind_speed_unit);
                } catch (NumberFormatException | IllegalFormatException e) {
                    windSpeed = String.valueOf(rawWindSpeed) + " " + context.getString(R.string.str_wind_speed_unit);
                }
                break;

            case "mph":
                try {
                    windSpeed = String.format(Locale.getDefault(), "%d", TemperatureUtils.kmhToMph(rawWindSpeed))
                            + " " + context.getString(R.string.unit_mph);
                } catch (NumberFormatException | IllegalFormatException e) {
                    windSpeed = String.valueOf(TemperatureUtils.kmhToMph(rawWindSpeed)) + " " + context.getString(R.string.unit_mph);
                }
                break;

            case "m/s":
                try {
                    windSpeed = String.format(Locale.getDefault(), "%d", TemperatureUtils.kmhToMs(rawWindSpeed))
                            + " " + context.getString(R.string.unit_m_s);
                } catch (NumberFormatException | IllegalFormatException e) {
                    windSpeed = String.valueOf(TemperatureUtils.kmhToMs(rawWindSpeed)) + " " + context.getString(R.string.unit_m_s);
                }
                break;

            case "kts":
                try {
                    windSpeed = String.format(Locale.getDefault(), "%d", TemperatureUtils.kmhToKnots(rawWindSpeed))
                            + " " + context.getString(R.string.unit_kts);
                } catch (NumberFormatException | IllegalFormatException e) {
                    windSpeed = String.valueOf(TemperatureUtils.kmhToKnots(rawWindSpeed)) + " " + context.getString(R.string.unit_kts);
                }
                break;
        }

        String windDescription = context.getString(R.string.str_wind_speed_indicate);
        info = new AuxiliaryInfoView.AuxiliaryInfo(location, windIcon, windSpeed, windDescription);
        auxItems.add(info);

        // Dew point

        Drawable dewPointIcon = context.getDrawable(R.drawable.ic_dew_point);
        int dewPointValue;
        // Any TempUnit other than "℃" is shown in Fahrenheit. The string resource then formats the
        // chosen integer.
        if (AppPreferences.getInstance().getString("TempUnit", "℃").equals("℃")) {
            dewPointValue = conditions.getTemperatureDewPoint();
        } else {
            dewPointValue = TemperatureUtils.celsiusToFahrenheit(conditions.getTemperatureDewPoint());
        }
        String dewPoint = context.getResources().getString(R.string.str_temp_unit_format, dewPointValue);

        String dewPointDescription = context.getString(R.string.str_dew_point);
        info = new AuxiliaryInfoView.AuxiliaryInfo(location, dewPointIcon, dewPoint, dewPointDescription);
        auxItems.add(info);

        // Visibility
        String visibility;
        Drawable visibilityIcon = context.getDrawable(R.drawable.ic_visibility);
        double visibilityValue = conditions.getVisibility();
        // Up to 1 km is shown in whole metres, truncated by the int cast, so 0.5 becomes 500 m.
        // Above that it is shown in kilometres with one decimal, so 12 becomes 12.0 km.
        if (visibilityValue <= 1.0) {
            try {
                visibility = String.format(Locale.getDefault(), "%d", (int) (visibilityValue * 1000))
                        + " " + context.getString(R.string.unit_m);
            } catch (NumberFormatException | IllegalFormatException e) {
                visibility = String.valueOf((int) (visibilityValue * 1000)) + " " + context.getString(R.string.unit_m);
            }
        } else {
            try {
                visibility = String.format(Locale.getDefault(), "%.1f", visibilityValue) + " " + context.getString(R.string.unit_km);
            } catch (NumberFormatException | IllegalFormatException e) {
                visibility = String.valueOf(visibilityValue) + " " + context.getString(R.string.unit_km);
            }
        }

        String visibilityDescription = context.getString(R.string.str_visibility);
        info = new AuxiliaryInfoView.AuxiliaryInfo(location, visibilityIcon, visibility, visibilityDescription);
        auxItems.add(info);

        // Pressure
        String pressure;
        Drawable pressureIcon = context.getDrawable(R.drawable.ic_pressure);
        double pressureValue = conditions.getPressureAltimeter();
        String pressureUnit = AppPreferences.getInstance().getString("PressureUnit", "mb");
        // Unknown pressure units fall back to millibars. "mb" and "hPa" print the same number,
        // since the hPa case passes the value through millibarToHPa.
        switch (pressureUnit) {
            case "mb":
            default:
                try {
                    pressure = String.format(Locale.getDefault(), "%.1f", pressureValue)
                        + " " + context.getString(R.string.unit_mb);
                } catch (NumberFormatException | IllegalFormatException e) {
                    pressure = String.valueOf(pressureValue) + " " + context.getString(R.string.unit_mb);
                }
                break;

            case "hPa":
                try {
                    pressure = String.format(Locale.getDefault(), "%.1f", TemperatureUtils.millibarToHPa(pressureValue))
                            + " " + context.getString(R.string.unit_hpa);
                } catch (NumberFormatException | IllegalFormatException e) {
                    pressure = String.valueOf(TemperatureUtils.millibarToHPa(pressureValue))
                            + " " + context.getString(R.string.unit_hpa);
                }
                break;

            // "mm" and "in" pass the stored value, the same number printed for "mb", to the
            // hPa-based converters.
            case "mm":
                try {
                    pressure = String.format(Locale.getDefault(), "%.1f", TemperatureUtils.hPaToMmHg(pressureValue))
                            + " " + context.getString(R.string.unit_mm);
                } catch (NumberFormatException | IllegalFormatException e) {
                    pressure = String.valueOf(TemperatureUtils.hPaToMmHg(pressureValue))
                            + " " + context.getString(R.string.unit_mm);
                }
                break;

            case "in":
                try {
                    pressure = String.format(Locale.getDefault(), "%.1f", TemperatureUtils.hPaToInHg(pressureValue))
                            + " " + context.getString(R.string.unit_in);
                } catch (NumberFormatException | IllegalFormatException e) {
                    pressure = String.valueOf(TemperatureUtils.hPaToInHg(pressureValue))
                            + " " + context.getString(R.string.unit_in);
                }
                break;
        }

        String pressureDescription = context.getString(R.string.str_pressure);
        info = new AuxiliaryInfoView.AuxiliaryInfo(location, pressureIcon, pressure, pressureDescription);
        auxItems.add(info);
    }

    /**
     * Builds exactly seven day rows from indices 0 to 6, so the list needs at least seven entries,
     * which populateItems checks.
     */
    private void addForecastItems(CurrentConditions conditions, List<DailyForecast> dailyList) {
        DailyForecastView.DailyForecastItem item;
        for (int i = 0; i < 7; i++) {
            DailyForecast dailyForecast = dailyList.get(i);
            // Index 0 is always labelled as today. Other days take their weekday name from
            // validTimeUtc, which is in seconds and is multiplied by 1000 for Date.
            String dayOfWeek = (i == 0)
                    ? context.getString(R.string.str_today)
                    : DateHelper.getWeekdayName(context, new Date(1000L * dailyForecast.getValidTimeUtc()));
            int weatherCode;
            weatherCode = dailyForecast.getDayIconCode();
            // A day code of -1 means no day icon, so the night code is used, but the icon is still
            // drawn in its daytime form.
            if (weatherCode == -1) {
                weatherCode = dailyForecast.getNightIconCode();
            }
            Drawable weatherIcon = context.getDrawable(WeatherIconUtils.getWeatherIcon(weatherCode, true));
            int temperatureLow;
            int temperatureHigh;
            // -500 marks a missing maximum; fall back to the current temperature
            if (dailyForecast.getTemperatureMax() == -500) {
                // This writes into the report's own DailyForecast, so the replaced maximum stays
                // in that object.
                dailyForecast.setTemperatureMax(conditions.getTemperature());
            }
            if (AppPreferences.getInstance().getString("TempUnit", "℃").equals("℃")) {
                temperatureLow = dailyForecast.getTemperatureMin();
                temperatureHigh = dailyForecast.getTemperatureMax();
            } else {
                temperatureLow = TemperatureUtils.celsiusToFahrenheit(dailyForecast.getTemperatureMin());
                temperatureHigh = TemperatureUtils.celsiusToFahrenheit(dailyForecast.getTemperatureMax());
            }
            String low = context.getResources().getString(R.string.str_temp_unit_format, temperatureLow);
            String high = context.getResources().getString(R.string.str_temp_unit_format, temperatureHigh);
            item = new DailyForecastView.DailyForecastItem(location, dayOfWeek, weatherIcon, low, high);
            forecastItems.add(item);
        }
    }

    /**
     * Nothing is added when there are no hourly forecasts, which leaves all three lists empty
     * while getItemCount still reports three rows. With fewer than seven days, only the daily list
     * stays empty.
     */
    private void populateItems(CurrentConditions currentConditions,
                               List<DailyForecast> dailyForecasts,
                               List<HourlyForecast> hourlyForecasts) {
        if (hourlyForecasts.size() > 0) {
            addHourItems(currentConditions, dailyForecasts, hourlyForecasts);
            if (dailyForecasts.size() >= 7) {
                addForecastItems(currentConditions, dailyForecasts);
            }
            addAuxItems(currentConditions);
        }
    }

    /**
     * Clearing first keeps a second call from adding to the previous report's items.
     */
    private void setWeatherData(WeatherReport weatherReport) {
        weatherData = weatherReport;
        hourItems.clear();
        forecastItems.clear();
        auxItems.clear();

        CurrentConditions currentConditions = weatherReport.getCurrent();
        List<HourlyForecast> hourlyForecasts = weatherReport.getHourly();
        List<DailyForecast> dailyForecasts = weatherReport.getDaily();
        populateItems(currentConditions, dailyForecasts, hourlyForecasts);
    }

    /**
     * Fills the hourly strip and inserts sunrise and sunset rows just before the first hour at or
     * after each event. Each hour's icon depends on whether that hour falls in daylight. Needs at
     * least one hourly entry, which populateItems ensures.
     */
    private void addHourItems(CurrentConditions currentConditions,
                              List<DailyForecast> dailyForecasts,
                              List<HourlyForecast> hourlyforecasts) {
        HourlyForecastView.HourlyForecastItem hourItem;
        long currentUtc = currentConditions.getValidTimeUtc();
        // A first hour already behind the current time is dropped, and this removes it from the
        // report's own list.
        if (currentUtc > hourlyforecasts.get(0).getValidTimeUtc()) {
            hourlyforecasts.remove(0);
        }

        long sunriseUtc = 0;
        long sunsetUtc = 0;
        String sunrise = "";
        String sunset = "";

        // Pick the next sunrise and sunset relative to the current time
        if (dailyForecasts.size() >= 2) {
            long dailySunriseUtc = dailyForecasts.get(0).getSunriseTimeUtc();
            long dailySunsetUtc = dailyForecasts.get(0).getSunsetTimeUtc();
            if (currentUtc <= dailySunriseUtc) {
                sunrise = dailyForecasts.get(0).getSunriseTimeLocal();
                sunset = dailyForecasts.get(0).getSunsetTimeLocal();
                sunriseUtc = dailyForecasts.get(0).getSunriseTimeUtc();
                sunsetUtc = dailyForecasts.get(0).getSunsetTimeUtc();
            } else if (currentUtc < dailySunsetUtc) {
                sunrise = dailyForecasts.get(1).getSunriseTimeLocal();
                sunset = dailyForecasts.get(0).getSunsetTimeLocal();
                sunriseUtc = dailyForecasts.get(1).getSunriseTimeUtc();
                sunsetUtc = dailyForecasts.get(0).getSunsetTimeUtc();
            } else {
                sunrise = dailyForecasts.get(1).getSunriseTimeLocal();
                sunset = dailyForecasts.get(1).getSunsetTimeLocal();
                sunriseUtc = dailyForecasts.get(1).getSunriseTimeUtc();
                sunsetUtc = dailyForecasts.get(1).getSunsetTimeUtc();
            }
        }

        // The local sun times are cut to hour and minute only when both exist; otherwise they stay
        // as read.
        if (!TextUtils.isEmpty(sunrise) && !TextUtils.isEmpty(sunset)) {
            sunrise = DateHelper.formatHourMinute(sunrise);
            sunset = DateHelper.formatHourMinute(sunset);
        }

        String sunriseTitle = context.getString(R.string.str_sun_rise);
        String sunsetTitle = context.getString(R.string.str_sun_set);

        boolean foundSunrise = false;
        boolean foundSunset = false;
        boolean isDay;

        String tempUnit = AppPreferences.getInstance().getString("TempUnit", "℃");
        for (int i = 0; i < hourlyforecasts.size(); i++) {
            HourlyForecast hourForecast = hourlyforecasts.get(i);
            // A zero time means no event was chosen, so no row is added. Each flag limits an event
            // to a single row even when several later hours qualify.
            if (!foundSunrise  && sunriseUtc != 0 && sunriseUtc <= hourForecast.getValidTimeUtc()) {
                Drawable sunRiseIcon = WeatherApp.getInstance().getDrawable(WeatherIconUtils.getSunriseIcon());
                hourItem = new HourlyForecastView.HourlyForecastItem(location, sunrise, "", sunRiseIcon, sunriseTitle);
                hourItems.add(hourItem);
                foundSunrise = true;
            }

            if (!foundSunset && sunsetUtc != 0 && sunsetUtc <= hourForecast.getValidTimeUtc()) {
                Drawable sunSetIcon = WeatherApp.getInstance().getDrawable(WeatherIconUtils.getSunsetIcon());
                hourItem = new HourlyForecastView.HourlyForecastItem(location, sunset, "", sunSetIcon, sunsetTitle);
                hourItems.add(hourItem);
                foundSunset = true;
            }

            String dateTime = DateHelper.formatHourMinute(hourForecast.getValidTimeLocal());
            String pop = "";
            // Precipitation chance is shown only above 30, so 45 prints as 45% and 30 prints
            // nothing.
            if (hourForecast.getPrecipChance() > 30) {
                pop = NumberFormat.getPercentInstance().format((double) hourForecast.getPrecipChance() / 100);
            }

            int weatherCode = hourForecast.getIconCode();
            // With no sun times, day or night comes from WeatherRepository, using the daily list
            // and the current conditions' day-or-night value.
            if (TextUtils.isEmpty(sunrise) && TextUtils.isEmpty(sunset)) {
                isDay = WeatherRepository.getInstance().isDaytimeForecast(dailyForecasts, currentConditions.getDayOrNight());
            } else {
                // Daytime if the hour lies between sunrise and sunset, also when sunset comes first
                long validTimeUtc = hourForecast.getValidTimeUtc();
                // When sunrise comes before sunset, the hour must lie between them. Otherwise
                // sunset comes first: at a current time of 10:00, with sunset at 18:00 today and
                // sunrise at 06:00 tomorrow, 12:00 is day, 20:00 is night and 07:00 tomorrow is
                // day again.
                isDay = (sunriseUtc < sunsetUtc && validTimeUtc >= sunriseUtc && validTimeUtc < sunsetUtc)
                || (sunriseUtc >= sunsetUtc && (validTimeUtc < sunsetUtc || validTimeUtc > sunriseUtc));

            }

            Drawable weatherIcon = context.getDrawable(WeatherIconUtils.getWeatherIcon(weatherCode, isDay));

            int value;
            // Read once before the loop, so every hour uses the same unit. Any value other than
            // "℃" gives Fahrenheit.
            if (tempUnit.equals("℃")) {
                value = hourForecast.getTemperature();
            } else {
                value = TemperatureUtils.celsiusToFahrenheit(hourForecast.getTemperature());
            }
            String temperature = context.getResources().getString(R.string.str_temp_unit_format, value);
            hourItem = new HourlyForecastView.HourlyForecastItem(location, dateTime, pop, weatherIcon, temperature);
            hourItems.add(hourItem);
        }
    }

    @Override
    public int getItemCount() {
        // Three fixed rows whenever a report is held, even if some item lists are empty.
        return (weatherData == null ? 0 : 3);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position has its own view type, so a holder is never reused for a row of a
        // different kind.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because onCreateViewHolder built this holder for the same view type.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                ((HourlyForecastView) holder).bindData(context, hourItems);
                break;

            case 1:
                ((DailyForecastView) holder).bindData(context, forecastItems);
                break;

            case 2:
                ((AuxiliaryInfoView) holder).bindData(context, auxItems);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0, 1 or 2, which getItemViewType never returns
        // within getItemCount.
        BaseViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.item_hour, parent, false);
                viewHolder = new HourlyForecastView(view);
                break;

            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_forecast, parent, false);
                viewHolder = new DailyForecastView(view, location);
                break;

            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.item_aux, parent, false);
                viewHolder = new AuxiliaryInfoView(view);

            default:
                break;
        }
        return viewHolder;
    }
}
