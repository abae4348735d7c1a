/*
 * Wraps small view and screen tasks on Android framework services: density scaling, the soft
 * keyboard, navigation bar detection and a fade animation that ends by setting visibility. Every
 * method is static, and no state is kept beyond the fade duration.
 */
package com.jaltatia.weather.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class DisplayUtils {

    private static final long FADE_DURATION = 300;

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5, which rounds to 28.
        return Math.round(dp * getDensity(context));
    }

    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flags value of 0 hides the keyboard whether it was opened explicitly or implicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view, Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True when the real screen is taller or wider than the area apps draw in, the difference
     * being the navigation bar.
     */
    public static boolean hasNavigationBar(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point realSize = new Point();
        Point size = new Point();
        display.getRealSize(realSize);
        display.getSize(size);
        return realSize.y != size.y || realSize.x != size.x;
    }

    public static int getNavigationBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, and the method then reports
        // 0 pixels.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Fades the view in for VISIBLE, and out to the given visibility otherwise.
     */
    public static void fadeView(final View view, final int visibility) {
        // Cancelling first stops a running fade-out, and ViewPropertyAnimator skips the end action
        // of a cancelled animation, so a fade-in started meanwhile is not followed by the view
        // being hidden.
        view.animate().cancel();
        if (visibility == View.VISIBLE) {
            // Resetting alpha to 0 only for a view that is not yet visible lets an interrupted
            // fade-out reverse from its current alpha instead of jumping.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(FADE_DURATION).withEndAction(null);
        } else {
            view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });
        }
    }
}
