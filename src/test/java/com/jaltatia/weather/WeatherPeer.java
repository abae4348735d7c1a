/*
 * Answers the app's location and weather HTTP calls from the fixed CITIES table and from public
 * fields that a test changes mid-test. start installs this object as the MockWebServer dispatcher
 * and points weather.api.url at the bound port. Each request is then routed by path in dispatch,
 * which builds JSON by string concatenation. The hourly and daily answers are column arrays
 * produced by series. Because the server thread reads the fields while the test thread writes
 * them, those fields are volatile. The static helpers reset singleton app state and wait for
 * asynchronous work; they need no running server.
 */
package com.jaltatia.weather;

import android.os.Looper;

import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.service.LocationHelper;

import org.robolectric.Shadows;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The weather API as a local HTTP peer for tests: two cities, and weather whose temperature,
 * icon and alerts a test sets. weather.api.url points at it while it runs.
 */
public class WeatherPeer extends Dispatcher {

    /** name, admin area, country, country code, place id, latitude, longitude. */
    public static final String[][] CITIES = {
            {"Paris", "Ile-de-France", "France", "FR", "p-paris", "48.8566", "2.3522"},
            {"Oslo", "Oslo", "Norway", "NO", "p-oslo", "59.9139", "10.7522"}};

    /**
     * Exists from construction but listens only after start; getRequestCount lets tests count the
     * calls made.
     */
    public final MockWebServer server = new MockWebServer();
    /**
     * With 21, the current answer has feels-like 20, the hourly temperature is 21, and the daily
     * max and min are 25 and 15.
     */
    public volatile int temperature = 21;
    /**
     * The same code is repeated in the current answer, in all 24 hourly entries and in all 20
     * daypart entries.
     */
    public volatile int iconCode = 32;
    /** The alerts answer: its "alerts" array items, or "" for none. */
    public volatile String alerts = "";
    /** Status of every answer when not 200. */
    public volatile int failWith = 200;

    /**
     * The dispatcher must be in place before start so the first request reaches it. The property
     * is set from url() after start, so it carries the chosen port. The analytics properties are
     * left unchanged.
     */
    public WeatherPeer start() throws IOException {
        server.setDispatcher(this);
        server.start();
        System.setProperty("weather.api.url", server.url("/").toString());
        return this;
    }

    public void stop() throws IOException {
        // The weather.api.url property still names the closed port afterwards.
        server.shutdown();
    }

    /** A city's geo key, as the app forms it. */
    public static String key(int city) {
        // Locale.US keeps a dot as decimal separator; rounding to two places gives "48.86,2.35"
        // for Paris and "59.91,10.75" for Oslo.
        return String.format(Locale.US, "%.2f,%.2f",
                Double.parseDouble(CITIES[city][5]), Double.parseDouble(CITIES[city][6]));
    }

    /** A saved city as the add-city screen stores it. */
    public static CityEntry entry(int city, int sequence) {
        // City and display name both take column 0. The sequence is taken as given, so callers
        // choose the slot.
        CityEntry entry = new CityEntry();
        entry.setGeoKey(key(city));
        entry.setCityName(CITIES[city][0]);
        entry.setDisplayName(CITIES[city][0]);
        entry.setAdminAreaName(CITIES[city][1]);
        entry.setCountryName(CITIES[city][2]);
        entry.setCountryCode(CITIES[city][3]);
        entry.setPlaceId(CITIES[city][4]);
        entry.setCitySequence(sequence);
        return entry;
    }

    /** Removes every saved city: the repository outlives a test. */
    public static void clearCities() {
        WeatherRepository repository = WeatherRepository.getInstance();
        for (CityEntry city : repository.getCities()) {
            // Each saved city is removed by its own sequence number.
            repository.removeCity(city.getCitySequence());
        }
    }

    /** A new LocationHelper, on this test's application: the singleton outlives a test. */
    public static void freshLocationHelper() throws Exception {
        // Reflection swaps the static instance field of the nested holder class for an object made
        // by the private no-argument constructor. setAccessible opens both private members.
        Field instance = Class.forName(LocationHelper.class.getName() + "$InstanceHolder").getDeclaredField("instance");
        Constructor<LocationHelper> create = LocationHelper.class.getDeclaredConstructor();
        instance.setAccessible(true);
        create.setAccessible(true);
        instance.set(null, create.newInstance());
    }

    /** Runs the main looper, and lets the other threads work, until done holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The condition is checked before each pass. Each pass drains the main looper, then sleeps
        // 10 ms so background threads and the server can progress; 1000 passes give about ten
        // seconds. With () -> true no pass runs, only the final idle.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This final drain delivers main-thread work posted during the last sleep. It also runs
        // when the cap is hit: a timeout throws nothing, so callers assert afterwards.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (failWith != 200) {
            return new MockResponse().setResponseCode(failWith).setBody("{}");
        }
        HttpUrl url = request.getRequestUrl();
        String body;
        // Only the path selects the answer; query parameters are read inside the cases, and
        // unknown paths get 404.
        switch (url.encodedPath()) {
            case "/location/search":
                // search returns null when no name matches, and that null becomes a 404 below.
                body = search(url.queryParameter("query"));
                break;
            case "/location/point":
                // nearest picks the city by placeId or geocode; place wraps it as one object.
                body = "{\"location\":" + place(nearest(url)) + "}";
                break;
            case "/weather/current":
                // validTimeUtc is the current epoch second.
                body = "{\"iconCode\":" + iconCode + ",\"validTimeUtc\":" + now() + ",\"dayOrNight\":\"D\","
                        + "\"temperature\":" + temperature + ",\"temperatureFeelsLike\":" + (temperature - 1)
                        + ",\"relativeHumidity\":55,\"temperatureDewPoint\":9,\"windSpeed\":14,\"uvIndex\":3,"
                        + "\"visibility\":10.0,\"pressureAltimeter\":1013.2}";
                break;
            case "/weather/hourly":
                // 24 hourly entries one hour apart from now, with constant icon, 10 percent
                // precipitation and temperature; validTimeLocal holds the same instants as UTC
                // date strings.
                body = "{\"iconCode\":" + series(24, 0, 3600, "" + iconCode) + ",\"precipChance\":"
                        + series(24, 0, 3600, "10") + ",\"temperature\":" + series(24, 0, 3600, "" + temperature)
                        + ",\"validTimeUtc\":" + series(24, now(), 3600, null) + ",\"validTimeLocal\":"
                        + series(24, now(), 3600, "local") + "}";
                break;
            case "/weather/daily":
                // Integer division truncates to the UTC midnight, e.g. now 100000 gives day 86400.
                // Sunrise is 06:00 and sunset 18:00 UTC on each of 10 days. Step 0 repeats the
                // constant max and min, and daypart carries 20 icon codes.
                long day = now() / 86400 * 86400;
                body = "{\"validTimeUtc\":" + series(10, day, 86400, null) + ",\"validTimeLocal\":"
                        + series(10, day, 86400, "local") + ",\"sunriseTimeUtc\":" + series(10, day + 6 * 3600, 86400, null)
                        + ",\"sunriseTimeLocal\":" + series(10, day + 6 * 3600, 86400, "local")
                        + ",\"sunsetTimeUtc\":" + series(10, day + 18 * 3600, 86400, null)
                        + ",\"sunsetTimeLocal\":" + series(10, day + 18 * 3600, 86400, "local")
                        + ",\"temperatureMax\":" + series(10, 0, 0, "" + (temperature + 4))
                        + ",\"temperatureMin\":" + series(10, 0, 0, "" + (temperature - 6))
                        + ",\"daypart\":[{\"iconCode\":" + series(20, 0, 0, "" + iconCode) + "}]}";
                break;
            case "/weather/alerts":
                // No alerts gives an empty body with status 200, not a 404, since the body is ""
                // rather than null.
                body = alerts.isEmpty() ? "" : "{\"alerts\":[" + alerts + "]}";
                break;
            default:
                return new MockResponse().setResponseCode(404).setBody("{}");
        }
        return body == null ? new MockResponse().setResponseCode(404).setBody("{}")
                : new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    /**
     * SimpleDateFormat is not thread-safe, which is why series, its only user, is synchronized.
     * The Z pattern writes "+0000" here, e.g. epoch 0 becomes "1970-01-01T00:00:00+0000".
     */
    private static final SimpleDateFormat LOCAL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    static {
        LOCAL.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A JSON array of n items: the constant value, or times from start by step (epoch seconds,
     * or local ISO times in UTC when value is "local").
     */
    private static synchronized String series(int n, long start, long step, String value) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // i * step is computed in long because step is long.
            long t = start + i * step;
            items.add(value == null ? "" + t : value.equals("local")
                    ? "\"" + LOCAL.format(new Date(t * 1000)) + "\""
                    : value);
        }
        return items.toString().replace(" ", "");
    }

    private static String search(String query) {
        List<String[]> found = new ArrayList<>();
        for (String[] city : CITIES) {
            // Case-insensitive substring of the name: "par" and "is" find only Paris, and "o" only
            // Oslo. A request without a query parameter throws NullPointerException here.
            if (city[0].toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                found.add(city);
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        // Builds column-wise arrays, one entry per matched city in CITIES order. columns maps each
        // field to a CITIES column, with displayName and city both taken from the name. For "par"
        // the answer begins {"location":{"displayName":["Paris"],"city":["Paris"], and latitude
        // and longitude are unquoted numbers.
        String[] names = {"displayName", "city", "adminDistrict", "country", "countryCode", "placeId"};
        int[] columns = {0, 0, 1, 2, 3, 4};
        StringBuilder json = new StringBuilder("{\"location\":{");
        for (int c = 0; c < names.length; c++) {
            List<String> values = new ArrayList<>();
            for (String[] city : found) {
                values.add("\"" + city[columns[c]] + "\"");
            }
            json.append('"').append(names[c]).append("\":").append(values).append(',');
        }
        List<String> lat = new ArrayList<>();
        List<String> lon = new ArrayList<>();
        List<String> locale = new ArrayList<>();
        for (String[] city : found) {
            lat.add(city[5]);
            lon.add(city[6]);
            // One locale object per matched city, each with a null locale1.
            locale.add("{\"locale1\":null}");
        }
        return json.append("\"latitude\":").append(lat).append(",\"longitude\":").append(lon)
                .append(",\"locale\":").append(locale).append("}}").toString();
    }

    private static String[] nearest(HttpUrl url) {
        // A known placeId wins. An unknown or absent one falls to geocode, and a request with
        // neither throws when splitting null.
        if (url.queryParameter("placeId") != null) {
            for (String[] city : CITIES) {
                if (city[4].equals(url.queryParameter("placeId"))) {
                    return city;
                }
            }
        }
        String[] point = url.queryParameter("geocode").split(",");
        double lat = Double.parseDouble(point[0]);
        // Only latitude is compared: 59.91 is far closer to Oslo's 59.9139 than to Paris's
        // 48.8566. A tie goes to Oslo.
        return Math.abs(lat - Double.parseDouble(CITIES[0][5])) < Math.abs(lat - Double.parseDouble(CITIES[1][5]))
                ? CITIES[0] : CITIES[1];
    }

    private static String place(String[] city) {
        // One location object with unquoted coordinates and quoted text fields, in the shape
        // search returns as arrays.
        return "{\"latitude\":" + city[5] + ",\"longitude\":" + city[6] + ",\"displayName\":\"" + city[0]
                + "\",\"city\":\"" + city[0] + "\",\"adminDistrict\":\"" + city[1] + "\",\"country\":\"" + city[2]
                + "\",\"countryCode\":\"" + city[3] + "\",\"placeId\":\"" + city[4] + "\"}";
    }
}
