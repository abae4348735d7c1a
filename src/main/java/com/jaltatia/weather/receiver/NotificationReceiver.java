/*
 * Handles two actions that notifications send to this receiver. Dismissing an alert marks that
 * city's alert as handled in the repository, and tapping a detail entry opens its URL in a viewer
 * and reports the jump. The static factories build explicit intents carrying the city code as an
 * extra or the URL as data, and onReceive matches the same action strings.
 */
package com.jaltatia.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;

public class NotificationReceiver extends BroadcastReceiver {

    public static Intent createCancelIntent(Context context, String cityCode) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The city code is passed through unchecked and reaches markAlertHandled as given, null
        // included.
        intent.putExtra("alerts_city_code", cityCode);
        intent.setAction("com.jaltatia.weather.receiver.NotificationReceiver.ACTION_CANCEL_NOTIFICATION");

        return intent;
    }

    public static Intent createDetailIntent(Context context, String url) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setData(Uri.parse(url));
        intent.setAction("com.jaltatia.weather.receiver.NotificationReceiver.ACTION_TWC_DETAIL_VIEW");

        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("com.jaltatia.weather.receiver.NotificationReceiver.ACTION_CANCEL_NOTIFICATION"
                    .equals(action)) {
                String cityCode = intent.getStringExtra("alerts_city_code");
                WeatherRepository.getInstance().markAlertHandled(cityCode);
            } else if (
                    "com.jaltatia.weather.receiver.NotificationReceiver.ACTION_TWC_DETAIL_VIEW"
                            .equals(action)) {
                Uri uri = intent.getData();
                // A detail intent without data opens nothing and reports nothing.
                if (uri != null) {
                    Intent jumpIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // The receiver's context is not an activity, so the view intent needs a new
                    // task.
                    jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(jumpIntent);
                    StateDaemonHelper.reportDetailJump();
                }
            }
        }
    }
}
