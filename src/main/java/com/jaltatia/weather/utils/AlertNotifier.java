/*
 * Turns a city's current conditions and hourly forecast into a bitmask of reminder types, then
 * hands that mask to CityManager for posting. fetchAndSendRemind loads the city and one weather
 * report off the main thread and calls detectRemind, which converts the report into CurrentPoint
 * and HourlyPoint values for analyzeForecast. resolveRemindFlags then reduces the mask to one type
 * bit plus the morning bits. Bits 1, 2, 4 and 8 mark cooling, snow, rain and hail; bit 512 marks a
 * daytime detection, and 768 (512 plus 256) marks a repeat detection on the same day. The
 * singleton keeps remindFlags, oldRemindFlags and coldThanTemp between calls, so analyzeForecast
 * must run before resolveRemindFlags and getColdThanTemp.
 */
package com.jaltatia.weather.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.data.TWC.model.WeatherReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Analyse CurrentConditions and HourlyForecast
 */

public class AlertNotifier {
    /**
     * Morning bits plus the single type bit chosen at the last first-of-day detection; a later
     * repeat detection intersects with it, so only a type reported earlier can survive.
     */
    private int oldRemindFlags;
    /**
     * Bits collected by analyzeForecast; cleared at the start of each analysis.
     */
    private int remindFlags;
    /**
     * Temperature drop for the cooling reminder, in the display unit. It is written only when a
     * drop is found, so otherwise it keeps the earlier value, or -1 before any.
     */
    private int coldThanTemp = -1;
    /**
     * INSTANCE is created when Holder is first loaded, on the first getInstance call, and class
     * initialisation makes that happen once.
     */
    private static class Holder {
        private static AlertNotifier INSTANCE = new AlertNotifier();
    }

    private AlertNotifier() {
    }

    @SuppressLint("WrongConstant")
    public static int getSpecialBits(int flags) {
        // Keeps only bits 256 and 512, so the result is 768 when both are set.
        return (flags & 0x00000300);
    }

    @SuppressLint("WrongConstant")
    public static int clearSpecialBits(int flags) {
        // Complement of 0x300: drops both morning bits and keeps every other bit, e.g. 772 (768|4)
        // becomes 4.
        return (flags & 0xFFFFFCFF);
    }

    /**
     * Takes the morning bits from result and all other bits from flag, e.g. mergeSpecialBits(512,
     * 4) is 516 and mergeSpecialBits(768, 513) is 769.
     */
    public static int mergeSpecialBits(int result, int flag) {
        return (result & 0x00000300) | (flag & 0xFFFFFCFF);
    }

    public static AlertNotifier getInstance() {
        return AlertNotifier.Holder.INSTANCE;
    }

    private void markFlag(int flag) {
        this.addRemindFlag(flag);
    }

    public static void clearYesterdayCache() {
        AppPreferences.getInstance().remove("dateYesterday");
        AppPreferences.getInstance().remove("minTempYesterday");
    }

    private void addRemindFlag(int flag) {
        this.remindFlags |= flag;
    }

    private void resetFlags() {
        this.remindFlags = 0;
    }

    /**
     * Linear scan of a fixed code list. The snow, hail and rain lists share no code, so each code
     * sets at most one of bits 2, 8 and 4.
     */
    private boolean isSnowCode(int code) {
        int[] snows = {13, 14, 15, 16, 41, 42, 43, 46};
        boolean result = false;
        for (int x : snows) {
            if (code == x) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isHailCode(int code) {
        boolean result = false;
        int[] hails = {17, 18, 35};
        for (int x : hails) {
            if (code == x) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isRainCode(int code) {
        int[] rains = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 37, 38, 39, 40, 45, 47};
        boolean result = false;
        for (int x : rains) {
            if (code == x) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns 1 for hours 5 through 17 and 0 otherwise, e.g. 4 and 18 both give 0; analyzeForecast
     * sets flags only when this is 1.
     */
    private static int isDaytimeHour(int hour) {
        return (hour < 5 || hour >= 18) ? 0 : 1;
    }

    /**
     * Type bits are first masked by NotificationSettings.getEnabledFlags, so a type the user
     * turned off never wins.
     */
    public int resolveRemindFlags() {
        WeatherLog.debug("RemindHelper", "current remind flags: " + this.remindFlags + " old remind flags: " + this.oldRemindFlags);
        int result;
        int specialBits = AlertNotifier.getSpecialBits(this.remindFlags);
        int maskTypeBits = AlertNotifier.clearSpecialBits(this.remindFlags) & NotificationSettings.getEnabledFlags();
        int maxNotificationType;
        // Picks the single highest set bit by threshold: 5 (rain and cooling) gives 4, 10 (hail
        // and snow) gives 8, and 0 gives 0.
        if (maskTypeBits >= 8) {
            maxNotificationType = 8;
        } else if (maskTypeBits >= 4) {
            maxNotificationType = 4;
        } else if (maskTypeBits >= 2) {
            maxNotificationType = 2;
        } else if (maskTypeBits >= 1) {
            maxNotificationType = 1;
        } else {
            maxNotificationType = 0;
        }
        // Repeat on the same day keeps the type only if it matches the one recorded earlier, e.g.
        // old 516 with rain again gives 772, while only cooling now gives 768, which CityManager
        // treats as a cancel.
        if (specialBits == 768) {
            maskTypeBits = maxNotificationType & AlertNotifier.clearSpecialBits(this.oldRemindFlags);
            result = AlertNotifier.mergeSpecialBits(specialBits, maskTypeBits);
        } else {
            // First detection records the morning bits with the chosen type for later repeats, but
            // returns the unreduced flags; CityManager picks the highest enabled type itself.
            this.oldRemindFlags = AlertNotifier.mergeSpecialBits(specialBits, maxNotificationType);
            result = this.remindFlags;
        }
        return result;
    }

    /**
     * Rebuilds remindFlags from one forecast. Outside hours 5 to 17 they stay 0, which
     * sendRemindNotification ignores. Inside those hours 512 is set, and the 768 mark is added
     * when the stored stamp is already today and alwaysShow is false.
     */
    public void analyzeForecast(int hour, CurrentPoint currentPoint, List<HourlyPoint> points, boolean alwaysShow) {
        this.resetFlags();
        int towardRemindHours = 2;
        int pointsSize = points.size();
        if (1 == isDaytimeHour(hour)) {
            markFlag(512);
            boolean cancelSpecial = false;
            // Read before the write below, so the first daytime detection of a day sees an older
            // stamp and later ones see today's; -1 counts as no stamp.
            long timeStamp = AppPreferences.getInstance().getLong("morningRemindDetectTime");
            if (timeStamp != -1 && DateUtils.isToday(timeStamp)) {
                cancelSpecial = true;
            }
            if (!alwaysShow && cancelSpecial) {
                markFlag(768);
            }
            // Stamped even when the repeat mark was set, so every later detection on this day
            // counts as a repeat unless alwaysShow is true.
            AppPreferences.getInstance().putLong("morningRemindDetectTime", System.currentTimeMillis());
            WeatherLog.info("RemindHelper", "Remind detect: morning + " + alwaysShow);
            double currentTemp = currentPoint.getTemp();
            String unit = AppPreferences.getInstance().getString("TempUnit", "℃");
            // Scans only the first size − hour − 2 entries, e.g. 48 points at hour 7 gives indices
            // 0 to 38; when size ≤ hour + 2 no hourly entry is checked, though the current reading
            // still is.
            for (int i = 0; i < pointsSize - hour - towardRemindHours; i++) {
                HourlyPoint hourlyPoint = points.get(i);
                if (this.isRainCode(hourlyPoint.getCode())) {
                    markFlag(4);
                }
                if (this.isSnowCode(hourlyPoint.getCode())) {
                    markFlag(2);
                }
                if (this.isHailCode(hourlyPoint.getCode())) {
                    markFlag(8);
                }
                if (currentTemp != -500) {
                    // The threshold of 9 is in the readings' own units (℃, as stored). In ℉ mode the
                    // difference is scaled by 9/5, so a 10℃ drop is shown as 18.
                    if (currentTemp - hourlyPoint.getTemp() >= 9.0) {
                        // Later qualifying hours overwrite earlier ones, so coldThanTemp holds the
                        // drop of the last one scanned, e.g. 20 to 9 gives 11 in ℃ and round(11 ×
                        // 9 / 5) = 20 otherwise.
                        if (!"℃".equals(unit)) {
                            coldThanTemp = (int) Math.round((currentTemp - hourlyPoint.getTemp()) * 9 / 5);
                        } else {
                            coldThanTemp = (int) Math.round(currentTemp - hourlyPoint.getTemp());
                        }
                        markFlag(1);
                    }
                }
            }

            // The current reading is checked after the hourly loop; the bits are ORed, so this
            // order does not change the result.
            if (this.isRainCode(currentPoint.getCode())) {
                markFlag(4);
            }
            if (this.isSnowCode(currentPoint.getCode())) {
                markFlag(2);
            }
            if (this.isHailCode(currentPoint.getCode())) {
                markFlag(8);
            }
        }
    }

    /**
     * Returns the value left by the latest cooling hit, so read it after analyzeForecast.
     */
    public int getColdThanTemp() {
        return coldThanTemp;
    }

    static class CurrentPoint {
        private int code;
        private double temp;

        public CurrentPoint(int code, double temp) {
            this.code = code;
            this.temp = temp;
        }

        public int getCode() {
            return code;
        }

        public double getTemp() {
            return temp;
        }
    }

    static class HourlyPoint {
        private double temp;
        private int code;
        private int precipChance;

        public HourlyPoint(double temp, int code, int precipChance) {
            this.temp = temp;
            this.code = code;
            this.precipChance = precipChance;
        }

        public double getTemp() {
            return temp;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Runs on the io scheduler. map loads the city, filter records its name and drops cities whose
     * notification flag is off, flatMap switches to the weather stream, and firstElement takes one
     * report so the chain ends after one reminder. With no observeOn, accept runs on the thread
     * that emits the report.
     */
    @SuppressLint("CheckResult")
    public static void fetchAndSendRemind(final CityManager manager, final String cityKey, final boolean alwaysShow, final String remindType) {
        // One-element array so the anonymous filter can write the name the consumer reads later;
        // filter runs before any report arrives.
        final String[] cityName = new String[1];
        Observable.just(cityKey).subscribeOn(Schedulers.io()).map(new Function<String, CityEntry>() {
            @Override
            public CityEntry apply(String s) {
                return WeatherRepository.getInstance().getCity(cityKey);
            }
        }).filter(new Predicate() {
            public boolean recordNameAndCheck(CityEntry cityEntry) {
                cityName[0] = cityEntry.getCityName();
                return cityEntry.isShowNotification();
            }

            @Override
            public boolean test(Object o) {
                return recordNameAndCheck((CityEntry) o);
            }
        }).flatMap(new Function<CityEntry, ObservableSource<WeatherReport>>() {
            @Override
            public ObservableSource<WeatherReport> apply(CityEntry city) {
                return WeatherRepository.getInstance().observeWeather(cityKey);
            }
        }).firstElement().subscribe(new Consumer<WeatherReport>() {
            @Override
            public void accept(WeatherReport weatherReport) {
                CurrentConditions current = weatherReport.getCurrent();
                List<HourlyForecast> hourlyForecasts = weatherReport.getHourly();
                AlertNotifier notifier = AlertNotifier.getInstance();
                // detectRemind and resolveRemindFlags share the singleton's fields, so they run
                // back to back before the flags are read.
                notifier.detectRemind(current, hourlyForecasts, alwaysShow);
                int remindFlag = notifier.resolveRemindFlags();
                WeatherLog.debug("RemindHelper", "get remind flags: " + remindFlag);
                int coldThanTemp = notifier.getColdThanTemp();
                WeatherLog.debug("RemindHelper", "get cold than temp: " + coldThanTemp);
                // Must precede sendRemindNotification, which reads the remindType and enabledFlags
                // set here.
                manager.setRemindType(remindType);
                int sentType = manager.sendRemindNotification(remindFlag, cityKey, cityName[0], coldThanTemp);
                WeatherLog.debug("RemindHelper", "send special notification type: " + sentType);
            }
        });
    }

    /**
     * Passes the current temperature, so analyzeForecast also runs the cooling check. Drops the
     * first hourly entry from the caller's list when it is older than the current reading.
     * With alwaysShow, a repeat detection on the same day counts as a first one.
     */
    private void detectRemind(CurrentConditions current, List<HourlyForecast> hourlyForecastList, boolean alwaysShow) {
        CurrentPoint currentPoint = new AlertNotifier.CurrentPoint(current.getIconCode(), current.getTemperature());
        long currentTime = current.getValidTimeUtc();

        // Only the first entry is compared, so at most one stale entry is removed; an empty list
        // passes straight through to analyzeForecast.
        if (hourlyForecastList.size() > 0) {
            if (currentTime > hourlyForecastList.get(0).getValidTimeUtc()) {
                hourlyForecastList.remove(0);
            }
        }
        List<HourlyPoint> hourlyPoints = new ArrayList<>();
        // Index order is kept, so analyzeForecast's scan bound counts from the first remaining
        // forecast.
        for (int i = 0, len = hourlyForecastList.size(); i < len; i++) {
            HourlyForecast forecast = hourlyForecastList.get(i);
            hourlyPoints.add(new AlertNotifier.HourlyPoint(forecast.getTemperature(), forecast.getIconCode(), forecast.getPrecipChance()));
        }
        // Calendar.HOUR_OF_DAY gives the hour in the range 0..23.
        analyzeForecast(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), currentPoint, hourlyPoints, alwaysShow);
    }
}
