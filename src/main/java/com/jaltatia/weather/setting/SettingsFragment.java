package com.jaltatia.weather.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.jaltatia.preference.support.PreferenceFragmentTP;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CityEntry;
import com.jaltatia.weather.data.TWC.model.ForecastItem;
import com.jaltatia.weather.privatepolicy.PrivacyPolicyActivity;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.setting.remind.CityListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The preferences of res/xml/settings.xml, stored in the app's default preferences where the rest
 * of the app reads them. "RemindCity" opens the list of saved cities to choose the reminder city
 * from; "PrivacyPolicy" opens the policy.
 */
public class SettingsFragment extends PreferenceFragmentTP implements
        CityListAdapter.SelectionListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // Paired with the unregister in onDestroy, so no change is delivered to a destroyed
        // fragment whose getActivity() would return null.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // These keys must match the ones in res/xml/settings.xml. Returning true consumes the
        // click.
        if ("RemindCity".equals(preference.getKey())) {
            showRemindCities();
            return true;
        } else if ("PrivacyPolicy".equals(preference.getKey())) {
            PrivacyPolicyActivity.start(getActivity());
            return true;
        }
        // All other preferences keep the default click handling.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The widgets and the ongoing notification show the temperature in the chosen unit, and the
     * notification follows its switch, so both are redrawn when either setting changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("TempUnit".equals(key) || "ShowWeatherNotification".equals(key)) {
            // This action string must match the one the widget provider listens for. setPackage
            // limits delivery to this app.
            Intent intent = new Intent("com.jaltatia.weather.appwidget.WeatherAppWidgetProvider.ACTION_CITY_LIST_CHANGED");
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
            // Asks the service to update the ongoing notification with the new settings.
            AutoUpdateService.sendWeatherNotificationUpdate(getActivity());
        }
    }

    /**
     * Reminders and alerts are sent for the city whose notification flag is set, so the flag
     * follows the choice in the list.
     */
    @Override
    public void onCitySelected(String cityId, boolean isSelected) {
        // Each tap is written immediately, one city at a time.
        WeatherRepository.getInstance().updateNotification(cityId, isSelected);
    }

    private void showRemindCities() {
        List<ForecastItem> cities = new ArrayList<>();
        // Cities are listed in the order the repository returns them. With no saved cities, the
        // dialog shows an empty list.
        for (CityEntry city : WeatherRepository.getInstance().getCities()) {
            cities.add(new ForecastItem(city));
        }
        // Inflated without a parent because setView attaches the list to the dialog.
        RecyclerView list = (RecyclerView) LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_remind_city, null);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new CityListAdapter(this, cities, list));
        // The OK button only closes the dialog. The choices were already saved through
        // onCitySelected.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_remind_city)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
