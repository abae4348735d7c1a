/*
 * Shows the preference's entries as a single-choice list with the current value checked. When the
 * change listener accepts it, the value of the tapped entry is saved.
 */
package com.jaltatia.preference.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.preference.ListPreference;

/**
 * Single-choice dialog of a ListPreference: tapping an entry stores its value and closes the
 * dialog, so there is no positive button.
 */
public class ListPreferenceDialogFragment extends PreferenceDialogFragmentTP {

    public static ListPreferenceDialogFragment newInstance(String key) {
        return withKey(new ListPreferenceDialogFragment(), key);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        ListPreference preference = (ListPreference) getPreference();
        // findIndexOfValue gives -1 when the current value is not among the entry values, so no
        // item starts checked. Passing this routes each tap to onClick with the item's index.
        builder.setSingleChoiceItems(preference.getEntries(),
                preference.findIndexOfValue(preference.getValue()), this)
                .setPositiveButton(null, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Item taps give indexes from 0 up, while dialog buttons use negative constants, so only a
        // tapped entry gets here. The dialog is dismissed even when the listener rejects the
        // value.
        if (which >= 0) {
            ListPreference preference = (ListPreference) getPreference();
            String value = preference.getEntryValues()[which].toString();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
            dismiss();
        }
    }
}
