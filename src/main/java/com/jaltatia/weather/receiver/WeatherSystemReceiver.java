package com.jaltatia.weather.receiver;

import a.a.d.d_2;
import a.a.d.i;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.base.util.AppPreferences;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.utils.LanguageHelper;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.utils.stats.StateDaemonHelper;

import java.util.List;

public class WeatherSystemReceiver extends BroadcastReceiver {

    @SuppressLint("CheckResult")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            WeatherLog.debug("WeatherSystemReceiver", "WeatherSystemReceiver onReceive :" + action);
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                long lastBoot = AppPreferences.getInstance().getLong("lastBoot", 0L);
                long now = System.currentTimeMillis();
                // 最近一次开机时间10分钟以上,防止开机多次开机广播重复执行更新
                if(now - lastBoot > 10 * 60 * 1000) {
                    AppPreferences.getInstance().putLong("lastBoot", now);
                    // initService runs only once the observed city list is non-empty, so a device
                    // without saved cities doesn't start the service.
                    WeatherRepository.getInstance().observeCities().a(new i() {
                        public boolean hasCities(List<CityEntry> cityEntries) {
                            return cityEntries.size() > 0;
                        }

                        @Override
                        public boolean b(Object o) {
                            return hasCities((List) o);
                        }
                    }).d(new d_2<List<CityEntry>>() {
                        @Override
                        public void a(List<CityEntry> cityEntries) {
                            AutoUpdateService.initService(context);
                        }
                    });
                }
            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                // d() comes before the filter here, unlike the boot chain, so a city info update
                // is requested only when cities exist.
                WeatherRepository.getInstance().observeCities().d()
                        .a(new i() {
                            public boolean hasCities(List<CityEntry> cityEntries) {
                                return cityEntries.size() > 0;
                            }

                            @Override
                            public boolean b(Object o) {
                                return hasCities((List) o);
                            }
                        })
                        .a(new d_2<List<CityEntry>>() {
                              @Override
                              public void a(List<CityEntry> cityInfoEntity) {
                                  Intent intentService = AutoUpdateService
                                          .createUpdateCityInfoIntent(context);
                                  context.startService(intentService);
                              }
                          }
                        );

                // The language is updated whether or not any cities exist.
                LanguageHelper.getInstance().updateLanguage(context);
            } else if ("com.jaltatia.tpstatprovider.checkupdate".equals(action)) {
                // Remind states are reported only after the user has confirmed GDPR_confirm_v2.
                if(AppPreferences.getInstance().getBoolean("GDPR_confirm_v2", false))
                    StateDaemonHelper.reportRemindStates();
            }
        }
    }
}
