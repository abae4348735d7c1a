/*
 * Tests WeatherService by starting it through Robolectric as its callers would, against the fake
 * weather API, whose temperature, icon code, alerts and failure status each test sets. Results are
 * read in two ways: as intents passed to the static IntentListener registered in setUp, and as
 * notifications counted through the shadow NotificationManager. The static helpers atLocalHour,
 * idleFor and nextStarted are shared with AutoUpdateServiceTest. Each test runs at a local hour of
 * 10, and the default time zone is restored afterward.
 */
package com.jaltatia.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.model.WeatherReport;
import com.jaltatia.weather.utils.CityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * WeatherService as its callers start it, against the weather API peer. Paris is the notify city.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private final WeatherPeer peer = new WeatherPeer();
    private final String paris = WeatherPeer.key(0);
    /**
     * Synchronized because the listener adds from the service's thread while the test thread
     * reads.
     */
    private final List<Intent> results = Collections.synchronizedList(new ArrayList<>());
    private final WeatherService.IntentListener listener = results::add;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        peer.start();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        WeatherPeer.clearCities();
        CityEntry city = WeatherPeer.entry(0, 1);
        city.setShowNotification(true);
        WeatherRepository.getInstance().insertCity(city);
        WeatherService.addListener(listener);
        atLocalHour(10);
    }

    @After
    public void tearDown() throws Exception {
        WeatherService.removeListener(listener);
        TimeZone.setDefault(null);
        peer.stop();
    }

    /** Moves the default time zone so that the local time is now in the given hour. */
    static void atLocalHour(int hour) {
        // Picks the offset, from -12 to +11, that puts now in the wanted hour: at 22 UTC, for hour
        // 10, (10-22+12) mod 24 = 0, minus 12 gives -12; at 3 UTC, (10-3+12) mod 24 = 19, minus 12
        // gives +7.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // "%+03d" gives a sign and two digits, so offsets read as GMT-12:00 or GMT+07:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
    }

    /** Runs the main looper for a while, for answers that change nothing one could wait for. */
    static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        WeatherPeer.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The next service started with the action (the widgets start notification updates too). */
    static Intent nextStarted(String action) {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!action.equals(started.getAction()));
        return started;
    }

    private static String alert(String text, long endSeconds) {
        // The identifier repeats the text, so alerts with different texts count as different
        // alerts.
        return "{\"eventDescription\":\"" + text + "\",\"identifier\":\"" + text + "\",\"processTimeUTC\":1,"
                + "\"expireTimeUTC\":" + endSeconds + "}";
    }

    /** Starts the service as Android does: it works on its own thread. */
    private void start(Intent request) {
        Robolectric.buildService(WeatherService.class, request).create().startCommand(0, 1);
    }

    private void fetchAlerts(String key, int requestsDone) throws Exception {
        start(WeatherService.createAlertIntentForAll(app, 1, key));
        // Waits until the peer has answered one more request than before, then 300 ms more, as
        // often there is no notification to wait for.
        WeatherPeer.idleUntil(() -> peer.server.getRequestCount() > requestsDone);
        idleFor(300);
    }

    private WeatherReport stored() {
        // The first value the store emits for Paris.
        return WeatherRepository.getInstance().observeWeather(paris).blockingFirst();
    }

    /** A weather fetch with a callback; returns whether it succeeded. */
    private boolean fetch(int code) throws Exception {
        // Cleared so that the callback read below belongs to this fetch.
        results.clear();
        start(WeatherService.createWeatherIntentWithCallback(app, paris, AutoUpdateService.class, "done", 0, code));
        WeatherPeer.idleUntil(() -> !results.isEmpty());
        return results.get(0).getBooleanExtra("infoUpdateSucceeded", false);
    }

    /** Waits until count notifications show; returns the first one's extra. */
    private String shown(int count, String key) throws Exception {
        WeatherPeer.idleUntil(() -> shadowOf(notifications).size() == count);
        assertEquals(count, shadowOf(notifications).size());
        // When count is 0 there is no notification to read, so null is returned.
        return count == 0 ? null : shadowOf(notifications).getAllNotifications().get(0).extras.getString(key);
    }

    @Test
    public void fetchStoresTheWeatherCallsBackAndBroadcasts() throws Exception {
        assertTrue(fetch(15));

        WeatherReport report = stored();
        assertEquals(21, report.getCurrent().getTemperature());
        assertFalse(report.getHourly().isEmpty());
        assertFalse(report.getDaily().isEmpty());
        Intent updated = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.jaltatia.weather.service.WeatherService.ACTION_WEATHER_INFO_UPDATED", updated.getAction());
        // The first broadcast is the update notice, with 0 as its result state.
        assertEquals(0, updated.getIntExtra("RESULT_STATE_KEY", -1));
        Intent alerts = nextStarted("fetchAlert");
        assertEquals(paris, alerts.getStringExtra("CityKey"));
        // A fetch goes on to start the alert fetch for the same city, with the same code.
        assertEquals(15, alerts.getIntExtra("fetchWeatherRequestCode", 0));
    }

    @Test
    public void requestCodeBitsPickNetworkOrStoreAndFailuresCallBack() throws Exception {
        assertTrue(fetch(14));
        peer.temperature = 5;
        int requests = peer.server.getRequestCount();

        assertTrue(fetch(0));
        // Code 0 makes no request and returns the stored 21, while the peer would now give 5.
        assertEquals(requests, peer.server.getRequestCount());
        assertEquals(21, stored().getCurrent().getTemperature());
        assertTrue(fetch(8));
        // Bit 8 goes to the network, so the new 5 is stored.
        assertEquals(5, stored().getCurrent().getTemperature());

        peer.failWith = 500;
        // With the peer answering 500, the callback still arrives, but it reports failure.
        assertFalse(fetch(8));
    }

    @Test
    public void anAlertRaisesOneNotificationNotTwice() throws Exception {
        peer.alerts = alert("Storm", System.currentTimeMillis() / 1000 + 3600);
        start(WeatherService.createAlertIntentForAll(app, 1, paris));
        assertEquals("Storm", shown(1, Notification.EXTRA_TITLE));
        assertEquals("alert", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        notifications.cancelAll();
        fetchAlerts(paris, 1);
        // The alert has already been raised once, so a second fetch of the same alert shows
        // nothing.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void alertsNeedTimeLeftTheSwitchAndTheNotifyCity() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        peer.alerts = alert("Past", now - 60);
        fetchAlerts(paris, 0);
        // The alert expired a minute ago, so nothing is shown.
        assertEquals(0, shadowOf(notifications).size());

        peer.alerts = alert("Storm", now + 3600);
        AppPreferences.getInstance().putBoolean("AlertRemind", false);
        fetchAlerts(paris, 1);
        // The AlertRemind switch is off, so nothing is shown.
        assertEquals(0, shadowOf(notifications).size());

        AppPreferences.getInstance().putBoolean("AlertRemind", true);
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 2));
        fetchAlerts(WeatherPeer.key(1), 2);
        // The switch is on again, but Oslo is not the notify city, so its alert shows nothing.
        assertEquals(0, shadowOf(notifications).size());

        peer.alerts = alert("Flood", now + 3600);
        start(WeatherService.createAlertIntentForAll(app, 1, paris));
        // Flood has a new identifier, so it shows for Paris.
        assertEquals("Flood", shown(1, Notification.EXTRA_TITLE));
    }

    @Test
    public void remindersFollowTheWeatherAndTheSwitches() throws Exception {
        // With icon code 11, a full fetch followed by the alert fetch it starts raises the rain
        // reminder.
        peer.iconCode = 11;
        assertTrue(fetch(15));
        start(nextStarted("fetchAlert"));
        assertEquals("Rain today", shown(1, Notification.EXTRA_TITLE));

        AppPreferences.getInstance().putBoolean("RainfallRemind", false);
        start(WeatherService.createAlertIntentForAll(app, 1, paris));
        // Turning rainfall off takes the rain reminder down; the wait is for zero notifications.
        shown(0, null);

        // A new day's first check: the stored 21 degrees against 5 in the coming hours.
        AppPreferences.getInstance().remove("morningRemindDetectTime");
        peer.iconCode = 32;
        peer.temperature = 5;
        assertTrue(fetch(7));
        start(nextStarted("fetchAlert"));
        // 16 is the drop from the stored 21 to 5.
        assertEquals("Colder than 16℃ tomorrow.", shown(1, Notification.EXTRA_TEXT));
    }

    @Test
    public void aReminderWithTheAlertBitShowsItsWeather() throws Exception {
        CityManager.getInstance().setRemindType("all");
        // The bits 512|16|4 make 532; the call returns 4, one of them.
        assertEquals(4, CityManager.getInstance().sendRemindNotification(512 | 16 | 4, paris, "Paris", -1));
        assertEquals("Rain today", shown(1, Notification.EXTRA_TITLE));
    }

    @Test
    public void cityInfoRenamesTheCitiesInTheCurrentLanguage() throws Exception {
        CityEntry renamed = WeatherPeer.entry(0, 1);
        renamed.setCityName("Parigi");
        // The stored name becomes "Parigi", so the city info fetch must rename it to "Paris".
        WeatherRepository.getInstance().updateCityInfo(renamed);

        start(WeatherService.createCityInfoIntent(app, new ArrayList<>(Collections.singletonList("p-paris"))));
        // Any broadcast signals that the city info work has finished.
        WeatherPeer.idleUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());

        assertEquals("Paris", WeatherRepository.getInstance().getCity(paris).getCityName());
        assertEquals("en", AppPreferences.getInstance().getString("currentLanguage"));
        // The request asks for en-US, while the stored language is "en".
        assertEquals("en-US", peer.server.takeRequest().getRequestUrl().queryParameter("language"));
    }

    @Test
    public void cancelStopsAFetch() throws Exception {
        // Each request in a new instance, as to an IntentService that stopped in between; both
        // are created first, as create runs the main looper, which could deliver the answers.
        WeatherService fetching = Robolectric.buildService(WeatherService.class).create().get();
        WeatherService cancelling = Robolectric.buildService(WeatherService.class).create().get();
        // Called on the test thread, it only starts the fetch; the cancel below arrives before any
        // answer is delivered.
        fetching.onHandleIntent(WeatherService
                .createWeatherIntentWithCallback(app, paris, AutoUpdateService.class, "done", 0, 14));
        cancelling.onHandleIntent(WeatherService.createCancelIntent(app));
        idleFor(500);

        assertTrue(results.isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // No callback, no broadcast, and an icon code still at -1 show that no weather was stored.
        assertEquals(-1, stored().getCurrent().getIconCode());
    }
}
