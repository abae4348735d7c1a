/*
 * Runs device location lookups as background service work and reports the resolved city either to
 * a home-screen widget or to in-app listeners. Static factory methods build "locate" and "locate
 * cancel" intents that carry the stored city's coordinate key, a widget id, a type, a request code
 * and an optional callback intent, and onHandleIntent dispatches on the action. A locate request
 * asks LocationHelper for a fix. Then, on an IO thread, it either reuses the stored city's info
 * when the fix is within 0.01 degrees of it or looks the city up by coordinates. A static cancel
 * flag is set by a cancel intent and cleared at the start of each locate, and while it is set a
 * success result is dropped.
 */
package com.jaltatia.weather.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.data.TWC.LocationCityRepository;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.beans.CityInfo;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.utils.CityManager;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.SupportUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IntentService queues incoming intents and hands them one at a time to onHandleIntent on its own
 * worker thread, so a cancel intent is processed only after the previous onHandleIntent call has
 * returned.
 */
public class UpdateLocateService extends IntentService {

    private static final String ACTION_LOCATE = "locate";
    private static final String ACTION_LOCATE_CANCEL = "locateCancel";

    private static final String TAG = "UpdateLocateService";

    private static final String KEY_CALLBACK_INTENT = "callbackIntent";

    /**
     * Static, so it is shared by every instance of the service; copy-on-write lets listeners be
     * added or removed while notifyListeners iterates over a snapshot.
     */
    private static final CopyOnWriteArrayList<LocateCallback> listeners = new CopyOnWriteArrayList<>();

    private CityManager cityManager;
    /**
     * Static and volatile because it is written on the service worker thread and read by the
     * observer on an IO thread.
     */
    private static volatile boolean locateCanceled;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread rather than on the
     * worker or IO thread.
     */
    private Handler mainHandler;

    public UpdateLocateService() {
        super("UpdateLocateService");
        // If the process dies before onHandleIntent returns, the system redelivers the last intent
        // instead of dropping it.
        setIntentRedelivery(true);
        mainHandler = new Handler(Looper.getMainLooper());
        cityManager = CityManager.getInstance();
    }

    /**
     * Create a new service call for locating cancel.
     *
     * @param context   context
     * @return  the service call to be executed
     */
    public static Intent newCancelIntent(Context context) {
        Intent serviceCall = new Intent(context, UpdateLocateService.class);
        serviceCall.setAction(ACTION_LOCATE_CANCEL);
        return serviceCall;
    }

    /**
     * Create a new service call for locating cancel with a callback intent.
     *
     * @param context   context
     * @return  the service call to be executed
     */
    public static Intent newCancelIntentWithCallback(Context context, Class<?> cls, String action) {
        Intent serviceCall = new Intent(context, UpdateLocateService.class);
        serviceCall.setAction(ACTION_LOCATE_CANCEL);
        if (cls != null) {
            Intent callbackIntent = new Intent(context, cls);
            callbackIntent.setAction(action);
            serviceCall.putExtra(KEY_CALLBACK_INTENT, callbackIntent);
        }
        return serviceCall;
    }

    /**
     * Create a new service call for locating with a callback intent.
     *
     * @param context   context
     * @param callbackCls   class of the activity listening to the callback
     * @param callAction    action held in the callback intent
     * @param coordinate    coordinate key of the current located city
     * @param requestCode   request code passed back in the callback
     * @return  the service call to be executed
     */
    public static Intent newLocateIntent(Context context,
                                         Class<?> callbackCls,
                                         String callAction,
                                         String coordinate,
                                         int requestCode) {
        // Passing -1 for both widget id and type marks a non-widget request; handleCityInfo takes
        // the widget branch only when both differ from -1.
        return buildLocateIntent(context, callbackCls, callAction, coordinate, -1, -1, requestCode);
    }

    private static final String EXTRA_APP_WIDGET_ID = "app_widget_key";

    private static final String EXTRA_TYPE = "type_key";

    private static final String EXTRA_REQUEST_CODE = "fetchWeatherRequestCode";

    /**
     * Create a new service call for locating from an app widget.
     * @param context   context
     * @param coordinate    coordinate key of the current located city
     * @return  the service call to be executed
     */
    public static Intent newWidgetLocateIntent(Context context,
                                               String coordinate,
                                               int appWidgetKey,
                                               int type) {
        // No callback class is given, so results reach the widget only through the broadcast in
        // handleCityInfo or onError, with request code 15.
        return buildLocateIntent(context, null, null, coordinate, appWidgetKey, type, 15);
    }

    private static Intent buildLocateIntent(Context context,
                                         Class<?> callbackCls,
                                         String callAction,
                                         String coordinate,
                                         int appWidgetKey,
                                         int type,
                                         int requestCode) {
        Intent updateCall = new Intent(context, UpdateLocateService.class);
        updateCall.setAction(ACTION_LOCATE);
        // The "CityKey" literal must match the one read back in handleLocate; an empty string
        // there forces a fresh city lookup.
        updateCall.putExtra("CityKey", coordinate);
        updateCall.putExtra(EXTRA_APP_WIDGET_ID, appWidgetKey);
        updateCall.putExtra(EXTRA_TYPE, type);
        updateCall.putExtra(EXTRA_REQUEST_CODE, requestCode);
        if (callbackCls != null) {
            Intent callbackIntent = new Intent(context, callbackCls);
            callbackIntent.setAction(callAction);
            updateCall.putExtra(KEY_CALLBACK_INTENT, callbackIntent);
        }
        return updateCall;
    }

    public static void addListener(LocateCallback listener) {
        // Inserting at index 0 puts the most recently added listener first in the notification
        // order.
        listeners.add(0, listener);
    }

    private void postToListeners(final Intent intent) {
        // The intent is not delivered synchronously here; it is delivered later on the main
        // thread, after the observer method has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(intent);
            }
        });
    }

    public static void removeListener(LocateCallback listener) {
        listeners.remove(listener);
    }

    private void handleLocate(final Intent intent) {
        // Cleared first, so a cancel left over from an earlier request does not suppress this one.
        locateCanceled = false;
        Log.i(TAG, "start update locate. " + intent.toString());
        final int appWidgetKey = intent.getIntExtra(EXTRA_APP_WIDGET_ID, -1);
        final int type = intent.getIntExtra(EXTRA_TYPE, -1);
        final int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        final String cityKey = intent.getStringExtra("CityKey");
        // A one-element array lets the anonymous flatMap function store the formatted located key
        // that the observer later reads, which a captured final local could not allow.
        final String[] locatedKey = new String[1];

        Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(final ObservableEmitter<Location> ob) {
                // false means no permission or no provider: no result would ever come, so fail.
                if (!LocationHelper.getInstance().requestLocation(new LocationHelper.LocationCallback() {
                    @Override
                    public void onLocationResult(Location location, boolean retryMode) {
                        // A null location becomes a LocateTimeoutException, whose message depends
                        // on network state at that moment.
                        if (location == null) {
                            ob.onError(new LocateTimeoutException());
                        } else {
                            ob.onNext(location);
                        }
                    }
                })) {
                    ob.onError(new IllegalStateException("Location unavailable"));
                }
            }
        })
                .observeOn(Schedulers.io())
                .flatMap(new Function<Location, ObservableSource<CityInfo>>() {
                    @Override
                    public ObservableSource<CityInfo> apply(Location location) {
                        // This runs on an IO thread because of observeOn, so the repository calls
                        // below stay off the thread that delivered the location.
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        locatedKey[0] = SupportUtils.formatCoordinates(latitude, longitude);
                        boolean needUpdate = false;
                        // When cityKey is empty, needUpdate is already true, so the outcome of the
                        // distance test computed from these zeros never matters.
                        double[] coordinates = new double[]{0d, 0d}; // may never use this value, set any
                        if (cityKey.isEmpty()) {
                            needUpdate = true;
                        } else {
                            coordinates = SupportUtils.parseCoordinates(cityKey);
                        }

                        // For example, a stored key of 31.230,121.470 and a fix at 31.235,121.468
                        // differ by 0.005 and 0.002, which is not distant, so the stored city is
                        // reused. A fix at 31.250 differs by 0.02, which is distant and triggers a
                        // lookup.
                        boolean isDistant = Math.abs(coordinates[0] - latitude) > 0.01
                                || Math.abs(coordinates[1] - longitude) > 0.01;
                        // Still close to the stored city: reuse its info instead of a new lookup
                        if (!isDistant && !needUpdate) {
                            return Observable.just(WeatherRepository.getInstance().getCityInfo(cityKey, coordinates[0], coordinates[1]));
                        } else {
                            return LocationCityRepository.getInstance().getCityByLocation(latitude, longitude);
                        }
                    }
                })
                .subscribe(new DisposableObserver() {
                    // Read once when the observer is created; the same Intent object is filled
                    // with result extras and posted on either path.
                    Intent callbackIntent = intent.getParcelableExtra(KEY_CALLBACK_INTENT);

                    public void handleCityInfo(CityInfo cityInfo) {
                        // Set by handleLocateCancel while the lookup was in flight; the result is
                        // discarded and no callback or broadcast is sent.
                        if (locateCanceled) {
                            Log.i(TAG, "onNext: Locating has been canceled.");
                            return;
                        }
                        // The entry is keyed by the freshly located coordinates, not by the stored
                        // cityKey, and sequence 0 places it first among cities.
                        CityEntry cityEntry = new CityEntry(locatedKey[0], cityInfo);
                        cityEntry.setCitySequence(0);
                        Log.i(TAG, "Locate succeeded: " + cityEntry.getCityName());
                        AppPreferences.getInstance().putBoolean("LocateFailed", false);
                        int callbackRequestCode = requestCode;
                        // When the resolved geo key differs from the stored key, the new city is
                        // saved, the old key is remembered in preferences, and the caller's
                        // request code is replaced with 31.
                        if (!cityKey.equals(cityEntry.getGeoKey())) {
                            cityManager.updateLocatedCity(cityKey);
                            WeatherRepository.getInstance().insertCity(cityEntry);
                            callbackRequestCode = 31;
                            AppPreferences.getInstance().putString("oldLocateCityKey", cityKey);
                        }
                        // Widget requests are answered only by broadcast; the else-if means a
                        // callback intent is posted only when this is not a widget request.
                        if (appWidgetKey != -1 && type != -1) {
                            Intent widgetCallback = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_LOCATE_CALLBACK");
                            widgetCallback.setPackage(getPackageName());
                            widgetCallback.putExtra("locateResult", true);
                            widgetCallback.putExtra(EXTRA_APP_WIDGET_ID, appWidgetKey);
                            widgetCallback.putExtra(EXTRA_TYPE, type);
                            widgetCallback.putExtra(EXTRA_REQUEST_CODE, callbackRequestCode);
                            sendBroadcast(widgetCallback);
                        } else if (callbackIntent != null) {
                            callbackIntent.putExtra("locateSucceeded", true);
                            callbackIntent.putExtra("locateCityKey", cityEntry.getGeoKey());
                            callbackIntent.putExtra(EXTRA_REQUEST_CODE, callbackRequestCode);
                            postToListeners(callbackIntent);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Unlike success, both the callback post and the widget broadcast can fire
                        // here, and the callback carries the original cityKey since nothing new
                        // was resolved.
                        Log.e(TAG, "Locate failed: " + t.toString());
                        if (callbackIntent != null) {
                            callbackIntent.putExtra("locateSucceeded", false);
                            callbackIntent.putExtra("locateCityKey", cityKey);
                            postToListeners(callbackIntent);
                        }
                        if (appWidgetKey != -1 && type != -1) {
                            Intent widgetCallback = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_LOCATE_CALLBACK");
                            widgetCallback.setPackage(getPackageName());
                            widgetCallback.putExtra("locateResult", false);
                            widgetCallback.putExtra(EXTRA_APP_WIDGET_ID, appWidgetKey);
                            widgetCallback.putExtra(EXTRA_TYPE, type);
                            sendBroadcast(widgetCallback);
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        // Only CityInfo values reach this observer because the flatMap produces
                        // ObservableSource<CityInfo>.
                        handleCityInfo((CityInfo) o);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete");
                    }
                });
    }

    private void handleLocateCancel(Intent intent) {
        // The flag is set before the helper is cancelled, so a result arriving during cancellation
        // is already dropped in handleCityInfo.
        locateCanceled = true;
        LocationHelper.getInstance().cancelLocate();
    }

    public interface LocateCallback {
        void onIntentReceived(Intent intent);
    }

    private class LocateTimeoutException extends IllegalStateException {
        LocateTimeoutException() {
            // The message is fixed when the exception is built: with a network connection it reads
            // as a timeout, otherwise as a connectivity failure.
            super(NetworkUtils.isNetworkAvailable(UpdateLocateService.this)
                    ? "Locate timeout" : "Network unconnected");
        }
    }

    void notifyListeners(Intent intent) {
        // Listeners are walked newest first. When an Activity's launching component equals the
        // callback intent's component, it receives the intent and the walk stops. Every listener
        // before it has received the intent as well.
        for (LocateCallback callback : listeners) {
            if (callback instanceof Activity
                    && intent.getComponent().equals(((Activity) callback).getIntent().getComponent())) {
                callback.onIntentReceived(intent);
                break;
            }
            callback.onIntentReceived(intent);
        }
    }

    @Override
    public Object getSystemService(String name) {
        Object result = super.getSystemService(name);
        // Falls back to the application context when the service's own context returns null for a
        // service name.
        return result != null ? result : getApplicationContext().getSystemService(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and ignored.
        if (intent == null) {
            Log.e(TAG, "onHandleIntent: could not handle null intent");
        } else {
            String action = intent.getAction();
            // Any action other than the two known ones is silently ignored.
            if (ACTION_LOCATE.equals(action)) {
                handleLocate(intent);
            }  else if (ACTION_LOCATE_CANCEL.equals(action)) {
                handleLocateCancel(intent);
            }
        }
    }
}
