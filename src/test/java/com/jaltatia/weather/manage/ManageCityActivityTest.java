/*
 * Tests ManageCityActivity under Robolectric, with cities saved straight into WeatherRepository
 * and a WeatherPeer started for each test. The list is worked only through synthetic MotionEvents
 * dispatched to the RecyclerView. move sends a down, ten moves and an up, and frames then advances
 * the main looper in 16 ms steps, drawing the root view into a bitmap so the swipe and drag
 * animations can run. Results are checked in the row views, in the repository's key order and in
 * the activities and toasts that appear.
 */
package com.jaltatia.weather.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.R;
import com.jaltatia.weather.WeatherPeer;
import com.jaltatia.weather.addcity.AddCityActivity;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.display.WeatherDisplayActivity;
import com.jaltatia.weather.service.WeatherService;
import com.yanzhenjie.recyclerview.swipe.SwipeRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Managing the saved cities: the list, a tap, swipe-to-delete and long-press reordering, done with
 * touch events on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageCityActivityTest {

    /**
     * The same repository the app reads. setUp clears its cities before each test.
     */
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

    /** Saves a city: one of the peer's (key null) or one the peer has no weather for. */
    private void save(int sequence, String key, String name) {
        // With a null key the city is entry(sequence % 2, sequence), so sequence 3 gives entry(1,
        // 3). With a key, entry(1, sequence) takes the given key, name and a "p-" + name place id
        // instead, which the peer has no weather for.
        CityEntry city = WeatherPeer.entry(key == null ? sequence % 2 : 1, sequence);
        if (key != null) {
            city.setGeoKey(key);
            city.setDisplayName(name);
            city.setPlaceId("p-" + name);
        }
        repository.insertCity(city);
    }

    private RecyclerView open(int rows) throws Exception {
        ManageCityActivity activity = Robolectric.buildActivity(ManageCityActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_cities);
        // Waits until exactly this many rows are attached.
        WeatherPeer.idleUntil(() -> list.getChildCount() == rows);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // The row must be laid out, or the view holder lookup yields nothing.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private List<String> savedKeys() {
        List<String> keys = new ArrayList<>();
        for (CityEntry city : repository.getCities()) {
            keys.add(city.getGeoKey());
        }
        return keys;
    }

    /** Runs the main looper and draws the screen for a second, which drives the animations. */
    private static void frames(View view) {
        // Sixty steps of 16 ms make 960 ms of frames. The bitmap only gives the draw calls a
        // surface.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.getRootView().draw(canvas);
        }
    }

    private static void touch(View view, int action, float x, float y, long down) {
        // All events of one gesture share its down time, while the event time is taken at each
        // send.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger from (x, y) by (dx, dy) in ten steps; a long press first when hold is set. */
    private static void move(RecyclerView list, int position, float x, float dx, float dy, boolean hold) {
        View row = row(list, position);
        // Touches land on the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        // A 1000 ms hold lets a long press register before moving. Otherwise 10 ms passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 10));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Step i goes i/10 of the way: with dx of -200, step 3 is at x - 60.
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, down);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy, down);
        frames(list);
    }

    private static void swipeOpen(RecyclerView list, int position) {
        // The swipe starts 10 px from the right edge and moves left by half the width, which opens
        // the row's right-hand menu.
        move(list, position, list.getWidth() - 10, -list.getWidth() / 2f, 0, false);
    }

    private static void drag(RecyclerView list, int from, int to) {
        // The offset is (to - from) × 1.1 row heights: from 2 to 1 with 100 px rows it is -110,
        // just past one row boundary.
        move(list, from, list.getWidth() / 2f, 0, (to - from) * 1.1f * row(list, from).getHeight(), true);
    }

    private static void tapDelete(RecyclerView list, int position) throws Exception {
        ((ViewGroup) row(list, position).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right))
                .getChildAt(0).performClick();
        frames(list);
    }

    @Test
    public void citiesAreListedDeletedAndReordered() throws Exception {
        save(0, null, null);
        save(1, null, null);
        save(2, "1.00,2.00", "Bergen");
        save(3, "3.00,4.00", "Lyon");
        for (int city = 0; city < 2; city++) {
            // Fetches weather for the two peer cities so their rows have temperatures and icons.
            Intent fetch = WeatherService.createWeatherIntent(RuntimeEnvironment.getApplication(), WeatherPeer.key(city), 14);
            Robolectric.buildService(WeatherService.class, fetch).create().startCommand(0, city);
        }
        // A stored icon code other than -1 shows that the second city's weather has been stored.
        WeatherPeer.idleUntil(() -> repository.observeCityList().blockingFirst().get(1).getIconCode() != -1);
        // The unit is set before the screen opens so the rows are drawn with it.
        AppPreferences.getInstance().putString("TempUnit", "\u2109");
        RecyclerView list = open(4);

        assertEquals("Paris", text(list, 0, R.id.tv_city_name));
        assertEquals("Ile-de-France", text(list, 0, R.id.tv_admin_area_name));
        assertEquals("70°", text(list, 0, R.id.tv_current_temp));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_location).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_weather_icon).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_location).getVisibility());
        // A city without weather shows the no-weather icon and the placeholder temperature string.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.layout_no_weather_icon).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_null), text(list, 2, R.id.tv_current_temp));

        // With a swipe menu open, a tap on a row only closes the menu.
        swipeOpen(list, 1);
        assertTrue(((SwipeRecyclerView) list).isMenuOpen());
        ((ViewGroup) row(list, 1).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content)).getChildAt(0).performClick();
        frames(list);
        assertFalse(((SwipeRecyclerView) list).isMenuOpen());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Deleting the row must also remove that city's stored daily temps.
        assertFalse(repository.getDailyTemps(WeatherPeer.key(1)).isEmpty());
        swipeOpen(list, 1);
        tapDelete(list, 1);
        WeatherPeer.idleUntil(() -> list.getChildCount() == 3);
        assertTrue(repository.getDailyTemps(WeatherPeer.key(1)).isEmpty());
        // Dragging row 2 up one place moves Lyon above Bergen, and the saved order follows.
        drag(list, 2, 1);
        assertEquals("Lyon", text(list, 1, R.id.tv_city_name));
        assertEquals(Arrays.asList(WeatherPeer.key(0), "3.00,4.00", "1.00,2.00"), savedKeys());

        // A tap opens the main screen at that city, which shows the cities in the new order.
        ((ViewGroup) row(list, 1).findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_content)).getChildAt(0).performClick();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WeatherDisplayActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("3.00,4.00", main.getStringExtra("CityKey"));
    }

    @Test
    public void locatedCityStaysFirstLastDeleteOpensAddingAndTheLimitHolds() throws Exception {
        save(0, null, null);
        save(1, null, null);
        save(2, "1.00,2.00", "Bergen");
        RecyclerView list = open(3);
        // The located row does not move, and a row dragged onto it stops below it.
        drag(list, 0, 2);
        drag(list, 2, 0);
        // Neither drag moves the located city from first place.
        assertEquals(Arrays.asList(WeatherPeer.key(0), "1.00,2.00", WeatherPeer.key(1)), savedKeys());
        assertEquals("Paris", text(list, 0, R.id.tv_city_name));

        // Fifteen cities besides the located one: the add button shows the limit message.
        for (int sequence = 3; sequence <= 15; sequence++) {
            save(sequence, sequence + ".00,9.00", "C" + sequence);
        }
        // The adapter count is read because not all 16 rows fit on screen.
        WeatherPeer.idleUntil(() -> list.getAdapter().getItemCount() == 16);
        ManageCityActivity activity = (ManageCityActivity) list.getContext();
        activity.findViewById(R.id.iv_add_city).performClick();
        // At the limit the add button only shows the limit message and opens nothing.
        assertEquals(activity.getString(R.string.str_city_number_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting the last city opens the add-city screen.
        WeatherPeer.clearCities();
        save(1, null, null);
        // A new screen is opened with only one city.
        RecyclerView single = open(1);
        swipeOpen(single, 0);
        tapDelete(single, 0);
        assertTrue(repository.getCities().isEmpty());
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddCityActivity.class.getName(), add.getComponent().getClassName());
    }
}
