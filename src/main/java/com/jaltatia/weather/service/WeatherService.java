/*
 * Background worker that fetches weather, weather alerts and city details and writes them into
 * WeatherRepository. Callers build intents with the static factory methods, and onHandleIntent
 * dispatches on the action string to one handler. Each handler combines RxJava streams from
 * LocationCityRepository and WeatherRepository and acts on the result in an observer. The integer
 * request code is a bit set: bits 2, 4 and 8 choose data sources, bit 1 makes a successful weather
 * fetch start an alert fetch, and bit 0x10 files alerts under the stored previous located city
 * key. Results go out as package-only broadcasts, and callback intents are posted to the main
 * thread for the static listeners.
 */
package com.jaltatia.weather.service;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.ACCU.network.AccuRequestHub;
import com.jaltatia.weather.data.TWC.LocationCityRepository;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.DailyForecast;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;
import com.jaltatia.weather.data.TWC.model.WeatherReport;
import com.jaltatia.weather.data.TWC.beans.AlertBean;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.beans.ConditionBean;
import com.jaltatia.weather.data.TWC.beans.DailyBean;
import com.jaltatia.weather.data.TWC.beans.HourlyBean;
import com.jaltatia.weather.utils.AlertNotifier;
import com.jaltatia.weather.utils.CityManager;
import com.jaltatia.weather.utils.WeatherLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * As an IntentService it handles intents one at a time, in arrival order, on its own worker
 * thread.
 */
public class WeatherService extends IntentService {
    /**
     * Shared by all service instances; the copy-on-write list lets notifyListeners iterate a
     * snapshot while other threads add or remove listeners.
     */
    private static final CopyOnWriteArrayList<IntentListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Each field holds only the latest subscription its handler created, and cancelFetch disposes
     * exactly these two.
     */
    private DisposableObserver<WeatherReport> weatherSubscription;
    private DisposableObserver<List<WeatherAlert>> alertSubscription;

    private Handler mainHandler;
    private CityManager cityManager;

    public interface IntentListener {
        void onIntent(Intent intent);
    }

    public WeatherService() {
        super("WeatherService");
        // With intent redelivery, an intent whose onHandleIntent had not returned when the process
        // was killed is delivered again on restart.
        setIntentRedelivery(true);
        // Main-thread handler used by postToMainThread, so listeners run on the main thread and
        // not on the worker thread.
        mainHandler = new Handler(Looper.getMainLooper());
        cityManager = CityManager.getInstance();
    }

    /**
     * A cancel is queued like any other intent, so it acts only after the intents ahead of it have
     * been handled.
     */
    public static Intent createCancelIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction("fetchCancel");
        return intent;
    }

    /**
     * Builds an alert request with alwaysShow false, notify type "all" and no callback; bit 1 of
     * requestCode must be set or handleFetchAlert does nothing.
     */
    public static Intent createAlertIntentForAll(Context context, int requestCode,
                                                 String cityKey) {

        return buildAlertIntent(context, cityKey, false, "all", requestCode, null, null);
    }

    /**
     * With no callback class the intent carries no callbackIntent; the widget and type keys become
     * -1 and the result state 0.
     */
    public static Intent createWeatherIntent(Context context, String cityKey, int requestCode) {
        return createWeatherIntentWithCallback(context, cityKey, null, null,
                0, requestCode);
    }

    /**
     * For widget requests: the widget id and type come back in the update or connection-error
     * broadcast.
     */
    public static Intent createWeatherIntentWithCodes(Context context, String cityKey,
                                                      int widgetKey, int typeKey, int resultKey,
                                                      int requestCode) {
        return buildWeatherIntent(context, cityKey, null, null,
                widgetKey, typeKey, resultKey, requestCode, false, "all");
    }

    public static Intent createWeatherIntentWithAlert(Context context, String cityKey,
                                                      int requestCode,
                                                      boolean showAll, String notify) {
        return buildWeatherIntent(context, cityKey, null, null, -1, -1, 0,
                requestCode, showAll, notify);
    }

    /**
     * When clazz is non-null, the listeners later receive an intent aimed at clazz with this
     * action, the city key and the infoUpdateSucceeded flag.
     */
    public static Intent createWeatherIntentWithCallback(Context context, String cityKey,
                                                         Class<?> clazz, String action,
                                                         int resultKey, int requestCode) {
        return buildWeatherIntent(context, cityKey, clazz, action, -1, -1, resultKey,
                requestCode, false, "all");
    }

    /**
     * Every weather factory ends here. The weather fetch does not read fetchAlertAlwaysShow or
     * fetchInfoShowNotifyType itself; it copies them into the alert request it may start
     * afterwards.
     */
    private static Intent buildWeatherIntent(Context context, String cityKey,
                                             Class<?> clazz, String action,
                                             int widgetKey, int typeKey, int resultKey,
                                             int requestCode, boolean show, String notify) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction("fetchWeather");
        intent.putExtra("CityKey", cityKey);
        intent.putExtra("app_widget_key", widgetKey);
        intent.putExtra("RESULT_STATE_KEY", resultKey);
        intent.putExtra("type_key", typeKey);
        intent.putExtra("fetchWeatherRequestCode", requestCode);
        intent.putExtra("fetchAlertAlwaysShow", show);
        intent.putExtra("fetchInfoShowNotifyType", notify);
        if (clazz != null) {
            Intent callback = new Intent(context, clazz);
            callback.setAction(action);
            callback.putExtra("CityKey", cityKey);
            intent.putExtra("callbackIntent", callback);
        }
        return intent;
    }

    private static Intent buildAlertIntent(Context context, String cityKey,
                                           boolean alwaysShow, String notify, int requestCode,
                                           Class<?> clazz, String action) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction("fetchAlert");
        intent.putExtra("CityKey", cityKey);
        intent.putExtra("fetchAlertAlwaysShow", alwaysShow);
        intent.putExtra("fetchInfoShowNotifyType", notify);
        intent.putExtra("fetchWeatherRequestCode", requestCode);
        if (clazz != null) {
            Intent callback = new Intent(context, clazz);
            callback.setAction(action);
            intent.putExtra("callbackIntent", callback);
        }
        return intent;
    }

    /**
     * The ids travel as a string list under the CityKey extra, where handleFetchCityInfo reads
     * them back.
     */
    public static Intent createCityInfoIntent(Context context, ArrayList<String> placeIds) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction("fetchCityInfo");
        intent.putStringArrayListExtra("CityKey", placeIds);
        return intent;
    }

    /* Make sure the first day's temperature range encloses the current temperature
     * */
    private List<DailyForecast> clampFirstRange(CurrentConditions current,
                                                List<DailyForecast> dailies) {

        // Widens only the first day's range, in place, and returns the same list. For example, a
        // current 30 with a range of 18 to 25 sets the maximum to 30, and a current 10 sets the
        // minimum to 10.
        if (current != null && dailies != null && dailies.size() > 0) {
            int currentTemp = current.getTemperature();
            int minDailyTemp = dailies.get(0).getTemperatureMin();
            int maxDailyTemp = dailies.get(0).getTemperatureMax();
            if (minDailyTemp > currentTemp) {
                minDailyTemp = currentTemp;
            } else if (maxDailyTemp < currentTemp) {
                maxDailyTemp = currentTemp;
            }
            dailies.get(0).setTemperatureMin(minDailyTemp);
            dailies.get(0).setTemperatureMax(maxDailyTemp);
        }
        return dailies;
    }


    private void cancelFetch() {
        WeatherLog.debug("WeatherService", "cancelFetch");
        // Cancels every request tagged "Volley" in the shared request queue, then disposes the
        // stored subscriptions so their observers get no further events.
        AccuRequestHub.getInstance().getRequestQueue().cancelAll("Volley");

        if (weatherSubscription != null && !weatherSubscription.isDisposed()) {
            weatherSubscription.dispose();
        }

        if (alertSubscription != null && !alertSubscription.isDisposed()) {
            alertSubscription.dispose();
        }
    }

    private void sendConnectionErrorBroadcast(int widgetId, int widgetType) {
        Intent intent = new Intent(
                "com.jaltatia.weather.service.WeatherService.ACTION_CURRENT_UPDATE_CONNECTION_ERROR");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("app_widget_key", widgetId);
        intent.putExtra("type_key", widgetType);
        sendBroadcast(intent);
    }

    private void sendWeatherUpdatedBroadcast(int mode, int widgetId, int widgetType) {
        Intent intent = new Intent(
                "com.jaltatia.weather.service.WeatherService.ACTION_WEATHER_INFO_UPDATED");
        intent.setPackage(getPackageName());
        intent.putExtra("RESULT_STATE_KEY", mode);
        intent.putExtra("app_widget_key", widgetId);
        intent.putExtra("type_key", widgetType);
        sendBroadcast(intent);
    }

    /**
     * startService can throw, for instance IllegalStateException when the app may not start a
     * service from the background; the failure shows a short toast instead of propagating.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.str_locating_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void addListener(IntentListener listener) {
        // Inserts at the front, so the most recently added listener is notified first.
        listeners.add(0, listener);
    }

    /**
     * Alert request without a callback, used by the weather fetch to chain its follow-up alert
     * fetch.
     */
    private static Intent createAlertIntentWithFlag(Context context, int requestCode,
                                                    String cityKey, boolean showAlerts,
                                                    String showNotify) {

        return buildAlertIntent(context, cityKey, showAlerts, showNotify, requestCode, null, null);
    }

    private void postToMainThread(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(intent);
            }
        });
    }

    public static void removeListener(IntentListener listener) {
        listeners.remove(listener);
    }

    private void handleFetchAlert(Intent intent) {
        final String cityKey = intent.getStringExtra("CityKey");
        final boolean alwaysShow = intent.getBooleanExtra(
                "fetchAlertAlwaysShow", false);
        final String showInfoNotify = intent.getStringExtra("fetchInfoShowNotifyType");
        final int requestCode = intent.getIntExtra("fetchWeatherRequestCode", 0);

        // Only requests with bit 1 set do anything, and each such request sends the reminder
        // before the notify-type check below.
        if ((requestCode & 1) == 1) {

            WeatherLog.debug("WeatherService", "fetchAlert: requestSpecialNotification");

            AlertNotifier.fetchAndSendRemind(cityManager, cityKey, alwaysShow,
                    showInfoNotify);

            // A null or other notify type stops here, after the reminder, so no alerts are fetched
            // or stored.
            if (!"alert".equals(showInfoNotify) &&
                    !"all".equals(showInfoNotify)) {
                WeatherLog.debug("WeatherService", "Skip alert request");
                return;
            }

            final CityEntry cityEntry = WeatherRepository.getInstance().getCity(cityKey);
            final boolean showNotification = cityEntry.isShowNotification();
            final String placeId = cityEntry.getPlaceId();

            final String notifyCityKey;
            // With bit 0x10 the stored alerts and the alert notification are read, replaced and
            // cancelled under the key saved as oldLocateCityKey (empty string if absent); the
            // fetch itself still uses cityKey.
            if ((requestCode & 0x10) == 0x10) {

                notifyCityKey = AppPreferences.getInstance().getString("oldLocateCityKey", "");
            } else {
                notifyCityKey = cityKey;
            }
            alertSubscription = new DisposableObserver<List<WeatherAlert>>() {
                @Override
                public void onNext(List<WeatherAlert> weatherAlerts) {
                    WeatherLog.debug("WeatherService", "WeatherService fetch alert onNext");
                    // Nothing is notified when the city has notifications off or when the merge
                    // returned no unhandled alerts.
                    if (showNotification && weatherAlerts.size() > 0) {
                        // The alert switch is read here: the reminder request above also sets it,
                        // but on its own thread, and it may not have finished.
                        cityManager.setRemindType(showInfoNotify);
                        cityManager.notifyAlert(cityEntry, weatherAlerts);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    WeatherLog.info("WeatherService", "Fetch alert error", throwable);
                    // On any failure the stored alerts and their notification for notifyCityKey
                    // are dropped.
                    cityManager.cancelNotification(notifyCityKey, "alert");
                    WeatherRepository.getInstance().deleteAlerts(notifyCityKey);
                }

                @Override
                public void onComplete() {
                    WeatherLog.info("WeatherService", "WeatherService fetch alert onComplete");
                }
            };

            // zip pairs the first stored alert list with the first fetched list, so the merge sees
            // both; each server list is sorted into natural order before the merge.
            Observable.zip(
                    WeatherRepository.getInstance().observeAlerts(notifyCityKey),
                    LocationCityRepository.getInstance().fetchAlerts(cityKey, placeId)
                            .map(new Function<AlertBean, List<WeatherAlert>>() {
                                @Override
                                public List<WeatherAlert> apply(AlertBean alertBean) {
                                    List<WeatherAlert> weatherAlerts =
                                            WeatherAlert.fromBean(cityKey, alertBean);
                                    Collections.sort(weatherAlerts);
                                    return weatherAlerts;
                                }
                            }),
                    new BiFunction<List<WeatherAlert>, List<WeatherAlert>, List<WeatherAlert>>() {
                        @Override
                        public List<WeatherAlert> apply(List<WeatherAlert> old,
                                                    List<WeatherAlert> serverAlerts) {
                            List<WeatherAlert> weatherAlerts = new ArrayList<>();
                            // End times are in seconds, so they are scaled to milliseconds before
                            // the comparison; an alert ending exactly now is dropped.
                            long now = System.currentTimeMillis();
                            for (WeatherAlert alert : serverAlerts) {
                                if (alert.getEndTime() * 1000L > now) {
                                    weatherAlerts.add(alert);
                                }
                            }

                            if (weatherAlerts.isEmpty()) {
                                cityManager.cancelNotification(notifyCityKey, "alert");
                            }

                            // Reverses WeatherAlert's natural order for both notifying and
                            // storing.
                            Collections.sort(weatherAlerts, Collections.reverseOrder());

                            List<WeatherAlert> alertsToNotify = new ArrayList<>();
                            if (alwaysShow) {
                                alertsToNotify = weatherAlerts;
                            } else {
                                // Each new alert that equals a stored one takes over its handled
                                // flag, so an alert marked handled earlier stays handled and is
                                // filtered out at the end.
                                int oldSize = old.size();
                                int newSize = weatherAlerts.size();

                                for (int i = 0; i < newSize; ++i) {
                                    WeatherAlert newAlert = weatherAlerts.get(i);
                                    for (int j = 0; j < oldSize; ++j) {
                                        WeatherAlert oldAlert = old.get(j);
                                        if (newAlert.equals(oldAlert)) {
                                            newAlert.setHandled(oldAlert.isHandled());
                                        }
                                    }
                                }

                                // If the merged list equals the stored one, alertsToNotify stays
                                // empty and nothing is notified, though the store is still
                                // rewritten below.
                                if (old.equals(weatherAlerts)) {
                                    WeatherLog.debug("WeatherService", "Fetch the same alerts.");
                                } else {
                                    alertsToNotify = weatherAlerts;
                                }
                            }
                            // Stored alerts are always replaced with all unexpired alerts, not
                            // with alertsToNotify, so the store keeps alerts that are not
                            // notified.
                            WeatherRepository.getInstance().deleteAlerts(notifyCityKey);
                            boolean result = WeatherRepository.getInstance().insertAlerts(weatherAlerts);
                            WeatherLog.info("WeatherService", "alert inserted " +
                                    (result ? "succeed" : "failed"));

                            // Only alerts not yet handled go on to onNext.
                            List<WeatherAlert> filterAlerts = new ArrayList<>();
                            for (WeatherAlert newAlert : alertsToNotify) {
                                if (!newAlert.isHandled()) {
                                    filterAlerts.add(newAlert);
                                }
                            }
                            return filterAlerts;
                        }
                    }
            ).subscribe(alertSubscription);
        }
    }

    private void handleFetchWeather(Intent request) {
        final String cityKey = request.getStringExtra("CityKey");

        final Intent callbackIntent =
                request.getParcelableExtra("callbackIntent");

        final int widgetId = request.getIntExtra("app_widget_key", -1);

        final int widgetType = request.getIntExtra("type_key", -1);

        // The default 15 sets bits 1, 2, 4 and 8: all data comes from the remote source, followed
        // by an alert request.
        final int requestCode = request.getIntExtra("fetchWeatherRequestCode", 15);

        final int resultState = request.getIntExtra("RESULT_STATE_KEY", 0);

        WeatherLog.debug("WeatherService", "fetchWeatherTwc " + cityKey);

        weatherSubscription = new DisposableObserver<WeatherReport>() {
            @Override
            public void onNext(WeatherReport weatherReport) {
                WeatherLog.debug("WeatherService", "WeatherService fetch weather onNext");
                CurrentConditions current = weatherReport.getCurrent();
                if (current != null) {
                    WeatherRepository.getInstance().saveCondition(cityKey, current);
                }
                List<HourlyForecast> hourlies = weatherReport.getHourly();
                if (hourlies != null && hourlies.size() > 0) {
                    WeatherRepository.getInstance().replaceHourly(cityKey, hourlies);
                }
                List<DailyForecast> dailies = weatherReport.getDaily();
                if (dailies != null && dailies.size() > 0) {
                    WeatherRepository.getInstance().replaceDaily(cityKey, dailies);
                }

                // When the request carries a non-zero result state and is for the city stored as
                // LocateCityKey, the LocateFailed flag is set to true.
                if (resultState != 0) {
                    if (AppPreferences.getInstance().getString("LocateCityKey").equals(cityKey)) {
                        AppPreferences.getInstance().putBoolean("LocateFailed", true);
                    }
                }

                if (callbackIntent != null) {
                    callbackIntent.putExtra(
                            "infoUpdateSucceeded", true);
                    postToMainThread(callbackIntent);
                }

                // If no first city is recorded yet, the city of this successful fetch becomes
                // FirstCityKey; only fetches of that city send the update broadcast.
                String firstCityKey = AppPreferences.getInstance().getString("FirstCityKey");
                if (TextUtils.isEmpty(firstCityKey)) {
                    AppPreferences.getInstance().putString("FirstCityKey", cityKey);
                    firstCityKey = cityKey;
                }

                if (firstCityKey.equals(cityKey)) {
                    // Without a widget id the broadcast carries 0 for both the widget id and the
                    // type.
                    if (widgetId != -1) {
                        sendWeatherUpdatedBroadcast(resultState, widgetId, widgetType);
                    } else {
                        sendWeatherUpdatedBroadcast(resultState, 0, 0);
                    }
                }

                // Bit 1 chains an alert request for the same city. It passes the full request code
                // on, so bit 0x10 still applies there, and it runs as a new intent after this one.
                if ((requestCode & 1) == 1) {

                    boolean showAlerts = request.getBooleanExtra(
                            "fetchAlertAlwaysShow", false);

                    String showNotify = request.getStringExtra(
                            "fetchInfoShowNotifyType");

                    Intent alertRequest = createAlertIntentWithFlag(
                            WeatherService.this, requestCode, cityKey, showAlerts, showNotify
                    );

                    startServiceSafely(WeatherService.this, alertRequest);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                WeatherLog.error("WeatherService", "Fetch weather error", throwable);
                // Connection errors are broadcast only for widget requests; a caller with a
                // callback learns of the failure through infoUpdateSucceeded false and its
                // original result state.
                if (widgetId != -1) {
                    sendConnectionErrorBroadcast(widgetId, widgetType);
                }

                if (callbackIntent != null) {
                    callbackIntent.putExtra(
                            "infoUpdateSucceeded", false);
                    callbackIntent.putExtra(
                            "RESULT_STATE_KEY", resultState);
                    postToMainThread(callbackIntent);
                }

            }

            @Override
            public void onComplete() {
                WeatherLog.info("WeatherService", "WeatherService fetch weather onComplete");
            }
        };

        // Bits 8, 4 and 2 pick the remote source over the local store for
        // current conditions, hourly and daily data respectively.
        boolean remoteCurrent = (requestCode & 8) == 8;

        boolean remoteHourly = (requestCode & 4) == 4;

        boolean remoteDaily = (requestCode & 2) == 2;

        Observable<ConditionBean> currents = remoteCurrent ?
                LocationCityRepository.getInstance().fetchCurrentConditions(cityKey) :
                WeatherRepository.getInstance().observeConditionBean(cityKey);

        Observable<HourlyBean> hourlies = remoteHourly ?
                LocationCityRepository.getInstance().fetchHourlyForecasts(cityKey) :
                WeatherRepository.getInstance().observeHourlyBean(cityKey);

        Observable<DailyBean> dailies = remoteDaily ?
                LocationCityRepository.getInstance().fetchDailyForecasts(cityKey) :
                WeatherRepository.getInstance().observeDailyBean(cityKey);

        // zip waits for one item from each of the three sources and builds one report from them.
        Observable.zip(currents, hourlies, dailies, (current, hourly, daily) -> {
            CurrentConditions condition =
                    current == null ? null : new CurrentConditions(cityKey, current);
            List<HourlyForecast> forecasts =
                    hourly == null ? null : HourlyForecast.buildList(cityKey, hourly);
            List<DailyForecast> dailyForecasts =
                    daily == null ? null : DailyForecast.buildList(cityKey, daily);

            // The cached time is stamped only when all three parts came from the remote source; a
            // report that mixes in stored data is not stamped.
            if (remoteCurrent && remoteHourly && remoteDaily && condition != null) {
                condition.setCachedTime(System.currentTimeMillis());
            }

            return new WeatherReport(condition, forecasts, dailyForecasts, null);
        })
                .map(new Function<WeatherReport, WeatherReport>() {
                    @Override
                    public WeatherReport apply(WeatherReport weatherReport) {
                        CurrentConditions current = weatherReport.getCurrent();
                        List<DailyForecast> dailies = weatherReport.getDaily();
                        if (current != null && dailies != null) {
                            boolean isDay = WeatherRepository.getInstance()
                                    .isDaytimeForecast(dailies, current.getDayOrNight());
                            String dayNightTag = isDay ? "D" : "N";

                            current.setDayOrNight(dayNightTag);

                            weatherReport.setCurrent(current);
                            weatherReport.setDaily(clampFirstRange(current, dailies));
                        }
                        return weatherReport;
                    }
                })
                .subscribe(weatherSubscription);

    }

    private void handleFetchCityInfo(Intent intent) {
        ArrayList<String> placeIds =
                intent.getStringArrayListExtra("CityKey");
        WeatherLog.info("WeatherService", "fetchCityInfo:");
        // Each place id becomes one CityEntry from a remote lookup; flatMap merges the results, so
        // entries may arrive in a different order than the ids.
        Observable.fromIterable(placeIds)
                .flatMap(new Function<String, ObservableSource<CityEntry>>() {
                    @Override
                    public ObservableSource<CityEntry> apply(final String placeId) {
                        WeatherLog.debug("WeatherService", "fetchCityInfo placeId " + placeId);
                        return Observable.zip(
                                Observable.just(placeId),
                                LocationCityRepository.getInstance().fetchCityInfo(placeId),
                                new BiFunction<String, CityInfo, CityEntry>() {
                                    @Override
                                    public CityEntry apply(String placeId, CityInfo cityInfo) {
                                        return new CityEntry(placeId, cityInfo);
                                    }
                                }
                        );
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<CityEntry>() {
                    @Override
                    public void onNext(CityEntry cityEntry) {
                        WeatherLog.debug("WeatherService",
                                "fetchCityInfo onNext: " + cityEntry.getCityName());
                        WeatherRepository.getInstance().updateCityInfo(cityEntry);
                    }

                    // A failure for any id ends the whole stream and onComplete does not run, so
                    // the language is not saved and no broadcast is sent.
                    @Override
                    public void onError(Throwable throwable) {
                        WeatherLog.error("WeatherService", "fetchCityInfo failed", throwable);
                    }

                    @Override
                    public void onComplete() {
                        WeatherLog.debug("WeatherService", "fetchCityInfo complete.");
                        // Records the device's current language code once every id has finished,
                        // then broadcasts a general update with result state, widget id and type
                        // all 0.
                        AppPreferences.getInstance().putString("currentLanguage",
                                Locale.getDefault().getLanguage());
                        sendWeatherUpdatedBroadcast(0, 0, 0);
                    }
                });

    }

    /**
     * Called on the main thread through postToMainThread; the loop walks a snapshot of the
     * listener list.
     */
    void notifyListeners(Intent intent) {
        for (IntentListener listener : listeners) {
            listener.onIntent(intent);
        }
    }

    // Falls back to the application context when this context returns no service.
    @Override
    public Object getSystemService(String name) {
        Object systemService = super.getSystemService(name);

        return (systemService == null) ? getApplicationContext().getSystemService(name) :
                systemService;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and ignored; an unknown action is ignored without any log.
        if (intent == null) {
            WeatherLog.error("WeatherService", "onHandleIntent: could not handle null intent");
            return;
        }

        String action = intent.getAction();
        if ("fetchWeather".equals(action)) {
            handleFetchWeather(intent);

        } else if ("fetchAlert".equals(action)) {
            handleFetchAlert(intent);

        } else if ("fetchCityInfo".equals(action)) {
            handleFetchCityInfo(intent);

        } else if ("fetchCancel".equals(action)) {
            cancelFetch();
        }
    }
}
