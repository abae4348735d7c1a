/*
 * Builds and posts reminder, alert and ongoing weather notifications from a process-wide singleton
 * that init must create before getInstance works. setRemindType fixes remindType and enabledFlags
 * from the preferences. sendRemindNotification reads both with AlertNotifier's mask, posts at most
 * one weather reminder per call and records the type bits in currentFlags, which
 * cancelNotification later consults. Rain, snow, hail and cooling notifications for a city share
 * one id, so each new one replaces the previous; alerts have their own id per city, and the
 * ongoing notification uses one id for all cities. Builders use the channel ids "alert",
 * "specialWeather" and "weather", which LanguageHelper creates.
 */
package com.jaltatia.weather.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;
import com.jaltatia.weather.display.WeatherDisplayActivity;
import com.jaltatia.weather.receiver.NotificationReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds and posts weather remind and alert notifications
 */

public class CityManager extends ContextWrapper {
    private static final String TAG = CityManager.class.getSimpleName();
    private static CityManager sInstance;
    private NotificationManager notificationManager;
    /**
     * Set only by setRemindType to "all", "alert" or "special"; null before its first call.
     */
    private String remindType;
    /**
     * Reminder bits allowed for the current remind type after user settings. It is 0 until
     * setRemindType runs, so neither notifyAlert nor sendRemindNotification posts anything before
     * that.
     */
    private int enabledFlags = 0;
    /**
     * Type bits (at most 15) from the last sendRemindNotification outside alert mode;
     * cancelNotification uses its highest bit to tell which type is showing.
     */
    private int currentFlags = 0;

    private CityManager(Context context) {
        super(context);
    }

    /**
     * The title is the first alert. The content intent opens details by broadcast when the city
     * has a place id, otherwise the display activity. Content and delete intents both use the city
     * key hash as request code.
     */
    private NotificationCompat.Builder buildAlertNotification(CityEntry city, List<WeatherAlert> alerts) {
        // An empty list throws, because the title reads alerts.get(0).
        if (alerts.size() <= 0) {
            throw new IllegalArgumentException("Alert should not empty");
        }
        NotificationCompat.Builder builder = createBuilder("alert")
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        PendingIntent pendingIntent;
        String placeId = city.getPlaceId();
        String cityKey = city.getGeoKey();
        if (null != placeId && !TextUtils.isEmpty(placeId)) {
            Intent intent = NotificationReceiver.createDetailIntent(this, String.format(getString(R.string.url_to_current),
                    placeId, SupportUtils.getSupportedLocale()));
            pendingIntent = PendingIntent.getBroadcast(this, cityKey.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent localIntent = new Intent(this, WeatherDisplayActivity.class);
            localIntent.putExtra("CityKey", city.getGeoKey());
            localIntent.putExtra("FromNotification", true);
            pendingIntent = PendingIntent.getActivity(this, cityKey.hashCode(), localIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        Intent intent = NotificationReceiver.createCancelIntent(this, cityKey);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, cityKey.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        for (int i = 0; i < alerts.size(); i++) {
            if (i != 0) {
                inboxStyle.addLine(Html.fromHtml("<font color= \"#00000000\">" + alerts.get(i).getContent() + "</font>"));
            }
            inboxStyle.addLine(getString(R.string.tap_to_details));
        }

        builder.setContentTitle(alerts.get(0).getContent())
                .setContentText(getString(R.string.tap_to_details))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent)
                .setSubText(city.getCityName())
                .setStyle(inboxStyle);
        return builder;
    }

    private int getNotificationIcon() {
        return R.drawable.ic_notification_icon;
    }

    /**
     * On API 26 and later the channel id selects the channel's settings; older versions have no
     * channels, so the plain constructor is used.
     */
    private NotificationCompat.Builder createBuilder(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(getApplicationContext(), channelId);
        } else {
            return new NotificationCompat.Builder(getApplicationContext());
        }
    }

    /**
     * Fetched once and cached for the life of this instance.
     */
    private NotificationManager getNotificationManager() {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * "all" maps to 31 (every bit), "alert" to 16, and any single weather name to "special" with
     * 15; the name itself is not kept, so rain and hail behave alike. Unknown names throw.
     */
    public void setRemindType(String remindType) {
        if ("all".equals(remindType)) {
            this.remindType = "all";
            this.applyEnabledFlags(31);
        } else if ("alert".equals(remindType)) {
            this.remindType = "alert";
            this.applyEnabledFlags(16);
        } else if ("hail".equals(remindType)
                || "snow".equals(remindType)
                || "rain".equals(remindType)
                || "cool".equals(remindType)) {
            this.remindType = "special";
            this.applyEnabledFlags(15);
        } else {
            throw new IllegalArgumentException("Unsupported remind type: " + remindType);
        }
    }

    /**
     * Only removes bits the user turned off, except that snow and hail share one preference. With
     * it on, either 2 or 8 brings in both (2 becomes 10); with it off, both go. For example, 31
     * with rainfall off becomes 27.
     */
    private int applyRemindSettings(int remindFlags) {
        if (16 == (remindFlags & 16)) {
            if (AppPreferences.getInstance().getBoolean("AlertRemind", true)) {
                remindFlags |= 16;
            } else {
                remindFlags &= ~16;
            }
        }
        if (4 == (remindFlags & 4)) {
            if (AppPreferences.getInstance().getBoolean("RainfallRemind", true)) {
                remindFlags |= 4;
            } else {
                remindFlags &= ~4;
            }
        }
        if (2 == (remindFlags & 2) ||
                8 == (remindFlags & 8)) {
            if (AppPreferences.getInstance().getBoolean("SnowfallOrHailRemind", true)) {
                remindFlags |= (2 | 8);
            } else {
                remindFlags &= ~2;
                remindFlags &= ~8;
            }
        }
        if (1 == (remindFlags & 1)) {
            if (AppPreferences.getInstance().getBoolean("CoolingRemind", true)) {
                remindFlags |= 1;
            } else {
                remindFlags &= ~1;
            }
        }
        return remindFlags;
    }

    private void applyEnabledFlags(int flags) {
        enabledFlags = applyRemindSettings(flags);
    }

    /**
     * Passes no city or alerts, so it must not be used with "alert", which needs both.
     */
    private NotificationCompat.Builder buildNotificationForCity(String typeName, String cityKey, String cityName, boolean isToday, int coolThanTemp) {
        return buildNotificationForType(typeName, null, cityKey, cityName, isToday, coolThanTemp, null);
    }

    /**
     * isToday chooses between today and tomorrow titles; cooling always uses one title and formats
     * coolThanTemp with the stored unit. "alert" returns buildAlertNotification's builder on the
     * alert channel, discarding the one built here, and other names throw.
     */
    @SuppressLint("StringFormatInvalid")
    private NotificationCompat.Builder buildNotificationForType(String typeName, CityEntry city, String cityKey,
                                                                String cityName, boolean isToday, int coolThanTemp, List<WeatherAlert> alerts) {
        NotificationCompat.Builder builder = createBuilder("specialWeather")
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        String title;
        String content;
        switch (typeName) {
            case "rain":
                title = getString(isToday ? R.string.str_rain_today : R.string.str_rain_tomorrow);
                content = getString(R.string.str_take_umbrella);
                break;
            case "snow":
                title = getString(isToday ? R.string.str_snow_today : R.string.str_snow_tomorrow);
                content = getString(R.string.str_keep_warm);
                break;
            case "hail":
                title = getString(isToday ? R.string.str_hail_today : R.string.str_hail_tomorrow);
                content = getString(R.string.str_take_care);
                break;
            case "cool":
                title = getString(R.string.setting_cooling_remind);
                String unit = AppPreferences.getInstance().getString("TempUnit", "℃");
                content = getString(R.string.str_cold_than, coolThanTemp, unit);
                break;
            case "alert":
                return buildAlertNotification(city, alerts);
            default:
                throw new IllegalArgumentException("Unsupported weather types: " + typeName);
        }
        Intent localIntent = new Intent(this, WeatherDisplayActivity.class);
        localIntent.putExtra("CityKey", cityKey);
        localIntent.putExtra("FromNotification", true);
        // Request code is the city key hash; FLAG_UPDATE_CURRENT replaces the extras of a matching
        // pending intent for the same city.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, cityKey.hashCode(), localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setSubText(cityName);
        return builder;
    }

    /**
     * Throws until init has run, since construction needs a Context.
     */
    public static CityManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You should init NotificationHelper");
        }
        return sInstance;
    }

    /**
     * Each call replaces the instance, dropping remindType, enabledFlags and currentFlags.
     */
    public static void init(Context context) {
        sInstance = new CityManager(context);
    }

    @TargetApi(26)
    private void notifyRain(String cityKey, String cityName, boolean isToday) {
        NotificationCompat.Builder b = buildNotificationForCity("rain", cityKey, cityName, isToday, -1);
        postNotificationFor("rain", cityKey, b);
    }

    @TargetApi(26)
    private void notifyHail(String cityKey, String cityName, boolean isToday) {
        NotificationCompat.Builder b = buildNotificationForCity("hail", cityKey, cityName, isToday, -1);
        postNotificationFor("hail", cityKey, b);
    }

    @TargetApi(26)
    private void notifySnow(String cityKey, String cityName, boolean isToday) {
        NotificationCompat.Builder b = buildNotificationForCity("snow", cityKey, cityName, isToday, -1);
        postNotificationFor("snow", cityKey, b);
    }

    @TargetApi(26)
    private void notifyCool(String cityKey, String cityName, int coolThanTemp) {
        NotificationCompat.Builder b = buildNotificationForCity("cool", cityKey, cityName, true, coolThanTemp);
        postNotificationFor("cool", cityKey, b);
    }

    /**
     * Posts only when remindType is "all" or "alert" and the alert bit survived user settings; in
     * "special" mode, and before setRemindType, nothing is sent. The alert branch of the builder
     * reads city directly, so the empty key and name are not used.
     */
    @TargetApi(26)
    public void notifyAlert(CityEntry city, List<WeatherAlert> alerts) {
        if (!"special".equals(remindType) && 16 == (enabledFlags & 16)) {
            NotificationCompat.Builder b = buildNotificationForType("alert", city, "", "", false, -1, alerts);
            postNotificationFor("alert", city.getGeoKey(), b);
        }
    }

    /**
     * The same city and non-alert type map to the same id, so posting replaces the notification
     * already shown.
     */
    private void postNotificationFor(String typeName, String cityKey, NotificationCompat.Builder builder) {
        int id = NotificationIds.getIdForCityType(cityKey, typeName);
        postNotification(id, builder);
    }

    private void postNotification(int id, NotificationCompat.Builder builder) {
        Notification weatherNotification = builder.build();
        getNotificationManager().notify(id, weatherNotification);
    }

    /**
     * Builds the ongoing notification on the "weather" channel but does not post it; it
     * stays until cancelled. Temperatures are converted only when the stored unit is not ℃. A
     * negative update time leaves the time text empty.
     */
    public Notification buildOngoingNotification(WeatherDetails data) {
        NotificationCompat.Builder builder = createBuilder("weather");
        builder.setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true);


        // The day index "D" selects the day variant of both icon and description.
        int iconId = WeatherIconUtils.getNotificationIcon(data.getIconCode(), "D".equals(data.getDayIndex()));
        String unit = AppPreferences.getInstance().getString("TempUnit", "℃");
        String temperatureText = "";
        if (unit.equals("℃")) {
            temperatureText = String.valueOf(data.getTemperature());
        } else {
            temperatureText = String.valueOf(TemperatureUtils.celsiusToFahrenheit(data.getTemperature()));
        }
        temperatureText += unit;
        String weatherDescription = getString(WeatherIconUtils.getWeatherDescriptionRes(data.getIconCode(), "D".equals(data.getDayIndex())));
        String cityName = data.getDisplayName();
        String currentTime = "";
        if (data.getUpdateTime() >= 0) {
            // Formats the update time, in epoch milliseconds as Date expects, as 24-hour HH:mm in
            // the default locale, e.g. 14:05.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            currentTime = sdf.format(new Date(data.getUpdateTime()));
        }
        // The custom layout supplies icon, temperature, description, city and time; the builder's
        // own title and text are left unset.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notify_weather);
        views.setImageViewResource(R.id.weather_icon, iconId);
        views.setTextViewText(R.id.tv_temp_current, temperatureText);
        views.setTextViewText(R.id.tv_weather_text, weatherDescription);
        views.setTextViewText(R.id.tv_city_name, cityName);
        views.setTextViewText(R.id.tv_update_time, currentTime);

        Intent localIntent = new Intent(this, WeatherDisplayActivity.class);
        localIntent.putExtra("CityKey", data.getGeoKey());
        // The request code is the ongoing notification's own id, so this PendingIntent does not
        // replace the extras of a reminder's, whose request code is the city key hash.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, getWeatherNotificationId(), localIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContent(views).setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * The same id for every city, because NotificationIds ignores the city for "weather".
     */
    public int getWeatherNotificationId() {
        return NotificationIds.getIdForType("weather");
    }

    /**
     * "special" and "alert" cancel by id directly. A type name cancels only when that type is the
     * highest bit of currentFlags, e.g. 5 matches rain (4 to 7) but not cool, which needs exactly
     * 1. All four type names resolve to the city's special id.
     */
    public void cancelNotification(String cityKey, String notificationType) {
        if ("special".equals(notificationType) ||
                "alert".equals(notificationType)) {
            getNotificationManager().cancel(NotificationIds.getIdForCityType(cityKey, notificationType));
        }
        boolean isShownType = ("rain".equals(notificationType) && currentFlags >= 4 && currentFlags < 8) ||
                ("snow".equals(notificationType) && currentFlags >= 2 && currentFlags < 4) ||
                ("hail".equals(notificationType) && currentFlags >= 8) ||
                ("cool".equals(notificationType) && currentFlags >= 1 && currentFlags < 2);
        if (isShownType) {
            getNotificationManager().cancel(NotificationIds.getIdForCityType(cityKey, notificationType));
        }
    }

    /**
     * Clears both per-city ids; the ongoing weather notification is left alone.
     */
    public void cancelNotifications(String cityKey) {
        cancelNotification(cityKey, "alert");
        cancelNotification(cityKey, "special");
    }

    /**
     * Called when the located city moves to a new key: the old located city's notifications go.
     */
    public void updateLocatedCity(String oldKey) {
        cancelNotifications(oldKey);
    }

    /**
     * Returns -1 when nothing was done (alert mode, or no morning bits), 0 after cancelling, and
     * otherwise the bit posted. Hail outranks rain, then snow, then cooling; e.g. remindFlags 516
     * with enabledFlags 15 gives currentFlags 4 and a rain notification with today's title.
     */
    public int sendRemindNotification(int remindFlags, String cityKey, String cityName, int coolThanTemp) {
        int sentType = -1;
        if (!"alert".equals(remindType)) {
            // Only weather type bits (15) that remain enabled count; the alert bit goes through
            // notifyAlert, and the morning bits (256, 512) are read separately.
            currentFlags = AlertNotifier.clearSpecialBits(remindFlags) & enabledFlags & 15;
            int special = AlertNotifier.getSpecialBits(remindFlags);
            // repeated morning detection: only cancel a special notification that no longer applies
            if (special == 768) {
                // A repeat with an unchanged type leaves the shown notification alone and returns
                // -1.
                if (currentFlags == 0) {
                    cancelNotification(cityKey, "special");
                    sentType = 0;
                }
            } else {
                if (0 == special) {
                    return sentType;
                }
                // Only 512 gives today's titles; 256 alone selects the tomorrow titles.
                boolean isMorning = (512 == special);
                if (currentFlags >= 8) {
                    notifyHail(cityKey, cityName, isMorning);
                    sentType = 8;
                } else if (currentFlags >= 4) {
                    notifyRain(cityKey, cityName, isMorning);
                    sentType = 4;
                } else if (currentFlags >= 2) {
                    notifySnow(cityKey, cityName, isMorning);
                    sentType = 2;
                } else if (currentFlags >= 1) {
                    notifyCool(cityKey, cityName, coolThanTemp);
                    sentType = 1;
                } else {
                    // No enabled type is left, so the previous reminder for this city is removed.
                    cancelNotification(cityKey, "special");
                    sentType = 0;
                }
            }
        }
        return sentType;
    }

    /**
     * Alert ids depend on the city and weather ids on nothing; every other type collapses to city
     * plus "special", so rain, snow, hail and cool share one slot per city.
     */
    public static class NotificationIds {
        public static int getIdForCityType(String city, String type) {
            int result;
            if ("alert".equals(type)) {
                result = (city + type).hashCode();
            } else if ("weather".equals(type)) {
                result = "weather".hashCode();
            } else {
                result = (city + "special").hashCode();
            }
            return result;
        }

        /**
         * Uses an empty city, so "weather" gives the weather hash, "alert" the hash of "alert"
         * alone, and other types the hash of "special".
         */
        public static int getIdForType(String type) {
            return getIdForCityType("", type);
        }
    }
}
