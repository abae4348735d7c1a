/*
 * Shows the current weather for one city inside a pull-to-refresh layout. The city key comes from
 * the fragment arguments in onCreate or from setCity; loadWeather subscribes to the repository
 * stream, drops reports equal to the one already shown, and hands the rest to updateWeatherUI on
 * the main thread, which fills the temperature, phrase, alerts and bottom list. Scroll, refresh
 * and refresh-state events are passed to the host through a weak reference to
 * OnWeatherScrollListener. The view tree is inflated once and kept in refreshLayout. onResume
 * subscribes again on each call, and onDestroy disposes the subscription.
 */
package com.jaltatia.weather.display;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener;
import com.jaltatia.weather.R;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.forecast.CurrentConditions;
import com.jaltatia.weather.data.TWC.forecast.WeatherAlert;
import com.jaltatia.weather.data.TWC.model.WeatherReport;
import com.jaltatia.weather.utils.DateHelper;
import com.jaltatia.weather.utils.DisplayUtils;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.TemperatureUtils;
import com.jaltatia.weather.utils.WeatherIconUtils;
import com.jaltatia.weather.utils.analytics.StateDaemonHelper;
import com.jaltatia.weather.widget.AlertItemView;
import com.jaltatia.weather.widget.CustomHeader;
import com.jaltatia.weather.widget.CyclicalDisplayView;
import com.jaltatia.weather.widget.NotScrollRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class WeatherFragment extends Fragment {

    /**
     * Last report drawn by updateWeatherUI; the filter in loadWeather compares each new report
     * against it, so an equal report causes no redraw.
     */
    private WeatherReport weatherEntity;
    /**
     * Held weakly, so each forwarding callback reads get() and skips the call when it returns
     * null.
     */
    private WeakReference<OnWeatherScrollListener> listener;
    private NotScrollRecyclerView infoRecyclerView;
    private TextView realTempText; // feels like
    private TextView currentTempText;
    private TextView phraseText;
    private TextView updateText;
    private TextView tempUnitText;
    private CyclicalDisplayView alertView;
    private SmartRefreshLayout refreshLayout;
    private RelativeLayout sourceLayout, currentLayout;
    private ScrollView scrollView;

    /**
     * Cached time of the newest report seen, including reports the filter drops; refreshUpdateTime
     * turns it into the header text.
     */
    private long updateTime;
    private String cityKey, placeId;

    /**
     * Read only by updateWeatherUI to pick VISIBLE or GONE for updateText; false keeps that view
     * gone.
     */
    boolean updateTextVisible = false;

    /**
     * Stores the key under "city", the same key onCreate reads back when cityKey is still empty.
     */
    public static WeatherFragment newInstance(String cityKey) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putString("city", cityKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing while the fragment is detached, because the context needed for the
     * relative-time text is missing then; the header is cast to CustomHeader, so the layout's
     * refresh header must be of that type.
     */
    private void showUpdateTime(long time) {
        if (getHost() == null) return;
        String res = DateHelper.getRelativeTime(getContext(), time);
        if (!(refreshLayout == null)) {
            if (refreshLayout.getRefreshHeader() != null) {
                CustomHeader header = (CustomHeader) refreshLayout.getRefreshHeader();
                header.setLastUpdateText(res);
            }
        }
    }

    /**
     * The one live subscription; each loadWeather call replaces it.
     */
    Disposable disposable;
    private void loadWeather() {
        // Disposing first keeps repeated calls from setCity and every onResume from stacking
        // subscribers that would each redraw the UI.
        if (disposable != null) disposable.dispose();
        disposable = WeatherRepository.getInstance()
                .observeWeather(cityKey)
                .doOnNext(new Consumer<WeatherReport>() {
                    @Override
                    public void accept(WeatherReport weatherReport) {
                        Log.d("WeatherFragment", "getWeatherDisplayEntity");
                        // Runs for every emission, before the filter, so the update time moves
                        // forward even when the report is unchanged and the UI is not redrawn.
                        updateTime = weatherReport.getCurrent().getCachedTime();
                    }
                })
                .filter(new Predicate() {
                    // Relies on WeatherReport.equals; before the first report, weatherEntity is
                    // null, so everything passes.
                    private boolean isChanged(WeatherReport weatherDisplayEntity) {
                        return weatherEntity == null || !weatherEntity.equals(weatherDisplayEntity);
                    }

                    @Override
                    public boolean test(Object weatherReport) {
                        return isChanged((WeatherReport) weatherReport);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WeatherReport>() {
                    @Override
                    public void accept(WeatherReport weatherReport) {
                        Log.d("WeatherFragment", "getWeatherDisplayEntity real update");
                        updateWeatherUI(weatherReport);
                    }
                });
    }

    // 防止在东南亚国家缅甸出现位置偏移
    private void fixBurmeseFontPadding() {
        // Both temperature texts get font padding back and the phrase loses its padding only when
        // the default locale's language is "my"; other locales keep the layout's values.
        if("my".equals(Locale.getDefault().getLanguage().toLowerCase())) {
            currentTempText.setIncludeFontPadding(true);
            tempUnitText.setIncludeFontPadding(true);
            phraseText.setPadding(0,0,0,0);
        }
    }

    private void showWeatherViews() {
        // 105sp restores the full size after hideWeatherViews shrank the text to 55sp.
        currentTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP,105);
        phraseText.setVisibility(View.VISIBLE);
        tempUnitText.setVisibility(View.VISIBLE);
        realTempText.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.VISIBLE);
        infoRecyclerView.setVisibility(View.VISIBLE);
        sourceLayout.setVisibility(View.VISIBLE);
        currentLayout.setClickable(true);
    }

    /**
     * INVISIBLE keeps each view's space in the layout, unlike GONE, and currentLayout stops taking
     * taps while no data is shown.
     */
    private void hideWeatherViews() {
        currentTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP,55); // 加载中字符较多，导致溢出被截断
        currentTempText.setText(R.string.str_null);
        phraseText.setVisibility(View.INVISIBLE);
        tempUnitText.setVisibility(View.INVISIBLE);
        realTempText.setVisibility(View.INVISIBLE);
        alertView.setVisibility(View.INVISIBLE);
        infoRecyclerView.setVisibility(View.INVISIBLE);
        sourceLayout.setVisibility(View.INVISIBLE);
        currentLayout.setClickable(false);
    }

    public String getCity() {
        return this.cityKey;
    }

    /**
     * Ignored when detached or given null. The report is stored first so the loadWeather filter
     * compares against it. An icon code of -1 is treated as having no current data and hides the
     * detail views, but the unit text, alerts and bottom list are filled in both cases.
     */
    public void updateWeatherUI(WeatherReport weatherDisplayEntity) {
        Log.d("WeatherFragment", "realUpdateWeatherUI: " + cityKey);
        if (!(getHost() == null) && !(weatherDisplayEntity == null)) {
            this.weatherEntity = weatherDisplayEntity;
            CurrentConditions now = weatherDisplayEntity.getCurrent();
            updateTime = now.getCachedTime();
            refreshUpdateTime();
            // 设置天气描述
            int iconCode = now.getIconCode();
            if (!(iconCode == -1)) {
                int resId = WeatherIconUtils.getWeatherDescriptionRes(iconCode,
                        "D".equals(now.getDayOrNight()));
                // A result of -1 leaves the previous phrase text in place.
                if (resId != -1) {
                    String phrase = getResources().getString(resId);
                    phraseText.setText(phrase);
                }
                // 设置温度显示
                String realTempStr;
                int realTemp;
                int currentTemp;
                // The stored unit decides the conversion: "℃", the default, shows the values as
                // received, and any other stored string converts both the feels-like and the
                // current temperature from Celsius.
                String unit = AppPreferences.getInstance().getString("TempUnit", "℃");
                if (unit.equals("℃")) {
                    realTemp = now.getTemperatureFeelsLike();
                    currentTemp = now.getTemperature();
                } else {
                    realTemp = TemperatureUtils.celsiusToFahrenheit(now.getTemperatureFeelsLike());
                    currentTemp = TemperatureUtils.celsiusToFahrenheit(now.getTemperature());
                }
                String currentTempStr = getString(R.string.str_format_temp, currentTemp);
                //Todo:国际化字符串拼接适配
                realTempStr = getString(R.string.str_real_temp) + " " + getString(R.string.str_temp_unit_format, realTemp);
                // In a Farsi locale the number comes before the "feels like" label; every other
                // locale puts the label first.
                if (SupportUtils.isFarsiLocale()) {
                    realTempStr = getString(R.string.str_temp_unit_format, realTemp) + " "
                            + getString(R.string.str_real_temp);
                }
                realTempText.setTextDirection(SupportUtils.isRtlLanguage() ?
                        View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                currentTempText.setText(currentTempStr);
                updateText.setVisibility(updateTextVisible ? View.VISIBLE : View.GONE);

                realTempText.setText(realTempStr);

                showWeatherViews();
            } else {
                hideWeatherViews();
            }
            tempUnitText.setText(getString(R.string.str_temperature_unit));

            // 设置预警
            fillAlerts(alertView, weatherDisplayEntity.getAlerts());
            // 填充底部信息
            WeatherAdapter adapter = new WeatherAdapter(placeId, weatherDisplayEntity);
            // A new adapter is built for each report, so the bottom list is fully rebound rather
            // than updated in place.
            infoRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Replaces the listener; when called before onCreate, onCreate keeps it, because it only fills
     * a null listener.
     */
    public void setActivity(WeatherDisplayActivity activity) {
        this.listener = new WeakReference<>(activity);
    }

    /**
     * An empty list hides the view with GONE; otherwise old children are removed and one
     * AlertItemView per alert is added in list order. This runs after showWeatherViews or
     * hideWeatherViews, so it sets the final visibility of the alert view either way.
     */
    public void fillAlerts(CyclicalDisplayView alertView, List<WeatherAlert> weatherAlerts) {
        if (weatherAlerts.size() > 0) {
            alertView.setVisibility(View.VISIBLE);
            alertView.removeAllViews();
            for (int i = 0; i < weatherAlerts.size(); i++) {
                AlertItemView itemView = new AlertItemView(getActivity());
                itemView.bind(weatherAlerts.get(i));
                alertView.addView(itemView);
            }
        } else {
            alertView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws only the relative time from the stored updateTime; it does not fetch data.
     */
    public void refreshUpdateTime() {
        showUpdateTime(updateTime);
    }

    /**
     * Sets the key, looks up its place id and starts loading right away; when this runs before
     * onCreate, the argument key is ignored, because onCreate only reads it while cityKey is
     * empty.
     */
    public void setCity(String cityKey) {
        this.cityKey = cityKey;
        this.placeId = WeatherRepository.getInstance().getPlaceId(this.cityKey);
        loadWeather();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && TextUtils.isEmpty(cityKey)) {
            cityKey = bundle.getString("city");
            this.placeId = WeatherRepository.getInstance().getPlaceId(this.cityKey);
        }
        // Falls back to the host activity, which must implement OnWeatherScrollListener or the
        // cast throws ClassCastException.
        if (listener == null) {
            FragmentActivity activity = getActivity();
            listener = new WeakReference<OnWeatherScrollListener>((OnWeatherScrollListener) activity);
        }
        Log.d("WeatherFragment", "onCreate: " + toString());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same root and views kept in the
        // fields.
        if (refreshLayout == null) {
            refreshLayout = (SmartRefreshLayout) inflater.inflate(R.layout.layout_listview_in_viewpager2,
                    container,
                    false);
            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    // nothing to do; the listener below forwards refresh events
                }
            });
            // Each callback runs the base behaviour first and then forwards to the host, if it is
            // still reachable.
            refreshLayout.setOnMultiListener(new SimpleMultiListener() {
                @Override
                public void onStateChanged(RefreshLayout refreshLayout,
                                        RefreshState oldState,
                                        RefreshState newState) {
                    super.onStateChanged(refreshLayout, oldState, newState);
                    if (!(listener.get() == null)) {
                        listener.get().onStateChanged(refreshLayout, oldState, newState);
                    }
                }

                @Override
                public void onRefresh(RefreshLayout refreshLayout) {
                    super.onRefresh(refreshLayout);
                    if (!(listener.get() == null)) {
                        listener.get().onRefresh(refreshLayout);
                    }
                }
            });

            realTempText = refreshLayout.findViewById(R.id.tv_real_temp);
            phraseText = refreshLayout.findViewById(R.id.tv_phrase);
            currentTempText = refreshLayout.findViewById(R.id.tv_temp_current);
            tempUnitText = refreshLayout.findViewById(R.id.tv_temp_current_unit);
            updateText = refreshLayout.findViewById(R.id.tv_update);
            alertView = refreshLayout.findViewById(R.id.layout_alert);
            sourceLayout = refreshLayout.findViewById(R.id.tv_source);
            currentLayout = refreshLayout.findViewById(R.id.layout_current_main);

            scrollView = refreshLayout.findViewById(R.id.weather_scrollView);
            // Only the new scroll offsets are forwarded; the old offsets are dropped.
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (!(listener.get() == null)) {
                        listener.get().onScrollChanged(scrollX, scrollY);
                    }
                }
            });

            // The source, current and alert views share this behaviour: with a non-empty place id
            // they format url_to_current with the id and supported locale, open it with
            // ACTION_VIEW and report the jump; with an empty id a tap does nothing.
            sourceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(WeatherFragment.this.placeId)) {
                        String url = String.format(getString(R.string.url_to_current),
                                WeatherFragment.this.placeId,
                                SupportUtils.getSupportedLocale());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Needed only when starting from a non-activity context; with the
                        // fragment's startActivity it is harmless.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        StateDaemonHelper.reportDetailJump();
                    }
                }
            });
            currentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(WeatherFragment.this.placeId)) {
                        String url = String.format(getString(R.string.url_to_current),
                                                             WeatherFragment.this.placeId,
                                                             SupportUtils.getSupportedLocale());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        StateDaemonHelper.reportDetailJump();
                    }
                }
            });
            alertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(WeatherFragment.this.placeId)) {
                        String url = String.format(getString(R.string.url_to_current),
                                WeatherFragment.this.placeId,
                                SupportUtils.getSupportedLocale());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        StateDaemonHelper.reportDetailJump();
                    }
                }
            });

            // Must run after the text views above are found, since it changes them.
            fixBurmeseFontPadding();

            infoRecyclerView = refreshLayout.findViewById(R.id.weather_info);
            infoRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        return refreshLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    @Override
    public void onPause() {
        // Stops the alert view's cycling while the page is not visible; it expects onCreateView to
        // have run.
        alertView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (alertView == null || scrollView == null) return;

        // The bottom padding equals the navigation bar height when the window has one, so the last
        // content can scroll above the bar; otherwise it is reset to zero.
        alertView.resume();
        super.onResume();
        if (getActivity() != null && DisplayUtils.hasNavigationBar(getActivity().getWindowManager())) {
            scrollView.setPadding(0, 0, 0, DisplayUtils.getNavigationBarHeight(getContext()));
        } else {
            scrollView.setPadding(0, 0, 0, 0);
        }

        // Subscribes again on each resume; the dispose in loadWeather drops the previous
        // subscription.
        loadWeather();
    }

    /**
     * Implemented by the host activity and reached through the weak listener reference.
     */
    public interface OnWeatherScrollListener {
        void onScrollChanged(int x, int y);

        void onRefresh(RefreshLayout refreshLayout);

        void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
    }


}
