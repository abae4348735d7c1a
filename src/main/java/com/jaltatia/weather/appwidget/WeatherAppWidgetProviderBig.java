/*
 * Drives the big weather widget, type 12, which adds a five-day forecast row to the base widget.
 * getCurrentWeather looks up the first city and, as a side effect, reloads the inherited
 * dailyForecasts list, which setClickIntent then passes to fillWeekWeather. fillWeekWeather
 * rebuilds the week_weather container from scratch with five child views. Each child shows a
 * weekday label, a temperature range in the preferred unit and an icon, and a placeholder is used
 * where a day has no data. Enabling, disabling and the city-list broadcast set the big-widget
 * preference flags in the same way as the other providers.
 */
package com.jaltatia.weather.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.model.TimeSlot;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.utils.DateHelper;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.TemperatureUtils;
import com.jaltatia.weather.utils.WeatherIconUtils;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;

import java.util.Date;
import java.util.List;

public class WeatherAppWidgetProviderBig extends BaseWeatherAppWidgetProvider {

    @Override
    public int getWidgetType() {
        // WidgetHelper maps code 12 to the appwidget_4_2 layout.
        return 12;
    }

    @Override
    public void setStateVisibility(int widgetState, RemoteViews remoteViews) {
        // The base visibility is applied first. States 1 and 2 then show the forecast row. State 3
        // removes the row entirely with GONE and hides layout_show_info with INVISIBLE, which
        // keeps its space. Any other state leaves what the base set.
        super.setStateVisibility(widgetState, remoteViews);
        switch (widgetState){
            case 1:
            case 2:
                remoteViews.setViewVisibility(R.id.week_weather, View.VISIBLE);
                break;
            case 3:
                remoteViews.setViewVisibility(R.id.week_weather, View.GONE);
                remoteViews.setViewVisibility(R.id.layout_show_info, View.INVISIBLE);
                break;
        }
    }

    @Override
    public void setClickIntent(Context context, RemoteViews remoteViews,
            WeatherDetails weatherInfo) {
        // The forecast uses dailyForecasts, which getCurrentWeather fills, so it shows stale or empty
        // days if that call has not run first.
        boolean lightWallpaper = WidgetHelper.isLightWallpaper(context);
        //CHECKSTYLE:OFF
        fillWeekWeather(context, dailyForecasts, remoteViews, R.layout.widget_day_weather_view_start, R.layout.widget_day_weather_view, lightWallpaper);
        //CHECKSTYLE:ON
        applyTextColor(context, remoteViews, lightWallpaper);
        super.setClickIntent(context, remoteViews, weatherInfo);
    }

    @Override
    protected void applyTextColor(Context context, RemoteViews remoteViews, boolean isLight) {
        super.applyTextColor(context, remoteViews, isLight);
        // RemoteViews has no direct background-colour setter here, so setBackgroundColor is
        // invoked by name with the light colour or white.
        remoteViews.setInt(R.id.tv_divider, "setBackgroundColor",
                isLight ? context.getColor(R.color.appwidget_color_light) : Color.WHITE);
    }

    //CHECKSTYLE:OFF
    public void fillWeekWeather(Context context,List<TimeSlot> datas,
            RemoteViews remoteViews, int dayViewStartId, int dayViewId, boolean isLight) {
        //CHECKSTYLE:ON
        String tempUnit = AppPreferences.getInstance().getString("TempUnit", "\u2103");
        // Clearing first makes each call replace the previous children. Without it, every update
        // would append five more day views.
        remoteViews.removeAllViews(R.id.week_weather);
        // There are always exactly five slots. Entries past index 4 are ignored, and a null or
        // short list leaves the remaining slots with a null entity.
        for (int i = 0; i < 5; i++) {
            TimeSlot entity = null;
            if (datas != null && i < datas.size()) {
                entity = datas.get(i);
            }
            RemoteViews itemRemoteViews;
            if (i == 0) {
                // Slot 0 uses the separate start layout, and applyDayViewPadding later zeroes its
                // padding.
                itemRemoteViews = new RemoteViews(context.getPackageName(), dayViewStartId);
            } else {
                itemRemoteViews = new RemoteViews(context.getPackageName(), dayViewId);
            }

            //CHECKSTYLE:OFF
            itemRemoteViews.setTextColor(R.id.tv_week_day, isLight ? context.getColor(R.color.appwidget_color_light) : Color.WHITE);
            itemRemoteViews.setTextColor(R.id.tv_temp_range, isLight ? context.getColor(R.color.appwidget_color_light) : Color.WHITE);
            //CHECKSTYLE:ON
            if (i == 0) {
                // Slot 0 always reads as today. Other slots name the weekday of the entity's start
                // time, given in seconds and multiplied by 1000. Without an entity, the slot names
                // the weekday of now plus i days, so slot 2 shows the day after tomorrow.
                itemRemoteViews
                        .setTextViewText(R.id.tv_week_day, context.getString(R.string.str_today));
            } else {
                //CHECKSTYLE:OFF
                itemRemoteViews.setTextViewText(R.id.tv_week_day,
                        entity == null ? DateHelper.getWeekdayName(context,new Date(System.currentTimeMillis()+ DateUtils.DAY_IN_MILLIS * i))
                                : DateHelper.getWeekdayName(context,new Date(1000L *
                                entity.getStartTime())));
                //CHECKSTYLE:ON
            }
            // A missing day still adds a view, with the null placeholder text and no icon, so the
            // row keeps five slots.
            if (entity == null) {
                itemRemoteViews.setTextViewText(R.id.tv_temp_range, context.getString(R.string.str_null));
                itemRemoteViews.setViewVisibility(R.id.iv_day_weather_icon, View.GONE);
                //CHECKSTYLE:OFF
                applyDayViewPadding(itemRemoteViews, i);
                remoteViews.addView(R.id.week_weather, itemRemoteViews);
            } else {
                int max;
                int min;
                // Only the Celsius sign, which is also the default, keeps the stored values. Any
                // other stored unit converts them, so the forecast data is taken to be in Celsius.
                if (tempUnit.equals("\u2103")) {
                    max = entity.getMaxTemperature();
                    min = entity.getMinTemperature();
                } else {
                    max = TemperatureUtils.celsiusToFahrenheit(entity.getMaxTemperature());
                    min = TemperatureUtils.celsiusToFahrenheit(entity.getMinTemperature());
                }
                //CHECKSTYLE:ON

                //CHECKSTYLE:OFF
                String maxTemp = context.getResources().getString(R.string.str_temp_unit_format, max);
                String minTemp = context.getResources().getString(R.string.str_temp_unit_format, min);
                // For a max of 25 and a min of 18, the text reads "25… / 18…", or "18… / 25…" in a
                // Farsi locale, where each number is formatted by str_temp_unit_format.
                String dayStr = SupportUtils.isFarsiLocale() ? minTemp + " / " + maxTemp : maxTemp + " / " + minTemp;
                itemRemoteViews.setTextViewText(R.id.tv_temp_range, dayStr);

                //CHECKSTYLE:ON
                int idx = entity.getIconCode();
                // Icon codes above 47 are logged and get no icon; the icon view stays visible but no
                // image is set on it.
                if (idx > 47) {
                    WeatherLog.error("WeatherAppWidgetProviderBig","fatal error: idx > IconHelper.PHRASE_ARRAY.length "
                            + "  ==>" + idx);
                    //CHECKSTYLE:OFF
                } else {
                    itemRemoteViews.setImageViewResource(R.id.iv_day_weather_icon, WeatherIconUtils
                            .getDarkOrShadowIcon(idx, true, isLight));
                }
                //CHECKSTYLE:ON
                applyDayViewPadding(itemRemoteViews, i);
                remoteViews.addView(R.id.week_weather, itemRemoteViews);
            }
        }
    }

    /**
     * Padding is zeroed only for slot 0. Every slot is a freshly inflated RemoteViews, so the
     * other slots keep their layout padding and need no reset.
     */
    public void applyDayViewPadding(RemoteViews itemRemoteViews, int i) {
        if (i == 0){
            itemRemoteViews.setViewPadding(R.id.layout_day_view, 0,0,0,0);
        }
    }

    //CHECKSTYLE:ON
    @Override
    public int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        // Only instances of the big provider class are counted.
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherAppWidgetProviderBig.class));
    }

    @Override
    public WeatherDetails getCurrentWeather() {
        // Besides returning the first city, this refreshes dailyForecasts as a side effect, but only
        // when the city's icon code is not -1. Otherwise the old list stays.
        WeatherDetails firstCity = WeatherRepository.getInstance().getFirstCity();
        if (firstCity != null && firstCity.getIconCode() != -1){
            // The forecast is looked up by the first city's geo key.
            dailyForecasts = WeatherRepository.getInstance().getDailyTemps(firstCity.getGeoKey());
        }
        return firstCity;
    }

    @Override
    public void onDisabled(Context context) {
        WeatherLog.debug("WeatherAppWidgetProviderBig", "onDisabled: ");
        // Same flag-and-report pattern as the standard widget, but with the big widget's own
        // preference key and state name.
        AppPreferences.getInstance().putBoolean("eventBigWidgetState", false);
        StateDaemonHelper.reportWidgetState("tpweather_widget_big_by_week", false);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        WeatherLog.debug("WeatherAppWidgetProviderBig", "onEnabled: ");
        AppPreferences.getInstance().putBoolean("eventBigWidgetState", true);
        StateDaemonHelper.reportWidgetState("tpweather_widget_big_by_week", true);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Because getCurrentWeather is overridden here, a matching broadcast also refreshes
        // dailyForecasts before the base class sees the intent.
        if ("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED".equals(intent.getAction())
                && getCurrentWeather() != null) {
            int[] appWidgetIds = getWidgetIds(context, AppWidgetManager.getInstance(context));
            if (appWidgetIds.length > 0){
                // update the big widget
                AppPreferences.getInstance().putBoolean("eventBigWidgetState", true);
                AppPreferences.getInstance().putBoolean("AutoUpdate", true);
            }
        }
        super.onReceive(context, intent);
    }
}
