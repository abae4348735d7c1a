/*
 * Exercises AutoUpdateService as Robolectric creates and starts it, with two stored cities and the
 * local hour set to 10. Robolectric records the services the code starts instead of running them,
 * so the tests pull each one off the queue with nextStarted. They then feed it back through start,
 * or into a new WeatherService or UpdateLocateService by hand, driving each step of the update
 * chain explicitly. Alarms are read from the ShadowAlarmManager and receivers from the
 * application's registered list. Teardown takes the service off both static listener lists and
 * restores the default time zone, which would otherwise carry into later tests.
 */
package com.jaltatia.weather.service;

import static com.jaltatia.weather.service.WeatherServiceTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.receiver.DynamicReceiver;
import com.jaltatia.weather.utils.UpdateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * AutoUpdateService as the system starts it: the ongoing notification, the daily reset, the
 * 3-hour alarm, the city updates and the DynamicReceiver it registers. Paris is the first and the
 * notify city, Oslo the second city.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateServiceTest {

    private final WeatherPeer peer = new WeatherPeer();
    private final String paris = WeatherPeer.key(0);
    private Application app;
    private ServiceController<AutoUpdateService> service;
    /**
     * Shadow of the alarm manager, where the 3-hour update alarm is checked.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        peer.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        WeatherPeer.clearCities();
        CityEntry city = WeatherPeer.entry(0, 1);
        city.setShowNotification(true);
        WeatherRepository.getInstance().insertCity(city);
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 2));
        // Daytime hour, so the alarm keeps rescheduling; the last test moves to 23 to see it stop.
        WeatherServiceTest.atLocalHour(10);
        // Only created here; each test starts it with its own intent, or with none.
        service = Robolectric.buildService(AutoUpdateService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // Both listener lists are static, so the service is taken off them after each test.
        WeatherService.removeListener(service.get());
        UpdateLocateService.removeListener(service.get());
        // Null returns the default zone to the JVM's own, undoing atLocalHour.
        TimeZone.setDefault(null);
        peer.stop();
    }

    private void start(Intent intent) {
        // Reuses the one created instance; withIntent swaps in the intent for this start.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Counts on a copy: receivers send from other threads too. */
    private long countBroadcasts(String actionEnd) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(b -> b.getAction().endsWith(actionEnd)).count();
    }

    @Test
    public void theOngoingNotificationShowsTheFirstCity() throws Exception {
        // Runs a Paris fetch with code 14 synchronously; the wait ends once the first city's icon
        // code leaves -1, the value it holds before any weather is stored.
        Robolectric.buildService(WeatherService.class).create().get()
                .onHandleIntent(WeatherService.createWeatherIntent(app, paris, 14));
        WeatherPeer.idleUntil(() -> WeatherRepository.getInstance().getFirstCity().getIconCode() != -1);

        // Started with no intent, which brings up the ongoing notification.
        service.startCommand(0, 1);

        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("weather", ongoing.getChannelId());
        View view = ongoing.contentView.apply(app, null);
        assertEquals("Paris", text(view, R.id.tv_city_name));
        // 21 is the fake API's default temperature, as WeatherServiceTest also finds.
        assertEquals("21℃", text(view, R.id.tv_temp_current));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver
                instanceof DynamicReceiver && r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void withoutCitiesTheNotificationGoesAndDestroyUnregisters() {
        WeatherPeer.clearCities();
        // Requests a notification update; the started intent is then taken from the queue and
        // delivered to the service.
        AutoUpdateService.sendWeatherNotificationUpdate(app);
        start(nextStarted("ACTION_UPDATE_WEATHER_NOTIFICATION"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // Destroy must unregister the DynamicReceiver that create registered.
        service.destroy();
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof DynamicReceiver));
    }

    @Test
    public void theDailyResetFetchesAndTheThreeHourAlarmUpdates() throws Exception {
        AppPreferences.getInstance().putBoolean("AutoUpdate", true);
        start(AutoUpdateService.createResetIntent(app));

        Intent fetch = nextStarted("fetchWeather");
        assertEquals(paris, fetch.getStringExtra("CityKey"));
        // 8|4|1 is 13; later, once today's reset has succeeded, the alarm asks for 8|1, which is
        // 9, without bit 4.
        assertEquals(8 | 4 | 1, fetch.getIntExtra("fetchWeatherRequestCode", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is due 3 hours (10,800,000 ms) from now, with one minute of tolerance.
        assertEquals(System.currentTimeMillis() + 3 * 3600_000L, alarm.getTriggerAtMs(), 60_000);

        // Before the reset has succeeded today, the alarm resets instead.
        alarm.operation.send();
        // The alarm starts the data update, and since today's update has not yet succeeded, that
        // start in turn starts a reset.
        start(nextStarted("ACTION_UPDATE_WEATHER_DATA"));
        nextStarted("ACTION_RESET_AUTO_UPDATE");

        // Runs the reset's fetch to completion so that today counts as updated.
        Robolectric.buildService(WeatherService.class, fetch).create().startCommand(0, 1);
        WeatherPeer.idleUntil(UpdateTimeUtils::isUpdatedToday);

        alarm.operation.send();
        start(nextStarted("ACTION_UPDATE_WEATHER_DATA"));
        assertEquals(8 | 1, nextStarted("fetchWeather").getIntExtra("fetchWeatherRequestCode", 0));
        // One alarm after rescheduling, not two.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Late at night the alarm stops the updates until the next reset.
        WeatherServiceTest.atLocalHour(23);
        alarm.operation.send();
        start(nextStarted("ACTION_UPDATE_WEATHER_DATA"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cityInfoAndFirstCityUpdates() throws Exception {
        start(AutoUpdateService.createUpdateCityInfoIntent(app));
        // Each nextStarted call takes a new intent off the queue, so these two lines check two
        // fetchAlert starts: the first for Paris, the second carrying code 1.
        assertEquals(paris, nextStarted("fetchAlert").getStringExtra("CityKey"));
        assertEquals(1, nextStarted("fetchAlert").getIntExtra("fetchWeatherRequestCode", 0));
        assertEquals(Arrays.asList("p-paris", "p-oslo"),
                nextStarted("fetchCityInfo").getStringArrayListExtra("CityKey"));

        start(AutoUpdateService.createUpdateFirstCityIntent(app));
        // 15 is 8|4|2|1, every bit used elsewhere in these tests.
        assertEquals(15, nextStarted("fetchWeather").getIntExtra("fetchWeatherRequestCode", 0));

        // A located first city is located before its weather is fetched.
        String oslo = WeatherPeer.key(1);
        // Oslo is stored again with 0 as its second argument, making it the located first city in
        // this test.
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 0));
        LocationManager locations = UpdateLocateServiceTest.freshLocationHelper();
        start(AutoUpdateService.createUpdateFirstCityIntent(app));
        // The locate intent the service started is handled by a new UpdateLocateService, which
        // waits for the fix given next.
        Robolectric.buildService(UpdateLocateService.class).create().get().onHandleIntent(nextStarted("locate"));
        // A fix in Oslo: once the peer's lookup answers, the service goes on to fetch Oslo's
        // weather with code 15.
        UpdateLocateServiceTest.fix(locations, 59.912, 10.751);
        WeatherPeer.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent fetch = nextStarted("fetchWeather");
        assertEquals(oslo, fetch.getStringExtra("CityKey"));
        assertEquals(15, fetch.getIntExtra("fetchWeatherRequestCode", 0));
    }

    @Test
    public void dynamicReceiverFollowsTheSystemBroadcasts() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        WeatherPeer.idleUntil(() -> true);
        nextStarted("ACTION_RESET_AUTO_UPDATE");

        // Today's update has not yet succeeded, so a connectivity change starts a reset, as the
        // user-present broadcast did.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WeatherPeer.idleUntil(() -> true);
        nextStarted("ACTION_RESET_AUTO_UPDATE");

        UpdateTimeUtils.markUpdatedToday();
        AppPreferences.getInstance().putLong("lastConnectNetwork", 0L);
        // With today's update marked done, a last-connect time of 0 and a stored language other
        // than the current "en", a connectivity change starts the first-city and city info updates
        // instead of a reset.
        AppPreferences.getInstance().putString("currentLanguage", "xx");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WeatherPeer.idleUntil(() -> true);
        nextStarted("ACTION_UPDATE_FIRST_CITY");
        nextStarted("action_update_city_info");

        // Set to true so the test can see the provider change clear it.
        AppPreferences.getInstance().putBoolean("LocateFailed", true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        WeatherPeer.idleUntil(() -> true);
        assertFalse(AppPreferences.getInstance().getBoolean("LocateFailed", true));
        // Counted on a copy of the broadcast list through the suffix, since the full action string
        // includes a package prefix.
        assertEquals(1, countBroadcasts("ACTION_PROVIDER_CHANGE"));

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        WeatherPeer.idleUntil(() -> countBroadcasts("ACTION_CITY_LIST_CHANGED") > 0);
        // A later change of the city list is no time change.
        WeatherRepository.getInstance().removeCity(2);
        // After 300 ms, the count is still one.
        WeatherServiceTest.idleFor(300);
        assertEquals(1, countBroadcasts("ACTION_CITY_LIST_CHANGED"));
    }
}
