/*
 * Tests the locate path: a locate intent goes to a fresh UpdateLocateService, which asks
 * LocationHelper for a fix. The test supplies the fix through the shadow LocationManager, the fake
 * peer answers the reverse lookup, and the outcome comes back as an Intent to the LocateCallback
 * registered in setUp. Results collect in a synchronized list that result() waits on and takes
 * from in order. The peer subclass can hold its answers on a latch, so a cancel can arrive while a
 * lookup is in flight. The last test swaps in a TestScheduler for RxJava's computation scheduler,
 * to drive LocationHelper's timeout without waiting.
 */
package com.jaltatia.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * UpdateLocateService with LocationHelper: one fix from the host's location manager, reverse
 * geocoded by the weather API peer, stored as the located city.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateLocateServiceTest {

    /**
     * Count 1: the single countDown releases every held dispatch at once, and any later await
     * returns at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * Volatile because MockWebServer reads it on its own dispatch threads while the test thread
     * writes it.
     */
    private volatile boolean holdAnswers;
    /** The peer, holding its answers back while holdAnswers is set. */
    private final WeatherPeer peer = new WeatherPeer() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            try {
                if (holdAnswers) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the request is still answered afterward.
                Thread.currentThread().interrupt();
            }
            return super.dispatch(request);
        }
    };
    private final String oslo = WeatherPeer.key(1);
    private final List<Intent> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every result intent is appended; result() removes them from the front.
     */
    private final UpdateLocateService.LocateCallback listener = results::add;
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        peer.start();
        app = RuntimeEnvironment.getApplication();
        WeatherPeer.clearCities();
        locations = freshLocationHelper();
        UpdateLocateService.addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        UpdateLocateService.removeListener(listener);
        peer.stop();
    }

    /**
     * The helper is a process singleton holding the first test's location manager: a new one for
     * this test's application, with the permission granted.
     */
    static LocationManager freshLocationHelper() throws Exception {
        WeatherPeer.freshLocationHelper();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app.getSystemService(LocationManager.class);
    }

    /**
     * Idling the main looper after the simulated fix delivers it to the helper's listener before
     * the test goes on.
     */
    static void fix(LocationManager locations, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each request goes to a new instance, as to an IntentService that stopped in between. */
    private void handle(Intent request) {
        Robolectric.buildService(UpdateLocateService.class).create().get().onHandleIntent(request);
    }

    private void locate(String action, String storedKey) {
        // The action is echoed back as the result's action; storedKey is the key of the city
        // already located, or "" for none, and 15 is the request code passed on.
        handle(UpdateLocateService.newLocateIntent(app, AutoUpdateService.class, action, storedKey, 15));
    }

    private Intent result() throws Exception {
        WeatherPeer.idleUntil(() -> !results.isEmpty());
        // Removing the result means a later call waits for a new one.
        return results.remove(0);
    }

    @Test
    public void locateStoresTheLocatedCity() throws Exception {
        locate("located", "");
        fix(locations, 59.9139, 10.7522);

        Intent result = result();
        assertEquals("located", result.getAction());
        assertTrue(result.getBooleanExtra("locateSucceeded", false));
        assertEquals(oslo, result.getStringExtra("locateCityKey"));
        // 31 is the 15 passed in with bit 16 added, as a new city was stored; in the near-fix test
        // below, the code stays 15.
        assertEquals(31, result.getIntExtra("fetchWeatherRequestCode", 0));
        CityEntry located = WeatherRepository.getInstance().getCity(oslo);
        assertEquals("Oslo", located.getCityName());
        // The located city is stored first in the list.
        assertEquals(0, located.getCitySequence());
        assertEquals("/location/point", peer.server.takeRequest().getRequestUrl().encodedPath());
    }

    @Test
    public void aNearFixKeepsTheStoredCityWithoutAskingTheServer() throws Exception {
        locate("located", "");
        fix(locations, 59.9139, 10.7522);
        result();

        locate("again", oslo);
        // About 220 m from the first fix, close enough to keep Oslo: the request count stays 1, so
        // no second lookup was made.
        fix(locations, 59.912, 10.751);
        Intent result = result();
        assertEquals(oslo, result.getStringExtra("locateCityKey"));
        assertEquals(15, result.getIntExtra("fetchWeatherRequestCode", 0));
        assertEquals(1, peer.server.getRequestCount());
    }

    @Test
    public void noPermissionOrNoProviderFailsAtOnce() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate("denied", "");
        // Without the permission, the failure comes back with no fix given.
        assertFalse(result().getBooleanExtra("locateSucceeded", true));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locate("off", "");
        // With both providers off, the locate also fails, and no city is stored.
        assertFalse(result().getBooleanExtra("locateSucceeded", true));
        assertTrue(WeatherRepository.getInstance().getCities().isEmpty());
    }

    @Test
    public void cancelStopsTheLocateWhileWaitingAndWhileLookingUp() throws Exception {
        locate("cancelled", "");
        // Cancelled before any fix arrives; the fix below is then delivered to the "next" locate,
        // whose result comes back first.
        handle(UpdateLocateService.newCancelIntent(app));
        locate("next", "");
        fix(locations, 59.9139, 10.7522);
        assertEquals("next", result().getAction());

        holdAnswers = true;
        locate("cancelled", oslo);
        fix(locations, 48.8566, 2.3522);
        // The second request is the lookup for the Paris fix, now held in dispatch, so the cancel
        // below comes while it is in flight.
        while (peer.server.getRequestCount() < 2) {
            Thread.sleep(10);
        }
        handle(UpdateLocateService.newCancelIntent(app));
        answer.countDown();
        WeatherServiceTest.idleFor(500);
        assertTrue(results.isEmpty());
        // The Paris entry's geo key is still null after the lookup answer is released.
        assertNull(WeatherRepository.getInstance().getCity(WeatherPeer.key(0)).getGeoKey());
    }

    @Test
    public void aCallbackMayAskAgainFromItsResultAfterATimeoutAndAFix() throws Exception {
        TestScheduler timer = new TestScheduler();
        // The timeout now runs on the test scheduler, so advanceTimeBy fires it without waiting.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timer);
        List<Location> got = new ArrayList<>();
        LocationHelper helper = LocationHelper.getInstance();
        try {
            helper.requestLocation(new LocationHelper.LocationCallback() {
                @Override
                public void onLocationResult(Location location, boolean retryMode) {
                    got.add(location);
                    if (got.size() < 3) {
                        // Asks again from inside the result, up to three results in all.
                        helper.requestLocation(this);
                    }
                }
            });
            // Ninety seconds pass with no fix, so the first request ends with a null location.
            timer.advanceTimeBy(90, TimeUnit.SECONDS);
            fix(locations, 59.9139, 10.7522);
            // The two fixes answer the second and third requests, so the third result holds the
            // Paris longitude.
            fix(locations, 48.8566, 2.3522);
        } finally {
            // Reset in finally, so the swapped scheduler never reaches other tests even when an
            // assertion fails.
            RxJavaPlugins.reset();
        }
        assertEquals(3, got.size());
        assertNull(got.get(0));
        assertEquals(2.3522, got.get(2).getLongitude(), 0.0001);
    }
}
