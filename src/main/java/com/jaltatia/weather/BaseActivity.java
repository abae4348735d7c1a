/*
 * Base screen that republishes its Android lifecycle callbacks as LifecycleEvent values on
 * lifecycleSubject, so subclasses can tie Rx streams to a chosen event through bindUntilEvent or
 * bindUntilDestroy. onCreate registers the activity with ActivityCollector and onDestroy removes
 * it, which is what lets finishAllActivities reach every open screen built on this class. It also
 * caches location-provider state and offers helpers that start a service only when NetworkUtils
 * reports a connection.
 */
package com.jaltatia.weather;

import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jaltatia.lifecycle.LifecycleEvent;
import com.jaltatia.lifecycle.LifecycleProvider;
import com.jaltatia.weather.common.ActivityCollector;
import com.jaltatia.weather.utils.NetworkUtils;
import com.jaltatia.weather.utils.ToastUtils;
import com.jaltatia.weather.utils.WeatherLog;

public class BaseActivity extends FragmentActivity {
    private LocationManager locationManager;
    protected String tag = "BaseActivity";
    /**
     * Refreshed on every onResume; lastLocationEnabled holds the value from onCreate or from the
     * previous resume.
     */
    protected boolean locationEnabled = true;
    protected boolean lastLocationEnabled = true;

    /**
     * Disposed in onDestroy; a disposed CompositeDisposable disposes anything added later at once,
     * so addDisposable after onDestroy cancels the subscription immediately.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A PublishSubject does not replay, so a stream composed with bindUntilEvent only sees events
     * emitted after it subscribes.
     */
    protected final PublishSubject<LifecycleEvent> lifecycleSubject = PublishSubject.create();
    private LifecycleProvider lifecycleProvider = new LifecycleProvider();

    /**
     * The transformer comes from LifecycleProvider, built on lifecycleSubject and the given event;
     * subclasses apply it with compose.
     */
    public <T> ObservableTransformer<T, T> bindUntilEvent(final LifecycleEvent event) {
        return lifecycleProvider.bindUntilEvent(lifecycleSubject, event);
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Passes false, so when offline the intent is dropped with no toast.
     */
    protected void startServiceWhenOnline(Intent intent) {
        startServiceOrHint(intent, false);
    }

    /**
     * When the network is unavailable, the intent is dropped and a toast appears only if
     * requireMessage is true.
     */
    protected void startServiceOrHint(Intent intent, boolean requireMessage) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            startService(intent);
        } else if (requireMessage){
            ToastUtils.showToast(this, R.string.str_hint_connect_to_network);
        }
    }

    /**
     * Reports true when either the GPS or the network provider is enabled. Each check is wrapped
     * on its own, so a failure in one, including a null locationManager before onCreate assigns
     * it, is logged and counts that provider as disabled without hiding the other.
     */
    public boolean isLocationEnabled() {
        boolean mIsGpsEnabled = false;
        boolean mIsNetworkEnabled = false;
        try {
            mIsGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            WeatherLog.error(tag, "mIsGpsEnabled", e);
        }

        try {
            mIsNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            WeatherLog.error(tag, "mIsNetworkEnabled", e);
        }

        return mIsGpsEnabled || mIsNetworkEnabled;
    }

    /**
     * Finishes every activity currently registered in ActivityCollector, which includes each live
     * subclass of this screen.
     */
    public void finishAllActivities() {
        ActivityCollector.getInstance().finishAll();
    }

    public <T> ObservableTransformer<T, T> bindUntilDestroy() {
        return lifecycleProvider.bindUntilEvent(lifecycleSubject, LifecycleEvent.DESTROY);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        lifecycleSubject.onNext(LifecycleEvent.ATTACH_FRAGMENT);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        lifecycleSubject.onNext(LifecycleEvent.ATTACHED_TO_WINDOW);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        lifecycleSubject.onNext(LifecycleEvent.CONTENT_CHANGED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // locationManager must be set before isLocationEnabled runs on the next line.
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        lastLocationEnabled = isLocationEnabled();
        ActivityCollector.getInstance().addActivity(this);
        lifecycleSubject.onNext(LifecycleEvent.CREATE);
    }


    @Override
    protected void onDestroy() {
        // Teardown events are emitted before the super call and startup events after it, so
        // subscribers hear of a teardown before the framework performs it and of a startup only
        // once it is done.
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);
        // Runs after DESTROY is emitted, so streams bound to DESTROY are notified first.
        disposables.dispose();
        super.onDestroy();
        // Mirrors the addActivity call in onCreate.
        ActivityCollector.getInstance().removeActivity(this);

    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(LifecycleEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lifecycleSubject.onNext(LifecycleEvent.POST_CREATE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        lifecycleSubject.onNext(LifecycleEvent.POST_RESUME);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycleSubject.onNext(LifecycleEvent.RESTART);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifecycleSubject.onNext(LifecycleEvent.RESTORE_INSTANCE_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationEnabled = isLocationEnabled();
        if (locationEnabled != lastLocationEnabled) {
            lastLocationEnabled = locationEnabled;
        }
        lifecycleSubject.onNext(LifecycleEvent.RESUME);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        lifecycleSubject.onNext(LifecycleEvent.SAVE_INSTANCE_STATE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(LifecycleEvent.START);
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(LifecycleEvent.STOP);
        super.onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        // PRE_INFLATE is emitted before the layout is inflated; the framework then calls
        // onContentChanged, which emits CONTENT_CHANGED.
        lifecycleSubject.onNext(LifecycleEvent.PRE_INFLATE);
        super.setContentView(layoutResID);
    }
}
