/*
 * Listens for system broadcasts registered at runtime and turns them into update requests to
 * AutoUpdateService, dispatcher messages or widget broadcasts. AutoUpdateService builds and
 * registers an instance in its onCreate and unregisters it in onDestroy. Connectivity handling is
 * throttled through the "lastConnectNetwork" preference, and time or date changes refresh the day
 * index through the repository on an io thread. On the ROM that FeatureUtils checks for, the
 * constructor also hands a power-key listener to the window manager, and that listener keeps a
 * pressed flag that a handler clears ten seconds after the last press.
 */
package com.jaltatia.weather.receiver;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.common.storage.prefs.AppPreferences;
import com.neffos.ITPKeyListener;
import com.neffos.WindowManagerGlobal;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.common.MessageDispatcher;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.utils.FeatureUtils;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.UpdateTimeUtils;
import com.jaltatia.weather.utils.WeatherLog;

import java.util.List;
import java.util.Locale;

public class DynamicReceiver extends BroadcastReceiver {

    /**
     * Stays null off that ROM, or when the listener class cannot be loaded.
     */
    private PowerKeyListener powerKeyListener;

    public DynamicReceiver() {
        if(FeatureUtils.isNeffosRom()) {
            try {
                powerKeyListener = new PowerKeyListener();
            } catch (NoClassDefFoundError e){
                WeatherLog.error("DynamicReceiver", "PowerKeyListener can not create", e);
            }

            if(powerKeyListener != null) {
                try {
                    // A RemoteException is only logged, so the broadcast handling below still
                    // works without the key listener.
                    WindowManagerGlobal.getWindowManagerService().setTPKeyListener(powerKeyListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    WeatherLog.error("DynamicReceiver", "getWindowManagerService", e);
                }
            }
        }
    }

    /**
     * Each action gets its own registerReceiver call on this same instance, so the single
     * unregisterReceiver in AutoUpdateService.onDestroy removes all of them.
     */
    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_USER_PRESENT));
        context.registerReceiver(this, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        // These two actions are registered only on that ROM; onReceive handles the power-save one
        // and otherwise falls through without a match.
        if(FeatureUtils.isNeffosRom()) {
            context.registerReceiver(this, new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGING"));
            context.registerReceiver(this, new IntentFilter("com.jaltatia.screenoffgesture.doubletap"));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            WeatherLog.info("DynamicReceiver", "NetworkStatus changed");
            // The stored time defaults to 0, so the first connectivity broadcast always passes the
            // ten-minute (600000 ms) check.
            long lastConnect = AppPreferences.getInstance().getLong("lastConnectNetwork", 0L);
            long now = System.currentTimeMillis();
            if(now - lastConnect > 10 * 60 * 1000) {
                if(NetworkUtils.isNetworkAvailable(context)) {
                    // The time is stored only when the network is available, so a disconnect
                    // broadcast does not restart the ten-minute window.
                    AppPreferences.getInstance().putLong("lastConnectNetwork", now);
                    // A day without an update gets a full reset, which also re-arms the alarm;
                    // otherwise only the first city is refreshed.
                    if (!UpdateTimeUtils.isUpdatedToday()) {
                        context.startService(AutoUpdateService.createResetIntent(context));
                    } else {
                        context.startService(AutoUpdateService.createUpdateFirstCityIntent(context));
                    }

                    String language = Locale.getDefault().getLanguage();
                    // Defaulting to the current language makes a missing stored value count as
                    // unchanged, so no city info update is sent.
                    String saveLanguage = AppPreferences.getInstance().getString("currentLanguage", language);
                    if (!language.equals(saveLanguage)) {
                        WeatherLog.debug("DynamicReceiver", "Try to change language");
                        context.startService(AutoUpdateService.createUpdateCityInfoIntent(context));
                    }
                }
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            WeatherLog.debug("DynamicReceiver", "user present.");
            // Unlocking starts a reset only outside a completed day and within waking hours.
            if (!UpdateTimeUtils.isUpdatedToday() && UpdateTimeUtils.isWakingHours()) {
                WeatherLog.debug("DynamicReceiver", "Today wake up.");
                context.startService(AutoUpdateService.createResetIntent(context));
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // A provider change clears the stored locate failure, posts message 51 to the
            // dispatcher and notifies the widget provider.
            AppPreferences.getInstance().putBoolean("LocateFailed", false);
            MessageDispatcher.getInstance(context).postEmptyMessage(51);

            Intent widgetIntent = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_PROVIDER_CHANGE");
            // setPackage limits delivery of the broadcast to this app.
            widgetIntent.setPackage(context.getPackageName());
            context.sendBroadcast(widgetIntent);
        } else if ("android.os.action.POWER_SAVE_MODE_CHANGING".equals(action)) {
            // A power-save change reuses the city-list-changed widget action.
            Intent widgetIntent = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED");
            widgetIntent.setPackage(context.getPackageName());
            context.sendBroadcast(widgetIntent);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)) {
            // 设置时间或者日期改变后重新更新当前日期在数据库中的index
            WeatherRepository.getInstance().observeDayNightUpdate().take(1).subscribeOn(Schedulers.io()).doOnNext(new Consumer<List<Integer>>() {
                @Override
                public void accept(List<Integer> integers) {
                    // Runs on the io thread, since subscribeOn covers the whole chain and no
                    // observeOn follows; take(1) ends the chain after the first list, so each
                    // broadcast handles one result.
                    MessageDispatcher.getInstance(context).postEmptyMessage(52);
                    Intent widgetIntent = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED");
                    widgetIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(widgetIntent);
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    WeatherLog.error("DynamicReceiver", "update day index failed", throwable);
                }
            }).subscribe();
        }
    }

    /**
     * Binder callback for power presses: each press sets the flag and restarts a ten-second timer
     * whose message clears it again.
     */
    private class PowerKeyListener extends ITPKeyListener.Stub {

        private boolean powerPressed;
        private PowerKeyHandler handler = new PowerKeyHandler(this);

        PowerKeyListener() {}

        void setPowerPressed(boolean pressed) {
            powerPressed = pressed;
        }

        @Override
        public void powerPress() {
            powerPressed = true;

            // Removing the pending message restarts the window: presses at 0 s and 4 s clear the
            // flag at 14 s, not at 10 s.
            if(handler.hasMessages(1)) {
                handler.removeMessages(1);
            }

            Message message = Message.obtain(handler, 1);
            handler.sendMessageDelayed(message, 10000L);
        }
    }

    /**
     * Static so it holds no hidden reference to the receiver; it is created during the
     * DynamicReceiver constructor, so it is bound to that thread's looper.
     */
    private static class PowerKeyHandler extends Handler {

        PowerKeyListener listener;

        PowerKeyHandler(PowerKeyListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 is the only one sent, by powerPress.
                case 1:
                    listener.setPowerPressed(false);
                    break;
            }
        }
    }
}
