package com.jaltatia.weather.widget;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.jaltatia.weather.R;
import com.jaltatia.weather.utils.LocationSettings;
import com.jaltatia.widget.dialog.AlertDialogFragmentTP;

/**
 * Checks that location services are on before the device is located. When they are on, the
 * callback hears 1 at once and no dialog shows. When they are off, a dialog offers the location
 * settings: "not now" answers 0, and any other way of closing it answers -1 (cancelled). Showing it
 * again while it is open re-checks, and answers 1 once location has been turned on.
 */
public class LocationCheckDialogFragment extends AlertDialogFragmentTP {
    private static final String TAG = "LocationCheckDialogFragment";

    private LocationCheckCallback callback;
    /**
     * Needed because one close can answer twice: "not now" is followed by the dismiss, and a
     * re-check answers 1 before dismissing.
     */
    private boolean answered;

    public static void show(FragmentManager fm, LocationCheckCallback callback) {
        LocationCheckDialogFragment fragment = (LocationCheckDialogFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.callback = callback;
            if (LocationSettings.isLocationEnabled()) {
                // Answered before dismissing, so the callback hears 1 and the dismiss's own -1 is
                // dropped.
                fragment.answer(1);
                fragment.dismissAllowingStateLoss();
            }
        } else if (LocationSettings.isLocationEnabled()) {
            callback.onResult(1);
        } else {
            fragment = new LocationCheckDialogFragment();
            fragment.callback = callback;
            fragment.show(fm, TAG);
        }
    }

    /**
     * Looks only for the tagged fragment, whether or not its dialog has appeared yet.
     */
    public static boolean isShowing(FragmentManager fm) {
        return fm.findFragmentByTag(TAG) != null;
    }

    /**
     * Closes the dialog, also after the activity saved its state (from onStop).
     */
    public static void dismissAllowingStateLoss(FragmentManager fm) {
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.str_location_closed)
                .setMessage(R.string.str_location_check_message)
                .setPositiveButton(R.string.str_open_settings, this)
                .setNegativeButton(R.string.str_not_now, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // No answer is given here; AlertDialog buttons close the dialog, so onDismiss then
            // answers -1.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            // Answered before the dismiss that follows, so "not now" reports 0 rather than -1.
            answer(0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any close not already answered, such as back or a touch outside, reports -1.
        answer(-1);
    }

    /**
     * Only the first answer is delivered. A dialog the system restored has no callback of its own
     * and answers its activity.
     */
    private void answer(int code) {
        if (!answered) {
            answered = true;
            (callback != null ? callback : (LocationCheckCallback) getActivity()).onResult(code);
        }
    }

    public interface LocationCheckCallback {
        void onResult(int code);
    }
}
