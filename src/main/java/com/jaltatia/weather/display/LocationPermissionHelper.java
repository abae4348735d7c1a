/*
 * Runs the runtime request for fine location for WeatherDisplayActivity and reports each outcome
 * back through that activity's callbacks. requestLocationPermission starts the flow and either
 * answers at once, shows a rationale, or asks the system with request code 1. The activity must
 * pass the system's answer to onRequestPermissionsResult, which acts only on that same code.
 */
package com.jaltatia.weather.display;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permission.util.PermissionCallback;
import permission.util.PermissionChecker;

import java.lang.ref.WeakReference;

final class LocationPermissionHelper {

    /**
     * The same one-permission array is used for checking, requesting and rationale tests, so
     * changing it changes all three.
     */
    private static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};

    static void requestLocationPermission(WeatherDisplayActivity target) {
        // An already-held permission is reported through onLocationGranted, and a rationale case
        // through showLocationRationale.
        if (PermissionChecker.hasSelfPermissions((Context) target, locationPermissions)) {
            target.onLocationGranted();
        } else if (PermissionChecker.shouldShowRequestPermissionRationale(target, locationPermissions)) {
            target.showLocationRationale(new RationaleCallback(target));
        } else {
            // Request code 1 must match the case in onRequestPermissionsResult, which ignores
            // results under any other code.
            ActivityCompat.requestPermissions(target, locationPermissions, 1);
        }
    }

    static void onRequestPermissionsResult(WeatherDisplayActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (PermissionChecker.verifyPermissions(grantResults)) {
                    target.onLocationGranted();
                } else if (!PermissionChecker.shouldShowRequestPermissionRationale(target, locationPermissions)) {
                    target.onLocationNeverAskAgain();
                } else {
                    target.exitActivity();
                }
            default:
                break;
        }
    }

    private static final class RationaleCallback implements PermissionCallback {
        /**
         * Held weakly so that a pending rationale does not keep the activity alive. If the
         * activity has been collected, requestPermission does nothing.
         */
        private final WeakReference<WeatherDisplayActivity> activityRef;

        private RationaleCallback(WeatherDisplayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void requestPermission() {
            WeatherDisplayActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, locationPermissions, 1);
            }
        }
    }
}
