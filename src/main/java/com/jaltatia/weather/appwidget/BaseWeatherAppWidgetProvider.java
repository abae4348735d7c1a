/*
 * Drives the home-screen weather widgets. onReceive reads the widget id and type from each
 * broadcast, dispatches it to a handler, and each handler builds RemoteViews and pushes them
 * through AppWidgetManager. A refresh click marks the widget pending, shows progress and starts
 * the locate or weather service. It also arms an exact alarm that broadcasts the connection-error
 * action if no result arrives in 100 s. A result either fades in new weather or runs a timed
 * error-hint sequence on Handler delays, and removeWidgetState at the end of each sequence frees
 * the widget for the next click. Subclasses supply getWidgetType and getWidgetIds; the base
 * returns 0 and an empty array, so its all-widget loops do nothing.
 */
package com.jaltatia.weather.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.model.TimeSlot;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.display.WeatherDisplayActivity;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.service.UpdateLocateService;
import com.jaltatia.weather.service.WeatherService;
import com.jaltatia.weather.utils.LocationSettings;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.TemperatureUtils;
import com.jaltatia.weather.utils.WeatherIconUtils;

import java.util.List;

/**
 * base class for all weather appwidgets.
 */
public class BaseWeatherAppWidgetProvider extends AppWidgetProvider
{

    private static final String TAG = "BaseWeatherAppWidgetProvider";
    protected List<TimeSlot> dailyForecasts;

    /**
     * Written by onHintWithWeather just before the hint sequence starts and read later by
     * setErrorHint inside the delayed runnables. It chooses between the "update failed" text and
     * the "connect to network" text.
     */
    private boolean networkAvailable;

    /**
     * Reassigned at the top of every onReceive. cancelTimer and restartTimer depend on it, and
     * they are only reached after that assignment, because the standard widget callbacks are
     * dispatched by super.onReceive at the end of onReceive.
     */
    private AlarmManager alarmManager;

    /**
     * Carries everything renderWidget needs: the data to show, the widget id used for the refresh
     * PendingIntent, and the refresh state. State 0 shows the progress spinner, 1 shows the
     * refresh icon, and any other value leaves both untouched. The all-widget loops reuse one
     * instance and overwrite widgetId for each widget.
     */
    protected class UpdateParams
    {
        private UpdateParams(WeatherDetails weatherInfo, int widgetId, int state)
        {
            this.widgetId = widgetId;
            this.state = state;
            this.weatherInfo = weatherInfo;
        }

        WeatherDetails weatherInfo;

        int state;

        int widgetId;
    }

    /**
     * update only one widget when receive the weather info updated broadcast.
     * fade out the current city, then fade in the new weather info.
     *
     * @param weatherInfo
     *            weather info to display
     */
    private void onWeatherInfoUpdated(final Context context, final int widgetId, final int type,
                                      final WeatherDetails weatherInfo)
    {
        WeatherLog.debug(TAG, "handleWeatherInfoUpdate");
        // Marks the widget as running so updateAllWidgets skips it while the animation plays. The
        // mark is cleared 350 ms after the fade-in, about 750 ms after this call.
        WidgetHelper.addWidgetId(widgetId);
        final RemoteViews rv = new RemoteViews(context.getPackageName(), WidgetHelper.getLayoutId(type));
        // Renders the previously shown city, saved by onUpdateClicked, with state 0 into the
        // fade-out layout, so the old data fades out with the spinner visible. The new info is
        // held back for the delayed fade-in.
        final UpdateParams updateParams = new UpdateParams(WidgetHelper.getCurrentCity(), widgetId, 0);
        updateWidgetLayout(context, type, updateParams);
        // The 400 ms delay lets the fade-out layout play before fadeInWeather swaps in the new
        // data on the same UpdateParams instance.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // rv has no fade-out content yet. fadeInWeather replaces the weather layout
                // in it before pushing.
                fadeInWeather(context, type, updateParams, rv, weatherInfo);
            }
        }, 400);
    }

    /**
     * called when the refresh icon was clicked.
     *
     * @param context
     * @param widgetId refresh icon clicked
     * @param weatherInfo main data displayed
     */
    private void onUpdateClicked(Context context, int widgetId, int type, WeatherDetails weatherInfo)
    {
        WeatherLog.debug(TAG, "handleClickUpdate");
        // A null info means there is no city. The widgets are redrawn with state 1, so they show
        // the add-city layout and the refresh icon, and nothing is fetched.
        if (weatherInfo == null)
        {
            updateAllWidgets(context, 1, weatherInfo);
            return;
        }
        // do not accept when last wave of update is pending hint or locate
        if (WidgetHelper.containsPendingId(widgetId))
        {
            return;
        }
        WidgetHelper.addPendingId(widgetId);
        // Saved so onWeatherInfoUpdated can fade out the city that was on screen when the click
        // happened.
        WidgetHelper.setCurrentCity(weatherInfo);

        // progress visibility
        showRefreshProgress(context, widgetId, WidgetHelper.getLayoutId(type));

        // With no network the error broadcast is sent at once and no alarm is armed. onReceive
        // routes it to handleConnectionError for this widget.
        if (!NetworkUtils.isNetworkAvailable(context))
        {
            WeatherLog.debug(TAG, "NoNetwork");
            Intent intent = new Intent("com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR");
            intent.setPackage(context.getPackageName());
            intent.putExtra("app_widget_key", widgetId);
            intent.putExtra("type_key", type);
            context.sendBroadcast(intent);
        }
        else {
            if (weatherInfo.isLocated())
            {
                // With location enabled, the locate service runs first. Its callback comes back as
                // the locate-callback action, and onLocateCompleted then starts the weather fetch.
                if (LocationSettings.isLocationEnabled()) {
                    WeatherLog.debug(TAG, "locateRequest");
                    context.startService(UpdateLocateService.newWidgetLocateIntent(context,
                            weatherInfo.getGeoKey(), widgetId, type));
                } else
                {
                    WeatherLog.debug(TAG, "canNotLocate");
                    // Location is off, so the fetch starts directly for the stored geo key with
                    // code 1 instead of the 0 used for cities that are not located.
                    context.startService(WeatherService.createWeatherIntentWithCodes(context,
                            weatherInfo.getGeoKey(), widgetId, type, 1, 15));
                }
            }
            else
            {
                WeatherLog.debug(TAG, "NotLocationCity");
                context.startService(WeatherService.createWeatherIntentWithCodes(context,
                        weatherInfo.getGeoKey(), widgetId, type, 0, 15));
            }
            // schedule the connection error hint in case no result arrives.
            restartTimer(context, widgetId, type);
        }
    }

    /**
     * Built from a fresh layout, so only the refresh-to-spinner swap is applied on top of the
     * layout's defaults. The pending mark set just before already blocks further clicks.
     */
    private void showRefreshProgress(Context context, int widgetId, int layoutId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setViewVisibility(R.id.iv_refresh, View.GONE);
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
    }

    /**
     * show an error hint on one widget, used on connection errors and failed locating.
     *  @param widgetId widget to update.
     * @param weatherInfo weather info to set and display
     * @param state for correct error hint
     */
    private void onHintWithWeather(Context context, int widgetId, int type, int state, WeatherDetails weatherInfo)
    {
        WeatherLog.debug(TAG, "handleUpdateWithHint");
        WidgetHelper.addWidgetId(widgetId);
        // The render state is 0, so the weather frames shown before and after the hint start with
        // the spinner visible. The separate state argument only selects the hint text.
        UpdateParams updateParams = new UpdateParams(weatherInfo, widgetId, 0);
        // Read now because setErrorHint runs later, inside runnables, and uses this field for its
        // default case.
        networkAvailable = NetworkUtils.isNetworkAvailable(context);
        postWidgetUpdate(context, type, widgetId, updateParams, state);
    }

    /**
     * First step of the hint sequence on one shared RemoteViews: weather fades out at 0 ms and the
     * hint fades in at 200 ms. The hint fades out at 1700 ms, the weather fades back in with the
     * refresh icon at 1900 ms, and the widget is released at 2250 ms.
     */
    private void postWidgetUpdate(final Context context, final int type, final int widgetId,
                                  final UpdateParams updateParams, final int state)
    {
        // This one instance is passed down the whole sequence. Each step empties the weather
        // container before adding its frame, so the container ends up holding only the latest
        // frame.
        final RemoteViews rv = new RemoteViews(context.getPackageName(), WidgetHelper.getLayoutId(type));
        updateWidgetViews(context, type, widgetId, updateParams, rv);
        postFadeInUpdate(context, type, widgetId, updateParams, state, rv);
    }

    private void postFadeInUpdate(final Context context, final int type, final int widgetId,
                                  final UpdateParams updateParams, final int state, final RemoteViews rv)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteViews animViews = new RemoteViews(context.getPackageName(), WidgetHelper.getAnimFadeInLayoutId(type));
                // Sets the hint text and switches the failure layout visible, using the state
                // received by onHintWithWeather.
                setErrorHint(context, animViews, state);
                replaceWeatherLayout(rv, animViews);
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
                postHintFadeOut(context, type, widgetId, updateParams, state, rv);
            }
        }, 200);
    }

    private void updateWidgetViews(Context context, int type, int widgetId, UpdateParams updateParams, RemoteViews rv)
    {
        RemoteViews animViews = new RemoteViews(context.getPackageName(), WidgetHelper.getAnimFadeOutLayoutId(type));
        renderWidget(context, animViews, updateParams);
        replaceWeatherLayout(rv, animViews);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
    }

    private void postHintFadeOut(final Context context, final int type, final int widgetId,
                                    final UpdateParams updateParams, final int state, final RemoteViews rv)
    {
        // The 1500 ms delay is how long the hint stays on screen before it fades out.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteViews animViews = new RemoteViews(context.getPackageName(), WidgetHelper.getAnimFadeOutLayoutId(type));
                setErrorHint(context, animViews, state);
                replaceWeatherLayout(rv, animViews);
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
                postDelayedUpdate(context, type, widgetId, updateParams, rv);
            }
        }, 1500);
    }

    private void postDelayedUpdate(final Context context, final int type, final int widgetId,
                                   final UpdateParams updateParams, final RemoteViews rv)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteViews animViews = new RemoteViews(context.getPackageName(), WidgetHelper.getAnimFadeInLayoutId(type));
                // Switching to state 1 replaces the spinner with the refresh icon in the returning
                // weather frame.
                updateParams.state = 1;
                renderWidget(context, animViews, updateParams);
                replaceWeatherLayout(rv, animViews);
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
            }
        }, 200);
        // Runs 350 ms after the final fade-in is posted, so the running and pending marks are
        // cleared only once that animation has had time to finish.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // here at last to allow widget to be updated again.
                removeWidgetState(updateParams.widgetId);
            }
        }, 550);
    }

    /**
     * handle locateRequest result.
     * when network is available and a city remains, fetch weather data with the locate result.
     * otherwise broadcast a connection error.
     */
    private void onLocateCompleted(Context context, int widgetId, int type,
                                   boolean succeed, int requestCode, WeatherDetails weatherInfo)
    {
        WeatherLog.debug(TAG, "Locate " + (succeed ? "succeeded." : "failed."));
        // A locate result without network turns straight into a connection-error broadcast.
        // handleConnectionError then also cancels the alarm that was armed at click time.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            WeatherLog.debug(TAG, "NoNetwork");
            Intent intent = new Intent("com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR");
            intent.setPackage(context.getPackageName());
            intent.putExtra("app_widget_key", widgetId);
            intent.putExtra("type_key", type);
            context.sendBroadcast(intent);
        }
        else if (weatherInfo != null)
        {
            // The success flag maps to code 0 and failure to code 2. The fetch request code from
            // the callback is passed through unchanged, with 15 when it was absent.
            context.startService(WeatherService.createWeatherIntentWithCodes(context, weatherInfo.getGeoKey(),
                    widgetId, type, succeed ? 0 : 2, requestCode));
        }
    }

    /**
     * common method to reset all weather appwidgets when the city list changed,
     * on a connection error without widget id and when app data was cleared
     */
    private void resetAllWidgets(final Context context, WeatherDetails weatherInfo)
    {
        WeatherLog.debug(TAG, "Reset all appWidgets.");
        // Cancels every alarm and clears every running and pending mark first. A widget caught
        // mid-refresh therefore neither stays blocked nor later receives a timed error hint.
        clearAllWidgets(context);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int type = getWidgetType();
        RemoteViews views = new RemoteViews(context.getPackageName(), WidgetHelper.getLayoutId(type));
        int[] widgetIds = getWidgetIds(context, widgetManager);
        // State 1 shows the refresh icon. The one RemoteViews accumulates actions across
        // iterations, so each widget gets the same content with its own refresh intent set last.
        UpdateParams updateParams = new UpdateParams(weatherInfo, 0, 1);
        if (widgetIds != null)
        {
            for (int widgetId : widgetIds)
            {
                updateParams.widgetId = widgetId;
                // simply update all
                renderWidget(context, views, updateParams);
                widgetManager.updateAppWidget(widgetId, views);
            }
        }
    }

    /**
     * common method to update widgets views layout and animations
     *
     * @param context
     * @param type widget type for the layouts.
     * @param updateParams all information for rendering widget.views.
     */
    private void updateWidgetLayout(Context context, int type, UpdateParams updateParams)
    {
        // Pushes an immediate frame built from the anim-out layout. The RemoteViews that
        // fadeInWeather later fills is a separate instance, created by the caller.
        int layoutId = WidgetHelper.getLayoutId(type);
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        RemoteViews animViews = new RemoteViews(context.getPackageName(),
                WidgetHelper.getAnimOutLayoutId(type));
        renderWidget(context, animViews, updateParams);
        replaceWeatherLayout(rv, animViews);
        AppWidgetManager.getInstance(context).updateAppWidget(updateParams.widgetId, rv);
    }

    /**
     * fade in the given weather info and allow the widget to be updated again afterwards.
     *
     * @param context
     * @param type widget type for the layouts
     * @param updateParams (View state)
     * @param rv (View state)
     * @param weatherInfo info to display
     */
    private void fadeInWeather(Context context, int type, UpdateParams updateParams,
                                    RemoteViews rv, WeatherDetails weatherInfo)
    {
        RemoteViews animViews = new RemoteViews(context.getPackageName(), WidgetHelper.getAnimInLayoutId(type));
        // Swaps the new info into the same params that rendered the fade-out frame, keeping its
        // widget id.
        updateParams.weatherInfo = weatherInfo;
        updateParams.state = 1;
        renderWidget(context, animViews, updateParams);
        replaceWeatherLayout(rv, animViews);

        // do not check any update until animation finished
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                removeWidgetState(updateParams.widgetId);
            }
        }, 350);
        AppWidgetManager.getInstance(context).updateAppWidget(updateParams.widgetId, rv);
    }

    /**
     * R.id.layout_weather_widget is the container that holds the current animation frame, and it
     * is also the click target set in setClickIntent.
     */
    private void replaceWeatherLayout(RemoteViews to, RemoteViews from)
    {
        to.removeAllViews(R.id.layout_weather_widget);
        to.addView(R.id.layout_weather_widget, from);
    }

    /**
     * cancel timers and clear cached state of all widgets
     */
    private void clearAllWidgets(Context context)
    {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = getWidgetIds(context, widgetManager);
        // Uses the subclass's id list, which is empty in the base class.
        for (int id : ids)
        {
            cancelTimer(context, id);
            removeWidgetState(id);
        }
    }

    /**
     * common method to remove cached id and pending ids
     *
     * @param widgetId
     */
    private void removeWidgetState(int widgetId)
    {
        // Both removals are tried independently, so a widget that is only running or only pending
        // still has its mark cleared. The returned booleans only choose the log line.
        if (WidgetHelper.removeWidgetId(widgetId))
        {
            WeatherLog.debug(TAG, "Remove running id " + widgetId);
        }
        else
        {
            WeatherLog.debug(TAG, "Cannot find running id " + widgetId);
        }
        if (WidgetHelper.removePendingId(widgetId))
        {
            WeatherLog.debug(TAG, "Remove clicked id " + widgetId);
        }
        else
        {
            WeatherLog.debug(TAG, "Cannot find clicked id " + widgetId);
        }
    }

    /**
     * called when connection problem happens.
     * allow widget update with cached data and show data update failed
     *
     * @param context
     * @param widgetId widget id to update
     */
    private void handleConnectionError(Context context, int widgetId, int type, WeatherDetails weatherInfo)
    {
        // show data update failed hint.
        cancelTimer(context, widgetId);
        // State 0 reaches setErrorHint's default case, where networkAvailable picks between the
        // two failure texts.
        onHintWithWeather(context, widgetId, type, 0,
                weatherInfo);
        // Sends a cancel intent to both the locate service and the weather service after the hint
        // sequence has been scheduled.
        cancelUpdateServices(context);
    }

    private void cancelUpdateServices(Context context)
    {
        context.startService(UpdateLocateService.newCancelIntent(context));
        context.startService(WeatherService.createCancelIntent(context));
    }

    /**
     * update all widgets of current type except those currently updating.
     *
     * @param context
     * @param state refresh state to render
     * @param weatherInfo info to render widgets
     */
    private void updateAllWidgets(Context context, int state, WeatherDetails weatherInfo)
    {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), WidgetHelper.getLayoutId(getWidgetType()));
        int[] widgetIds = getWidgetIds(context, widgetManager);
        UpdateParams updateParams = new UpdateParams(weatherInfo, 0, state);
        if (widgetIds != null)
        {
            for (int id : widgetIds)
            {
                // Widgets still marked as running are in an animation or hint sequence and keep
                // their frames. They are redrawn when a later broadcast arrives.
                if (!WidgetHelper.containsWidgetId(id))
                {
                    WeatherLog.debug(TAG, "ProviderChange id " + id);
                    updateParams.widgetId = id;
                    renderWidget(context, views, updateParams);
                    widgetManager.updateAppWidget(id, views);
                }
            }
        }
    }

    private void cancelTimer(Context context, int widgetId)
    {
        WeatherLog.debug(TAG, "Cancel Timer " + widgetId);
        // Alarm PendingIntents are matched by action, package and request code, and extras are
        // ignored. This intent therefore cancels the one made in restartTimer even though it
        // carries no type extra, and the widget id used as request code keeps each widget's alarm
        // separate.
        Intent intent = new Intent("com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR");
        intent.setPackage(context.getPackageName());
        intent.putExtra("app_widget_key", widgetId);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);
    }

    private void restartTimer(Context context, int widgetId, int type)
    {
        Intent intent = new Intent("com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR");
        intent.setPackage(context.getPackageName());
        intent.putExtra("app_widget_key", widgetId);
        intent.putExtra("type_key", type);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires 100 * 1000 ms = 100 s after the call, on the wall clock, waking the device.
        // Cancelling first replaces any earlier alarm for the same widget, and FLAG_UPDATE_CURRENT
        // refreshes its type extra.
        long now = System.currentTimeMillis();
        alarmManager.cancel(pi);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, now + 100 * 1000, pi);
    }

    /**
     * cancel the timers and clear the cached state of the deleted widgets.
     *
     * @param context
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        WeatherLog.debug(TAG, "onDeleted");
        super.onDeleted(context, appWidgetIds);

        // Clears alarms and marks so a removed widget leaves neither a pending error broadcast nor
        // a stale running or pending id behind.
        for (int widgetId : appWidgetIds)
        {
            cancelTimer(context, widgetId);
            removeWidgetState(widgetId);
        }
    }

    /**
     * when no widget state is set anymore, set the "AutoUpdate" preference false
     * to indicate not updating first city.
     */
    @Override
    public void onDisabled(Context context)
    {
        WeatherLog.debug(TAG, "onDisabled");
        // The three widget flags default to false. AutoUpdate is cleared
        // only when all three read false.
        boolean flagEventNormalWidget = AppPreferences.getInstance().getBoolean("eventNormalWidgetState", false);
        boolean flagEventAloneWidgetState = AppPreferences.getInstance().getBoolean("eventAloneWidgetState", false);
        boolean flagEventBigWidgetState = AppPreferences.getInstance().getBoolean("eventBigWidgetState", false);
        if (!flagEventAloneWidgetState && !flagEventBigWidgetState && !flagEventNormalWidget) {
            WeatherLog.debug(TAG, "Clear widget. So do not update first city.");
            AppPreferences.getInstance().putBoolean("AutoUpdate", false);
        }
        super.onDisabled(context);
    }

    /**
     * only called when first widget added. if the "AutoUpdate" preference
     * is false, reset it true.
     */
    @Override
    public void onEnabled(Context context)
    {
        WeatherLog.debug(TAG, "onEnabled");
        // A missing preference reads as false, as AutoUpdateService reads it, so it is written then.
        boolean autoUpdate = AppPreferences.getInstance().getBoolean("AutoUpdate", false);
        if (!autoUpdate) {
            WeatherLog.debug(TAG, "Add widget. turn to auto-update first city.");
            AppPreferences.getInstance().putBoolean("AutoUpdate", true);
        }
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        WeatherLog.info(TAG, "onReceive " + intent.toString());
        // Fetched on every broadcast before any handler can call cancelTimer or restartTimer.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String action = intent.getAction();

        boolean intentValid = SupportUtils.isIntentValid(intent);
        // These defaults apply when the intent is invalid or has no extras. Example: an invalid
        // intent keeps widgetId at 0, skips the per-widget branch and only reaches the general
        // actions below.
        int widgetId = 0, widgetType = 0, resultState = 0, fetchWeatherRequestCode = 15;
        boolean locateResult = true;
        int flag = 0;
        if (intentValid)
        {
            Bundle extras = intent.getExtras();
            widgetId = (extras==null) ? 0 : extras.getInt("app_widget_key", 0);
            widgetType = (extras==null) ? 0 : extras.getInt("type_key", 0);
            locateResult = extras==null || extras.getBoolean("locateResult", true);
            fetchWeatherRequestCode = (extras==null) ? 15 : extras.getInt("fetchWeatherRequestCode", 15);
            resultState = (extras==null) ? 0 : extras.getInt("RESULT_STATE_KEY", 0);
            flag = (extras == null) ? 0 : extras.getInt("flag", 0);
            WeatherLog.info(TAG, (extras == null) ? "null" : "id " + widgetId);
        }

        // Broadcasts for a different widget type, or without a widget id, skip this block. A
        // weather-updated broadcast that matches falls through to the general branch as well,
        // because only the other three actions return.
        if (widgetId != 0 && getWidgetType() == widgetType)
        {
            WeatherDetails weatherInfo = getCurrentWeather();
            if ("com.jaltatia.weather.service.WeatherService.ACTION_WEATHER_INFO_UPDATED".equals(action))
            {
                // cancel possible connection error hint, because update succeeded.
                cancelTimer(context, widgetId);
                // A non-zero result state on a located city shows a hint instead of new data.
                // States 1 and 2 pick fixed texts in setErrorHint; any other non-zero state falls
                // to its network-based default.
                if (resultState != 0 && weatherInfo != null && weatherInfo.isLocated())
                {
                    WeatherLog.debug(TAG, "locate failed.");
                    onHintWithWeather(context, widgetId, widgetType, resultState, weatherInfo);
                }
                else
                {
                    onWeatherInfoUpdated(context, widgetId, widgetType, weatherInfo);
                }
            }
            else if ("com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR".equals(action))
            {
                WeatherLog.debug(TAG, "Connect error.");
                handleConnectionError(context, widgetId, widgetType, weatherInfo);
                return;
            }
            else if ("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_REFRESH_CLICKED".equals(action))
            {
                onUpdateClicked(context, widgetId, widgetType, weatherInfo);
                return;
            }
            else if ("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_LOCATE_CALLBACK".equals(action))
            {
                onLocateCompleted(context, widgetId, widgetType, locateResult, fetchWeatherRequestCode, weatherInfo);
                return;
            }
        }

        // Redraws every widget that is not running with state 2, which leaves the refresh and
        // progress views as the layout defines them, and then asks for the notification to be
        // updated.
        if ("com.jaltatia.weather.service.WeatherService.ACTION_WEATHER_INFO_UPDATED".equals(action)
                || "com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_PROVIDER_CHANGE".equals(action))
        {
            updateAllWidgets(context, 2, getCurrentWeather());
            AutoUpdateService.sendWeatherNotificationUpdate(context);
        }
        else if ("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED".equals(action)
                ||
                (widgetId == 0 && "com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR".equals(action)))
        {
            resetAllWidgets(context, getCurrentWeather());
        }
        else if ("com.jaltatia.intent.action.SETTINGS_PACKAGE_DATA_CLEARED".equals(action))
        {
            try
            {
                // Missing extras throw here and are caught below. A missing key gives null, which
                // the equals check rejects.
                String packageName = intent.getExtras().getString("packageName");
                if (context.getPackageName().equals(packageName))
                {
                    resetAllWidgets(context, getCurrentWeather());
                }
            }
            catch (NullPointerException e)
            {
                WeatherLog.error(TAG, "cannot find packageName");
            }
        }
        else if ("com.jaltatia.action.WALLPAPER_CHANGED".equals(action)
                && ((flag & 1) != 0))
        {
            updateAllWidgets(context, 2, getCurrentWeather());
        }
        // The base class dispatches the standard widget actions from here to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    public WeatherDetails getCurrentWeather()
    {
        // A null result means there is no city, which renderWeather shows as the add-city layout.
        return WeatherRepository.getInstance().getFirstCity();
    }

    public int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager)
    {
        return new int[0];
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds)
    {
        WeatherLog.debug(TAG, "onUpdate");
        super.onUpdate(context, widgetManager, appWidgetIds);

        // A system update also cancels any refresh in flight on these widgets, clearing their
        // alarms and marks before redrawing them with state 1.
        RemoteViews views = new RemoteViews(context.getPackageName(), WidgetHelper.getLayoutId(getWidgetType()));
        UpdateParams updateParams = new UpdateParams(getCurrentWeather(), 0, 1);
        if (appWidgetIds != null)
        {
            for (int appWidgetId : appWidgetIds)
            {
                cancelTimer(context, appWidgetId);
                removeWidgetState(appWidgetId);

                updateParams.widgetId = appWidgetId;
                renderWidget(context, views, updateParams);
                widgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * Content first, then click targets. The widget id in the params only affects the refresh
     * PendingIntent.
     */
    public void renderWidget(Context context, RemoteViews views, UpdateParams updateParams)
    {
        renderWeather(context, updateParams.weatherInfo, views, updateParams.state);
        updateWidgetStateViews(context, views, updateParams);
    }

    public void setClickIntent(Context context, RemoteViews views, WeatherDetails weatherInfo)
    {
        // With no city, an empty geo key is passed to the display activity.
        String geoKey = (weatherInfo == null) ?
                "" : weatherInfo.getGeoKey();
        Intent intent = WeatherDisplayActivity.createIntent(context, geoKey);
        // Request code 0 is shared by all widgets. Intents differing only in extras map to one
        // PendingIntent, so the latest city key replaces it for every widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.layout_weather_widget, pendingIntent);
    }

    protected void applyTextColor(Context context, RemoteViews views, boolean shouldSetDarkColor)
    {
        // When the flag is set, the four texts use the appwidget_color_light resource; otherwise
        // they are white.
        if (shouldSetDarkColor)
        {
            views.setTextColor(R.id.tv_city_name, context.getColor(R.color.appwidget_color_light));
            views.setTextColor(R.id.tv_temp_current, context.getColor(R.color.appwidget_color_light));
            views.setTextColor(R.id.tv_temp_unit, context.getColor(R.color.appwidget_color_light));
            views.setTextColor(R.id.tv_add_city, context.getColor(R.color.appwidget_color_light));
        }
        else
        {
            views.setTextColor(R.id.tv_city_name, Color.WHITE);
            views.setTextColor(R.id.tv_temp_current, Color.WHITE);
            views.setTextColor(R.id.tv_temp_unit, Color.WHITE);
            views.setTextColor(R.id.tv_add_city, Color.WHITE);
        }
    }

    public void renderWeather(Context context, WeatherDetails weatherInfo, RemoteViews views, int state)
    {
        // check which icon to use
        boolean shouldSetDarkColor = WidgetHelper.isLightWallpaper(context);

        // Any state other than 0 or 1, such as 2 from updateAllWidgets, sets neither view, so both
        // keep the layout's visibility.
        if (state == 0)
        {
            views.setViewVisibility(R.id.iv_refresh, View.GONE);
            views.setViewVisibility(R.id.progress, View.VISIBLE);
        }
        else if (state == 1)
        {
            views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            views.setViewVisibility(R.id.progress, View.GONE);
        }

        if (weatherInfo == null)
        {
            WeatherLog.debug(TAG, "cityList.size() <= 0");
            setStateVisibility(1, views);
            views.setImageViewResource(R.id.iv_add_city_icon,
                    shouldSetDarkColor ? R.drawable.dark_cloudy : R.drawable.shadow_ic_cloudy);
        }
        else {
            //hide the add city layout when there are weather data
            setStateVisibility(2, views);

            if (weatherInfo.isLocated())
            {
                views.setViewVisibility(R.id.iv_location, View.VISIBLE);
                // A stored locate failure forces false into the location-icon choice, whatever the
                // location setting is.
                if (AppPreferences.getInstance().getBoolean("LocateFailed", false)) {
                    views.setImageViewResource(R.id.iv_location,
                            WeatherIconUtils.getLocationIcon(false, shouldSetDarkColor));
                } else
                {
                    views.setImageViewResource(R.id.iv_location,
                            WeatherIconUtils.getLocationIcon(LocationSettings.isLocationEnabled(), shouldSetDarkColor));
                }
            }
            else
            {
                views.setViewVisibility(R.id.iv_location, View.GONE);
            }
            WeatherLog.debug(TAG, "tv_city_name:" + weatherInfo.getDisplayName());
            views.setTextViewText(R.id.tv_city_name, weatherInfo.getDisplayName());
            views.setImageViewResource(R.id.iv_refresh, WeatherIconUtils.getRefreshIcon(shouldSetDarkColor));

            // An icon code of -1 marks missing data. The temperature shows a placeholder and the unit
            // is hidden.
            if (weatherInfo.getIconCode() == -1)
            {
                views.setImageViewResource(R.id.iv_icon,
                        shouldSetDarkColor ? R.drawable.dark_cloudy : R.drawable.shadow_ic_cloudy);
                views.setTextViewText(R.id.tv_temp_current, context.getString(R.string.str_null));
                views.setViewVisibility(R.id.tv_temp_unit, View.GONE);
            }
            else
            {
                // Example: an icon code of 47 selects an icon, while 48 leaves iv_icon unchanged
                // and only logs an error. The temperature below is shown in both cases.
                int iconCode = weatherInfo.getIconCode();
                // Icon codes above 47 leave the previous icon in place and only log. Values up to 47
                // are passed on to pick an icon.
                if (iconCode > 47)
                {
                    WeatherLog.error(TAG, "fatal error: idx > IconHelper.PHRASE_ARRAY.length   ==>" + iconCode);
                }
                else
                {
                    views.setImageViewResource(R.id.iv_icon,
                            WeatherIconUtils.getDarkOrShadowIcon(iconCode,
                                    "D".equals(weatherInfo.getDayIndex()), shouldSetDarkColor));
                }
                // use the temperature unit chosen in settings
                int temperature = AppPreferences.getInstance().getString("TempUnit", "\u2103").equals("\u2103")
                        ? weatherInfo.getTemperature()
                        : TemperatureUtils.celsiusToFahrenheit(weatherInfo.getTemperature());
                views.setTextViewText(R.id.tv_temp_current, context.getResources().getString(R.string.str_format_temp, temperature));
                views.setViewVisibility(R.id.tv_temp_unit, View.VISIBLE);
            }
        }
        // Runs last so the size adjustment covers all text set above.
        WidgetHelper.adjustTextSizeForLocale(views);
    }

    public int getWidgetType()
    {
        // The base type 0 is compared against the type extra of incoming broadcasts and written
        // into refresh intents.
        return 0;
    }

    public void setErrorHint(Context context, RemoteViews views, int state)
    {
        // States 1 and 2 have fixed texts. Every other state uses networkAvailable as last written
        // by onHintWithWeather.
        switch (state)
        {
            case 1:
                views.setTextViewText(R.id.tv_update_failed, context.getString(R.string.str_location_closed));
                break;

            case 2:
                views.setTextViewText(R.id.tv_update_failed, context.getString(R.string.str_locating_failed));
                break;

            default:
                if (networkAvailable)
                {
                    views.setTextViewText(R.id.tv_update_failed, context.getString(R.string.str_update_failed));
                }
                else
                {
                    views.setTextViewText(R.id.tv_update_failed, context.getString(R.string.str_hint_connect_to_network));
                }
                break;
        }
        // Shows only the failure layout, hiding both the weather info and the add-city layout.
        setStateVisibility(3, views);
        boolean shouldSetDarkColor = WidgetHelper.isLightWallpaper(context);
        views.setTextColor(R.id.tv_update_failed,
                shouldSetDarkColor ? context.getColor(R.color.appwidget_color_light) : Color.WHITE);
    }

    public void setStateVisibility(int state, RemoteViews views)
    {
        // Cases 1 to 3 each leave exactly one of the three layouts visible, in the order add city,
        // weather info, failure. Any other value changes nothing.
        switch (state)
        {
            case 1:
                views.setViewVisibility(R.id.layout_show_info, View.GONE);
                views.setViewVisibility(R.id.layout_add_city, View.VISIBLE);
                views.setViewVisibility(R.id.layout_update_failed, View.GONE);
                break;

            case 2:
                views.setViewVisibility(R.id.layout_show_info, View.VISIBLE);
                views.setViewVisibility(R.id.layout_add_city, View.GONE);
                views.setViewVisibility(R.id.layout_update_failed, View.GONE);
                break;

            case 3:
                views.setViewVisibility(R.id.layout_show_info, View.GONE);
                views.setViewVisibility(R.id.layout_add_city, View.GONE);
                views.setViewVisibility(R.id.layout_update_failed, View.VISIBLE);
                break;

            default:
                break;
        }
    }

    public void setRefreshClick(Context context, RemoteViews views, int widgetId)
    {
        // The click comes back to onReceive as the refresh action and, when its type matches, goes
        // to onUpdateClicked.
        Intent intent = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_REFRESH_CLICKED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("app_widget_key", widgetId);
        intent.putExtra("type_key", getWidgetType());
        // The widget id as request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps its type extra current.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_refresh, pendingIntent);
    }

    /**
     * Sets both click targets after the content has been rendered into the same RemoteViews.
     */
    private void updateWidgetStateViews(Context context, RemoteViews rv, UpdateParams updateParams)
    {
        setClickIntent(context, rv, updateParams.weatherInfo);
        setRefreshClick(context, rv, updateParams.widgetId);
    }
}
