/*
 * Shows one swipeable page of weather per saved city over a shared background image and an
 * animation layer drawn for the page in view. Each onResume runs loadCityList, which takes the
 * city list from WeatherRepository, reuses or creates a WeatherFragment per city, and then runs
 * syncCurrentPage and updateCurrentPage to pick the page and draw its header, background and
 * animation. A pull-to-refresh stores its layout under a key, and updateWeather starts a service
 * call plus a 15 s timeout. Service results reach onIntent, onIntentReceived or onResult, and the
 * timeout reaches MessageHandler; each route ends in finishRefresh, which stops the spinner and
 * cancels the timeout. The last* fields remember what was last drawn, so unchanged pages are not
 * redrawn.
 */
package com.jaltatia.weather.display;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import permission.util.PermissionCallback;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.storage.prefs.AppPreferences;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.jaltatia.utils.RTLUtils;
import com.jaltatia.lifecycle.LifecycleEvent;
import com.jaltatia.weather.BaseActivity;
import com.jaltatia.weather.R;
import com.jaltatia.weather.common.MessageDispatcher;
import com.jaltatia.weather.addcity.AddCityActivity;
import com.jaltatia.weather.animation.LightningView;
import com.jaltatia.weather.animation.RainView;
import com.jaltatia.weather.animation.ScaledDrawableView;
import com.jaltatia.weather.animation.SnowView;
import com.jaltatia.weather.animation.SunAnimView;
import com.jaltatia.weather.animation.TransitionView;
import com.jaltatia.weather.data.TWC.WeatherRepository;
import com.jaltatia.weather.data.TWC.model.LocationInfo;
import com.jaltatia.weather.manage.ManageCityActivity;
import com.jaltatia.weather.service.AutoUpdateService;
import com.jaltatia.weather.service.UpdateLocateService;
import com.jaltatia.weather.service.WeatherService;
import com.jaltatia.weather.setting.SettingsActivity;
import com.jaltatia.weather.utils.DisplayUtils;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.SupportUtils;
import com.jaltatia.weather.utils.ToastUtils;
import com.jaltatia.weather.utils.WeatherApp;
import com.jaltatia.weather.utils.WeatherIconUtils;
import com.jaltatia.weather.utils.WeatherLog;
import com.jaltatia.weather.widget.LocationCheckDialogFragment;
import com.jaltatia.weather.widget.TransitionImageView;
import com.jaltatia.weather.widget.WaveView;
import com.jaltatia.weather.widget.springindicator.IndicatorTP;
import com.jaltatia.widget.dialog.PermissionSettingDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherDisplayActivity extends BaseActivity implements View.OnClickListener, WeatherFragment.OnWeatherScrollListener,
        UpdateLocateService.LocateCallback, WeatherService.IntentListener, LocationCheckDialogFragment.LocationCheckCallback {
    /**
     * Key that stands in for the located city's geo key in cityFragmentMap, refreshLayouts and the
     * timeout hash, so these entries survive a change of that city's geo key.
     */
    private static final String LOCATION_CITY_KEY = "locationCity";
    private ViewPager viewPager;
    private FrameLayout animLayout;
    private IndicatorTP indicator;
    private WeatherPagerAdapter pagerAdapter;
    /**
     * Set by onRefresh and cleared by finishRefresh; onIntent shows the failure toast only while
     * it is set, so background fetches fail silently.
     */
    private boolean refreshPending;
    /**
     * Set from onRestoreInstanceState; the next list change in loadCityList then builds a fresh
     * adapter instead of handing fragments to the old one, and clears the flag.
     */
    private boolean stateRestored;
    private ImageView locationIndicator;
    private float density;
    private TextView cityNameText;
    private RelativeLayout cityWeatherLayout;
    /**
     * Page index kept by onPageSelected and syncCurrentPage; onPageScrollStateChanged reads it at
     * idle to record the selected city.
     */
    private int currentPosition;
    /**
     * Refresh layouts keyed by LOCATION_CITY_KEY or geo key, held weakly; finishRefresh and
     * startServiceWhenOnline look them up, and a collected layout is simply skipped.
     */
    Map<String, WeakReference<RefreshLayout>> refreshLayouts;
    /**
     * Main-thread handler shared by sleet frames, the delayed page update and refresh timeouts
     * whose what is a key hash; onDestroy clears everything queued on it.
     */
    private Handler handler;
    /**
     * Latest pending sleet-frame runnable per page position (as a string), so clearAnimationLayer
     * can cancel the frame still queued.
     */
    private Map<String, Runnable> animationTasks;
    /**
     * Cities in page order, reversed under RTL; entry i backs page i and cityFragments entry i.
     */
    private ArrayList<LocationInfo> cityWeathers;
    private List<WeatherFragment> cityFragments;
    private Runnable pageUpdateTask;
    /**
     * Both hold geo keys; when they differ after a load with an unchanged list, loadCityList still
     * re-syncs the page, which is why onPause empties lastSelectedCityKey.
     */
    private String lastSelectedCityKey;//记录上一个选择的城市
    private String selectedCityKey;//当期选择的城市
    /**
     * indicatorVisible is true while the indicator is faded out: the first scroll event shows it
     * and clears the flag, and hideIndicatorTask fades it out and sets the flag again.
     */
    private Runnable hideIndicatorTask;
    private boolean indicatorVisible;
    /**
     * Registered with messageHandler in onCreate and unregistered in onDestroy, so messages 51, 52
     * and 10010 reach this activity only while it exists.
     */
    private MessageDispatcher dispatcher;

    private Handler messageHandler = new MessageHandler(this);

    /**
     * The -1 and empty-string starting values match no real drawing, so the first
     * updateCurrentPage always loads a background and builds an animation.
     */
    private int lastBackgroundRes;
    private int lastWeatherCode;
    private int lastDayFlag;
    private String lastCityName;
    /**
     * Subscription to the city list; loadCityList disposes the previous one before subscribing
     * again.
     */
    private Disposable weatherSubscription;
    /**
     * False until the first city list arrives; it gates onStateChanged and makes autoUpdateIfStale
     * run once per activity instance.
     */
    private boolean firstLoadDone;
    /**
     * Set by showLocationRationale; read by onLocationNeverAskAgain to choose between closing and
     * offering the settings dialog.
     */
    private boolean rationaleShown;
    /**
     * Guards the permission request in loadCityList so it fires once per cycle: cleared just
     * before a request, set again by onRequestPermissionsResult or the settings dialog's positive
     * button.
     */
    private boolean locateAllowed;

    /**
     * Fragments kept across list reloads so a city already shown reuses its instance; the located
     * city is always under LOCATION_CITY_KEY.
     */
    private Map<String, WeatherFragment> cityFragmentMap;
    private TransitionImageView backgroundImage;
    /**
     * Last vertical offsets from onScrollChanged; onPageScrolled applies them to every attached
     * page so a page swiped in shows the same scroll position.
     */
    private int scrollX;
    private int scrollY;

    /**
     * Holds the activity weakly so queued messages do not keep it reachable. It handles three
     * codes: 51 redraws the current header, 52 redraws the current page, and 10010 carries CityKey
     * and is_show_toast and ends that city's refresh.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<WeatherDisplayActivity> activityRef;

        private MessageHandler(WeatherDisplayActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WeatherDisplayActivity weatherDisplayActivity = activityRef.get();
            switch (msg.what) {
                case 51:
                    // Redraws the header only; the animation layer is left as it is.
                    weatherDisplayActivity.refreshCurrentCity();
                    if (LocationCheckDialogFragment.isShowing(weatherDisplayActivity.getFragmentManager())) {
                        LocationCheckDialogFragment.show(weatherDisplayActivity.getFragmentManager(), weatherDisplayActivity);
                    }
                    break;
                case 52:
                    // Redraws only once the pager has attached children, so a message that arrives
                    // before the first layout does nothing.
                    if (weatherDisplayActivity.cityWeathers != null && weatherDisplayActivity.viewPager.getChildCount() > 0) {
                        weatherDisplayActivity.updateCurrentPage(weatherDisplayActivity.viewPager.getCurrentItem());
                    }
                    break;
                case 10010:
                    // Message 10010 comes from the timeout queued in updateWeather, and the toast
                    // shows only when the sender set is_show_toast.
                    if (msg.getData() != null) {
                        String cityKey = msg.getData().getString("CityKey");
                        boolean isShowToast = msg.getData().getBoolean("is_show_toast");
                        if (isShowToast) {
                            ToastUtils.showToast(weatherDisplayActivity, R.string.str_update_failed);
                        }
                        weatherDisplayActivity.finishRefresh(cityKey);
                    }
                    break;
            }
        }
    }

    public WeatherDisplayActivity() {
        this.refreshLayouts = new HashMap<>();
        this.handler = new Handler();
        this.animationTasks = new HashMap<>();
        this.cityWeathers = new ArrayList<>();
        this.cityFragments = new ArrayList<>();
        this.lastSelectedCityKey = "";
        this.selectedCityKey = "";
        this.indicatorVisible = true;
        this.lastBackgroundRes = -1;
        this.lastWeatherCode = -1;
        this.lastDayFlag = -1;
        this.lastCityName = "";
        this.locateAllowed = true;
        this.cityFragmentMap = new HashMap<>();
    }

    /**
     * The CityKey extra is read in onResume to open that city's page, and onResume then blanks it
     * so later resumes keep the page the user chose.
     */
    public static Intent createIntent(Context context, String cityKey) {
        Intent intent = new Intent(context, WeatherDisplayActivity.class);
        intent.putExtra("CityKey", cityKey);
        return intent;
    }

    /**
     * Thirteen frames cycled by startSleetAnimation; at the 36 ms step used for hail, one full
     * cycle takes 13 × 36 = 468 ms.
     */
    int[] sleetIcons =
            {
                    R.drawable.sleet01,
                    R.drawable.sleet02,
                    R.drawable.sleet03,
                    R.drawable.sleet04,
                    R.drawable.sleet05,
                    R.drawable.sleet06,
                    R.drawable.sleet07,
                    R.drawable.sleet08,
                    R.drawable.sleet09,
                    R.drawable.sleet10,
                    R.drawable.sleet11,
                    R.drawable.sleet12,
                    R.drawable.sleet13
            };

    /**
     * Each run shows frame i and schedules the next call, so the chain continues until its
     * runnable is removed. The index wraps, e.g. i = 12 gives 13 % 13 = 0, and each call replaces
     * the stored runnable for its position with the one it just posted.
     */
    private void startSleetAnimation(final ImageView imageView, final int[] sleetIcons, final int i, final int duration, final int position) {
        Runnable animationTask = new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(sleetIcons[i % sleetIcons.length]);
                startSleetAnimation(imageView, sleetIcons, (i + 1) % sleetIcons.length, duration, position);
            }
        };
        this.handler.postDelayed(animationTask, (long) duration);
        this.animationTasks.put(String.valueOf(position), animationTask);
    }

    /**
     * 设置view
     */
    private void updateCityView(LocationInfo cityInfo) {
        // Reloads the background only when the gradient or day flag differs from the values stored
        // by updateCurrentPage; this method itself never updates those fields.
        int weatherCode = cityInfo.getIconCode();
        // A day index of "D" means day; any other value, including null, draws the night variant.
        boolean isDay = "D".equals(cityInfo.getDayIndex());
        int bgRes = WeatherIconUtils.getGradientBackground(weatherCode, isDay);
        int dayFlag = isDay ? 1 : 0;
        String cityName = cityInfo.getFullName();
        if (bgRes != lastBackgroundRes || dayFlag != lastDayFlag) {
            // getDrawable runs on an io thread and setImage on the main thread, so a slow drawable
            // load does not block the UI.
            loadDrawable(bgRes)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(drawable -> backgroundImage.setImage(drawable));
        }

        // The title is rewritten only when the full name differs from the last drawn one.
        if (!cityName.equals(lastCityName)) {
            cityNameText.setText(cityName);
        }
        locationIndicator.setVisibility(cityInfo.isLocated() ? View.VISIBLE : View.GONE);

        // The LocateFailed preference forces the disabled icon; otherwise the icon follows
        // isLocationEnabled.
        if (AppPreferences.getInstance().getBoolean("LocateFailed", false)) {
            locationIndicator.setImageResource(R.drawable.location_disable);
        } else {
            locationIndicator.setImageResource(isLocationEnabled() ? R.drawable.location_enable : R.drawable.location_disable);
        }
    }


    /**
     * 更新天气情况
     */
    private void updateWeather(final String cityKey, boolean isLocationCity, boolean needLocateCity, boolean isShowToast) {
        // The located city's requests share LOCATION_CITY_KEY whatever its current geo key, so a
        // repeat request for it is caught even after the key changes.
        String key = isLocationCity ? LOCATION_CITY_KEY : cityKey;
        // A queued message with this hash means a refresh for the key is still in flight. Only
        // calls with isShowToast true queue one, so only those calls block repeats.
        if (handler.hasMessages(key.hashCode())) {
            WeatherLog.info("WeatherDisplayActivity", "Repeat updateWeather refresh");
            return;
        }
        // Reports the refresh as failed if it has not finished within the delay
        Message timeoutMessage = Message.obtain(null, new Runnable() {
            @Override
            public void run() {
                // MessageHandler turns this message into a failure toast plus
                // finishRefresh(cityKey).
                Message message = Message.obtain(null, 10010);
                Bundle bundle = new Bundle();
                bundle.putString("CityKey", cityKey);
                bundle.putBoolean("is_show_toast", true);
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        });
        // Tagging the message with the key's hash lets finishRefresh cancel the timeout with
        // removeMessages on the same hash. The location city always uses the LOCATION_CITY_KEY hash.
        timeoutMessage.what = key.hashCode();
        // 15000 ms is 15 s. Automatic page updates pass false, so they queue no timeout, raise no
        // toast and are never treated as repeats.
        if (isShowToast) {
            handler.sendMessageDelayed(timeoutMessage, 15000L);
        }
        // Locating comes back as a LOCATE_REQUEST intent to onIntentReceived, which then fetches
        // weather; a direct fetch comes back to onIntent as FETCH_WEATHER_COMPLETE. Both use
        // request code 15.
        if (needLocateCity) {
            startServiceWhenOnline(UpdateLocateService.newLocateIntent(this, WeatherDisplayActivity.class, "LOCATE_REQUEST", cityKey, 15));
        } else {
            startServiceWhenOnline(WeatherService.createWeatherIntentWithCallback(this, cityKey, WeatherDisplayActivity.class,
                    "FETCH_WEATHER_COMPLETE", 0, 15));
        }
    }

    /**
     * 当前天气
     */
    private boolean showWeatherAnimation(int weatherCode, FrameLayout animLayout, int animPosition, boolean isNight) {
        // Returns true only when a SunAnimView was started. The layer is rebuilt only if the day
        // flag or gradient changed since the last drawing, or if the layer is empty; otherwise the
        // running animation is kept.
        int bgRes = WeatherIconUtils.getGradientBackground(weatherCode, !isNight);
        int dayFlag = !isNight ? 1 : 0;
        boolean sunAnimStarted = false;

        if (lastDayFlag != dayFlag || bgRes != lastBackgroundRes || this.animLayout.getChildCount() == 0) {
            clearAnimationLayer();

            // The switch always uses the day gradient, so day and night of one condition take the
            // same case, and isNight only changes which views that case adds. Views go into the
            // animLayout parameter, while the check above reads the field.
            switch (WeatherIconUtils.getGradientBackground(weatherCode, true)) {
                case R.drawable.gradient_bg_cloudy_day:
                    // Positions are scaled from a 720 × 1280 layout; on a 1080 px wide screen
                    // cloud2's margin is 1080 × 114 / 720 = 171 px.
                    int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                    int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    // Integer division comes before the float cast: on a 1080 px screen 15 × 1080
                    // / 720 gives 22, so the step is 22.0 px.
                    final float cloudStep = (float) (15 * screenWidth / 720);

                    ImageView cloud2View = new ImageView(this);
                    cloud2View.setImageResource(R.drawable.cloud2);
                    animLayout.addView(cloud2View);
                    FrameLayout.LayoutParams cloud2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Under RTL the same distance is measured from the right edge, so the scene is
                    // mirrored.
                    if (RTLUtils.isRtl()) {
                        cloud2Params.rightMargin = screenWidth * 114 / 720;
                    } else {
                        cloud2Params.leftMargin = screenWidth * 114 / 720;
                    }
                    cloud2Params.topMargin = screenHeight * 208 / 1280;
                    cloud2View.setLayoutParams(cloud2Params);
                    // Each cloud slides cloudStep pixels over 3 s and back without end, and
                    // neighbouring clouds move in opposite directions.
                    TranslateAnimation cloud2Translate = new TranslateAnimation(0.0f, -cloudStep, 0.0f, 0.0f);
                    cloud2Translate.setDuration(3000);
                    cloud2Translate.setRepeatCount(Animation.INFINITE);
                    cloud2Translate.setRepeatMode(Animation.REVERSE);
                    cloud2View.startAnimation(cloud2Translate);
                    // The oval is added only by day and before cloud1, cloud5, cloud3 and cloud4,
                    // so those clouds, added later, draw over it.
                    if (!isNight) {
                        ImageView ovalView = new ImageView(this);
                        ovalView.setImageResource(R.drawable.oval);
                        animLayout.addView(ovalView);
                        FrameLayout.LayoutParams ovalParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        ovalParams.leftMargin = screenWidth * 80 / 720;
                        ovalParams.topMargin = screenHeight * 168 / 1280;
                        ovalView.setLayoutParams(ovalParams);
                    }
                    ImageView cloud1View = new ImageView(this);
                    cloud1View.setImageResource(R.drawable.cloud1);
                    animLayout.addView(cloud1View);
                    FrameLayout.LayoutParams cloud1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (RTLUtils.isRtl()) {
                        // A negative margin pushes cloud1 partly past the edge: 1080 × -30 / 720 =
                        // -45 px.
                        cloud1Params.rightMargin = screenWidth * -30 / 720;
                    } else {
                        cloud1Params.leftMargin = screenWidth * -30 / 720;
                    }
                    cloud1Params.topMargin = screenHeight * 240 / 1280;
                    cloud1View.setLayoutParams(cloud1Params);
                    TranslateAnimation cloud1Translate = new TranslateAnimation(0.0f, cloudStep, 0.0f, 0.0f);
                    cloud1Translate.setDuration(3000);
                    cloud1Translate.setRepeatCount(Animation.INFINITE);
                    cloud1Translate.setRepeatMode(Animation.REVERSE);
                    cloud1View.startAnimation(cloud1Translate);
                    ImageView cloud5View = new ImageView(this);
                    cloud5View.setImageResource(R.drawable.cloud5);
                    animLayout.addView(cloud5View);
                    FrameLayout.LayoutParams cloud5Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (RTLUtils.isRtl()) {
                        cloud5Params.rightMargin = screenWidth * 450 / 720;
                    } else {
                        cloud5Params.leftMargin = screenWidth * 450 / 720;
                    }
                    cloud5Params.topMargin = screenHeight * 258 / 1280;
                    cloud5View.setLayoutParams(cloud5Params);
                    TranslateAnimation cloud5Animation = new TranslateAnimation(0.0f, cloudStep, 0.0f, 0.0f);
                    cloud5Animation.setDuration(3000);
                    cloud5Animation.setRepeatCount(Animation.INFINITE);
                    cloud5Animation.setRepeatMode(Animation.REVERSE);
                    cloud5View.startAnimation(cloud5Animation);
                    ImageView cloud3View = new ImageView(this);
                    cloud3View.setImageResource(R.drawable.cloud3);
                    animLayout.addView(cloud3View);
                    FrameLayout.LayoutParams cloud3Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (RTLUtils.isRtl()) {
                        cloud3Params.rightMargin = screenWidth * 536 / 720;
                    } else {
                        cloud3Params.leftMargin = screenWidth * 536 / 720;
                    }
                    cloud3Params.topMargin = screenHeight * 110 / 1280;
                    cloud3View.setLayoutParams(cloud3Params);
                    TranslateAnimation cloud3Translate = new TranslateAnimation(0.0f, -cloudStep, 0.0f, 0.0f);
                    cloud3Translate.setDuration(3000);
                    cloud3Translate.setRepeatCount(Animation.INFINITE);
                    cloud3Translate.setRepeatMode(Animation.REVERSE);
                    cloud3View.startAnimation(cloud3Translate);
                    ImageView cloud4View = new ImageView(this);
                    cloud4View.setImageResource(R.drawable.cloud4);
                    animLayout.addView(cloud4View);
                    FrameLayout.LayoutParams cloud4Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (RTLUtils.isRtl()) {
                        cloud4Params.rightMargin = screenWidth * 640 / 720;
                    } else {
                        cloud4Params.leftMargin = screenWidth * 640 / 720;
                    }
                    cloud4Params.topMargin = screenHeight * 292 / 1280;
                    cloud4View.setLayoutParams(cloud4Params);
                    TranslateAnimation cloud4Translate = new TranslateAnimation(0.0f, cloudStep, 0.0f, 0.0f);
                    cloud4Translate.setDuration(3000);
                    cloud4Translate.setRepeatCount(Animation.INFINITE);
                    cloud4Translate.setRepeatMode(Animation.REVERSE);
                    cloud4View.startAnimation(cloud4Translate);
                    break;
                case R.drawable.gradient_bg_hail_day:
                    // Hail uses one image 360 dp tall (360 × density px, e.g. 1080 px at density
                    // 3) that switches sleet frames every 36 ms, keyed by the page position.
                    final ImageView imageView = new ImageView(this);
                    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (360.0f * density));
                    imageView.setLayoutParams(imageParams);
                    animLayout.addView(imageView);
                    startSleetAnimation(imageView, this.sleetIcons, 0, 36, animPosition);
                    break;
                case R.drawable.gradient_bg_overcast_day:
                    WaveView waveView = new WaveView(this);
                    animLayout.addView(waveView);
                    waveView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    break;
                case R.drawable.gradient_bg_rainy_day:
                    animLayout.addView(new SnowView(WeatherApp.getInstance()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    break;
                case R.drawable.gradient_bg_snowy_day:
                    animLayout.addView(new RainView(WeatherApp.getInstance()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    break;
                case R.drawable.gradient_bg_sunny_day:
                    // At night a TransitionView is shown. By day the sunshine drawable is added
                    // first and the SunAnimView on top of it, and that view is started once
                    // attached; onPause and onRestart stop and restart it.
                    if (isNight) {
                        animLayout.addView(new TransitionView(this));
                    } else {
                        SunAnimView sunAnimView = new SunAnimView(WeatherApp.getInstance());
                        sunAnimView.stop();
                        animLayout.addView(new ScaledDrawableView(this, getDrawable(R.drawable.sunshine)));
                        animLayout.addView(sunAnimView);
                        sunAnimView.start();
                        sunAnimStarted = true;
                    }
                    break;
                case R.drawable.gradient_bg_thunderstorm_day:
                    animLayout.addView(new SnowView(WeatherApp.getInstance()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // The LightningView is added after the precipitation view, so it draws over
                    // it.
                    animLayout.addView(new LightningView(this));
                    break;
                // Any gradient not listed above falls back to the sunny scene.
                default:
                    if (isNight) {
                        animLayout.addView(new TransitionView(this));
                    } else {
                        SunAnimView sunAnimView = new SunAnimView(WeatherApp.getInstance());
                        sunAnimView.stop();
                        animLayout.addView(new ScaledDrawableView(this, getDrawable(R.drawable.sunshine)));
                        animLayout.addView(sunAnimView);
                        sunAnimView.start();
                        sunAnimStarted = true;
                    }
                    break;
            }
        }
        return sunAnimStarted;
    }

    /**
     * 更新当前页面和动画
     */
    private void updateCurrentPage(int position) {
        // Acts only when position is inside the list and is the pager's current item, so calls for
        // neighbouring pages change nothing.
        int cityTotal = this.cityWeathers.size();
        if (cityTotal != 0 && position < cityTotal) {
            LocationInfo cityInfo = this.cityWeathers.get(position);
            int weatherCode = cityInfo.getIconCode();
            boolean isDay = "D".equals(cityInfo.getDayIndex());
            int bgRes = WeatherIconUtils.getGradientBackground(weatherCode, isDay);
            int dayFlag = isDay ? 1 : 0;
            String cityName = cityInfo.getFullName();
            if (position == this.viewPager.getCurrentItem()) {//当前页面
                // With an icon code of -1 the header still updates, but the layer is emptied and
                // no animation is built.
                if (weatherCode == -1) {
                    updateCityView(cityInfo);
                    clearAnimationLayer();
                } else {
                    updateCityView(cityInfo);
                    showWeatherAnimation(weatherCode, this.animLayout, position, !isDay);
                }
                // These are stored after drawing because updateCityView and showWeatherAnimation
                // compare against the previous values; storing them first would make both skip.
                this.lastDayFlag = dayFlag;
                this.lastCityName = cityName;
                this.lastBackgroundRes = bgRes;
                this.lastWeatherCode = weatherCode;
            }
        }
    }

    /**
     * A cityKey not in the list does nothing, so any timeout for it stays queued.
     */
    private void finishRefresh(String cityKey) {
        int index = indexOfCity(cityKey);
        if (index != -1) {
            LocationInfo cityInfo = this.cityWeathers.get(index);
            // The lookup uses the same key scheme as onRefresh and updateWeather: LOCATION_CITY_KEY for
            // the location city, the geo key for any other city.
            String key = cityInfo.isLocated() ? LOCATION_CITY_KEY : cityInfo.getGeoKey();
            WeakReference<RefreshLayout> layoutRef = this.refreshLayouts.get(key);
            if (layoutRef != null) {
                RefreshLayout smartRefreshLayout = layoutRef.get();
                if (smartRefreshLayout != null) {
                    // The layout is finished only while isRefreshing() reports true. The timeout and the
                    // refreshPending flag are cleared whenever the layout is still reachable.
                    if (smartRefreshLayout.isRefreshing()) {
                        smartRefreshLayout.finishRefresh(-1);
                    }
                    // Removing the timeout stops a later message 10010 from reporting a failure
                    // for a refresh that already finished.
                    this.handler.removeMessages(key.hashCode());
                    this.refreshPending = false;
                }
            }
        }
    }

    /**
     * The load runs when subscribed, on the subscriber's thread; a null drawable is emitted as an
     * error instead of a value.
     */
    private Observable<Drawable> loadDrawable(int res) {
        return Observable.create((ObservableOnSubscribe<Drawable>) emitter -> {
            Drawable drawable = getDrawable(res);
            if (drawable != null) {
                emitter.onNext(drawable);
            } else {
                emitter.onError(new NullPointerException("Drawable is not found!"));
            }
            emitter.onComplete();
        });
    }


    private void refreshCity(String cityKey) {
        // Non-location refresh: fetch directly, with the 15 s timeout and failure toast turned on.
        updateWeather(cityKey, false, false, true);
    }

    /**
     * 获取城市
     */
    private WeatherFragment getCityFragment(String cityKey) {
        // Returns null when the key is not in the current list, even if a fragment is still stored
        // for it.
        WeatherFragment fragment = null;
        int index = indexOfCity(cityKey);
        if (index != -1) {
            LocationInfo cityInfo = this.cityWeathers.get(index);
            if (cityInfo != null) {
                // The location city's fragment is stored under LOCATION_CITY_KEY rather than its
                // geo key, because its geo key changes when the device moves.
                fragment = cityInfo.isLocated() ? cityFragmentMap.get(LOCATION_CITY_KEY) : cityFragmentMap.get(cityKey);
            }
        }
        return fragment;
    }

    /**
     * 同步页面
     */
    private void syncCurrentPage() {
        // Jumps without animation, then calls updateCurrentPage directly, so the header and
        // animation are drawn even when the page does not change.
        this.currentPosition = this.findCurrentIndex();
        if (this.viewPager.getCurrentItem() != this.currentPosition) {
            this.viewPager.setCurrentItem(this.currentPosition, false);
        }
        updateCurrentPage(this.viewPager.getCurrentItem());
    }

    /**
     * Must run before a new scene is added, or the old views and sleet frames would stay
     * underneath it. Queued frames are cancelled first so none fires into a removed view.
     */
    private void clearAnimationLayer() {
        for (Runnable animationTask : this.animationTasks.values()) {
            handler.removeCallbacks(animationTask);
        }
        for (int i = 0; i < animLayout.getChildCount(); i++) {
            animLayout.getChildAt(i).clearAnimation();
        }
        animLayout.clearAnimation();
        animLayout.removeAllViews();
    }

    /**
     * Redraws only the header (name, background, location icon) for the page in view.
     */
    private void refreshCurrentCity() {
        int currentItem = this.viewPager.getCurrentItem();
        if (currentItem < this.cityWeathers.size()) {
            updateCityView(this.cityWeathers.get(currentItem));
        }
    }

    /**
     * Checks only the first list entry, which is the last page under RTL. It counts as stale after
     * one hour (3,600,000 ms) or when its time lies in the future, e.g. after the clock was set
     * back.
     */
    private void autoUpdateIfStale() {
        if (this.cityWeathers.size() > 0) {
            long updatedAt = this.cityWeathers.get(0).getUpdateTime();
            long elapsed = System.currentTimeMillis() - updatedAt;
            if (elapsed >= 3600000L || elapsed < 0L) {
                //后台更新数据
                startServiceWhenOnline(AutoUpdateService.createUpdateFirstCityIntent(this));
            }
        }
    }

    /**
     * Returns the page holding selectedCityKey and marks it as last selected. If no page matches,
     * it falls back to the first page, or the last one under RTL (index 2 of 3), and sets both
     * keys to that city. An empty list returns 0 and clears both keys.
     */
    private int findCurrentIndex() {
        int adapterSize = this.cityWeathers.size();
        if (adapterSize > 0) {
            int defaultIndex = RTLUtils.isRtl() ? adapterSize - 1 : 0;
            for (int i = 0; i < adapterSize; i++) {
                if (this.cityWeathers.get(i).getGeoKey().equals(this.selectedCityKey)) {
                    this.lastSelectedCityKey = this.selectedCityKey;
                    return i;
                }
            }
            this.selectedCityKey = this.lastSelectedCityKey = this.cityWeathers.get(defaultIndex).getGeoKey();
            return defaultIndex;
        } else {
            this.selectedCityKey = this.lastSelectedCityKey = "";
            return 0;
        }
    }

    /**
     * Linear search for the first geo key match; -1 if absent. finishRefresh, getCityFragment and
     * onIntent rely on that -1.
     */
    public int indexOfCity(String cityKey) {
        int length = this.cityWeathers.size();
        for (int i = 0; i < length; i++) {
            if (this.cityWeathers.get(i).getGeoKey().equals(cityKey)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onResult(int code) {
        String cityKey = null;
        if (this.cityWeathers.size() > 0 && this.cityWeathers.get(0).isLocated()) {
            cityKey = this.cityWeathers.get(0).getGeoKey();
            if (code == 1) {
                updateWeather(cityKey, true, true, true);
            } else if (code == 0) {
                updateWeather(cityKey, true, false, true);
            } else {
                finishRefresh(cityKey);
            }
        }
    }

    @Override
    public void onScrollChanged(int x, int y) {
        int i;
        for (i = 0; i < this.viewPager.getChildCount(); i++) {
            if (this.viewPager.getChildAt(i) != null) {
                ScrollView scrollView = this.viewPager.getChildAt(i).findViewById(R.id.weather_scrollView);
                scrollView.scrollTo(x, y);
            }
        }
        double alpha = y >= 180.0f ? 1.0d : y / 180.0f;
        this.animLayout.setAlpha((float) (1.0d - alpha));
        this.animLayout.invalidate();
        // Kept for onPageScrolled, which copies these offsets onto pages as they come into view.
        this.scrollX = x;
        this.scrollY = y;
    }

    @Override
    protected void startServiceWhenOnline(Intent intent) {
        super.startServiceWhenOnline(intent);
        // When the network is unavailable, every refresh layout where isRefreshing() is true is
        // finished with finishRefresh(50) instead of waiting for a result.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            for (Map.Entry<String, WeakReference<RefreshLayout>> entry : this.refreshLayouts.entrySet()) {
                RefreshLayout smartRefreshLayout = entry.getValue().get();
                if (smartRefreshLayout != null && smartRefreshLayout.isRefreshing()) {
                    smartRefreshLayout.finishRefresh(50);
                }
            }
        }
    }

    /**
     * The flag is set before the request so that onLocationNeverAskAgain, if it follows, knows a
     * rationale was already shown.
     */
    void showLocationRationale(PermissionCallback callback) {
        this.rationaleShown = true;
        callback.requestPermission();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        WeatherLog.info("WeatherDisplayActivity", "onRefresh");
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.finishRefresh(50);
            }
            ToastUtils.showToast(this, R.string.str_hint_connect_to_network);
        } else {
            AutoUpdateService.fetchCityInfo(this);
            int currentItem = this.viewPager.getCurrentItem();
            LocationInfo cityInfo = cityWeathers.get(currentItem);
            String cityKey = cityInfo.getGeoKey();
            String key = cityInfo.isLocated() ? LOCATION_CITY_KEY : cityKey;
            WeakReference<RefreshLayout> weakReference = new WeakReference<>(refreshLayout);
            // A later pull on the same city replaces the stored reference, so finishRefresh always
            // ends the newest layout.
            refreshLayouts.put(key, weakReference);
            WeatherLog.debug("WeatherDisplayActivity", "position:" + currentItem);
            WeatherLog.info("WeatherDisplayActivity", "cityCode:" + cityKey);
            this.refreshPending = true;
            if (!cityInfo.isLocated()) {
                refreshCity(cityKey);
            }
        }
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState,
            RefreshState newState) {
        // Ignored once the activity is destroyed, since the fragment manager and views may be
        // gone.
        if (!isDestroyed()) {
            // Until the first city list has loaded, any state change immediately finishes the
            // refresh with finishRefresh(50).
            if (firstLoadDone) {
                int currentItem = viewPager.getCurrentItem();
                // While the user pulls, the page's fragment refreshes its update-time text; no
                // fetch starts until release.
                if (newState == RefreshState.PullDownToRefresh) {
                    WeatherFragment weatherFragment = getCityFragment(cityWeathers.get(currentItem).getGeoKey());
                    if (weatherFragment != null) {
                        weatherFragment.refreshUpdateTime();
                        return;
                    }
                    return;
                } else if (newState == RefreshState.RefreshReleased && cityWeathers.get(currentItem).isLocated() && NetworkUtils.isNetworkAvailable(this) && refreshLayout.getLayout().isShown()) {
                    LocationCheckDialogFragment.show(getFragmentManager(), this);
                    return;
                } else {
                    return;
                }
            }
            refreshLayout.finishRefresh(50);
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        // On a successful locate, the location fragment is moved to the new key and weather is
        // fetched with the request code passed back (default 15). On failure, the fetch uses the
        // old key with code 2, but only if the first city still has that key.
        if ("LOCATE_REQUEST".equals(intent.getAction())) {
            boolean locateSucceeded = intent.getBooleanExtra("locateSucceeded", false);
            int requestCode = intent.getIntExtra("fetchWeatherRequestCode", 15);
            String locateCityKey = intent.getStringExtra("locateCityKey");
            if (locateSucceeded) {
                WeatherFragment locationFragment = cityFragmentMap.get(LOCATION_CITY_KEY);
                if (locationFragment != null) {
                    locationFragment.setCity(locateCityKey);
                }
                startServiceWhenOnline(WeatherService.createWeatherIntentWithCallback(this, locateCityKey, WeatherDisplayActivity.class, "FETCH_WEATHER_COMPLETE", 0, requestCode));
            } else if (this.cityWeathers.size() > 0 && this.cityWeathers.get(0).getGeoKey().equals(locateCityKey)) {//定位失败保持位置城市不变
                startServiceWhenOnline(WeatherService.createWeatherIntentWithCallback(this, locateCityKey, WeatherDisplayActivity.class,
                        "FETCH_WEATHER_COMPLETE", 2, 15));
            }
        }
    }

    @Override
    public void onIntent(Intent intent) {
        // Every WeatherService callback reaches this listener (AutoUpdateService's too); only this
        // activity's own fetches may end a refresh or raise the failure toast.
        if (!"FETCH_WEATHER_COMPLETE".equals(intent.getAction())) return;
        String cityKey = intent.getStringExtra("CityKey");
        boolean succeed = intent.getBooleanExtra("infoUpdateSucceeded", false);
        // A result for a key no longer in the list is dropped; any queued timeout for it still
        // fires later.
        int index = indexOfCity(cityKey);
        if (index != -1) {
            LocationInfo cityInfo = this.cityWeathers.get(index);
            String key = cityInfo.isLocated() ? LOCATION_CITY_KEY : cityKey;
            if (succeed) {
                // On success the city's fragment has its onResume run directly. For the located
                // city the header is also redrawn, since it shows that city's name and location
                // icon.
                WeatherFragment fragment = getCityFragment(cityKey);
                if (fragment != null) {
                    fragment.onResume();
                }
                if (LOCATION_CITY_KEY.equals(key)) {
                    refreshCurrentCity();
                }
            }
            // The failure toast needs a user-started pull; a failed background fetch is silent.
            if (!succeed && this.refreshPending) {
                ToastUtils.showToast(this, R.string.str_update_failed);
            }
            // Runs on both success and failure, so the spinner and timeout are cleared either way.
            finishRefresh(cityKey);
        }
    }

    void onLocationGranted() {
    }

    void exitActivity() {
        finish();
    }

    void onLocationNeverAskAgain() {
        // rationaleShown is set by showLocationRationale. Once it is set, a later permission check
        // closes the activity instead of showing the settings dialog.
        if (rationaleShown) {
            finish();
        } else {
            // Cleared while the settings dialog is open so loadCityList does not ask again; the
            // positive button re-enables asking and the negative button closes the activity.
            locateAllowed = false;
            PermissionSettingDialogFragment.show(getFragmentManager(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new PermissionSettingDialogFragment.OnClickResponseListener() {
                @Override
                public void onNegativeClick() {
                    finish();
                }

                @Override
                public void onPositiveClick() {
                    locateAllowed = true;
                }
            });
        }
    }

    public void loadCityList() {
        // onResume calls this every time, so the previous subscription is disposed first; the new
        // one is also ended at PAUSE.
        if (weatherSubscription != null) {
            weatherSubscription.dispose();
        }
        weatherSubscription = WeatherRepository.getInstance()
                .observeCityCards()
                .compose(bindUntilEvent(LifecycleEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<LocationInfo>>() {

                    @Override
                    public void accept(List<LocationInfo> localCityList) {
                        // An empty list only hides the weather layout; the pager and fragments are
                        // still brought in line below.
                        if (localCityList.size() == 0) {
                            cityWeatherLayout.setVisibility(View.GONE);
                        } else {
                            cityWeatherLayout.setVisibility(View.VISIBLE);
                        }
                        // The reversal happens before the comparison, so the list is compared in
                        // the order it was stored.
                        if (RTLUtils.isRtl()) {
                            Collections.reverse(localCityList);
                        }
                        // List equals compares the entries pairwise with LocationInfo.equals; an
                        // equal list skips the rebuild, so the current fragments and adapter stay.
                        if (!cityWeathers.equals(localCityList)) {
                            cityWeathers.clear();
                            cityWeathers.addAll(localCityList);
                            cityFragments.clear();
                            for (int i = 0; i < cityWeathers.size(); i++) {
                                LocationInfo cityInfo = cityWeathers.get(i);
                                String cityKey = cityInfo.getGeoKey();
                                boolean isLocated = cityInfo.isLocated();
                                WeatherFragment cityFragment;
                                // The located city reuses one fragment, which is moved to the new
                                // geo key when the device's city changes instead of being
                                // replaced.
                                if (isLocated) {
                                    cityFragment = cityFragmentMap.get(LOCATION_CITY_KEY);
                                    if (cityFragment != null && !cityKey.equals(cityFragment.getCity())) {
                                        cityFragment.setCity(cityKey);
                                    }
                                } else {
                                    cityFragment = cityFragmentMap.get(cityKey);
                                }
                                // New fragments get the activity and are stored in the map, so the
                                // next reload reuses them.
                                if (cityFragment == null) {
                                    cityFragment = WeatherFragment.newInstance(cityKey);
                                    cityFragment.setActivity(WeatherDisplayActivity.this);
                                    if (isLocated) {
                                        cityFragmentMap.put(LOCATION_CITY_KEY, cityFragment);
                                    } else {
                                        cityFragmentMap.put(cityKey, cityFragment);
                                    }
                                }
                                cityFragments.add(cityFragment);
                            }
                            // After a state restore the fragment manager may already hold restored
                            // fragments, so a fresh adapter is set; otherwise the existing adapter
                            // is given the new list.
                            if (stateRestored) {
                                stateRestored = false;
                                WeatherLog.debug("WeatherDisplayActivity", "State is saved: create new adapter.");
                                pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), cityFragments);
                                viewPager.setAdapter(pagerAdapter);
                            } else {
                                pagerAdapter.setFragments(cityFragments);
                            }
                            // The indicator is bound again because the page count may have
                            // changed.
                            indicator.setViewPager(viewPager);
                            syncCurrentPage();
                        } else if (!lastSelectedCityKey.equals(selectedCityKey)) {
                            syncCurrentPage();
                        }
                        // The location icon follows whether the page now in view is the located
                        // city.
                        if (cityWeathers.size() > 0 && cityWeathers.get(viewPager.getCurrentItem()).isLocated()) {
                            locationIndicator.setVisibility(View.VISIBLE);
                        } else {
                            locationIndicator.setVisibility(View.GONE);
                        }
                        // Runs on the first emission only; later emissions skip the staleness
                        // check.
                        if (!firstLoadDone) {
                            firstLoadDone = true;
                            autoUpdateIfStale();
                        }
                        // A saved LocateCityKey means a location city is set up, so permission is
                        // requested once; the flag is cleared first so later emissions do not ask
                        // again.
                        if (locateAllowed && !TextUtils.isEmpty(AppPreferences.getInstance().getString("LocateCityKey", ""))) {
                            locateAllowed = false;
                            LocationPermissionHelper.requestLocationPermission(WeatherDisplayActivity.this);
                        }

                    }
                });
    }


    @Override
    public void onClick(View view) {
        WeatherLog.debug("WeatherDisplayActivity", "onClick");
        switch (view.getId()) {
            case R.id.iv_manage_city:
                startActivity(new Intent(this, ManageCityActivity.class));
                break;
            case R.id.iv_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeatherLog.debug("WeatherDisplayActivity", "onCreate ===>");
        super.onCreate(savedInstanceState);
        // Content is laid out behind the status bar so the background reaches the top edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Both listeners are removed in onDestroy; until then service results call onIntent and
        // onIntentReceived.
        WeatherService.addListener(this);
        UpdateLocateService.addListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The density is used for the hail view height: 360 × density px.
        this.density = dm.density;
        ((RelativeLayout) findViewById(R.id.top_bar)).setMotionEventSplittingEnabled(false);
        this.cityNameText = findViewById(R.id.tv_city_name);
        this.viewPager = findViewById(R.id.vp_list);
        this.locationIndicator = findViewById(R.id.iv_location_indicator);
        this.backgroundImage = findViewById(R.id.iv_viewpager_background);
        this.indicator = findViewById(R.id.id_indicator);
        this.animLayout = findViewById(R.id.layout_anim);
        cityWeatherLayout = findViewById(R.id.layout_city_weather);
        // The adapter starts with an empty fragment list, which loadCityList fills once the city
        // list arrives.
        pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), cityFragments);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        dispatcher = MessageDispatcher.getInstance(this);
        dispatcher.registerHandler(this.messageHandler);
        viewPager.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
            }
        });
        indicator.setDelegateListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The new page is drawn right away; the weather check for it waits for the
                // debounced task below.
                updateCurrentPage(position);
                currentPosition = position;
                // Cancelling the old task means quick swipes only check the page where the user
                // stops for 300 ms.
                if (pageUpdateTask != null) {
                    handler.removeCallbacks(pageUpdateTask);
                }
                pageUpdateTask = new Runnable() {

                    @Override
                    public void run() {
                        LocationInfo cityInfo = cityWeathers.get(position);
                        long updatedAt = cityInfo.getUpdateTime();
                        long elapsed = System.currentTimeMillis() - updatedAt;
                        // Same staleness rule as autoUpdateIfStale: older than one hour or dated
                        // in the future.
                        if (elapsed >= 3600000L || elapsed < 0L) {
                            WeatherLog.debug("WeatherDisplayActivity", "onPageSelected update this page. CityKey: " + cityInfo.getGeoKey());
                            // A located city is located again before fetching. isShowToast is
                            // false, so there is no timeout, toast or repeat check.
                            updateWeather(cityInfo.getGeoKey(), cityInfo.isLocated(), cityInfo.isLocated(), false);
                        }
                    }
                };
                handler.postDelayed(pageUpdateTask, 300);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPix) {
                // Keeps pages entering view at the stored offsets; each child is cast to
                // SmartRefreshLayout to reach its scroll view.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    if (viewPager.getChildAt(i) != null) {
                        ((ScrollView) ((SmartRefreshLayout) viewPager.getChildAt(i)).findViewById(R.id.weather_scrollView)).scrollTo(scrollX, scrollY);
                    }
                }
                // Only the first scroll event of a swipe fades the indicator in; later events find
                // the flag already cleared.
                if (indicatorVisible) {
                    indicatorVisible = false;
                    DisplayUtils.fadeView(indicator, View.VISIBLE);
                }
                // Each scroll event pushes the hide back, so the indicator fades out 1 s after the
                // last movement.
                indicator.removeCallbacks(hideIndicatorTask);
                hideIndicatorTask = new Runnable() {

                    @Override
                    public void run() {
                        indicatorVisible = true;
                        DisplayUtils.fadeView(indicator, View.GONE);
                    }
                };
                indicator.postDelayed(hideIndicatorTask, 1000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The selection is recorded only when scrolling stops, so pages passed mid-swipe
                // are never recorded.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    lastSelectedCityKey = selectedCityKey = cityWeathers.get(currentPosition).getGeoKey();
                }
            }
        });
        findViewById(R.id.iv_manage_city).setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        // One page on each side stays attached, so the scroll loops touch at most three pages.
        viewPager.setOffscreenPageLimit(1);
        firstLoadDone = false;
    }

    @Override
    public void onDestroy() {
        // Clearing the handler also drops queued timeouts, sleet frames and the pending page
        // update, so none runs after destruction.
        super.onDestroy();
        WeatherService.removeListener(this);
        UpdateLocateService.removeListener(this);
        dispatcher.unregisterHandler(this.messageHandler);
        if (weatherSubscription != null && !weatherSubscription.isDisposed()) {
            weatherSubscription.dispose();
        }
        handler.removeCallbacksAndMessages(null);
        WeatherLog.debug("WeatherDisplayActivity", "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.lastSelectedCityKey = "";
        for (int i = 0; i < this.animLayout.getChildCount(); i++) {
            if (this.animLayout.getChildAt(i) instanceof SunAnimView) {
                ((SunAnimView) this.animLayout.getChildAt(i)).stop();
            }
        }
        WeatherLog.debug("WeatherDisplayActivity", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-enables the request in loadCityList before the helper handles the result.
        locateAllowed = true;
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (int i = 0; i < this.animLayout.getChildCount(); i++) {
            if (this.animLayout.getChildAt(i) instanceof SunAnimView) {
                ((SunAnimView) this.animLayout.getChildAt(i)).start();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A non-null bundle means fragments may have been restored, which loadCityList handles by
        // building a new adapter.
        this.stateRestored = savedInstanceState != null;
    }

    @Override
    public void onResume() {
        boolean fromNotification = false;
        super.onResume();
        WeatherLog.debug("WeatherDisplayActivity", "onResume");
        // With no saved cities the add-city screen opens; otherwise city information is fetched in
        // the background. The subscription ends at PAUSE.
        addDisposable(WeatherRepository.getInstance().observeCityCount().compose(bindUntilEvent(LifecycleEvent.PAUSE)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) {
                if (count == 0) {
                    AddCityActivity.launchWithAction(WeatherDisplayActivity.this, true);
                } else {
                    AutoUpdateService.fetchCityInfo(WeatherDisplayActivity.this);
                }
            }
        }));
        Intent intent = getIntent();
        if (intent != null) {
            String cityKey = "";
            // Extras are read only from an intent that passes isIntentValid; otherwise cityKey
            // stays empty and fromNotification false.
            if (SupportUtils.isIntentValid(intent)) {
                cityKey = intent.getStringExtra("CityKey");
                fromNotification = intent.getBooleanExtra("FromNotification", false);
            }
            String notifyCityKey = AppPreferences.getInstance().getString("NotifyCityKey");
            // An explicit CityKey wins over the notification city. The scroll reset is posted so
            // it runs after the current message, and the extra is then blanked so later resumes
            // keep the user's page.
            if (!TextUtils.isEmpty(cityKey)) {
                this.selectedCityKey = cityKey;
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onScrollChanged(0, 0);
                    }
                });
                intent.putExtra("CityKey", "");
            } else if (fromNotification && !notifyCityKey.isEmpty()) {
                this.selectedCityKey = notifyCityKey;
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onScrollChanged(0, 0);
                    }
                });
            }
        }
        // Called last, so selectedCityKey is already set when findCurrentIndex runs during the
        // load.
        loadCityList();
    }

    @Override
    public void onStop() {
        WeatherLog.debug("WeatherDisplayActivity", "onStop");
        // The dialog is dismissed allowing state loss, since onStop can come after the instance
        // state was saved.
        LocationCheckDialogFragment.dismissAllowingStateLoss(getFragmentManager());
        super.onStop();
    }
}
