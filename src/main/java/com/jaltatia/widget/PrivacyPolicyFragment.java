/*
 * A fragment whose view is the privacy policy layout. The layout is inflated without attaching it,
 * because the fragment manager adds the view to the container itself.
 */
package com.jaltatia.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatia.weather.R;

/**
 * Shows the app's privacy policy text.
 */
public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }
}
