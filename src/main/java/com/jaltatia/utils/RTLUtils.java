/*
 * Reports whether the default locale lays text out right to left, by asking TextUtils for that
 * locale's layout direction.
 */
package com.jaltatia.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class RTLUtils {

    private RTLUtils() {
    }

    public static boolean isRtl() {
        Locale locale = Locale.getDefault();
        int direct = TextUtils.getLayoutDirectionFromLocale(locale);
        if (direct == View.LAYOUT_DIRECTION_RTL) {
            return true;
        }
        return false;
    }
}
