package com.jaltatia.preference.support;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.DialogPreference;

import com.jaltatia.widget.dialog.AlertDialogFragmentTP;

/**
 * Base of the preference dialogs PreferenceFragmentTP opens. As in the support library, each one
 * edits the preference whose key is in its arguments, looked up in the target PreferenceFragment.
 */
abstract class PreferenceDialogFragmentTP extends AlertDialogFragmentTP {
    private static final String ARG_KEY = "key";

    /**
     * Returns the same fragment so newInstance can build and key it in one expression.
     */
    static <T extends PreferenceDialogFragmentTP> T withKey(T fragment, String key) {
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target fragment must be the PreferenceFragment holding this key; the preference is
     * looked up again on every call.
     */
    DialogPreference getPreference() {
        return (DialogPreference) ((PreferenceFragment) getTargetFragment())
                .findPreference(getArguments().getString(ARG_KEY));
    }

    /**
     * Title, icon and buttons as the preference declares them.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        DialogPreference preference = getPreference();
        // Both buttons report to this fragment, so the subclass's onClick decides what each does.
        builder.setTitle(preference.getDialogTitle())
                .setIcon(preference.getDialogIcon())
                .setPositiveButton(preference.getPositiveButtonText(), this)
                .setNegativeButton(preference.getNegativeButtonText(), this);
    }
}
