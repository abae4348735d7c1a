package com.jaltatia.weather.data.TWC;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.jaltatia.weather.data.ACCU.network.AccuRequestHub;
import com.jaltatia.weather.data.TWC.beans.AlertBean;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.beans.ConditionBean;
import com.jaltatia.weather.data.TWC.beans.DailyBean;
import com.jaltatia.weather.data.TWC.beans.HourlyBean;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.WeatherJsonParser;

import java.util.List;

import io.reactivex.Observable;

/**
 * The remote source: city search, reverse geocoding and weather for a "lat,lon" key. Each call is
 * a cold Observable that issues one GET through the shared Volley queue when subscribed and emits
 * the parsed bean once; a failed request reaches the subscriber as the VolleyError. The base URL is
 * the system property weather.api.url.
 */
public class LocationCityRepository {

    private static final String DEFAULT_API_URL = "https://api.weather.example/";

    private LocationCityRepository() {
    }

    public static LocationCityRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The service answers a search without a match with 404 Not Found.
     */
    public static boolean isNoResultStatus(int httpStatus) {
        // Here 404 means "no match", so callers can show an empty result instead of an error.
        return httpStatus == 404;
    }

    public Observable<List<CityInfo>> searchCities(String query) {
        return get("location/search", "query", query).map(WeatherJsonParser::parseCities);
    }

    public Observable<CityInfo> getCityByLocation(double latitude, double longitude) {
        return get("location/point", "geocode", SupportUtils.formatCoordinates(latitude, longitude))
                .map(WeatherJsonParser::parseGeoCity);
    }

    public Observable<CityInfo> fetchCityInfo(String placeId) {
        return get("location/point", "placeId", placeId).map(WeatherJsonParser::parseGeoCity);
    }

    public Observable<ConditionBean> fetchCurrentConditions(String geoKey) {
        return get("weather/current", "geocode", geoKey).map(WeatherJsonParser::parseCondition);
    }

    public Observable<HourlyBean> fetchHourlyForecasts(String geoKey) {
        return get("weather/hourly", "geocode", geoKey).map(WeatherJsonParser::parseHourly);
    }

    public Observable<DailyBean> fetchDailyForecasts(String geoKey) {
        return get("weather/daily", "geocode", geoKey).map(WeatherJsonParser::parseDaily);
    }

    public Observable<AlertBean> fetchAlerts(String geoKey, String placeId) {
        return get("weather/alerts", "geocode", geoKey, "placeId", placeId).map(WeatherJsonParser::parseAlert);
    }

    /**
     * GETs path with the given name/value pairs and the language; emits the body. Disposing
     * cancels the request.
     */
    private Observable<String> get(final String path, final String... query) {
        return Observable.create(emitter -> {
            // The base URL is read on every subscription, so a changed property applies to later
            // calls.
            Uri.Builder builder = Uri.parse(System.getProperty("weather.api.url", DEFAULT_API_URL))
                    .buildUpon().appendEncodedPath(path);
            // query holds name, value pairs; an odd number of strings throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < query.length; i += 2) {
                builder.appendQueryParameter(query[i], query[i + 1]);
            }
            // language is always added after the caller's pairs.
            builder.appendQueryParameter("language", SupportUtils.getSupportedLocale());

            StringRequest request = new StringRequest(Request.Method.GET, builder.build().toString(),
                    response -> {
                        // Exactly one item, then completion.
                        emitter.onNext(response);
                        emitter.onComplete();
                    },
                    emitter::onError);
            // The shared tag lets cancelAll("Volley") stop every remote request at once.
            request.setTag("Volley");
            // Set before the request is queued, so disposing at any point cancels it; a cancelled
            // Volley request delivers nothing.
            emitter.setCancellable(request::cancel);
            // Volley delivers responses on the main thread, so the emission arrives there unless
            // the subscriber uses observeOn.
            AccuRequestHub.getInstance().getRequestQueue().add(request);
        });
    }

    private static class InstanceHolder {
        private static final LocationCityRepository INSTANCE = new LocationCityRepository();
    }
}
