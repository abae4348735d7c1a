/*
 * Obtains a single location fix that any number of waiting callers share. requestLocation queues
 * the caller's callback in pendingCallbacks, asks the network and/or GPS provider for updates on
 * the main looper, and starts a 90-second timer. Whichever comes first, the listener's first fix
 * or the timer, stops the updates and gives the result to every queued callback, emptying the
 * queue; the result is the fix, or null on timeout. cancelLocate empties the queue without
 * answering anyone. Because all callers share one listener and one timer, each new request
 * restarts the timer for every callback still waiting.
 */
package com.jaltatia.weather.service;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jaltatia.weather.utils.WeatherApp;
import com.jaltatia.weather.utils.WeatherLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Requests a location update from the enabled providers, giving up after a timeout
 */
public class LocationHelper {
    /**
     * The singleton keeps the application-wide instance from WeatherApp rather than any caller's
     * context, and uses it for the permission check and the location service.
     */
    private final Context appContext;
    private LocationManager locationManager;
    /**
     * Callbacks waiting for the current fix, guarded by callbackLock, because requests, fixes and
     * timeouts can arrive on different threads.
     */
    private List<LocationCallback> pendingCallbacks = new ArrayList<>();

    private boolean mIsGpsEnabled = false;
    private boolean mIsNetworkEnabled = false;
    /**
     * When true, GPS is requested only if the network provider is off; the value is also passed
     * unchanged to every callback.
     */
    private boolean mRetryMode = false;

    /**
     * The running timeout; only one exists at a time, because creating a new one disposes the old
     * one first.
     */
    private DisposableObserver<Long> timeoutSubscription;
    private final Object callbackLock = new Object();

    private LocationHelper() {
        appContext = WeatherApp.getInstance();
        locationManager =
                (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public interface LocationCallback {
        void onLocationResult(Location location, boolean retryMode);
    }

    /**
     * Holder idiom: the JVM builds the instance lazily, exactly once, on the first getInstance
     * call, without explicit locking.
     */
    private static class InstanceHolder {
        private static LocationHelper instance = new LocationHelper();
    }

    public static LocationHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Disposes any running timeout and returns a new observer that becomes the current one; the
     * caller must subscribe it to a timer, as requestLocation does.
     */
    private DisposableObserver<Long> createTimeoutSubscription() {
        if (timeoutSubscription != null && !timeoutSubscription.isDisposed()) {
            timeoutSubscription.dispose();
        }
        timeoutSubscription = new DisposableObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                WeatherLog.error("LocationHelper", "Locate timeout");
                locationManager.removeUpdates(locationListener);
                synchronized (callbackLock) {
                    // Iterates a copy, so removing each callback from pendingCallbacks inside the
                    // loop does not break the iterator.
                    for (Iterator<LocationCallback> it = new ArrayList<>(pendingCallbacks).iterator();
                         it.hasNext(); ) {
                        LocationCallback callback = it.next();
                        callback.onLocationResult(null, mRetryMode);
                        pendingCallbacks.remove(callback);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                WeatherLog.error("LocationHelper", "Should not here: " + throwable.toString());
            }

            @Override
            public void onComplete() {
            }
        };
        return timeoutSubscription;
    }

    public boolean requestLocation(LocationCallback callback) {
        // Without fine-location permission nothing is queued or started and the caller gets false;
        // requestLocationUpdates would otherwise throw a SecurityException.
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            WeatherLog.error("LocationHelper", "No location permission");
            return false;
        }

        // The callback is queued before the provider checks; the path that returns false for the
        // providers takes it out again, as no result is coming for it.
        synchronized (callbackLock) {
            pendingCallbacks.add(callback);
        }

        // The provider flags are not reset first, so a check that throws leaves that flag at its
        // value from the previous request.
        try {
            mIsGpsEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            WeatherLog.info("LocationHelper", "GPS_PROVIDER isProviderEnabled exception");
            ex.printStackTrace();
            WeatherLog.error("LocationHelper", "mIsGpsEnabled", ex);
        }
        try {
            mIsNetworkEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            WeatherLog.info("LocationHelper", "NETWORK_PROVIDER isProviderEnabled exception");
            ex.printStackTrace();
            WeatherLog.error("LocationHelper", "mIsNetworkEnabled", ex);
        }

        if (!mIsGpsEnabled && !mIsNetworkEnabled) {
            WeatherLog.error("LocationHelper", "NETWORK_PROVIDER GPS_PROVIDER both not enabled");
            synchronized (callbackLock) {
                pendingCallbacks.remove(callback);
            }
            return false;
        }

        if (mIsNetworkEnabled) {
            WeatherLog.info("LocationHelper", "NETWORK_PROVIDER request");
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener,
                    Looper.getMainLooper());
        }

        if (mIsGpsEnabled) {
            // In retry mode GPS is asked only when the network provider is unavailable, so a retry
            // uses the network fix whenever it can.
            if (!mRetryMode) {
                WeatherLog.info("LocationHelper", "GPS_PROVIDER request");
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener,
                        Looper.getMainLooper());
            } else {
                if (!mIsNetworkEnabled) {
                    WeatherLog.info("LocationHelper", "GPS_PROVIDER request in retry mode");
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener,
                            Looper.getMainLooper());
                }
            }
        }

        // Each accepted request restarts the 90000 ms window for all waiting callbacks, because
        // createTimeoutSubscription disposes the earlier timer.
        Observable.timer(90000L, TimeUnit.MILLISECONDS).subscribe(createTimeoutSubscription());
        return true;
    }

    public void cancelLocate() {
        WeatherLog.info("LocationHelper", "Locate cancel");
        // Cancelling stops updates and the timer and drops the pending callbacks, so a cancelled
        // request is not answered by a later request's fix.
        if (timeoutSubscription != null && !timeoutSubscription.isDisposed()) {
            timeoutSubscription.dispose();
        }
        locationManager.removeUpdates(locationListener);
        synchronized (callbackLock) {
            pendingCallbacks.clear();
        }
    }

    /**
     * One listener serves both providers; it is registered with the main looper, so fixes arrive
     * on the main thread.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first fix from either provider wins: stopping the timer and removing updates
            // keeps later fixes and the timeout from reaching these callbacks again.
            if (timeoutSubscription != null && !timeoutSubscription.isDisposed()) {
                timeoutSubscription.dispose();
            }
            locationManager.removeUpdates(this);
            synchronized (callbackLock) {
                for (Iterator<LocationCallback> it = new ArrayList<>(pendingCallbacks).iterator();
                     it.hasNext(); ) {
                    LocationCallback callback = it.next();
                    callback.onLocationResult(location, mRetryMode);
                    pendingCallbacks.remove(callback);
                }
            }
            WeatherLog.info("LocationHelper", "locationListener onLocationChanged");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

}
