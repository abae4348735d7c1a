/*
 * Builds display strings for a place, a full address and a subtitle, from the name parts carried
 * by forecast entries, day forecasts and saved city info. The three object-based formatAddress
 * overloads read the same seven fields and pass them to the string-based formatAddress. That
 * method combines withLocaleAndCountry, prefixWithLocale and nonEmptyOr to join parts with ", ".
 * The two formatSubtitle overloads follow separate rules for their input types. Missing text is
 * tested in two ways: nonEmptyOr and the final join in formatAddress use TextUtils.isEmpty, while
 * the other helpers use isBlank, which also treats whitespace-only text as missing.
 */
package com.jaltatia.weather.utils;

import android.text.TextUtils;

import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.model.DayForecast;

public class CityNameFormatter {

    /**
     * Returns replaceValue for null or "", but returns value for whitespace-only text.
     */
    private static String nonEmptyOr(String value,String replaceValue) {
        return TextUtils.isEmpty(value) ? replaceValue:value;
    }

    // Prefixes the region with the locale when present, then appends the country.
    private static String withLocaleAndCountry(String value, String country, String locale) {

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

    /**
     * Returns second if it has any non-whitespace character, otherwise value, even when value is
     * blank too.
     */
    private static String secondUnlessBlank(String value, String second) {
        return !isBlank(second) ? second : value;
    }

    /**
     * Prefers second (locale2) over first (locale1), then appends the region. With first "X",
     * second " " and value "R", the result is "X, R". When all three are blank the result is null,
     * which formatAddress reads as "no locale address".
     */
    private static String prefixWithLocale(String value, String first, String second) {

        String result = secondUnlessBlank(first, second);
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
        final String locale1 = entry.getLocale1();
        final String locale2 = entry.getLocale2();
        final String locale3 = entry.getLocale3();


        return formatAddress(displayName,cityName,adminDestrictName,countryName,locale1,locale2,locale3);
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
        // Without locale info the three locales stay empty strings rather than null.
        if (localeInfo != null) {
            locale1 = localeInfo.getLocale1();
            locale2 = localeInfo.getLocale2();
            locale3 = localeInfo.getLocale3();
        }
        return formatAddress(displayName, cityName, admintitle, countryTitle, locale1, locale2, locale3);
    }

    public static String formatSubtitle(DayForecast item) {
        String subtitle = null;
        String displayName = item.getDisplayName();
        String adminAreaName = item.getAdminAreaName();
        String locale2 = item.getLocale2();
        String locale3 = item.getLocale3();

        // locale2 is used only when locale3 equals the display name and locale2 is not blank;
        // otherwise the admin area name, or "".
        if (((!isBlank(locale3))
            && (locale3.equals(displayName))) && (!isBlank(locale2))) {
            subtitle = locale2;
        } else if (isBlank(adminAreaName)) {
            subtitle = "";
        } else {
            subtitle = adminAreaName;
        }
        return subtitle;
    }
    /**
     * Joins locale2, the admin district and the country with ", ", skipping blank parts. locale2
     * counts only when locale3 is also non-blank. With locale2 "L", locale3 "M", admin "A" and
     * country "C" the result is "L, A, C". With locale3 blank it is "A, C", and with every part
     * blank it is "".
     */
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

    /**
     * Treats null and whitespace-only text alike, as missing.
     */
    private static boolean isBlank(String v) {
        if (v != null) {
            return v.trim().isEmpty();
        } else {
            return true;
        }
    }

    /**
     * When withLocaleAndCountry() gives a result and display or city name is present, they are joined with ", "
     * in between.
     */
    public static String formatAddress(String displayName, String cityName, String adminDestrictName, String countryName, String locale1, String locale2, String locale3) {

        String address = null;
        // With admin "A", country "C" and a null locale3, this gives "A, C". With all three null
        // it gives null, and the fallback below is used.
        address = withLocaleAndCountry(adminDestrictName,countryName,locale3);
        String localeAddress = prefixWithLocale(adminDestrictName, locale1, locale2);
        String name = nonEmptyOr(displayName,cityName);
        // Used when the name or the address is empty. For example, with no region, country or
        // locale3 but locale1 "X", the result is "X". If locale1 and locale2 are blank as well,
        // the display name or city name is returned.
        String fallback = localeAddress == null ? nonEmptyOr(displayName,cityName):localeAddress;
        if ((!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(address))) {
            address = name + ", " + address;
        } else {
            address = fallback;
        }
        return address;
    }
}
