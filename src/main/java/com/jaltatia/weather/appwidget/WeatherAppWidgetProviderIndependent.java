/*
 * Drives the independent weather widget, type 13. When rendering, it only colours text for the
 * current wallpaper, using the inherited applyTextColor, and then defers to the base class.
 * Enabling, disabling and city-list broadcasts write the alone-widget preference flags and report
 * the state, in the same way as the other providers.
 */
package com.jaltatia.weather.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;

public class WeatherAppWidgetProviderIndependent extends BaseWeatherAppWidgetProvider {

    @Override
    public int getWidgetType() {
        // WidgetHelper maps code 13 to the appwidget_independent layout and its animation layouts.
        return 13;
    }

    @Override
    public void setClickIntent(Context context, RemoteViews remoteViews,
            WeatherDetails weatherInfo) {
        boolean lightWallpaper = WidgetHelper.isLightWallpaper(context);
        // Unlike the standard widget, this one sets no date pattern and no clock tap. It only
        // colours text, through the base implementation, before the base rendering.
        applyTextColor(context, remoteViews, lightWallpaper);
        super.setClickIntent(context, remoteViews, weatherInfo);
    }

    @Override
    public int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        // Only instances of the independent provider class are counted.
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, WeatherAppWidgetProviderIndependent.class));

    }

    @Override
    public void onDisabled(Context context) {
        WeatherLog.debug("WeatherAppWidgetProviderIndependent", "onDisabled: ");
        // The flag and report are cleared when the last instance is removed and set again in
        // onEnabled when the first is added.
        AppPreferences.getInstance().putBoolean("eventAloneWidgetState", false);
        StateDaemonHelper.reportWidgetState("tpweather_widget_alone_by_week", false);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        WeatherLog.debug("WeatherAppWidgetProviderIndependent", "onEnabled: ");
        AppPreferences.getInstance().putBoolean("eventAloneWidgetState", true);
        StateDaemonHelper.reportWidgetState("tpweather_widget_alone_by_week", true);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flags are set only when the action matches, a current weather exists and at least
        // one independent instance is placed. The base onReceive runs in every case.
        if ("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED".equals(intent.getAction())
                && getCurrentWeather() != null) {
            int[] appWidgetIds = getWidgetIds(context, AppWidgetManager.getInstance(context));
            if (appWidgetIds.length > 0){
                // update the independent widget
                AppPreferences.getInstance().putBoolean("eventAloneWidgetState", true);
                AppPreferences.getInstance().putBoolean("AutoUpdate", true);
            }
        }
        super.onReceive(context, intent);
    }
}
