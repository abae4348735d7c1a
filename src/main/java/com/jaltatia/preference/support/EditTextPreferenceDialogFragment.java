/*
 * Builds a text-entry dialog that starts with the preference's current text. Only on the positive
 * button does it save the edited text, and only if the preference's change listener accepts it.
 */
package com.jaltatia.preference.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.preference.EditTextPreference;
import android.widget.EditText;

/**
 * Text-entry dialog of an EditTextPreference: the positive button stores the text.
 */
public class EditTextPreferenceDialogFragment extends PreferenceDialogFragmentTP {
    private EditText editText;

    public static EditTextPreferenceDialogFragment newInstance(String key) {
        return withKey(new EditTextPreferenceDialogFragment(), key);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        EditTextPreference preference = (EditTextPreference) getPreference();
        // A new EditText is made on each build and kept in the field, so onClick can read what the
        // user typed.
        editText = new EditText(builder.getContext());
        editText.setText(preference.getText());
        builder.setMessage(preference.getDialogMessage()).setView(editText);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EditTextPreference preference = (EditTextPreference) getPreference();
            String text = editText.getText().toString();
            // When the listener returns false the old text stays, and the negative button skips
            // this branch, so nothing changes.
            if (preference.callChangeListener(text)) {
                preference.setText(text);
            }
        }
    }
}
