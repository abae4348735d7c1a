package com.jaltatia.weather.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new toast replaces the one still on screen.
 */
public class ToastUtils {

    private static Toast toast;

    public static void showToast(Context context, int resId) {
        cancelToast();
        // Uses the application context, so this static field never holds an activity.
        toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
