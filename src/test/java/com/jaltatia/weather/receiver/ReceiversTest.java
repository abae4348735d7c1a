/*
 * Drives the app's broadcast receivers by sending system and app broadcasts to the Robolectric
 * application, then checks the services, activities, notification channels and analytics rows that
 * follow. Each test starts the fake weather API and empties the stored cities; the tests that need
 * a city store Paris as the notify city. Receivers work asynchronously, so a test waits with
 * WeatherPeer.idleUntil for a visible effect, or for a fixed 300 ms through settle where the
 * expected outcome is that nothing happens. AutoUpdateService's started flag is static, so the
 * tests set it by reflection before and after the boot checks.
 */
package com.jaltatia.weather.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.tpanalytics.db.EventDatabase;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.service.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The receivers as the system delivers their broadcasts: boot, locale change, the alert
 * notification's dismiss and tap, and the statistics check, with the weather API peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final WeatherPeer peer = new WeatherPeer();
    /**
     * Key of city 0, used to look up Paris's stored alerts.
     */
    private final String paris = WeatherPeer.key(0);
    private Application app;

    @Before
    public void setUp() throws Exception {
        peer.start();
        app = RuntimeEnvironment.getApplication();
        WeatherPeer.clearCities();
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
    }

    /** AutoUpdateService starts once per process, and the tests share one process. */
    private static void setServiceStarted(boolean started) throws Exception {
        // The field is static, so the set call below passes null for the instance.
        Field initialized = AutoUpdateService.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, started);
    }

    private void addParis() {
        CityEntry city = WeatherPeer.entry(0, 1);
        // With the notification flag set, Paris is the city that alerts are raised for.
        city.setShowNotification(true);
        WeatherRepository.getInstance().insertCity(city);
    }

    /**
     * Waits a fixed 300 ms of wall time rather than on a condition, because the expected outcome
     * is often that nothing changes.
     */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        WeatherPeer.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Counts the event in both tables, so a test sees it whichever table it lands in; callers
     * compare against a count taken before the broadcast instead of assuming zero.
     */
    private long events(String name) {
        EventDatabase events = EventDatabase.getInstance(app);
        String[] args = {name};
        return events.count("correct_time_table", "eventId = ?", args)
                + events.count("incorrect_time_table", "eventId = ?", args);
    }

    @Test
    public void bootStartsTheAutoUpdateWhenCitiesExist() throws Exception {
        // Cleared so that the boot broadcast is free to start the service.
        setServiceStarted(false);
        addParis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WeatherPeer.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoUpdateService.class.getName(), started.getComponent().getClassName());
        // A null action marks the plain start, not one of the action intents such as the city info
        // update.
        assertNull(started.getAction());

        // A second boot broadcast within 10 minutes does nothing; nor does a boot without cities.
        setServiceStarted(false);
        // The flag is cleared again, so only the receiver's own time check can keep this second
        // boot from starting the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        WeatherPeer.clearCities();
        // With the stored boot time gone, only the empty city list can explain why this third boot
        // starts nothing.
        AppPreferences.getInstance().remove("lastBoot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // The first start was taken off the queue above, so null here shows that neither later
        // boot started the service.
        assertNull(shadowOf(app).getNextStartedService());
        // The boot receiver's subscriptions to the city list stay: let them find it started.
        setServiceStarted(true);
    }

    @Test
    public void localeChangeRefreshesCityNamesAndChannels() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A channel pre-created with the id "alert" and the name "Old" lets the test see the
        // locale change rewrite the name.
        notifications.createNotificationChannel(new NotificationChannel("alert", "Old", NotificationManager.IMPORTANCE_LOW));
        addParis();

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        WeatherPeer.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);

        // Compared by action: the locale change must start the city info update, not a plain
        // start.
        assertEquals(AutoUpdateService.createUpdateCityInfoIntent(app).getAction(),
                shadowOf(app).getNextStartedService().getAction());
        assertEquals("Weather alerts", notifications.getNotificationChannel("alert").getName());
    }

    @Test
    public void aDismissedAlertIsHandledAndATappedOneOpensItsDetails() throws Exception {
        addParis();
        // The alert expires one hour after now, in seconds; an alert already past its expiry is
        // not shown.
        peer.alerts = "{\"eventDescription\":\"Storm\",\"identifier\":\"a1\",\"processTimeUTC\":1,\"expireTimeUTC\":"
                + (System.currentTimeMillis() / 1000 + 3600) + "}";
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Robolectric.buildService(WeatherService.class, WeatherService.createAlertIntentForAll(app, 1, paris))
                .create().startCommand(0, 1);
        WeatherPeer.idleUntil(() -> shadowOf(notifications).size() > 0);
        Notification alert = shadowOf(notifications).getAllNotifications().get(0);

        // Sending the delete intent acts as the user dismissing the notification.
        alert.deleteIntent.send();
        WeatherPeer.idleUntil(() -> true);
        assertTrue(WeatherRepository.getInstance().observeAlerts(paris).blockingFirst().get(0).isHandled());

        // Baseline taken before the tap, so the check below counts only the event the tap adds.
        long jumps = events("tpweather_detail_jump_by_day");
        alert.contentIntent.send();
        WeatherPeer.idleUntil(() -> events("tpweather_detail_jump_by_day") > jumps);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        // The details link is built from the city's "p-paris" key and the en-US language.
        assertEquals("https://www.weather.example/today/p-paris?lang=en-US", details.getDataString());
        assertEquals(jumps + 1, events("tpweather_detail_jump_by_day"));
    }

    @Test
    public void theStatisticsCheckReportsTheRemindersSwitchedOn() throws Exception {
        String rain = "tpweather_rainfall_remind_by_week";
        String cooling = "tpweather_cooling_remind_by_week";
        long rains = events(rain);
        long coolings = events(cooling);
        // GDPR_confirm_v2 has not been set by this test, and this check records no cooling event.
        app.sendBroadcast(new Intent("com.jaltatia.tpstatprovider.checkupdate"));
        settle();
        assertEquals(coolings, events(cooling));

        AppPreferences.getInstance().putBoolean("GDPR_confirm_v2", true);
        // With consent given and the rainfall switch off, the check records one cooling event and
        // no rain event: only reminders switched on are counted.
        AppPreferences.getInstance().putBoolean("RainfallRemind", false);
        app.sendBroadcast(new Intent("com.jaltatia.tpstatprovider.checkupdate"));
        WeatherPeer.idleUntil(() -> events(cooling) > coolings);
        assertEquals(coolings + 1, events(cooling));
        assertEquals(rains, events(rain));
    }
}
