package com.jaltatia.weather.setting;

import android.os.Bundle;

import com.jaltatia.weather.BaseActivity;
import com.jaltatia.weather.R;

/**
 * The settings screen: units, updates, the ongoing notification, reminders and the reminder city,
 * and the privacy policy (SettingsFragment).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain iv_back and fragment_container, which are looked up by id below.
        setContentView(R.layout.activity_settings);
        // The back arrow only closes this screen.
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        // The fragment manager restores the fragment itself on recreation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }
}
