package com.jaltatia.weather.utils;

import android.text.TextUtils;

import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.model.DayForecast;

public class CityNameFormatter {

    /**
     * Returns replaceValue when value is null or empty.
     */
    private static String filed(String value,String replaceValue) {
        return TextUtils.isEmpty(value) ? replaceValue:value;
    }

    // Prefixes the region with the locale when present, then appends the country.
    private static String four(String value, String country, String locale) {

        if (locale == null) {
            locale = null;
        }
        if (locale != null) {
            value = value != null ? locale + ", " + value : locale;
        }
        // With locale "A", value "B" and country "C", this gives "A, B, C"; with a null value,
        // "A, C", or only the country when the locale is null too.
        return value != null ? value + ", " + country : country;
    }

    private static String twoToValue(String value, String second) {
        // The second value wins unless it is blank; a blank one falls back to the first.
        return !isBlank(second) ? second : value;
    }

    private static String twoToAddress(String value, String first, String second) {

        // The result is second, or first when second is blank, followed by ", " and value when
        // value is not blank.
        String result = twoToValue(first, second);
        if (isBlank(result)) {
            result = null;
        }
        if (!isBlank(value)) {
            if (result == null) {
                result = value;
            } else {
                result = result + ", " + value;
            }
        }

        return result;
    }

    public static String formatAddress(CityEntry entry) {

        final String displayName = entry.getDisplayName();
        final String cityName = entry.getCityName();
        final String adminDestrictName = entry.getAdminAreaName(); // 州/镇
        final String countryName = entry.getCountryName();// 国家
        // The names are crossed on purpose: entry locale1 goes in as locale3 and entry locale3 as
        // locale1.
        final String locale3 = entry.getLocale1();
        final String locale2 = entry.getLocale2();
        final String locale1 = entry.getLocale3();


        String addema = formatAddress(displayName,cityName,adminDestrictName,countryName,locale3,locale2,locale1);
        return addema;
    }

    public static String formatAddress(DayForecast item) {
        return formatAddress(item.getDisplayName(), item.getCityName(), item.getAdminAreaName(), item.getCountryName(),
            item.getLocale1(), item.getLocale2(), item.getLocale3());
    }

    public static String formatAddress(CityInfo info) {
        String displayName = info.getDisplayName();
        String cityName = info.getCityName();
        String admintitle = info.getAdminDistrictName();
        String countryTitle = info.getCountryName();
        CityInfo.LocaleInfo localeInfo = info.getLocaleInfo();
        String locale1 = "";
        String locale2 = "";
        String locale3 = "";
        if (localeInfo != null) {
            locale1 = localeInfo.getLocale1();
            locale2 = localeInfo.getLocale2();
            locale3 = localeInfo.getLocale3();
        }
        return formatAddress(displayName, cityName, admintitle, countryTitle, locale1, locale2, locale3);
    }

    public static String formatSubtitle(DayForecast item) {
        String phase = null;
        String admintitle = item.getDisplayName();
        String fordecastDay = item.getAdminAreaName();
        String date = item.getLocale2();
        String phase1 = item.getLocale3();

        // locale2 is used only when locale3 equals the display name and locale2 is not blank;
        // otherwise the admin area name, or "".
        if (((!isBlank(phase1))
            && (phase1.equals(admintitle))) && (!isBlank(date))) {
            phase = date;
        } else if (isBlank(fordecastDay)) {
            phase = "";
        } else {
            phase = fordecastDay;
        }
        return phase;
    }
    public static String formatSubtitle(CityInfo info) {
        String admintitle = info.getAdminDistrictName();
        String countryTitle = info.getCountryName();
        String locale3 = "";
        String locale2 = "";
        CityInfo.LocaleInfo localeInfo = info.getLocaleInfo();
        if (localeInfo != null) {
            locale2 = localeInfo.getLocale2();
            locale3 = localeInfo.getLocale3();
        }

        String value = locale2;
        // locale2 is used only when locale3 is also not blank; otherwise it starts from the
        // district name.
        if (isBlank(locale3) || isBlank(value)) {
            value = null;
        }
        if (value == null) {
            if (!isBlank(admintitle)) {
                value = admintitle;
            } else {
                value = null;
            }
        } else if (!isBlank(admintitle)) {
            value = value + ", " + admintitle;
        }
        // Never returns null; when district, locales and country are all blank, the result is "".
        if (value == null) {
            if (isBlank(countryTitle)) {
                value = "";
            } else {
                value = countryTitle;
            }
        } else if (!isBlank(countryTitle)) {
            value = value + ", " + countryTitle;
        }
        return value;
    }

    private static boolean isBlank(String v) {
        if (v != null) {
            return v.trim().isEmpty();
        } else {
            return true;
        }
    }

    /**
     * When four() gives a result and display or city name is present, they are joined with ", "
     * in between.
     */
    public static String formatAddress(String displayName, String cityName, String adminDestrictName, String countryName, String locale3, String locale2, String locale1) {

        String address = null;
        address = four(adminDestrictName,countryName,locale1);
        String forecastAll = twoToAddress(adminDestrictName, locale3, locale2);
        String forecastAddr = filed(displayName,cityName);
        // Falls back to the display name, or the city name, when the locale and district parts are
        // all blank.
        String addernominSmall = forecastAll == null ? filed(displayName,cityName):forecastAll;
        if ((!TextUtils.isEmpty(forecastAddr)) && (!TextUtils.isEmpty(address))) {
            address = forecastAddr + ", " + address;
        } else {
            address = addernominSmall;
        }
        return address;
    }
}
