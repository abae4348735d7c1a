/*
 * Robolectric tests that drive the three widget providers through the shadow AppWidgetManager,
 * with weather served by a local WeatherPeer and carried by the app's own services and broadcasts.
 * Each test starts from a running peer and no stored cities. store() saves a city and runs a real
 * WeatherService fetch, so the repository holds weather before a widget is created or redrawn. The
 * helpers read the views the shadow inflates from each widget's latest RemoteViews, pull started
 * services from the shadow Application queue in order, and advance the main looper so posted and
 * delayed steps run. The tests check layout content, click intents, refresh progress and its
 * timeout alarm, locate callbacks, failure hints and the auto-update preferences.
 */
package com.jaltatia.weather.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.service.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The three home-screen widgets, bound under Robolectric's AppWidgetManager and driven by the
 * broadcasts Android and the app's services send.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Prefix of the provider's broadcast actions; the locate callback and the city-list change are
     * built by appending the action name to it.
     */
    private static final String PREFIX = "com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.";

    /**
     * One peer per test instance, started and stopped around each test; tests set its temperature
     * and failWith fields to steer what the next fetch returns.
     */
    private final WeatherPeer peer = new WeatherPeer();
    private Application app;
    /**
     * createWidget binds a provider and returns the new widget id; getViewFor inflates that
     * widget's most recent RemoteViews, so reads after each idle see the latest update.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Used to read, fire and check the cancellation of the alarm a refresh schedules.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        peer.start();
        // Clearing after start means every test begins with an empty city list, which the
        // independent widget test relies on to see its add-city layout.
        WeatherPeer.clearCities();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
    }

    /** Saves a city as the add-city screen does and fetches its weather through WeatherService. */
    private void store(int city, int sequence) throws Exception {
        // The wait below checks getFirstCity, so store only works when this city ends up first;
        // the refresh test clears the cities before storing a second one for that reason.
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(city, sequence));
        fetch(WeatherService.createWeatherIntent(app, WeatherPeer.key(city), 15));
        // Waits until the first city's stored temperature equals the peer's current value, that
        // is, until the fetch result has been written.
        WeatherPeer.idleUntil(() -> WeatherRepository.getInstance().getFirstCity().getTemperature() == peer.temperature);
        settle();
    }

    private void fetch(Intent intent) {
        // Builds and creates the service, then calls onStartCommand itself with the same intent,
        // so the fetch runs without the system starting the service; the intent may be one the
        // code under test started.
        Robolectric.buildService(WeatherService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    /** Lets the widget's fade steps run to their end. */
    private static void settle() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private View view(int widgetId, int viewId) {
        // Throws a NullPointerException if no view with that id exists in the widget's current
        // layout.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    /** The next service the code started with the given action. */
    private Intent started(String action) {
        // Drains the shadow's queue of started services and discards each intent whose action
        // differs. It returns the first match, or null once the queue is empty.
        Intent intent;
        do {
            // Discarded intents are gone for later calls, so consecutive started() calls must ask
            // for actions in the order they were started, as locateCancel then fetchCancel are.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    /** Waits for the service's result broadcast, then lets the widget's hint step (200 ms on) run. */
    private void awaitBroadcast(String action) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Matches only the newest recorded broadcast, by suffix because the full action carries
        // the sending class's prefix; at least one broadcast must already be recorded for get(size
        // - 1) to work.
        WeatherPeer.idleUntil(() -> sent.get(sent.size() - 1).getAction().endsWith(action));
        // 300 ms of looper time covers the hint step posted 200 ms after the broadcast, but not
        // the later fade steps that settle() runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The locate service's answer to a widget of type 11, as it broadcasts it. */
    private void locateAnswer(int widgetId, boolean located) {
        // Addressed by package rather than component, so any receiver in the app registered for
        // this action gets it; type 11 matches the type_key a widget refresh request carries.
        app.sendBroadcast(new Intent(PREFIX + "ACTION_LOCATE_CALLBACK").setPackage(app.getPackageName())
                .putExtra("locateResult", located).putExtra("app_widget_key", widgetId).putExtra("type_key", 11));
        ShadowLooper.idleMainLooper();
    }

    private void click(int widgetId, int viewId) {
        // Fires the pending intent bound to that view; idling the looper delivers it to the
        // provider.
        view(widgetId, viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void send(String action, Class<?> provider) {
        // The explicit component delivers the enable or disable event to that provider only, as
        // the system does per widget class.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clockWidgetShowsTheFirstCityAndOpensIt() throws Exception {
        // Sequence 1 keeps the city out of the located slot (sequence 0), so the location icon
        // stays hidden.
        store(0, 1);
        int id = widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.appwidget);
        assertEquals("Paris", text(id, R.id.tv_city_name));
        // 21 is the peer's starting temperature, which store waited for.
        assertEquals("21", text(id, R.id.tv_temp_current));
        assertEquals(View.GONE, view(id, R.id.iv_location).getVisibility());
        // The date clock's 24-hour format must be the locale's best pattern for weekday, month and
        // day.
        assertEquals(DateFormat.getBestDateTimePattern(Locale.getDefault(), "eeeMMMd"),
                ((TextClock) view(id, R.id.tv_date)).getFormat24Hour().toString());

        click(id, R.id.layout_weather_widget);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jaltatia.weather.display.WeatherDisplayActivity", open.getComponent().getClassName());
        // The display activity gets the tapped city through the "CityKey" extra.
        assertEquals(WeatherPeer.key(0), open.getStringExtra("CityKey"));
    }

    @Test
    public void bigWidgetShowsTheLocatedCityAndFiveDays() throws Exception {
        // Sequence 0 makes Paris the located city, which is why the big widget shows the location
        // icon.
        store(0, 0);
        int id = widgets.createWidget(WeatherAppWidgetProviderBig.class, R.layout.appwidget_4_2);
        assertEquals("Paris", text(id, R.id.tv_city_name));
        assertEquals("21", text(id, R.id.tv_temp_current));
        assertEquals(View.VISIBLE, view(id, R.id.iv_location).getVisibility());
        ViewGroup days = (ViewGroup) view(id, R.id.week_weather);
        assertEquals(5, days.getChildCount());
        // The second of the five day rows shows the max / min range in the peer's daily data.
        assertEquals("25° / 15°", ((TextView) days.getChildAt(1).findViewById(R.id.tv_temp_range)).getText().toString());
    }

    @Test
    public void independentWidgetAsksForACityThenFollowsTheUnit() throws Exception {
        int id = widgets.createWidget(WeatherAppWidgetProviderIndependent.class, R.layout.appwidget_independent);
        // With no city stored, the independent widget shows only its add-city layout.
        assertEquals(View.VISIBLE, view(id, R.id.layout_add_city).getVisibility());
        assertEquals(View.GONE, view(id, R.id.layout_show_info).getVisibility());

        // the weather-updated broadcast of the fetch redraws it
        store(0, 1);
        assertEquals(View.VISIBLE, view(id, R.id.layout_show_info).getVisibility());
        assertEquals("Paris", text(id, R.id.tv_city_name));
        assertEquals("21", text(id, R.id.tv_temp_current));

        // the settings screen sends the city-list change when the unit changes
        AppPreferences.getInstance().putString("TempUnit", "\u2109");
        app.sendBroadcast(new Intent(PREFIX + "ACTION_CITY_LIST_CHANGED").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // 21 °C becomes 21 × 9 / 5 + 32 = 69.8 °F, shown as "70".
        assertEquals("70", text(id, R.id.tv_temp_current));
    }

    @Test
    public void refreshShowsProgressFetchesAndRedraws() throws Exception {
        store(0, 1);
        int id = widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.appwidget);
        click(id, R.id.iv_refresh);
        assertEquals(View.VISIBLE, view(id, R.id.progress).getVisibility());
        assertEquals(View.GONE, view(id, R.id.iv_refresh).getVisibility());
        // The alarm is scheduled about 100 s after the click; the lower bound of 95 s allows for
        // time spent between scheduling it and this read.
        long timeout = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(timeout > 95000 && timeout <= 100000);

        Intent request = started("fetchWeather");
        assertEquals(id, request.getIntExtra("app_widget_key", 0));
        // The request names the widget and its type, so the result broadcast can be routed back to
        // this widget.
        assertEquals(11, request.getIntExtra("type_key", 0));
        peer.temperature = 5;
        fetch(request);
        WeatherPeer.idleUntil(() -> WeatherRepository.getInstance().getFirstCity().getTemperature() == 5);
        settle();
        assertEquals("5", text(id, R.id.tv_temp_current));
        assertEquals(View.GONE, view(id, R.id.progress).getVisibility());
        // A completed fetch cancels the timeout alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        // a located city is located first; a failed locate fetches with state 2, whose
        // weather-updated broadcast shows the locating-failed hint
        WeatherPeer.clearCities();
        // City 1 at sequence 0 is the located city, so a refresh locates before it fetches.
        store(1, 0);
        click(id, R.id.iv_refresh);
        Intent locate = started("locate");
        assertEquals(id, locate.getIntExtra("app_widget_key", 0));
        assertEquals(WeatherPeer.key(1), locate.getStringExtra("CityKey"));
        locateAnswer(id, false);
        request = started("fetchWeather");
        // State 2 marks a fetch that follows a failed locate.
        assertEquals(2, request.getIntExtra("RESULT_STATE_KEY", 0));
        fetch(request);
        awaitBroadcast("ACTION_WEATHER_INFO_UPDATED");
        // Read after 300 ms, before settle(): the hint is shown first and cleared by the later
        // fade steps.
        assertEquals("Locating failed", text(id, R.id.tv_update_failed));
        settle();
        assertEquals("Oslo", text(id, R.id.tv_city_name));
    }

    @Test
    public void aRefreshOutlivingTheLastCityEndsOnAddCity() throws Exception {
        store(1, 0);
        int id = widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.appwidget);
        click(id, R.id.iv_refresh);
        // The refresh only starts the locate service here; the answer comes later from
        // locateAnswer.
        assertTrue(started("locate") != null);
        WeatherPeer.clearCities();

        // the locate answer has no city left to fetch
        locateAnswer(id, true);
        // Also drains the queue, so no fetchWeather intent was started after the locate answer.
        assertNull(started("fetchWeather"));

        // a fetch that failed to locate reports with state 2
        app.sendBroadcast(new Intent("com.jaltatia.weather.service.WeatherService.ACTION_WEATHER_INFO_UPDATED")
                .setPackage(app.getPackageName()).putExtra("RESULT_STATE_KEY", 2)
                .putExtra("app_widget_key", id).putExtra("type_key", 11));
        settle();
        // No city is left, so the widget's state-2 redraw ends on the add-city layout instead of
        // city info.
        assertEquals(View.VISIBLE, view(id, R.id.layout_add_city).getVisibility());
    }

    @Test
    public void failuresShowTheHint() throws Exception {
        store(0, 1);
        int id = widgets.createWidget(WeatherAppWidgetProviderBig.class, R.layout.appwidget_4_2);

        // the server fails: the fetch's connection error shows the hint and cancels the requests
        peer.failWith = 500;
        click(id, R.id.iv_refresh);
        fetch(started("fetchWeather"));
        awaitBroadcast("ACTION_CURRENT_UPDATE_CONNECTION_ERROR");
        assertEquals(View.VISIBLE, view(id, R.id.layout_update_failed).getVisibility());
        assertEquals("Update failed", text(id, R.id.tv_update_failed));
        assertEquals(View.INVISIBLE, view(id, R.id.layout_show_info).getVisibility());
        // Both cancel services must be started after the error, and in this order, because
        // started() drains the queue.
        assertTrue(started("locateCancel") != null && started("fetchCancel") != null);
        settle();
        assertEquals("Paris", text(id, R.id.tv_city_name));
        assertNull(alarms.peekNextScheduledAlarm());

        // no answer within 100 s: the timer's broadcast shows the hint
        click(id, R.id.iv_refresh);
        assertTrue(started("fetchWeather") != null);
        // Firing the pending alarm stands for 100 s passing without a result broadcast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("Update failed", text(id, R.id.tv_update_failed));
        settle();

        // no network: nothing is fetched and the hint asks for a network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(id, R.id.iv_refresh);
        // The hint step still needs the 300 ms idle even though no service was started.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("No network. Connect to a network and try again.", text(id, R.id.tv_update_failed));
        assertNull(started("fetchWeather"));
        settle();
    }

    @Test
    public void enablingAndRemovingSetAutoUpdate() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Enabling any widget type sets its own state flag and turns AutoUpdate on.
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WeatherAppWidgetProviderBig.class);
        assertTrue(prefs.getBoolean("eventBigWidgetState", false) && prefs.getBoolean("AutoUpdate", false));
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WeatherAppWidgetProviderIndependent.class);
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WeatherAppWidgetProviderBig.class);
        // AutoUpdate stays on while the independent widget is still enabled.
        assertTrue(prefs.getBoolean("AutoUpdate", false));
        // the last widget gone: the background work stops updating the first city
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WeatherAppWidgetProviderIndependent.class);
        // Defaults of true make the assertion fail if either key is absent rather than set to
        // false.
        assertFalse(prefs.getBoolean("eventAloneWidgetState", true) || prefs.getBoolean("AutoUpdate", true));
    }
}
