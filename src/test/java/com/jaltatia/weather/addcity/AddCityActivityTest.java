/*
 * Drives AddCityActivity through Robolectric against a running WeatherPeer, covering consent,
 * search states, the duplicate and limit refusals, and adding by location. Each test gets a
 * started peer, an empty city list and a new LocationHelper, because both singletons outlive a
 * test. Helpers type into the search box and then wait until a named child of the state container
 * shows. Others tap list rows and pull the next started service of one class from the
 * application's queue. Robolectric only records service starts, so the tests build and run each
 * recorded service themselves.
 */
package com.jaltatia.weather.addcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.display.WeatherDisplayActivity;
import com.jaltatia.weather.manage.ManageCityActivity;
import com.jaltatia.weather.service.UpdateLocateService;
import com.jaltatia.weather.service.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/**
 * Adding a city: by search through the weather API peer, and by the device's location.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCityActivityTest {

    /**
     * JUnit makes one instance per test, so each test gets its own server and port.
     */
    private final WeatherPeer peer = new WeatherPeer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Sets weather.api.url to this test's port before any activity is built.
        peer.start();
        WeatherPeer.clearCities();
        WeatherPeer.freshLocationHelper();
    }

    @After
    public void tearDown() throws Exception {
        peer.stop();
    }

    private static AddCityActivity start(Intent intent) {
        // buildActivity accepts a null intent; setup runs create through resume.
        return Robolectric.buildActivity(AddCityActivity.class, intent).setup().get();
    }

    private static AddCityActivity agreedAndStarted() {
        // Storing the consent key first keeps the consent dialog from showing, which
        // consentAndRefusals checks with assertNull.
        AppPreferences.getInstance().putBoolean("GDPR_confirm_v2", true);
        return start(null);
    }

    /** The visible child of the state container. */
    private static String state(AddCityActivity activity) {
        // Returns the resource entry name of the first visible child, e.g. "layout_content", or
        // null when none is visible.
        ViewGroup states = activity.findViewById(R.id.state_view);
        for (int i = 0; i < states.getChildCount(); i++) {
            if (states.getChildAt(i).getVisibility() == View.VISIBLE) {
                return activity.getResources().getResourceEntryName(states.getChildAt(i).getId());
            }
        }
        return null;
    }

    private static void type(AddCityActivity activity, String text, String awaitedState) throws Exception {
        ((TextView) activity.findViewById(R.id.et_city)).setText(text);
        // Waits up to about ten seconds for the state, then asserts, so a timeout fails with both
        // the awaited and the actual name.
        WeatherPeer.idleUntil(() -> awaitedState.equals(state(activity)));
        assertEquals(awaitedState, state(activity));
    }

    private static View row(AddCityActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview);
        // Asks the adapter for a fresh row view instead of the on-screen child, so no layout pass
        // is needed.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(AddCityActivity activity, int position) throws Exception {
        ((ListView) activity.findViewById(R.id.listview)).performItemClick(row(activity, position), position, position);
        // One looper drain delivers what the click posted.
        WeatherPeer.idleUntil(() -> true);
    }

    /** The next started service of that class (other screens' services are skipped). */
    private Intent started(Class<?> service) {
        // getNextStartedService consumes the queue, so intents of other classes skipped here are
        // gone for later calls. null means none of that class is left.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(service.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void searchAndAddTheFirstCity() throws Exception {
        ActivityController<WeatherDisplayActivity> mainScreen = Robolectric.buildActivity(WeatherDisplayActivity.class).setup();
        WeatherDisplayActivity main = mainScreen.get();
        // Waits until the main screen records some activity start, then checks it is
        // AddCityActivity.
        WeatherPeer.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
        AddCityActivity activity = start(next);

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // Accepting consent must store GDPR_confirm_v2 as true.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WeatherPeer.idleUntil(() -> true);
        assertTrue(AppPreferences.getInstance().getBoolean("GDPR_confirm_v2", false));

        // "par" finds only Paris.
        type(activity, "par", "layout_content");
        Spanned title = (Spanned) ((TextView) row(activity, 0).findViewById(R.id.tv_title)).getText();
        assertEquals("Paris", title.toString());
        ForegroundColorSpan match = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, title.getSpanStart(match));
        // The span covers characters 0 to 3, the "Par" that matches the typed query.
        assertEquals(3, title.getSpanEnd(match));

        tap(activity, 0);
        List<CityEntry> cities = WeatherRepository.getInstance().getCities();
        assertEquals(1, cities.size());
        assertEquals("Paris", cities.get(0).getCityName());
        assertEquals(WeatherPeer.key(0), cities.get(0).getGeoKey());
        assertTrue(cities.get(0).isShowNotification());
        // Adding by search yields 102, while locatedCity expects 101 for a located city, so the
        // two paths are told apart by result code.
        assertEquals(102, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(ManageCityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The add requested a WeatherService start keyed by the city's geo key. Running it by hand
        // with start id 1 performs the fetch from the peer.
        Intent fetch = started(WeatherService.class);
        assertEquals(WeatherPeer.key(0), fetch.getStringExtra("CityKey"));
        Robolectric.buildService(WeatherService.class, fetch).create().startCommand(0, 1);
        // blockingFirst reads the current condition; the wait ends when it carries the peer's
        // temperature, 21.
        WeatherPeer.idleUntil(() -> WeatherRepository.getInstance().observeConditionBean(WeatherPeer.key(0))
                .blockingFirst().getTemperature() == peer.temperature);
        assertEquals(peer.temperature, WeatherRepository.getInstance().observeConditionBean(WeatherPeer.key(0))
                .blockingFirst().getTemperature());
        // A main screen left resumed would go on hearing the city list of the next tests.
        mainScreen.pause().stop().destroy();
    }

    @Test
    public void consentAndRefusals() throws Exception {
        AddCityActivity declined = start(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WeatherPeer.idleUntil(() -> true);
        assertTrue(declined.isFinishing());
        assertFalse(AppPreferences.getInstance().getBoolean("GDPR_confirm_v2", false));

        // Reset so the assertNull below sees only dialogs made after it.
        ShadowDialog.reset();
        // Paris is saved at sequence 1 before the screen starts.
        WeatherRepository.getInstance().insertCity(WeatherPeer.entry(0, 1));
        AddCityActivity activity = agreedAndStarted();
        assertNull(ShadowDialog.getLatestDialog());

        // A saved city is greyed and refused.
        type(activity, "is", "layout_content");
        assertEquals(activity.getColor(android.R.color.darker_gray),
                ((TextView) row(activity, 0).findViewById(R.id.tv_title)).getCurrentTextColor());
        tap(activity, 0);
        assertEquals(activity.getString(R.string.str_add_duplicate_city), latestToast());
        assertFalse(activity.isFinishing());

        // 15 cities reach the limit.
        for (int sequence = 2; sequence <= 15; sequence++) {
            CityEntry city = WeatherPeer.entry(1, sequence);
            city.setGeoKey(sequence + ".00,1.00");
            WeatherRepository.getInstance().insertCity(city);
        }
        type(activity, "oslo", "layout_content");
        // Waits until all 15 are visible through getCities before tapping.
        WeatherPeer.idleUntil(() -> WeatherRepository.getInstance().getCities().size() == 15);
        tap(activity, 0);
        assertEquals(activity.getString(R.string.str_city_number_limit), latestToast());
        assertFalse(activity.isFinishing());
        assertEquals(15, WeatherRepository.getInstance().getCities().size());
    }

    @Test
    public void searchStates() throws Exception {
        AddCityActivity activity = agreedAndStarted();
        // No name contains "zz", so the peer answers 404, and the screen shows the empty state.
        type(activity, "zz", "layout_search_empty");
        // Every path now gets 500; retry runs only after 200 is restored, and must bring back the
        // content.
        peer.failWith = 500;
        type(activity, "par", "layout_search_failed");
        peer.failWith = 200;
        activity.findViewById(R.id.tv_retry).performClick();
        WeatherPeer.idleUntil(() -> "layout_content".equals(state(activity)));
        assertEquals("layout_content", state(activity));
        type(activity, "osl", "layout_content");
        // The adapter's items are the city names themselves.
        assertEquals("Oslo", ((ListView) activity.findViewById(R.id.listview)).getAdapter().getItem(0));
        // A one-letter query returns to the search hint instead of results.
        type(activity, "o", "tv_search_hint");

        // With no active network, the toast is asserted without idling the looper, and the state
        // stays on the hint.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((TextView) activity.findViewById(R.id.et_city)).setText("pari");
        assertEquals(activity.getString(R.string.str_hint_connect_to_network), latestToast());
        assertEquals("tv_search_hint", state(activity));
    }

    @Test
    public void rowsWithoutAQueryShowTheCityName() {
        AddCityActivity activity = agreedAndStarted();
        // A CityInfo built directly and an adapter made without a query: the title is the plain
        // name.
        CityInfo paris = new CityInfo(48.86, 2.35, "Paris", "Paris", "Île-de-France", "France", "FR", "p", null);
        ListView list = activity.findViewById(R.id.listview);
        View row = new CitySearchAdapter(activity, Collections.singletonList(paris)).getView(0, null, list);
        assertEquals("Paris", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void locatedCity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off so that the first tap reaches the location-services check dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AddCityActivity activity = agreedAndStarted();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);

        // Location services off: the check dialog offers the settings, "not now" does nothing.
        activity.findViewById(R.id.tv_get_location).performClick();
        WeatherPeer.idleUntil(() -> true);
        AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(check.isShowing());
        check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WeatherPeer.idleUntil(() -> true);
        // Choosing "not now" must not request any locate service.
        assertNull(started(UpdateLocateService.class));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // A failed reverse geocoding says so and focuses the search box.
        peer.failWith = 500;
        locate(activity, locationManager);
        // Delivers the location to the listener the locate service registered.
        shadowOf(locationManager).simulateLocation(here);
        WeatherPeer.idleUntil(() -> latestToast() != null);
        assertEquals(activity.getString(R.string.str_locating_failed_add_manually), latestToast());
        assertTrue(activity.findViewById(R.id.et_city).hasFocus());
        // After the failure the locating dialog fragment is gone.
        assertNull(activity.getFragmentManager().findFragmentByTag("LocatingDialogFragment"));
        peer.failWith = 200;

        // Cancelling the locating dialog stops locating.
        locate(activity, locationManager);
        // Cancelling the dialog makes the activity start the locate service again. Running that
        // intent with start id 2 must leave no location listener.
        ShadowDialog.getLatestDialog().cancel();
        WeatherPeer.idleUntil(() -> true);
        Intent cancel = started(UpdateLocateService.class);
        Robolectric.buildService(UpdateLocateService.class, cancel).create().startCommand(0, 2);
        WeatherPeer.idleUntil(() -> shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The located city is saved in the located slot.
        int requests = peer.server.getRequestCount();
        locate(activity, locationManager);
        shadowOf(locationManager).simulateLocation(here);
        WeatherPeer.idleUntil(activity::isFinishing);
        List<CityEntry> cities = WeatherRepository.getInstance().getCities();
        assertEquals(1, cities.size());
        assertEquals("Oslo", cities.get(0).getCityName());
        // Sequence 0 is the located slot.
        assertEquals(0, cities.get(0).getCitySequence());
        assertEquals(101, shadowOf(activity).getResultCode());
        assertEquals(requests + 1, peer.server.getRequestCount());
        // The first WeatherService intent carries the key formed from the located position. The
        // next lookup returning null shows no second fetch was requested.
        assertEquals("59.91,10.75", started(WeatherService.class).getStringExtra("CityKey"));
        assertNull(started(WeatherService.class));
    }

    /** Taps "Use my location" and runs the locate request it starts, with the locating dialog up. */
    private void locate(AddCityActivity activity, LocationManager locationManager) throws Exception {
        // Clears earlier toasts so a caller waiting on latestToast() sees only toasts from this
        // locate.
        ShadowToast.reset();
        activity.findViewById(R.id.tv_get_location).performClick();
        WeatherPeer.idleUntil(() -> true);
        // The locating dialog fragment is up before the locate service runs.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("LocatingDialogFragment"));
        Intent request = started(UpdateLocateService.class);
        assertEquals("locate", request.getAction());
        Robolectric.buildService(UpdateLocateService.class, request).create().startCommand(0, 1);
        // Waits until the service has registered a listener, so that simulateLocation has a
        // receiver.
        WeatherPeer.idleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
