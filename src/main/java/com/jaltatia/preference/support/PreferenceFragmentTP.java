/*
 * Routes a preference's dialog request through three stages: a callback fragment, then the hosting
 * activity, and only if neither claims it, a dialog built here from the AlertDialogFragmentTP
 * family. The built dialog gets only the preference key and is shown under a fixed tag, and that
 * tag also guards against stacking a second dialog.
 */
package com.jaltatia.preference.support;

import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.jaltatia.widget.dialog.AlertDialogFragmentTP;

public abstract class PreferenceFragmentTP extends  PreferenceFragment{
    /**
     * Fixed tag under which the dialog is shown and later looked up.
     */
    private static final String DIALOG_FRAGMENT_TAG =
            "android.support.v14.preference.PreferenceFragment.DIALOG";
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        boolean handled = false;
        if (getCallbackFragment() instanceof PreferenceFragment.OnPreferenceDisplayDialogCallback) {
            handled = ((PreferenceFragment.OnPreferenceDisplayDialogCallback) getCallbackFragment())
                    .onPreferenceDisplayDialog(this, preference);
        }
        // Asked only when the callback fragment declined or is absent; a true result from either
        // one stops all further handling.
        if (!handled && getActivity() instanceof PreferenceFragment.OnPreferenceDisplayDialogCallback) {
            handled = ((PreferenceFragment.OnPreferenceDisplayDialogCallback) getActivity())
                    .onPreferenceDisplayDialog(this, preference);
        }

        if (!handled) {
            // check if dialog is already showing
            if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
                return;
            }

            AlertDialogFragmentTP f = null;
            if (preference instanceof EditTextPreference) {
                f = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
            } else if (preference instanceof ListPreference) {
                f = ListPreferenceDialogFragment.newInstance(preference.getKey());
            } else if (preference instanceof MultiSelectListPreference) {
                f = MultiSelectListPreferenceDialogFragment.newInstance(preference.getKey());
            } else {
                // Any other preference type must be handled by an override or a callback, or
                // showing it fails here.
                throw new IllegalArgumentException("Tried to display dialog for unknown " +
                        "preference type. Did you forget to override onDisplayPreferenceDialog()?");
            }
            // Links the dialog to this fragment with request code 0 before it is shown.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }
}
