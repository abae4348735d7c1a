/*
 * Drives the standard weather widget, type 11, by overriding hooks of the base provider. When
 * rendering, it gives the date view a locale-chosen weekday/month/day pattern, colours the time
 * and date text to suit the wallpaper, wires a tap on the time to a clock screen and then hands
 * over to the base class. Enabling or disabling the widget writes a preference flag and reports
 * the state through StateDaemonHelper. A city-list-changed broadcast sets the flag and auto-update
 * preference before the base class handles the intent.
 */
package com.jaltatia.weather.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;

import java.util.Locale;

public class WeatherAppWidgetProvider extends BaseWeatherAppWidgetProvider {

    @Override
    public int getWidgetType() {
        // WidgetHelper maps code 11 to the appwidget layout and its animation layouts.
        return 11;
    }

    @Override
    public void setClickIntent(Context context, RemoteViews remoteViews,
            WeatherDetails weatherInfo) {
        boolean lightWallpaper = WidgetHelper.isLightWallpaper(context);
        // The skeleton asks for abbreviated weekday, abbreviated month and day, and the platform
        // orders them for the locale; for US English the result is "EEE, MMM d".
        String bestPattern = DateFormat
                .getBestDateTimePattern(Locale.getDefault(), "eeeMMMd");
        // Both formats get the same pattern, so the date reads the same whether or not the device
        // uses 24-hour time. The setters are invoked on the view by name, so tv_date must be a
        // view that has them.
        remoteViews.setCharSequence(R.id.tv_date, "setFormat24Hour", bestPattern);
        remoteViews.setCharSequence(R.id.tv_date, "setFormat12Hour", bestPattern);
        applyTextColor(context, remoteViews, lightWallpaper);

        // click to launch the alarm application (time view)
        WidgetHelper.setClockClickIntent(context, remoteViews);

        super.setClickIntent(context, remoteViews, weatherInfo);
    }

    @Override
    protected void applyTextColor(Context context, RemoteViews remoteViews, boolean isLight) {
        // The base colours run first, and the time and date colours are set afterwards so they
        // take effect.
        super.applyTextColor(context, remoteViews, isLight);
        if (isLight) {
            remoteViews.setTextColor(R.id.tv_time, context.getColor(R.color.appwidget_color_light));
            remoteViews.setTextColor(R.id.tv_date, context.getColor(R.color.appwidget_color_light));
        } else {
            remoteViews.setTextColor(R.id.tv_time, Color.WHITE);
            remoteViews.setTextColor(R.id.tv_date, Color.WHITE);
        }
    }

    @Override
    public int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        // Only instances of this provider class are counted, not those of the big or independent
        // providers.
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherAppWidgetProvider.class));
    }

    @Override
    public void onDisabled(Context context) {
        WeatherLog.debug("WeatherAppWidgetProvider", "onDisabled: ");
        // The platform calls onDisabled when the last instance of this provider is removed and
        // onEnabled when the first is added.
        AppPreferences.getInstance().putBoolean("eventNormalWidgetState", false);
        StateDaemonHelper.reportWidgetState("tpweather_widget_normal_by_week", false);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        WeatherLog.debug("WeatherAppWidgetProvider", "onEnabled: ");
        AppPreferences.getInstance().putBoolean("eventNormalWidgetState", true);
        StateDaemonHelper.reportWidgetState("tpweather_widget_normal_by_week", true);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getCurrentWeather is only evaluated when the action matches, because the check
        // short-circuits.
        if ("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED".equals(intent.getAction())
                && getCurrentWeather() != null) {
            int[] appWidgetIds = getWidgetIds(context, AppWidgetManager.getInstance(context));
            // With no placed instance the preferences stay as they are, but super.onReceive still
            // runs for every intent.
            if (appWidgetIds.length > 0){
                // update the state_normal widget
                AppPreferences.getInstance().putBoolean("eventNormalWidgetState", true);
                AppPreferences.getInstance().putBoolean("AutoUpdate", true);
            }
        }
        super.onReceive(context, intent);
    }
}
