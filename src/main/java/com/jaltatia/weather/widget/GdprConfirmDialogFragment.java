package com.jaltatia.weather.widget;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.jaltatia.weather.R;
import com.jaltatia.weather.privatepolicy.PrivacyPolicyActivity;
import com.jaltatia.widget.dialog.AlertDialogFragmentTP;

/**
 * Asks for consent to the privacy policy, which a link in the dialog opens. It cannot be cancelled:
 * only agree or disagree close it, and the callback hears which.
 */
public class GdprConfirmDialogFragment extends AlertDialogFragmentTP {
    private static final String TAG = "GdprConfirmDialogFragment";

    private ConfirmCallback callback;

    /**
     * A dialog already there (restored with its activity) is kept and given the new callback.
     */
    public static void show(FragmentManager fm, ConfirmCallback callback) {
        GdprConfirmDialogFragment fragment = (GdprConfirmDialogFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new GdprConfirmDialogFragment();
            // Set before show, so back presses and taps outside never close it without an answer.
            fragment.setCancelable(false);
            fragment.show(fm, TAG);
        }
        // Set on both paths: the field is not saved, so a restored dialog has a null callback
        // until this assigns the new one.
        fragment.callback = callback;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Inflated with no parent because the dialog attaches the view itself through setView.
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_gdpr_confirm, null);
        view.findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> PrivacyPolicyActivity.start(getActivity()));
        builder.setTitle(R.string.str_gdpr_title)
                .setView(view)
                .setPositiveButton(R.string.str_agree, this)
                .setNegativeButton(R.string.str_disagree, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than agree, here only disagree, counts as refusal.
        callback.onResult(which == DialogInterface.BUTTON_POSITIVE);
    }

    public interface ConfirmCallback {
        void onResult(boolean agree);
    }
}
