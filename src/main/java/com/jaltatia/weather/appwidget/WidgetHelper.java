/*
 * Holds static helpers shared by the widget providers. Type codes 11, 12 and 13 are mapped to
 * main, slide and fade layout resources, with 0 for any other code. The helpers decide whether the
 * wallpaper favours dark text, wire the time view to a clock screen and enlarge text for Burmese.
 * Process-wide static state holds a current city, a list of widget ids and a set of pending ids;
 * the collections are created lazily on the first add and are not persisted anywhere.
 */
package com.jaltatia.weather.appwidget;

import android.app.PendingIntent;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.model.WeatherDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WidgetHelper {
    /**
     * This list allows duplicates: each addWidgetId call appends, and removeWidgetId drops only
     * one occurrence.
     */
    private static ArrayList<Integer> widgetIds;

    private static Set<Integer> pendingIds;

    /**
     * Stays null until setCurrentCity is called.
     */
    private static WeatherDetails currentCity;

    /**
     * An unknown type returns 0, which is not a valid resource id, so callers must pass 11, 12 or
     * 13.
     */
    public static int getLayoutId(int widgetType){
        int layout = 0;
        switch (widgetType){
            case 11:
                layout = R.layout.appwidget;
                break;
            case 12:
                layout = R.layout.appwidget_4_2;
                break;
            case 13:
                layout = R.layout.appwidget_independent;
                break;

            default:
        }
        return layout;
    }

    public static WeatherDetails getCurrentCity() {
        return currentCity;
    }

    /**
     * When clock application that can be started, open clock application,
     * Otherwise open the system alarms screen
     */
    public static void setClockClickIntent(Context context, RemoteViews remoteViews) {
        // The intent targets the clock activity explicitly and puts 0 in the tab extra.
        Intent appIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(
                "com.jaltatia.tpclock",
                "com.jaltatia.tpclock.ClockActivity"));
        appIntent.putExtra("tpclock.select.tab", 0);
        List<ResolveInfo> tpResolveInfos = context.getPackageManager().queryIntentActivities(
                appIntent, 0);
        Intent alarmClockIntent;
        // An empty resolve list means that activity is not available, so the standard show-alarms
        // action is used instead.
        if (tpResolveInfos.size() > 0) {
            alarmClockIntent = appIntent;
        } else {
            alarmClockIntent = new Intent("android.intent.action.SHOW_ALARMS");
        }
        // The tap is bound to layout_time, so every layout that uses this helper needs that id.
        remoteViews
                .setOnClickPendingIntent(R.id.layout_time, PendingIntent.getActivity(context, 0, alarmClockIntent,
                        0));
    }

    /**
     * Burmese language to adjust the text size of
     *
     * @param remoteViews
     */
    public static void adjustTextSizeForLocale(RemoteViews remoteViews) {
        // "my" is the language code for Burmese. Unit 1 is density-independent pixels, so the time
        // becomes 35dp, for example. Other languages keep the sizes set in the layout.
        if ("my".equals(Locale.getDefault().getLanguage().toLowerCase())) {
            remoteViews.setTextViewTextSize(R.id.tv_temp_current, 1, 26);
            remoteViews.setTextViewTextSize(R.id.tv_time, 1, 35);
            remoteViews.setTextViewTextSize(R.id.tv_date, 1, 10);
            remoteViews.setTextViewTextSize(R.id.tv_add_city, 1, 10);
        }
    }

    public static void setCurrentCity(WeatherDetails currentCity) {
        WidgetHelper.currentCity = currentCity;
    }

    public static boolean isLightWallpaper(Context context) {
        // Before API 27, WallpaperColors does not exist, so a dark wallpaper is assumed and the
        // providers use white text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return false;
        }

        WallpaperManager wallpaperManager = context.getSystemService(WallpaperManager.class);
        WallpaperColors wallpaperColors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
        int hints = 0;
        Method colorHintsMethod = null;
        try {
            // getColorHints is looked up by reflection. If the lookup or the call fails, hints
            // stays 0 and the result is false.
            colorHintsMethod = WallpaperColors.class.getDeclaredMethod("getColorHints");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e("WidgetHelper", "getDeclaredMethod getColorHints", e);
        }
        // getWallpaperColors can return null, in which case the invoke throws a
        // NullPointerException that is caught, and the null check on the return gives false. For
        // example, hints of 5 gives 5 & 1 = 1, which means light, while 4 gives 0, which means
        // dark.
        if (null != colorHintsMethod) {
            try {
                hints = (int) colorHintsMethod.invoke(wallpaperColors);
            } catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
                Log.d("WidgetHelper", "invoke method" + e.toString());
            }
        }
        // bit 1 is the "supports dark text" hint
        return wallpaperColors != null && (hints & 1) > 0;
    }

    /**
     * This method and the three below follow the same switch and return 0 for an unknown type.
     */
    public static int getAnimInLayoutId(int widgetType) {
        int anim_in = 0;
        switch (widgetType) {
            case 11:
                anim_in = R.layout.widget_anim_in;
                break;
            case 12:
                anim_in = R.layout.widget_big_anim_in;
                break;
            case 13:
                anim_in = R.layout.widget_alone_anim_in;
                break;
            default:
        }
        return anim_in;
    }

    public static int getAnimOutLayoutId(int widgetType) {
        int anim_out = 0;
        switch (widgetType) {
            case 11:
                anim_out = R.layout.widget_anim_out;
                break;
            case 12:
                anim_out = R.layout.widget_big_anim_out;
                break;
            case 13:
                anim_out = R.layout.widget_alone_anim_out;
                break;
            default:
        }
        return anim_out;
    }

    public static int getAnimFadeInLayoutId(int widgetType) {
        int anim_in = 0;
        switch (widgetType) {
            case 11:
                anim_in = R.layout.widget_anim_fade_in;
                break;
            case 12:
                anim_in = R.layout.widget_big_anim_fade_in;
                break;
            case 13:
                anim_in = R.layout.widget_alone_anim_fade_in;
                break;
            default:
        }
        return anim_in;
    }

    public static int getAnimFadeOutLayoutId(int widgetType) {
        int anim_out = 0;
        switch (widgetType) {
            case 11:
                anim_out = R.layout.widget_anim_fade_out;
                break;
            case 12:
                anim_out = R.layout.widget_big_anim_fade_out;
                break;
            case 13:
                anim_out = R.layout.widget_alone_anim_fade_out;
                break;
            default:
        }
        return anim_out;
    }

    /**
     * The set is created on first use, and adding an id that is already present changes nothing.
     */
    public static void addPendingId(int id){
        if (pendingIds == null) {
            pendingIds = new HashSet<>();
        }
        pendingIds.add(id);
    }

    public static boolean containsPendingId(int id) {
        return pendingIds != null
                && pendingIds.contains(id);
    }

    /**
     * Returns true only if the id was present and has now been removed.
     */
    public static boolean removePendingId(int id) {
        if (containsPendingId(id)) {
            pendingIds.remove(id);
            return true;
        } else {
            return false;
        }
    }

    public static void addWidgetId(int id){
        if (widgetIds == null){
            widgetIds = new ArrayList<>();
        }
        // No duplicate check is made, so adding the same id twice stores it twice.
        widgetIds.add(id);
    }

    public static boolean removeWidgetId(int id) {
        if (containsWidgetId(id)) {
            // The boxing matters: remove(int) would remove by index, so for id 3 it would drop the
            // fourth element instead of the value 3.
            widgetIds.remove(Integer.valueOf(id));
            return true;
        } else {
            return false;
        }
    }

    public static boolean containsWidgetId(int id) {
        return widgetIds != null
                && widgetIds.contains(id);
    }
}
