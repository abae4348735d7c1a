/*
 * Reacts to boot completion, locale changes and a stats check-update broadcast. On boot, at most
 * once per ten minutes through the "lastBoot" preference, it waits for the repository's city list
 * to become non-empty and then starts AutoUpdateService. On a locale change it asks for city info
 * to be fetched again when cities exist and recreates notification channels. The check-update
 * broadcast reports reminder state only once the consent flag is stored.
 */
package com.jaltatia.weather.receiver;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.common.storage.prefs.AppPreferences;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.utils.LanguageHelper;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;

import java.util.List;

public class WeatherSystemReceiver extends BroadcastReceiver {

    @SuppressLint("CheckResult")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            WeatherLog.debug("WeatherSystemReceiver", "WeatherSystemReceiver onReceive :" + action);
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // The stored boot time defaults to 0, so the first boot broadcast always passes
                // the 600000 ms check.
                long lastBoot = AppPreferences.getInstance().getLong("lastBoot", 0L);
                long now = System.currentTimeMillis();
                // 最近一次开机时间10分钟以上,防止开机多次开机广播重复执行更新
                if(now - lastBoot > 10 * 60 * 1000) {
                    AppPreferences.getInstance().putLong("lastBoot", now);
                    // Without firstElement, every non-empty city list emitted later also reaches
                    // the consumer below.
                    WeatherRepository.getInstance().observeCities().filter(new Predicate() {
                        public boolean hasCities(List<CityEntry> cityEntries) {
                            return cityEntries.size() > 0;
                        }

                        @Override
                        public boolean test(Object o) {
                            return hasCities((List) o);
                        }
                    }).subscribe(new Consumer<List<CityEntry>>() {
                        @Override
                        public void accept(List<CityEntry> cityEntries) {
                            // Repeated emissions are harmless because initService starts the
                            // service only once per process through its static flag.
                            AutoUpdateService.initService(context);
                        }
                    });
                }
            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                // firstElement() comes before the filter here, unlike the boot chain, so a city info update
                // is requested only when cities exist.
                WeatherRepository.getInstance().observeCities().firstElement()
                        .filter(new Predicate() {
                            public boolean hasCities(List<CityEntry> cityEntries) {
                                return cityEntries.size() > 0;
                            }

                            @Override
                            public boolean test(Object o) {
                                return hasCities((List) o);
                            }
                        })
                        .subscribe(new Consumer<List<CityEntry>>() {
                              @Override
                              public void accept(List<CityEntry> cityEntries) {
                                  // The service handles this action by fetching alerts and names
                                  // for every stored city.
                                  Intent intentService = AutoUpdateService
                                          .createUpdateCityInfoIntent(context);
                                  context.startService(intentService);
                              }
                          }
                        );

                // Channels are recreated on every locale change, whether or not cities exist.
                LanguageHelper.getInstance().createAllChannels(context);
            } else if ("com.jaltatia.tpstatprovider.checkupdate".equals(action)) {
                // The flag defaults to false, so without a stored confirmation nothing is
                // reported.
                if(AppPreferences.getInstance().getBoolean("GDPR_confirm_v2", false))
                    StateDaemonHelper.reportRemindStates();
            }
        }
    }
}
