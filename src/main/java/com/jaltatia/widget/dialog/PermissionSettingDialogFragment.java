/*
 * Builds a non-cancellable alert that lists, by their system labels, the permissions the caller
 * passes, with one button to the app's details page in system settings and one cancel button. The
 * permission names travel in the fragment arguments, so they survive the fragment being recreated.
 * The optional listener is a plain field and is not kept across recreation. Button presses come
 * back through onClick, which opens settings and then tells the listener.
 */
package com.jaltatia.widget.dialog;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.jaltatia.weather.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the user that permissions were denied for good and offers the app's settings page, the
 * only place left to grant them. The positive button opens that page.
 */
public class PermissionSettingDialogFragment extends AlertDialogFragmentTP {
    private static final String TAG = "PermissionSettingDialogFragment";
    private static final String ARG_PERMISSIONS = "permissions";

    private OnClickResponseListener listener;

    public static void show(FragmentManager fm, String[] permissions) {
        show(fm, permissions, null);
    }

    public static void show(FragmentManager fm, String[] permissions, OnClickResponseListener listener) {
        PermissionSettingDialogFragment fragment = new PermissionSettingDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PERMISSIONS, permissions);
        fragment.setArguments(args);
        fragment.listener = listener;
        // Without cancel, neither back nor an outside tap closes the dialog, so only the two
        // buttons dismiss it.
        fragment.setCancelable(false);
        fragment.show(fm, TAG);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.str_permission_title)
                .setMessage(getString(R.string.str_permission_denied_message, permissionLabels()))
                .setPositiveButton(R.string.str_open_settings, this)
                .setNegativeButton(android.R.string.cancel, this);
    }

    /**
     * The permissions' labels as the system names them, joined by commas.
     */
    private String permissionLabels() {
        PackageManager packageManager = getActivity().getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        // Each name is looked up in turn. A name the system does not know is shown as its raw
        // string, so the message still lists every permission.
        for (String permission : getArguments().getStringArray(ARG_PERMISSIONS)) {
            try {
                labels.add(packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                labels.add(permission);
            }
        }
        return TextUtils.join(", ", labels);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The settings page is started before the listener hears of it. The negative button does
        // nothing but report, and only when a listener was given.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getActivity().getPackageName(), null)));
            if (listener != null) {
                listener.onPositiveClick();
            }
        } else if (listener != null) {
            listener.onNegativeClick();
        }
    }

    public interface OnClickResponseListener {
        void onNegativeClick();

        void onPositiveClick();
    }
}
