/*
 * Application class that sets up app-wide services in two stages. attachBaseContext, which runs
 * before onCreate, starts analytics and CityManager with the base context. onCreate then installs
 * LeakCanary, initializes AppPreferences and LanguageHelper, and publishes the static instance.
 * The onCreate stage is skipped inside LeakCanary's analyzer process.
 */
package com.jaltatia.weather.utils;

import android.app.Application;
import android.content.Context;

import com.common.storage.prefs.AppPreferences;
import com.squareup.leakcanary.LeakCanary;
import com.jaltatia.tpanalytics.AnalyticsConfig;
import com.jaltatia.tpanalytics.AnalyticsProvider;

public class WeatherApp extends Application {

    private static WeatherApp instance;

    public static WeatherApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before onCreate, so AppPreferences and the static instance are not yet available to
        // anything started here.
        AnalyticsProvider.initialize(base,
            new AnalyticsConfig.AnalyticsConfigBuilder().setMode(1)
            .setBatchSize(30L).setChannel(FeatureUtils.getChannel()).build());

        CityManager.init(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In the analyzer process nothing below runs, so getInstance keeps returning null there.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            AppPreferences.initialize(this);
            instance = this;
            LanguageHelper.getInstance().init(this);
        }
    }
}
