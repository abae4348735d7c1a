package com.jaltatia.tpanalytics;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Provider of {@link Analytics}
 *
 */
public final class AnalyticsProvider {

    private static final String TAG = AnalyticsProvider.class.getSimpleName();

    private static EventRecorder recorder;

    private AnalyticsProvider() {

    }

    /**
     * Get the event recorder, which is a proxy of {@link Analytics}
     * @param context c
     * @return recorder
     */
    public static EventRecorder getRecorder(Context context) {
        // The proxy is created once and is bound to the Analytics instance that exists then.
        if(recorder == null) {
            synchronized (AnalyticsProvider.class) {
                if (recorder == null) {
                    recorder = createRecorderProxy(context);
                }
            }
        }

        return recorder;
    }

    /**
     * Initialize analytics
     *
     * @param context
     * @param config
     */
    public static void initialize(Context context, AnalyticsConfig config) {
        // A null config falls back to builder defaults. Only the first call has effect, since
        // Analytics ignores later ones.
        if(config == null) {
            config = new AnalyticsConfig.AnalyticsConfigBuilder().build();
        }
        Analytics.getOrCreateInstance(context).initialize(config);
    }

    private static EventRecorder createRecorderProxy(Context context) {
        final Analytics analytics = Analytics.getOrCreateInstance(context);
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Every recorder call but those of Object throws IllegalStateException until
                // initialize has run.
                if (method.getDeclaringClass() != Object.class) {
                    analytics.checkInitialized();
                }
                // An exception thrown by the target reaches the caller unwrapped.
                try {
                    return method.invoke(analytics, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };

        EventRecorder newProxy;
        try {
            newProxy = (EventRecorder) Proxy.newProxyInstance(analytics.getClass().getClassLoader(),
                    new Class[] {EventRecorder.class}, handler);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create EventRecorder proxy: " + e.getMessage());
            // If the proxy cannot be made, the raw instance is returned and the initialization
            // check is skipped.
            newProxy = analytics;
        }

        return newProxy;
    }

}
