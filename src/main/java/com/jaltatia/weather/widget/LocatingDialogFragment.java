package com.jaltatia.weather.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jaltatia.weather.R;

/**
 * "Locating…" progress while the device is located. Cancelling it tells the callback.
 */
public class LocatingDialogFragment extends DialogFragment {
    private static final String TAG = "LocatingDialogFragment";

    private LocatingCallback callback;

    /**
     * The locate request can start from a location-change message while the activity is stopped,
     * so the dialog is added even after the activity saved its state.
     */
    public static void show(FragmentManager fm, LocatingCallback callback) {
        LocatingDialogFragment fragment = new LocatingDialogFragment();
        // Kept only in memory; a dialog the system restores loses it, which onCancel allows for.
        fragment.callback = callback;
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static void dismissLocating(FragmentManager fm) {
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            // Allowing state loss matches show, which may have added the dialog after the state
            // was saved.
            fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // No progress value is known while locating, so the bar only spins.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.str_locating));
        return dialog;
    }

    /**
     * A dialog the system restored has no callback of its own and tells its activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Hosting activities must implement LocatingCallback, since a restored dialog casts its
        // activity to it.
        super.onCancel(dialog);
        (callback != null ? callback : (LocatingCallback) getActivity()).onLocatingCancelled();
    }

    public interface LocatingCallback {
        void onLocatingCancelled();
    }
}
