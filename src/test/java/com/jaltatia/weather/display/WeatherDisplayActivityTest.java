/*
 * Tests WeatherDisplayActivity under Robolectric against a WeatherPeer that is started before each
 * test, with the stored cities cleared. Helpers insert cities and then run the WeatherService
 * intents the app starts by building the service by hand. They then idle the main looper or poll
 * with WeatherPeer.idleUntil until the views reach the expected state. Each test opens the screen
 * through start, which stores the controller that tearDown pauses, stops and destroys, so every
 * test must call start before it ends. Assertions read page text, RecyclerView cells, the
 * background's resource id, queued service intents and the links of started activities.
 */
package com.jaltatia.weather.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.animation.SnowView;
import com.jaltatia.weather.animation.TransitionView;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.forecast.HourlyForecast;
import com.jaltatia.weather.manage.ManageCityActivity;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.service.WeatherService;
import com.jaltatia.weather.setting.SettingsActivity;
import com.jaltatia.weather.utils.WeatherIconUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The main weather screen against the weather API peer: its pages, pull-to-refresh and links.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDisplayActivityTest {

    /**
     * Tests set its fields (iconCode, temperature, alerts, failWith) before the requests they
     * should affect are served.
     */
    private final WeatherPeer peer = new WeatherPeer();
    private Application app;
    /**
     * Assigned by start and used by tearDown and by the units test to move the screen through its
     * lifecycle.
     */
    private ActivityController<WeatherDisplayActivity> controller;

    @Before
    public void setUp() throws Exception {
        peer.start();
        WeatherPeer.clearCities();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // WeatherService's listeners are static: a screen left alive would hear the next test.
        controller.pause().stop().destroy();
        peer.stop();
    }

    private WeatherDisplayActivity start(int pages) throws Exception {
        // setup() takes the activity through create, start and resume. The pages are only counted
        // after it returns, because the pager can fill in later.
        controller = Robolectric.buildActivity(WeatherDisplayActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.vp_list);
        // Polls until exactly the expected number of pages are attached, so page() and later
        // lookups find them.
        WeatherPeer.idleUntil(() -> pager.getChildCount() == pages);
        return controller.get();
    }

    /** Runs the WeatherService requests the app started, as Android would. */
    private void serve() {
        Intent intent;
        // Drains the started-service queue. Only WeatherService intents are run, each on a fresh
        // service instance, and any other intent is dropped unrun. An intent queued while the loop
        // is still reading is picked up too, but work a run starts later needs another call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Stores a city's weather from the server before the screen opens. */
    private void fetch(int city, int iconCode) throws Exception {
        // Set before the request so the stored weather carries this icon code, which later picks
        // the background and animation.
        peer.iconCode = iconCode;
        app.startService(WeatherService.createWeatherIntent(app, WeatherPeer.key(city), 15));
        serve();
        // The store is filled after startCommand returns, so the method waits until the city's
        // daily temps are present.
        WeatherPeer.idleUntil(() -> !WeatherRepository.getInstance().getDailyTemps(WeatherPeer.key(city)).isEmpty());
        // Clears the queue so started() and serve() see only what the screen itself starts later.
        shadowOf(app).clearStartedServices();
    }

    /** The services started since the last call, as "action cityKey". */
    private List<String> started() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A missing CityKey extra appears as the word null, as in "ACTION_UPDATE_FIRST_CITY
            // null". The loop consumes the queue, so each intent is reported once.
            started.add(intent.getAction() + " " + intent.getStringExtra("CityKey"));
        }
        return started;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the delayed tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View page(WeatherDisplayActivity activity) {
        ViewPager pager = activity.findViewById(R.id.vp_list);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals currentItem × pager width: with a
            // width of 480 and item 1, that is the child at left 480. Child order need not follow
            // item order. The method returns null if no page is laid out there.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView holding exactly this text anywhere under the view.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View cell(View page, int list, int index) {
        return ((RecyclerView) page.findViewById(list)).getChildAt(index);
    }

    private static SmartRefreshLayout pull(View page) throws Exception {
        // The page root itself must be the SmartRefreshLayout, or the cast fails.
        SmartRefreshLayout layout = (SmartRefreshLayout) page;
        layout.autoRefresh(0, 100, 1f, false);
        // Returns only once the layout reports that it is refreshing, so the app's refresh
        // handling has started.
        WeatherPeer.idleUntil(layout::isRefreshing);
        return layout;
    }

    private static int background(WeatherDisplayActivity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.iv_viewpager_background)).getDrawable();
        if (drawable instanceof TransitionDrawable) {
            // During a crossfade, layer 1 is the drawable being faded to, so the target background
            // is compared.
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // Returns 0 when the view has no drawable, which no resource id matches.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static int frame(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean isDay(int city) {
        // Day or night comes from the stored weather, so the expected backgrounds hold at any time
        // of day.
        return WeatherRepository.getInstance().isDaytime(WeatherPeer.key(city), null);
    }

    private String nextLink() {
        // Consumes the next started activity and returns its data URI.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void pullToRefreshShowsTheServersWeatherAndItsLinksOpenTheCitysDetails() throws Exception {
        // The city has no weather stored, so the page first shows the placeholder "--".
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        peer.temperature = 17;
        // The peer returns this alert body with the next alerts request.
        peer.alerts = "{\"eventDescription\":\"Storm warning\",\"identifier\":\"a1\","
                + "\"processTimeUTC\":1700000000,\"expireTimeUTC\":4102444800}";
        WeatherDisplayActivity activity = start(1);
        View page = page(activity);
        WeatherPeer.idleUntil(() -> "--".equals(text(page, R.id.tv_temp_current))); // bound from another thread
        assertEquals("--", text(page, R.id.tv_temp_current));

        // The pull starts the refresh, the first serve runs the weather fetch it queued, and the
        // wait covers the refresh finishing.
        SmartRefreshLayout layout = pull(page);
        serve();
        WeatherPeer.idleUntil(() -> !layout.isRefreshing());
        serve(); // the alerts request the weather fetch goes on to
        // The alert row appears only after the alerts request is served.
        WeatherPeer.idleUntil(() -> page.findViewById(R.id.layout_alert).getVisibility() == View.VISIBLE);

        assertEquals("Paris, Ile-de-France, France", text(activity.getWindow().getDecorView(), R.id.tv_city_name));
        assertEquals("17", text(page, R.id.tv_temp_current));
        assertEquals("Sunny", text(page, R.id.tv_phrase));
        assertEquals("Feels like 16°", text(page, R.id.tv_real_temp));
        // The refresh header reports how long ago the data was updated.
        assertTrue(shows(layout.getRefreshHeader().getView(), "Updated just now"));
        assertEquals("Storm warning", ((TextView) ((ViewGroup) page.findViewById(R.id.layout_alert)).getChildAt(0))
                .getText().toString());
        assertEquals("17°", text(cell(page, R.id.rv_hourly, 0), R.id.tv_temp));
        assertEquals("Today", text(cell(page, R.id.rv_forecast, 0), R.id.tv_week));
        // Start of the next UTC day: at 129600000 ms, 129600000 / 86400000 = 1, plus 1 is 2, and 2
        // × 86400000 = 172800000. Forecast row 1 must be named by that day's weekday.
        long tomorrow = (System.currentTimeMillis() / 86400000 + 1) * 86400000;
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date(tomorrow)),
                text(cell(page, R.id.rv_forecast, 1), R.id.tv_week));
        assertEquals("21°", text(cell(page, R.id.rv_forecast, 1), R.id.tv_max_temp));
        assertEquals("11°", text(cell(page, R.id.rv_forecast, 1), R.id.tv_min_temp));
        assertEquals("55%", text(cell(page, R.id.rv_aux, 0), R.id.tv_infor_value));

        // The current conditions, any hourly or daily cell and the aux cells each open a browser
        // link for the city.
        page.findViewById(R.id.layout_current_main).performClick();
        assertEquals("https://www.weather.example/today/p-paris?lang=en-US", nextLink());
        cell(page, R.id.rv_hourly, 1).performClick();
        assertEquals("https://www.weather.example/hourly/p-paris?lang=en-US", nextLink());
        cell(page, R.id.rv_forecast, 2).performClick();
        assertEquals("https://www.weather.example/daily/p-paris?lang=en-US", nextLink());
        cell(page, R.id.rv_aux, 4).performClick();
        assertEquals("https://www.weather.example/today/p-paris?lang=en-US", nextLink());

        // The two header buttons open the manage-city and settings screens.
        activity.findViewById(R.id.iv_manage_city).performClick();
        assertEquals(ManageCityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesFollowTheCityOrderAndTheCurrentPageSetsHeaderBackgroundAndAnimation() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 0)); // located: first page
        // Different icon codes give the two pages different phrases, backgrounds and animations.
        fetch(0, 32);
        fetch(1, 12);
        WeatherDisplayActivity activity = start(2);
        ViewGroup animation = activity.findViewById(R.id.layout_anim);

        // The first page is the located city, so its icon code 12 sets the background.
        WeatherPeer.idleUntil(() -> background(activity) == WeatherIconUtils.getGradientBackground(12, isDay(1)));
        assertEquals(WeatherIconUtils.getGradientBackground(12, isDay(1)), background(activity));
        assertEquals("Oslo, Oslo, Norway", text(activity.getWindow().getDecorView(), R.id.tv_city_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_location_indicator).getVisibility());
        assertEquals("Rain", text(page(activity), R.id.tv_phrase));
        assertTrue(animation.getChildAt(0) instanceof SnowView); // SnowView draws the rain streaks

        ((ViewPager) activity.findViewById(R.id.vp_list)).setCurrentItem(1, false);
        WeatherPeer.idleUntil(() -> background(activity) == WeatherIconUtils.getGradientBackground(32, isDay(0)));
        assertEquals(WeatherIconUtils.getGradientBackground(32, isDay(0)), background(activity));
        assertEquals("Paris, Ile-de-France, France", text(activity.getWindow().getDecorView(), R.id.tv_city_name));
        // The location indicator shows only for the located city.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_location_indicator).getVisibility());
        assertEquals("Sunny", text(page(activity), R.id.tv_phrase));
        assertEquals(!isDay(0), animation.getChildAt(0) instanceof TransitionView); // the night sky
    }

    @Test
    public void theSleetFramesStopWhenTheirPageIsLeftAndWhenTheScreenIsDestroyed() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 2));
        // Icon code 18 gives an ImageView whose drawable frames change over time.
        fetch(0, 18); // hail
        fetch(1, 32);
        WeatherDisplayActivity activity = start(2);
        ViewGroup animation = activity.findViewById(R.id.layout_anim);
        WeatherPeer.idleUntil(() -> animation.getChildAt(0) instanceof ImageView);
        ImageView sleet = (ImageView) animation.getChildAt(0);
        // A changed resource id after 36 ms shows that the frames are advancing.
        int frame = frame(sleet);
        idle(36);
        assertTrue(frame != frame(sleet));

        // Leaving the hail page for one with another background.
        ((ViewPager) activity.findViewById(R.id.vp_list)).setCurrentItem(1, false);
        // The animation view is swapped when the page changes, and the old one is kept here to
        // check that it stopped.
        WeatherPeer.idleUntil(() -> animation.getChildAt(0) != sleet);
        frame = frame(sleet);
        idle(360);
        // The frame is unchanged 360 ms later, so leaving the page stopped the frames.
        assertEquals(frame, frame(sleet));

        // A second screen, on the hail page, is destroyed.
        ActivityController<WeatherDisplayActivity> other = Robolectric.buildActivity(WeatherDisplayActivity.class).setup();
        ViewGroup otherAnimation = other.get().findViewById(R.id.layout_anim);
        WeatherPeer.idleUntil(() -> otherAnimation.getChildAt(0) instanceof ImageView);
        ImageView otherSleet = (ImageView) otherAnimation.getChildAt(0);
        other.pause().stop().destroy();
        frame = frame(otherSleet);
        idle(360);
        // Destroying the second screen stops its frames even though the first screen is still
        // running.
        assertEquals(frame, frame(otherSleet));
    }

    @Test
    public void aCityWithALocaleButNoDistrictIsNamedWithoutAGap() throws Exception {
        CityEntry oslo = WeatherPeer.entry(1, 1);
        // With no admin area the name uses the locale field, with no empty part between commas.
        oslo.setAdminAreaName(null);
        oslo.setLocale3("Viken");
        WeatherRepository.getInstance().insertCity(oslo);
        WeatherDisplayActivity activity = start(1);
        assertEquals("Oslo, Viken, Norway", text(activity.getWindow().getDecorView(), R.id.tv_city_name));
    }

    @Test
    public void anHourInAnotherFormIsShownAsItCame() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        fetch(0, 32);
        // blockingFirst takes the weather the repository holds now, and its hourly list is edited
        // and written back before the screen opens.
        List<HourlyForecast> hours = WeatherRepository.getInstance().observeWeather(WeatherPeer.key(0)).blockingFirst().getHourly();
        // A time string in another form should appear on the page unchanged.
        hours.get(0).setValidTimeLocal("2024-05-01 10:00");
        WeatherRepository.getInstance().replaceHourly(WeatherPeer.key(0), hours);
        View page = page(start(1));
        WeatherPeer.idleUntil(() -> shows(page, "2024-05-01 10:00"));
        assertTrue(shows(page, "2024-05-01 10:00"));
    }

    @Test
    public void cityNamesAreFetchedOnceAfterALanguageChangeAndTheServicesComeToRest() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        // A stored language that differs from the app's makes the screen request fresh city info.
        AppPreferences.getInstance().putString("currentLanguage", "fr");
        start(1);
        // One instance per service, as Android keeps it, each running what it is started with.
        ServiceController<AutoUpdateService> autoUpdate = Robolectric.buildService(AutoUpdateService.class).create();
        ServiceController<WeatherService> weather = Robolectric.buildService(WeatherService.class).create();
        int cityInfoFetches = 0;
        // Ends after 100 polls in a row find no intent, each one idling the looper and sleeping 10
        // ms. Each intent handled counts as a round, and the test fails at 100 rounds so that
        // services which keep starting each other cannot run forever.
        for (int rounds = 0, quiet = 0; quiet < 100; ) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                // Idling lets posted work run and start more services, and the sleep gives
                // background threads time to queue theirs.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                continue;
            }
            assertTrue("the services never come to rest", ++rounds < 100);
            quiet = 0;
            if ("action_update_city_info".equals(intent.getAction())) {
                cityInfoFetches++;
            }
            // Each intent is sent to the one kept instance of its service. Intents for other
            // services are consumed but not run.
            if (AutoUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                autoUpdate.withIntent(intent).startCommand(0, 1);
            } else if (WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
                weather.withIntent(intent).startCommand(0, 1);
            }
        }
        autoUpdate.destroy();
        weather.destroy();
        // Only one city-info fetch may happen, and the language preference ends up as "en".
        assertEquals(1, cityInfoFetches);
        assertEquals("en", AppPreferences.getInstance().getString("currentLanguage"));
    }

    @Test
    public void valuesFollowTheUnitsSetAlsoWhenTheyChangeWhileTheScreenIsAway() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        fetch(0, 32);
        WeatherDisplayActivity activity = start(1);
        View page = page(activity);
        // The wait for the default-unit value ensures the stored weather has been bound before the
        // units change.
        WeatherPeer.idleUntil(() -> text(page, R.id.tv_temp_current).equals("21"));
        assertEquals("14 km/h", text(cell(page, R.id.rv_aux, 2), R.id.tv_infor_value));

        // The units change while the screen is stopped, so it must pick them up when it comes
        // back.
        controller.pause().stop();
        AppPreferences.getInstance().putString("TempUnit", "℉");
        AppPreferences.getInstance().putString("WindSpeedUnit", "mph");
        AppPreferences.getInstance().putString("PressureUnit", "in");
        controller.restart().start().resume();
        // The value shown as 21 becomes 70, which matches 21 × 9 / 5 + 32 = 69.8 rounded.
        WeatherPeer.idleUntil(() -> text(page, R.id.tv_temp_current).equals("70"));
        assertEquals("Feels like 68°", text(page, R.id.tv_real_temp));
        assertEquals("70°", text(cell(page, R.id.rv_hourly, 0), R.id.tv_temp));
        assertEquals("77°", text(cell(page, R.id.rv_forecast, 1), R.id.tv_max_temp));
        assertEquals("59°", text(cell(page, R.id.rv_forecast, 1), R.id.tv_min_temp));
        // 14 km/h becomes 9 mph, since 14 / 1.609 is about 8.7.
        assertEquals("9 mph", text(cell(page, R.id.rv_aux, 2), R.id.tv_infor_value));
        assertEquals("48°", text(cell(page, R.id.rv_aux, 3), R.id.tv_infor_value));
        assertEquals("29.9 inHg", text(cell(page, R.id.rv_aux, 5), R.id.tv_infor_value));
    }

    @Test
    public void staleWeatherIsFetchedForTheFirstCityAndForAPageSwipedTo() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1)); // never updated
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 2));
        // Only city 1 gets fresh weather, so it alone is up to date.
        fetch(1, 32);
        WeatherDisplayActivity activity = start(2);
        // Opening the screen asks for the first city's update without a city key.
        assertTrue(started().contains("ACTION_UPDATE_FIRST_CITY null"));

        ViewPager pager = activity.findViewById(R.id.vp_list);
        pager.setCurrentItem(1, false);
        // Waits 400 ms so the delayed staleness check after a page change can run. The fresh city
        // starts no fetch.
        idle(400);
        assertFalse(started().contains("fetchWeather " + WeatherPeer.key(1)));
        pager.setCurrentItem(0, false);
        idle(400);
        // Returning to the stale city starts a fetch for it.
        assertTrue(started().contains("fetchWeather " + WeatherPeer.key(0)));
    }

    @Test
    public void aRefreshThatCannotUpdateEndsWithAHint() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        View page = page(start(1));

        // The peer answers 500, so the served fetch fails and the refresh ends with a toast.
        peer.failWith = 500;
        SmartRefreshLayout layout = pull(page);
        serve();
        WeatherPeer.idleUntil(() -> !layout.isRefreshing());
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());

        // No answer at all: the refresh gives up after 15 s.
        ShadowToast.reset();
        // This time no serve follows, so no answer comes and only the 15 s timeout ends the
        // refresh.
        pull(page);
        idle(15000);
        assertFalse(layout.isRefreshing());
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());

        // With no active network the pull ends at once with its own toast and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).clearStartedServices();
        pull(page);
        idle(100);
        assertFalse(layout.isRefreshing());
        assertEquals("No network. Connect to a network and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(started().isEmpty());
    }

    @Test
    public void pullOnTheLocatedCityChecksLocationFirst() throws Exception {
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(1, 0));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, pulling on the located city shows a location check dialog
        // first.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WeatherDisplayActivity activity = start(1);
        View page = page(activity);
        // Clears the queue so started() sees only what the pull starts.
        shadowOf(app).clearStartedServices();

        SmartRefreshLayout layout = pull(page);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("LocationCheckDialogFragment");
        assertNotNull(dialog);
        // While the dialog is up, no fetch has been started.
        assertTrue(started().isEmpty());

        // "Not now": the located city is fetched where it was.
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        // The intent is only peeked so that serve() still runs it afterwards.
        Intent fetch = shadowOf(app).peekNextStartedService();
        assertEquals(WeatherPeer.key(1), fetch.getStringExtra("CityKey"));
        serve();
        WeatherPeer.idleUntil(() -> !layout.isRefreshing());
        // The page shows the peer's weather once the fetch is served.
        assertEquals("21", text(page, R.id.tv_temp_current));
    }
}
