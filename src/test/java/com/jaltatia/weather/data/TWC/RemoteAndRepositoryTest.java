/*
 * Robolectric tests of the TWC remote source over Volley and of WeatherRepository. Before each
 * test the "weather.api.url" system property is pointed at a local MockWebServer, so requests
 * reach the server instead of a live API. Each answer() queues one canned response, served in
 * order, and await() pumps the main looper until Volley's delivery reaches the RxJava
 * TestObserver. The repository tests check how a new located city replaces the sequence-0 row and
 * that counting cities leaves no repository cursor open, using Robolectric's ShadowCloseGuard
 * bookkeeping.
 */
package com.jaltatia.weather.data.TWC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.beans.ConditionBean;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import io.reactivex.observers.TestObserver;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The path the add-city and weather screens rely on: the remote source over HTTP (Volley) and the
 * repository's located-city slot.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAndRepositoryTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        // server.url("/") gives the server's base URL ending in a slash; the paths the requests
        // are checked against are relative to it.
        System.setProperty("weather.api.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Volley delivers on the main looper: idle it until the observer is done. */
    private static <T> TestObserver<T> await(TestObserver<T> observer) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s, stopping at the first value or
        // error. On timeout the observer comes back empty, and the caller's get(0) fails.
        for (int i = 0; i < 500 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return observer;
    }

    private void answer(int status, String json) {
        // Each enqueued response answers exactly one request, first in, first out.
        server.enqueue(new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json));
    }

    @Test
    public void searchAndCurrentConditionsComeFromTheServer() throws Exception {
        // The location fields are parallel arrays; one element in each gives one city.
        answer(200, "{\"location\":{\"latitude\":[48.8566],\"longitude\":[2.3522],\"displayName\":[\"Paris\"],"
                + "\"city\":[\"Paris\"],\"adminDistrict\":[\"Île-de-France\"],\"country\":[\"France\"],"
                + "\"countryCode\":[\"FR\"],\"placeId\":[\"p1\"],\"locale\":[{\"locale1\":null}]}}");
        List<CityInfo> cities = await(LocationCityRepository.getInstance().searchCities("Pa ris").test()).values().get(0);
        assertEquals(1, cities.size());
        assertEquals("Île-de-France", cities.get(0).getAdminDistrictName());
        // The geo key rounds each coordinate to two decimals: 48.8566 to 48.86 and 2.3522 to 2.35.
        assertEquals("48.86,2.35", new CityEntry(cities.get(0)).getGeoKey());
        RecordedRequest search = server.takeRequest();
        assertEquals("/location/search", search.getRequestUrl().encodedPath());
        // The space is encoded on the wire and decoded back by queryParameter.
        assertEquals("Pa ris", search.getRequestUrl().queryParameter("query"));

        answer(200, "{\"iconCode\":12,\"validTimeUtc\":1700000000,\"dayOrNight\":\"D\",\"temperature\":18,"
                + "\"temperatureFeelsLike\":17,\"relativeHumidity\":80,\"temperatureDewPoint\":14,\"windSpeed\":12,"
                + "\"uvIndex\":2,\"visibility\":9.5,\"pressureAltimeter\":1008.4}");
        ConditionBean now = await(LocationCityRepository.getInstance().fetchCurrentConditions("48.86,2.35").test())
                .values().get(0);
        assertEquals(12, now.getIconCode());
        // A delta of 0 requires the double to be parsed exactly as sent.
        assertEquals(1008.4, now.getPressureAltimeter(), 0);
        assertEquals("48.86,2.35", server.takeRequest().getRequestUrl().queryParameter("geocode"));

        // No match: the status reaches the subscriber inside the VolleyError.
        answer(404, "{\"errors\":[]}");
        Throwable error = await(LocationCityRepository.getInstance().searchCities("zz").test()).errors().get(0);
        // The 404 status reaches the test through the VolleyError's networkResponse, and
        // isNoResultStatus treats it as no match.
        assertTrue(LocationCityRepository.isNoResultStatus(((VolleyError) error).networkResponse.statusCode));
    }

    private static CityEntry located(String key) {
        CityEntry city = new CityEntry();
        city.setGeoKey(key);
        city.setPlaceId("place-" + key);
        city.setCityName("City " + key);
        // Sequence 0 is the located-city slot.
        city.setCitySequence(0);
        return city;
    }

    @Test
    public void aNewLocatedCityReplacesSequenceZeroInsteadOfAddingARow() {
        WeatherRepository repository = WeatherRepository.getInstance();
        // Removes every stored city by its sequence, so the insert results below do not depend on
        // earlier state.
        for (CityEntry city : repository.getCities()) {
            repository.removeCity(city.getCitySequence());
        }
        assertTrue(repository.insertCity(located("1.00,2.00")) > 0);
        // Inserting the same key again returns 0 and adds no row.
        assertEquals(0, repository.insertCity(located("1.00,2.00")));
        // A different key returns 1 and overwrites the sequence-0 row in place, as the single
        // remaining row shows.
        assertEquals(1, repository.insertCity(located("3.00,4.00")));

        List<CityEntry> cities = repository.getCities();
        assertEquals(1, cities.size());
        assertEquals("3.00,4.00", cities.get(0).getGeoKey());
        assertEquals(0, cities.get(0).getCitySequence());
        // Replacing the located city also stores its key under "LocateCityKey".
        assertEquals("3.00,4.00", AppPreferences.getInstance().getString("LocateCityKey"));
    }

    @Test
    public void countingTheCitiesClosesItsCursors() throws Exception {
        WeatherRepository repository = WeatherRepository.getInstance();
        repository.insertCity(located("1.00,2.00"));
        // Clears the close-guard bookkeeping, so only cursors opened from here on are counted.
        ShadowCloseGuard.reset();
        assertEquals(repository.getCities().size(), repository.getCityCount());
        // Both counting paths must agree with the size of the full city list.
        assertEquals(repository.getCityCount(), (int) repository.observeCityCount().blockingFirst());
        // A cursor that other threads' queries hold open for a moment is closed soon; a leaked one never.
        WeatherPeer.idleUntil(() -> openRepositoryGuards() == 0);
        assertEquals(0, openRepositoryGuards());
    }

    /**
     * The repository's open close guards: each cursor left open keeps its guard (and its window's)
     * among the open ones. Read under the set's lock, as other threads open and close cursors too.
     */
    private static long openRepositoryGuards() throws Exception {
        // The private static set is read only to lock on it, because the repository's threads add
        // and remove guards while they are counted.
        Field open = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
        open.setAccessible(true);
        synchronized (open.get(null)) {
            // Counts guards whose creation stack passes through WeatherRepository; startsWith also
            // matches its nested and anonymous classes.
            return ShadowCloseGuard.getErrors().stream().filter(guard -> Arrays.stream(guard.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().startsWith(WeatherRepository.class.getName()))).count();
        }
    }
}
