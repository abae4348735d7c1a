/*
 * Registers the notification channels that CityManager's builders post to on API 26 and later;
 * earlier versions skip everything. init leads to createAllChannels, which passes each id in
 * channelIds to createChannel with the settings for that id.
 */
package com.jaltatia.weather.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.jaltatia.weather.R;

public class LanguageHelper {
    /**
     * Must list every channel id CityManager passes to createBuilder, since on API 26+ a
     * notification on a channel that was never created is not shown.
     */
    private static final String[] channelIds = { "alert", "specialWeather", "weather" };
    private static LanguageHelper sInstance;

    public static LanguageHelper getInstance(){
        if (null == sInstance) {
            sInstance = new LanguageHelper();
        }
        return sInstance;
    }

    /**
     * Alert and special-weather channels use low importance with badge and lights, and the ongoing
     * weather channel uses minimum importance without either. None vibrates or bypasses Do Not
     * Disturb, all show content on the lock screen, and unknown ids throw.
     */
    private NotificationChannel createChannel(Context context, String channelId) {
        int importance;
        String channelName;
        boolean withBadge;
        boolean withLights;
        switch(channelId) {
            case "alert":
                channelName = context.getString(R.string.channel_alert);
                importance = NotificationManager.IMPORTANCE_LOW;
                withBadge = true;
                withLights = true;
                break;
            case "specialWeather":
                channelName = context.getString(R.string.channel_special_weather);
                importance = NotificationManager.IMPORTANCE_LOW;
                withBadge = true;
                withLights = true;
                break;
            case "weather":
                channelName = context.getString(R.string.app_name);
                importance = NotificationManager.IMPORTANCE_MIN;
                withBadge = false;
                withLights = false;
                break;
            default:
                throw new IllegalArgumentException("Unknown channel: " + channelId);
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        channel.setShowBadge(withBadge);
        channel.enableVibration(false);
        channel.enableLights(withLights);
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getNotificationManager(context).createNotificationChannel(channel);
        return channel;
    }

    public static boolean supportsChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private boolean initChannels(Context context) {
        if (!supportsChannels()) {
            return false;
        }
        createAllChannels(context);
        return true;
    }

    private NotificationChannel ensureChannel(Context context, String channelId) {
        return createChannel(context, channelId);
    }

    /**
     * getSystemService(Class) needs API 23; callers reach it only after the API 26 check.
     */
    private static NotificationManager getNotificationManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    public void init(Context context) {
        initChannels(context);
    }
    @TargetApi(Build.VERSION_CODES.O)
    public void createAllChannels(Context context) {
        if (supportsChannels()) {
            for (String channelId : channelIds) {
                ensureChannel(context, channelId);
            }
        }
    }
}
