/*
 * Turns dates and timestamps into localized display text. It covers weekday names from string
 * resources, a relative "updated … ago" label built with ICU's RelativeDateTimeFormatter, and an
 * hour-and-minute text from date-time strings of the form yyyy-MM-dd'T'HH:mm:ss.
 */
package com.jaltatia.weather.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.icu.text.RelativeDateTimeFormatter;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.jaltatia.weather.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday). Index 0 also
     * holds the Sunday string.
     */
    private static final int[] weekdayResIds = new int[]{
        R.string.str_sunday,
        R.string.str_sunday,
        R.string.str_monday,
        R.string.str_tuesday,
        R.string.str_wednesday,
        R.string.str_thursday,
        R.string.str_friday,
        R.string.str_saturday};

    private static final String[] monthNumbers = new String[]{
        "01",
        "02",
        "03",
        "04",
        "05",
        "06",
        "07",
        "08",
        "09",
        "10",
        "11",
        "12"
    };

    public static String getWeekdayName(Context context, int day) {
        // Uses day directly as an array index, so any value outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getString(weekdayResIds[day]);
    }

    /**
     * Relies on android.icu, which exists from API level 24, so callers on older levels must not
     * reach this method.
     */
    @TargetApi(24)
    public static String getRelativeTime(Context context, long millis) {

        RelativeDateTimeFormatter formater = RelativeDateTimeFormatter.getInstance();
        String relativeTime = "";

        // Positive when millis lies in the past, negative when it lies in the future.
        long offset = System.currentTimeMillis() - millis;

        // The branches are tested in order. An offset of 3 days gives the expired text. 30 hours
        // becomes 1 via integer division and formats as one day ago, and 47 hours also gives one
        // day. 90 minutes gives one hour. 30 seconds gives the "now" text. A future time gives the
        // unknown text.
        if(millis == 0){
            return context.getString(R.string.str_time_unknown);
        } else if(offset > 2 * DateUtils.DAY_IN_MILLIS){
            return context.getString(R.string.str_data_expired);
        } else if (offset > DateUtils.DAY_IN_MILLIS) {
            offset /= DateUtils.DAY_IN_MILLIS;
            relativeTime = context.getString(R.string.str_update) + " " + formater.format(offset, RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.DAYS);
        } else if (offset > DateUtils.HOUR_IN_MILLIS) {
            offset /= DateUtils.HOUR_IN_MILLIS;
            relativeTime = context.getString(R.string.str_update) + " " + formater.format(offset, RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.HOURS);
        } else if (offset > DateUtils.MINUTE_IN_MILLIS) {
            offset /= DateUtils.MINUTE_IN_MILLIS;
            relativeTime = context.getString(R.string.str_update) + " " + formater.format(offset, RelativeDateTimeFormatter.Direction.LAST, RelativeDateTimeFormatter.RelativeUnit.MINUTES);
        } else {
            if(offset >= 0){
                return context.getString(R.string.str_now_update);
            } else{
                return context.getString(R.string.str_time_unknown);
            }
        }
        return relativeTime;
    }

    public static String getWeekdayName(Context context, Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        WeatherLog.debug("DateHelper", "day of week:" + dayOfWeek);
        WeatherLog.debug("DateHelper", "day of month:" + dayOfWeek);
        WeatherLog.debug("DateHelper", "day:" + dayOfWeek);
        // Any day of week from 1 to 7 passes through unchanged and indexes the table directly.
        int newDay = dayOfWeek > weekdayResIds.length ? 0 : dayOfWeek;

        return context.getResources().getString(weekdayResIds[newDay]);
    }

    public static String getWeekdayName(Context context ,Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return getWeekdayName(context, calendar);
    }


    public static String formatCurrent(String pattern) {
        // Formats with the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(new Date());
    }

    public static String formatHourMinute(String dateTime) {
        Date date = null;
        try {
            // Parses in the default time zone. parse(String) only needs the leading text to match,
            // so characters after the seconds are ignored.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            WeatherLog.error("DateHelper", "getHourAndMinute", e);
            // A text in another form is shown as it came.
            return dateTime;
        }

        // Asks the platform for the default locale's best pattern for the "HHmm" skeleton, so
        // separators and order follow the locale.
        String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HHmm");
        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat(format);
        return hourMinuteFormat.format(date);
    }
}
