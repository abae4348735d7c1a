/*
 * Drives the fine-location permission request for AddCityActivity: if the permission is already
 * granted it goes straight to showLocationDialog, if a rationale is due it hands the activity a
 * retry callback, and otherwise it asks the system directly. The system's answer comes back
 * through onRequestPermissionsResult, which matches request code 0 and either opens the dialog or
 * reports the refusal to the activity.
 */
package com.jaltatia.weather.addcity;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permission.util.PermissionCallback;
import permission.util.PermissionChecker;

final class PermissionHelper {

    private static final String[] LOCATION_PERMISSIONS = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    };

    static void requestLocationPermission(AddCityActivity activity) {
        if (PermissionChecker.hasSelfPermissions((Context) activity, LOCATION_PERMISSIONS)) {
            activity.showLocationDialog();
        } else {
            if (PermissionChecker.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
                activity.showLocationRationale(new PermissionRetryCallback(activity));
            } else {
                // Request code 0 must match the case in onRequestPermissionsResult, or the answer
                // would fall through to the default branch and be ignored.
                ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 0);
            }
        }
    }

    static void onRequestPermissionsResult(AddCityActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionChecker.verifyPermissions(grantResults)) {
                    activity.showLocationDialog();
                } else {
                    // When the result is not granted and no rationale is due, the activity hears that
                    // it may not ask again; otherwise the activity is told it was dismissed.
                    if (!PermissionChecker.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
                        activity.onLocationNeverAskAgain();
                    } else {
                        activity.onPermissionDismissed();
                    }
                }
                break;
            // Answers to any other request code are left alone.
            default:
        }
    }

    /**
     * Lets the rationale UI re-issue the request later; holding the activity only weakly keeps a
     * finished activity from being kept alive by this callback, and if it has been collected the
     * request is skipped.
     */
    private static final class PermissionRetryCallback implements PermissionCallback {

        private final WeakReference<AddCityActivity> activityRef;

        private PermissionRetryCallback(AddCityActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void requestPermission() {
            AddCityActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 0);
            }
        }
    }
}
