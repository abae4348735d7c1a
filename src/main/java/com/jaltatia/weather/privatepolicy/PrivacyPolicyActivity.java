/*
 * Shows the privacy policy screen: a title-less activity whose layout hosts a
 * PrivacyPolicyFragment under a back button that closes it, opened from any Context through
 * start().
 */
package com.jaltatia.weather.privatepolicy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.LinearLayout;

import com.jaltatia.weather.BaseActivity;
import com.jaltatia.weather.R;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.widget.PrivacyPolicyFragment;

public class PrivacyPolicyActivity extends BaseActivity {
    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = PrivacyPolicyFragment.class.getSimpleName();

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeatherLog.debug(TAG, "onCreate");
        // Window features must be requested before any content view is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        LinearLayout linearLayout = findViewById(R.id.root_view);
        // With splitting off, a touch sequence goes to one child at a time, so two fingers cannot
        // press two children of the root at once.
        linearLayout.setMotionEventSplittingEnabled(false);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment by itself, so
        // the tag lookup keeps a second copy from being added on top.
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if(fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, new PrivacyPolicyFragment(), FRAGMENT_TAG);
            transaction.commit();
        }
    }
}
