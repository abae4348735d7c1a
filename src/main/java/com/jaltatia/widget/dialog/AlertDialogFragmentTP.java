package com.jaltatia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The app's alert dialog, drawn in the activity's theme. Subclasses fill in the title, content and
 * buttons in onPrepareDialogBuilder; buttons given this fragment as listener report to onClick.
 */
public abstract class AlertDialogFragmentTP extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from the activity so the dialog takes the activity's theme; the fragment must be
        // attached at this point.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        onPrepareDialogBuilder(builder);
        return builder.create();
    }

    /**
     * Called for every dialog created, including after recreation.
     */
    protected abstract void onPrepareDialogBuilder(AlertDialog.Builder builder);
}
