package com.jaltatia.weather.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.preference.support.ListPreferenceDialogFragment;
import com.jaltatia.weather.R;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.display.WeatherDisplayActivity;
import com.jaltatia.weather.privatepolicy.PrivacyPolicyActivity;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.service.WeatherService;
import com.jaltatia.weather.utils.NotificationSettings;
import com.jaltatia.widget.PrivacyPolicyFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The settings screen: units chosen in its dialogs, the switches the background work reads, the
 * reminder city and the privacy policy. A tall screen shows every preference at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WeatherRepository repository = WeatherRepository.getInstance();
    private WeatherPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new WeatherPeer().start();
        WeatherPeer.clearCities();
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
    }

    /** The settings row with the given title. */
    private static View row(ActivityController<SettingsActivity> settings, int title) {
        RecyclerView list = settings.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && settings.get().getString(title).contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + settings.get().getString(title));
    }

    private static void tap(ActivityController<SettingsActivity> settings, int title) throws Exception {
        row(settings, title).performClick();
        WeatherPeer.idleUntil(() -> true);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next started service of the given class, skipping the others. */
    private Intent nextService(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** The request code of the daily reset's weather fetch for the first city. */
    private int resetFetchCode() {
        Robolectric.buildService(AutoUpdateService.class, AutoUpdateService.createResetIntent(app)).create().startCommand(0, 1);
        Intent fetch;
        do {
            fetch = nextService(WeatherService.class);
        } while (!WeatherPeer.key(0).equals(fetch.getStringExtra("CityKey")));
        return fetch.getIntExtra("fetchWeatherRequestCode", -1);
    }

    @Test
    public void aUnitChosenInSettingsIsWhatTheMainScreenShows() throws Exception {
        repository.insertCity(WeatherPeer.entry(0, 1));
        Intent fetch = WeatherService.createWeatherIntent(app, WeatherPeer.key(0), 14);
        Robolectric.buildService(WeatherService.class, fetch).create().startCommand(0, 1);
        WeatherPeer.idleUntil(() -> repository.observeCityList().blockingFirst().get(0).getIconCode() != -1);
        ActivityController<WeatherDisplayActivity> main = Robolectric.buildActivity(WeatherDisplayActivity.class).setup();
        ViewPager pages = main.get().findViewById(R.id.vp_list);
        WeatherPeer.idleUntil(() -> pages.findViewById(R.id.tv_temp_current) != null
                && !text(pages, R.id.tv_temp_current).isEmpty());
        assertEquals("21", text(pages, R.id.tv_temp_current));

        main.get().findViewById(R.id.iv_setting).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        tap(settings, R.string.str_temp_unit);
        assertTrue(settings.get().getFragmentManager().findFragmentByTag(
                "android.support.v14.preference.PreferenceFragment.DIALOG") instanceof ListPreferenceDialogFragment);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        WeatherPeer.idleUntil(() -> true);
        assertFalse(dialog.isShowing());
        assertEquals("\u2109", text(row(settings, R.string.str_temp_unit), android.R.id.summary));
        settings.get().findViewById(R.id.iv_back).performClick();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();

        main.restart().resume();
        WeatherPeer.idleUntil(() -> text(pages, R.id.tv_temp_current).equals("70"));
        assertEquals("70", text(pages, R.id.tv_temp_current));
        main.pause().stop().destroy();
    }

    @Test
    public void theReminderCityIsStoredAndTheSwitchesDriveTheBackgroundWork() throws Exception {
        CityEntry paris = WeatherPeer.entry(0, 1);
        paris.setShowNotification(true);
        repository.insertCity(paris);
        repository.insertCity(WeatherPeer.entry(1, 2));
        Intent fetch = WeatherService.createWeatherIntent(app, WeatherPeer.key(0), 14);
        Robolectric.buildService(WeatherService.class, fetch).create().startCommand(0, 1);
        WeatherPeer.idleUntil(() -> repository.getFirstCity() != null);
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class,
                new Intent(app, AutoUpdateService.class).setAction("ACTION_UPDATE_WEATHER_NOTIFICATION"))
                .create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The reminder city: the list shows the saved cities, and the one tapped is stored.
        tap(settings, R.string.str_remind_city);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView cities = (RecyclerView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("Oslo", text(cities.getChildAt(1), R.id.tv_city_name));
        cities.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(WeatherPeer.key(1), AppPreferences.getInstance().getString("NotifyCityKey"));
        assertFalse(repository.getCity(WeatherPeer.key(0)).isShowNotification());
        assertTrue(repository.getCity(WeatherPeer.key(1)).isShowNotification());
        dialog.dismiss();

        // Automatic updates start off, as the background code reads them: the daily reset then
        // takes current conditions from the store; switched on, from the server.
        assertEquals(0, resetFetchCode() & 8);
        tap(settings, R.string.str_auto_update);
        assertEquals(8, resetFetchCode() & 8);

        // Switching the notification off removes the ongoing one; alerts off leaves their bit out.
        tap(settings, R.string.str_show_notification);
        tap(settings, R.string.str_alert_remind);
        service.withIntent(nextService(AutoUpdateService.class)).startCommand(0, 2);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, NotificationSettings.getEnabledFlags() & 16);

        // The privacy entry opens the policy; back closes it.
        tap(settings, R.string.str_privacy_policy);
        Intent policy = shadowOf(settings.get()).getNextStartedActivity();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.class.getSimpleName()));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
