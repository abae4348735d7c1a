/*
 * Keeps a working set of selected values, seeded from the preference each time the dialog is built
 * and updated by every checkbox toggle. The set is handed to the preference only when the positive
 * button is pressed and the change listener accepts it. Cancelling leaves the stored values
 * unchanged.
 */
package com.jaltatia.preference.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v14.preference.MultiSelectListPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Multi-choice dialog of a MultiSelectListPreference: the entries checked when the positive button
 * is pressed become its values.
 */
public class MultiSelectListPreferenceDialogFragment extends PreferenceDialogFragmentTP
        implements DialogInterface.OnMultiChoiceClickListener {
    /**
     * The working set lives in the fragment, not in one dialog build, so it must be reseeded on
     * each build.
     */
    private final Set<String> newValues = new HashSet<>();

    public static MultiSelectListPreferenceDialogFragment newInstance(String key) {
        return withKey(new MultiSelectListPreferenceDialogFragment(), key);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
        CharSequence[] entryValues = preference.getEntryValues();
        // Clearing first drops toggles left over from an earlier build of the dialog.
        newValues.clear();
        newValues.addAll(preference.getValues());
        // checked[i] lines up with entryValues[i]. For example, stored values {"b"} over entry
        // values {"a","b","c"} give {false,true,false}.
        boolean[] checked = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checked[i] = newValues.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(preference.getEntries(), checked, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        String value = ((MultiSelectListPreference) getPreference()).getEntryValues()[which].toString();
        if (isChecked) {
            newValues.add(value);
        } else {
            newValues.remove(value);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
            // The same set object goes to the listener and then to setValues.
            if (preference.callChangeListener(newValues)) {
                preference.setValues(newValues);
            }
        }
    }
}
