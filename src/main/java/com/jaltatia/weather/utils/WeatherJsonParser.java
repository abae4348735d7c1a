/*
 * Converts response JSON text into beans for city search, geolocation, current conditions, hourly
 * and daily forecasts, and alerts. All of them share one Gson that maps only fields marked with
 * @Expose. Null or empty input is handled differently per method. Cities come back as an empty
 * list, the geo city and the condition as null, and the hourly, daily and alert beans as freshly
 * constructed ones.
 */
package com.jaltatia.weather.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltatia.weather.data.TWC.beans.AlertBean;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.beans.ConditionBean;
import com.jaltatia.weather.data.TWC.beans.DailyBean;
import com.jaltatia.weather.data.TWC.beans.GeoBean;
import com.jaltatia.weather.data.TWC.beans.HourlyBean;
import com.jaltatia.weather.data.TWC.beans.SearchBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherJsonParser {

    private static Gson gson;
    static {
        GsonBuilder builder = new GsonBuilder();
        // Fields without @Expose are neither read nor written and keep the values their
        // constructors give them.
        builder.serializeNulls().excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();
    }

    public static List<CityInfo> parseCities(final String input) {
        // The empty list returned here cannot be modified.
        List<CityInfo> cities = Collections.emptyList();
        if ((input != null) && (!input.isEmpty())) {
            // Malformed JSON makes fromJson throw JsonSyntaxException, which this method does not
            // catch.
            SearchBean bean = gson.fromJson(input, SearchBean.class);
            SearchBean.LocationBean location = bean.getLocation();
            if (location == null){
                return cities;
            }
            // The search response holds parallel lists, one per field, and entry i of each list
            // together describes city i.
            List<Double> latitudes = location.getLatitude();
            List<Double> longitudes = location.getLongitude();
            List<String> displayNames = location.getDisplayName();
            List<String> cityNames = location.getCity();
            List<String> adminDistrictNames = location.getAdminDistrict();
            List<String> countryNames = location.getCountry();
            List<String> countryCodes = location.getCountryCode();
            List<String> placeIds = location.getPlaceId();
            List<CityInfo.LocaleInfo> localeInfoList = location.getLocale();
            // The number of cities comes from the latitude list. With 3 latitudes the loop builds
            // 3 CityInfo objects, reading index 0 to 2 of every other list. Each of those lists
            // must therefore have at least that many entries.
            int size = latitudes.size();

            cities = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                CityInfo cityInfo = new CityInfo(
                    latitudes.get(i), longitudes.get(i),
                    displayNames.get(i), cityNames.get(i),
                    adminDistrictNames.get(i), countryNames.get(i),
                    countryCodes.get(i), placeIds.get(i), localeInfoList.get(i));
                cities.add(cityInfo);
            }
        }
        return cities;
    }

    public static CityInfo parseGeoCity(final String response) {
        CityInfo city = null;
        if ((response != null) && (!response.isEmpty())) {
            GeoBean bean = gson.fromJson(response, GeoBean.class);
            GeoBean.LocationBean locationBean = bean.getLocation();
            // A response without a location object yields null.
            if (locationBean != null)
                city = new CityInfo(
                    locationBean.getLatitude(),
                    locationBean.getLongitude(),
                    locationBean.getDisplayName(),
                    locationBean.getCity(),
                    locationBean.getAdminDistrict(),
                    locationBean.getCountry(),
                    locationBean.getCountryCode(),
                    locationBean.getPlaceId(),
                    locationBean.getLocale());
        }
        return city;

    }

    public static ConditionBean parseCondition(final String response) {
        // Null or empty input gives null here, while parseHourly and parseDaily return empty beans
        // for the same input.
        return (response != null) && (!response.isEmpty()) ? gson.fromJson(response, ConditionBean.class) : null;
    }

    public static HourlyBean parseHourly(final String response) {

        return (response != null) && (!response.isEmpty()) ? gson.fromJson(response, HourlyBean.class) : new HourlyBean();
    }

    public static DailyBean parseDaily(final String response) {

        return (response != null) && (!response.isEmpty()) ? gson.fromJson(response, DailyBean.class) : new DailyBean();
    }

    public static AlertBean parseAlert(final String response) {
        // Unlike the other methods, this one also treats whitespace-only text as empty.
        if ((response != null) && (!TextUtils.isEmpty(response.trim())))
            return gson.fromJson(response, AlertBean.class);
        else
            return  new AlertBean();
    }

}
