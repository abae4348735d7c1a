/*
 * Keeps weather data and the ongoing notification current as a sticky started service. Callers
 * send action intents built by the static factories; onStartCommand dispatches them to a reset, a
 * periodic update, a first or remind city refresh, a city info refresh or a notification update.
 * resetUpdate re-arms an exact alarm three hours ahead that sends ACTION_UPDATE_WEATHER_DATA back
 * here, and doUpdate re-arms it only after its waking-hours and updated-today checks pass. Cities
 * with sequence 0 are located through UpdateLocateService first, whose result returns in
 * onIntentReceived, and WeatherService reports success through onIntent, which marks the day as
 * updated.
 */
package com.jaltatia.weather.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.common.base.util.AppState;
import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.receiver.DynamicReceiver;
import com.jaltatia.weather.utils.CityManager;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.UpdateTimeUtils;
import com.jaltatia.weather.utils.WeatherLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoUpdateService extends Service implements
        UpdateLocateService.LocateCallback, WeatherService.IntentListener {

    /**
     * Process-wide flag read only by initService; starts through the other factories ignore it.
     */
    private static boolean initialized = false;

    private AlarmManager alarmManager;
    private DynamicReceiver dynamicReceiver;
    /**
     * Time of the last notification rebuild, used to drop rebuilds less than 200 ms apart; 0 means
     * none yet.
     */
    private long lastNotificationTime = 0;
    private CityManager cityManager;

    public static Intent createUpdateFirstCityIntent(Context context) {
        Intent intent = new Intent(context, AutoUpdateService.class);
        intent.setAction("ACTION_UPDATE_FIRST_CITY");

        return intent;
    }

    public static Intent createResetIntent(Context context) {
        Intent intent = new Intent(context, AutoUpdateService.class);
        intent.setAction("ACTION_RESET_AUTO_UPDATE");

        return intent;
    }

    public static Intent createUpdateCityInfoIntent(Context context) {
        Intent intent = new Intent(context, AutoUpdateService.class);
        // This lowercase action string must match the one checked in onStartCommand.
        intent.setAction("action_update_city_info");

        return intent;
    }

    /**
     * City names are fetched again only when the language they were stored in is no longer the
     * current one; with none stored, nothing is fetched.
     */
    public static void fetchCityInfo(Context context) {
        String currentLanguage = Locale.getDefault().getLanguage();
        if (!currentLanguage.equals(AppPreferences.getInstance().getString("currentLanguage", currentLanguage))) {
            WeatherLog.debug("AutoUpdateService", "Try to change language");
            context.startService(createUpdateCityInfoIntent(context));
        }
    }

    /**
     * The listener is added before the locate request starts, so the result reaches
     * onIntentReceived, which removes it again.
     */
    private void requestLocateCity(String cityKey, int fetchWeatherCode) {
        UpdateLocateService.addListener(this);
        startService(UpdateLocateService.newLocateIntent(this, AutoUpdateService.class,
                "AUTO_UPDATE_LOCATE", cityKey, fetchWeatherCode));
    }

    /**
     * Once the flag is set, later calls in the same process do nothing, even if the service has
     * since stopped.
     */
    public static void initService(Context context) {
        if(!initialized) {
            WeatherLog.debug("AutoUpdateService", "initService");
            initialized = true;
            context.startService(new Intent(context, AutoUpdateService.class));
        }
    }

    public static void sendWeatherNotificationUpdate(Context context) {
        Intent intent = new Intent(context, AutoUpdateService.class);
        intent.setAction("ACTION_UPDATE_WEATHER_NOTIFICATION");
        context.startService(intent);
    }

    private void requestFirstCity() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            WeatherRepository weatherRepository = WeatherRepository.getInstance();
            // get(0) is the current city; the list must have at least one entry, and a city with
            // an empty geo key is skipped.
            CityEntry firstCity = weatherRepository.getLocatedAndNotifyCities().get(0);
            String cityKey = firstCity.getGeoKey();
            if (!TextUtils.isEmpty(cityKey)) {
                WeatherLog.debug("AutoUpdateService", "Request first city " + cityKey);
                if (firstCity.getCitySequence() == 0) {
                    // Code 15 sets all four request bits; a city with sequence 0 is located before
                    // its weather is fetched.
                    requestLocateCity(cityKey, 15);
                } else {
                    startService(WeatherService.createWeatherIntent(this, cityKey, 15));
                }
            }
        }
    }

    private void requestRemindCity() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            WeatherRepository weatherRepository = WeatherRepository.getInstance();
            // get(1) needs a list of at least two entries; the remind city is handled like the
            // first city.
            CityEntry remindCity = weatherRepository.getLocatedAndNotifyCities().get(1);
            String cityKey = remindCity.getGeoKey();
            if (!TextUtils.isEmpty(cityKey)) {
                WeatherLog.debug("AutoUpdateService", "Request remind city " + cityKey);
                if (remindCity.getCitySequence() == 0) {
                    requestLocateCity(cityKey, 15);
                } else {
                    startService(WeatherService.createWeatherIntent(this, cityKey, 15));
                }
            }
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        if("AUTO_UPDATE_LOCATE".equals(action)) {
            UpdateLocateService.removeListener(this);

            // The code passed into the locate intent comes back here, defaulting to 15, and the
            // weather fetch uses the key that the locate step returned.
            int fetchWeatherCode = intent.getIntExtra("fetchWeatherRequestCode", 15);
            String key = intent.getStringExtra("locateCityKey");
            startService(WeatherService.createWeatherIntentWithCallback(this, key,
                    AutoUpdateService.class, null, 0, fetchWeatherCode));
        }
    }

    @Override
    public void onIntent(Intent intent) {
        // The listener is removed whatever the result, so one callback ends the registration that
        // resetUpdate made.
        boolean result = intent.getBooleanExtra("infoUpdateSucceeded", false);
        if(result && !UpdateTimeUtils.isUpdatedToday()) {
            UpdateTimeUtils.markUpdatedToday();
        }

        WeatherService.removeListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        WeatherLog.debug("AutoUpdateService", "onCreate");
        // The alarm manager must be set here, because cancelPendingAlarm and scheduleAlarm use it
        // on every reset and update.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        dynamicReceiver = new DynamicReceiver();
        dynamicReceiver.register(this);
        cityManager = CityManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dynamicReceiver);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Read with a default of true and used only in the log text; resetUpdate and
                // doUpdate read the same key with a default of false.
                boolean hasWidget = AppPreferences.getInstance().getBoolean("AutoUpdate", true);
                if ("ACTION_UPDATE_WEATHER_DATA".equals(action)) {
                    WeatherLog
                            .debug("AutoUpdateService",
                                    "do detect ACTION_UPDATE_WEATHER_DATA " + (hasWidget ?
                                            "have widget" : "have no widget"));
                    doUpdate();
                } else if ("ACTION_RESET_AUTO_UPDATE".equals(action)) {
                    WeatherLog
                            .debug("AutoUpdateService",
                                    "do ACTION_RESET_AUTO_UPDATE " + (hasWidget ? "have widget" :
                                            "have no widget"));
                    resetUpdate();
                } else if ("action_update_city_info".equals(action)) {
                    WeatherLog.debug("AutoUpdateService", "do ACTION_UPDATE_CITY_INFO");
                    fetchCityInfo();
                } else if ("ACTION_UPDATE_REMIND_CITY".equals(action)) {
                    WeatherLog.debug("AutoUpdateService", "do ACTION_UPDATE_REMIND_CITY");
                    requestRemindCity();
                } else if("ACTION_UPDATE_FIRST_CITY".equals(action)) {
                    WeatherLog.debug("AutoUpdateService", "do UPDATE_ONLY_FIRST_CITY");
                    requestFirstCity();
                } else if("ACTION_UPDATE_WEATHER_NOTIFICATION".equals(action)) {
                    updateWeatherNotification();
                }
            } else {
                // An intent without an action refreshes the notification.
                WeatherLog.error("AutoUpdateService", "action null");
                updateWeatherNotification();
            }
        }

        // After the process is killed the system restarts the service with a null intent, which
        // the null check above skips.
        return START_STICKY;
    }

    private void updateWeatherNotification() {
        // A hidden notification takes the service out of the foreground and removes the
        // notification.
        if (AppState.isNotificationHidden()) {
            stopForeground(true);
            return;
        }
        WeatherLog.debug("AutoUpdateService", "updateWeatherNotification");
        WeatherRepository weatherRepository = WeatherRepository.getInstance();
        WeatherDetails weatherDetails = weatherRepository.getFirstCity();
        if (weatherDetails != null) {
            long currentTimeMillis = System.currentTimeMillis();
            // Rebuilds closer than 200 ms are dropped: calls at 1000 and 1150 ms rebuild once.
            // Math.abs also lets a clock that moved back pass.
            if (lastNotificationTime == 0 ||
                    Math.abs(lastNotificationTime - currentTimeMillis) > 200) {
                WeatherLog.debug("AutoUpdateService", "real updateWeatherNotification");
                lastNotificationTime = currentTimeMillis;
                Notification notification = cityManager.buildOngoingNotification(weatherDetails);
                startForeground(cityManager.getWeatherNotificationId(), notification);
            }
        } else {
            WeatherLog.debug("AutoUpdateService", "stopForeground");
            // Resetting to 0 lets the next call with a first city rebuild at once.
            lastNotificationTime = 0;
            stopForeground(true);
        }
    }

    private void fetchCityInfo() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            WeatherRepository weatherRepository = WeatherRepository.getInstance();
            List<CityEntry> cities = weatherRepository.getCities();
            ArrayList<String> placeIds = new ArrayList<>();

            // Each city gets its own alert request with code 1, and one city info request then
            // covers all place ids; an empty city list still sends an empty list.
            for(CityEntry city : cities) {
                placeIds.add(city.getPlaceId());

                startService(WeatherService.createAlertIntentForAll(this,
                        1, city.getGeoKey()));
            }

            WeatherLog.debug("AutoUpdateService", "fetchCityInfo: " + placeIds.toString());
            startService(WeatherService.createCityInfoIntent(this, placeIds));
        }
    }

    /**
     * 重置自动更新：请求当前城市和提醒城市的天气数据，并重新设定定时更新
     */
    public void resetUpdate() {
        // Cancelling first leaves at most one pending update alarm, since scheduleAlarm re-arms at
        // the end.
        cancelPendingAlarm();
        WeatherRepository weatherRepository = WeatherRepository.getInstance();
        List<CityEntry> locatedAndNotifyCity = weatherRepository.getLocatedAndNotifyCities();
        CityEntry currentCity = locatedAndNotifyCity.get(0);
        CityEntry remindCity = locatedAndNotifyCity.get(1);
        String currentCityKey = currentCity.getGeoKey();
        String remindCityKey = remindCity.getGeoKey();
        boolean autoUpdate = AppPreferences.getInstance().getBoolean("AutoUpdate", false);
        boolean bigWidgetPlaced = AppPreferences.getInstance()
                .getBoolean("eventBigWidgetState", false);
        int fetchWeatherCode = 0;
        if (NetworkUtils.isNetworkAvailable(this) && !UpdateTimeUtils.isUpdatedToday()
                && !TextUtils.isEmpty(currentCityKey)) {
            // The listener is added only when a request is sent, as only onIntent removes it.
            WeatherService.addListener(this);
            // Bits: 8 for auto update, 2 for the big widget, 1 when the current and remind
            // cities match; 0xc adds 4 and 8 for details, e.g. 1|2|0xc = 15.
            fetchWeatherCode |= (autoUpdate ? 8 : 0);
            fetchWeatherCode |= (bigWidgetPlaced
                    ? 2
                    : 0);
            // With different cities in daytime, auto update on and no big widget, the current city
            // gets 8 (1000) and the remind city 13 (1101); at night the remind city gets only 1.
            int fetchWeatherCodeForRemind = 0;
            if (currentCityKey.equals(remindCityKey)) {
                fetchWeatherCode |= 1;
                if (UpdateTimeUtils.isDaytime()) {
                    fetchWeatherCode |= 0xc;
                }
            } else {
                if (UpdateTimeUtils.isDaytime()) {
                    fetchWeatherCodeForRemind = 13;
                } else {
                    fetchWeatherCodeForRemind = 1;
                }
            }
            WeatherLog.debug("AutoUpdateService",
                    "resetUpdate: fetchWeatherCode " + Integer.toBinaryString(fetchWeatherCode)
                            + "  fetchWeatherCodeForRemind " + Integer
                            .toBinaryString(fetchWeatherCodeForRemind));

            // A current city with sequence 0 is located first, and the fetch then follows from
            // onIntentReceived.
            if (currentCity.getCitySequence() == 0) {
                requestLocateCity(currentCityKey, fetchWeatherCode);
            } else {
                startService(WeatherService.createWeatherIntentWithCallback(this, currentCityKey,
                        AutoUpdateService.class, null, 0, fetchWeatherCode));
            }

            // A remind city that is absent or the current city itself needs no fetch of its own.
            if (!TextUtils.isEmpty(remindCityKey) && !currentCityKey.equals(remindCityKey)) {
                startService(WeatherService.createWeatherIntentWithCallback(this, remindCityKey,
                        AutoUpdateService.class, null, 0, fetchWeatherCodeForRemind));
            }
        }

        // The alarm is re-armed even when no request was sent, for example with no network or a
        // completed day.
        scheduleAlarm();
    }

    /**
     * Builds the same component, action and request code 0 as cancelPendingAlarm, so both refer to
     * one PendingIntent; FLAG_UPDATE_CURRENT reuses it.
     */
    private void scheduleAlarm() {
        long nowTime = System.currentTimeMillis();

        Intent newIntent = new Intent();
        newIntent.setClassName(getPackageName(), getPackageName() + ".service.AutoUpdateService");
        newIntent.setAction("ACTION_UPDATE_WEATHER_DATA");
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires 3 × 3600000 = 10800000 ms after now and wakes the device; for example, a reset at
        // time T brings ACTION_UPDATE_WEATHER_DATA at T + 10800000.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nowTime + 3 * DateUtils.HOUR_IN_MILLIS, pendingIntent);
    }

    /**
     * 定时更新天气数据
     */
    public void doUpdate() {
        // Outside waking hours the method returns after this cancel, so no alarm stays armed until
        // a later reset.
        cancelPendingAlarm();

        if (!UpdateTimeUtils.isWakingHours()) {
            WeatherLog.debug("AutoUpdateService", "doUpdate: not today interval");
            return;
        }

        if (!UpdateTimeUtils.isUpdatedToday()) {
            WeatherLog.debug("AutoUpdateService", "doUpdate: not reset today.");
            //进行一次重置操作
            startService(createResetIntent(this));
            return;
        }

        // Re-arming before the fetch keeps the three-hour chain going even when no city or network
        // is available below.
        scheduleAlarm();
        WeatherRepository weatherRepository = WeatherRepository.getInstance();
        List<CityEntry> cities = weatherRepository.getLocatedAndNotifyCities();
        CityEntry currentCity = cities.get(0);
        CityEntry remindCity = cities.get(1);
        String currentCityKey = currentCity.getGeoKey();
        String remindCityKey = remindCity.getGeoKey();
        boolean autoUpdate = AppPreferences.getInstance().getBoolean("AutoUpdate", false);
        if (!TextUtils.isEmpty(currentCityKey) && NetworkUtils.isNetworkAvailable(this)) {
            int fetchWeatherCode = 0;
            // Only the auto-update bit and bit 1 are used here; the detail bits 4 and 8 from
            // resetUpdate's daytime case are not set.
            fetchWeatherCode |= (autoUpdate ? 8 : 0);

            // When both cities match, bit 1 on the current request covers the remind city; a
            // separate remind city gets only an alert request.
            if (currentCityKey.equals(remindCityKey)) {
                fetchWeatherCode |= 1;
            } else if (!TextUtils.isEmpty(remindCityKey)) {
                // handleFetchAlert works only with bit 1 set.
                startService(WeatherService.createAlertIntentForAll(this, fetchWeatherCode | 1,
                        remindCityKey));
            }

            WeatherLog.debug("AutoUpdateService",
                    "doUpdate: fetchWeatherCode " + Integer.toBinaryString(fetchWeatherCode));

            // The fetch code goes through the locate step for a sequence-0 city, but no
            // WeatherService listener is added here, so no result reaches onIntent.
            if (currentCity.getCitySequence() == 0) {
                requestLocateCity(currentCityKey, fetchWeatherCode);
            } else {
                startService(WeatherService.createWeatherIntent(this, currentCityKey,
                        fetchWeatherCode));
            }
        } else {
            WeatherLog.debug("AutoUpdateService", "doUpdate: have not city or no network.");
        }
    }

    /**
     * The PendingIntent matches the scheduled one by component, action and request code, so cancel
     * removes it whichever path armed it.
     */
    private void cancelPendingAlarm() {
        WeatherLog.info("AutoUpdateService", "AutoUpdateService  cancelPendingAlarm");
        Intent newIntent = new Intent();
        newIntent.setClassName(getPackageName(), getPackageName() + ".service.AutoUpdateService");
        newIntent.setAction("ACTION_UPDATE_WEATHER_DATA");
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
